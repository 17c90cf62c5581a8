/*
 * Shared base of DatabaseMetadata and DatabaseChanges: product name and version plus the
 * functions, views and sequences maps keyed by name, while subclasses add their own tables map.
 * equals and hashCode look only at the maps, and they treat a null map and an empty map alike.
 * This keeps a tree pruned by DatabaseDiffResult.clearEmpty equal to an unpruned one. isEmpty, by
 * contrast, also looks at the product fields.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for database metadata and database changes.
 * All items are represented by maps of string keys.
 */
public abstract class BaseDatabaseMetadata {
	/**
	 * The three product fields count in isEmpty but not in equals or hashCode, so two snapshots
	 * from different product versions that hold the same objects are equal.
	 */
	protected String productName;
	protected String productVersion;
	protected int productVersionCode;
	protected Map<String, DefinableMetadata> functions = new HashMap<>();
	protected Map<String, DefinableMetadata> views = new HashMap<>();
	protected Map<String, DefinableMetadata> sequences = new HashMap<>();

	/**
	 * The maps are cleared in place, so every holder of the same map reference sees it empty, and
	 * all three maps must be non-null at this point.
	 */
	public void clear() {
		productName = null;
		productVersion = null;
		productVersionCode = 0;
		functions.clear();
		views.clear();
		sequences.clear();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BaseDatabaseMetadata other = (BaseDatabaseMetadata) obj;
		// getClass() was already compared, so the subclasses can rely on obj having the same
		// runtime type.
		return bothEqualsOrEmpty(functions, other.functions) && bothEqualsOrEmpty(sequences, other.sequences) && bothEqualsOrEmpty(views, other.views);
	}
	
	public Map<String, DefinableMetadata> getFunctions() {
		return functions;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public int getProductVersionCode() {
		return productVersionCode;
	}

	public Map<String, DefinableMetadata> getSequences() {
		return sequences;
	}

	public Map<String, DefinableMetadata> getViews() {
		return views;
	}
	
	@Override
	public int hashCode() {
		// A null map and an empty HashMap both hash to 0, so this stays in step with equals, which
		// counts the two alike.
		return Objects.hash(functions, sequences, views);
	}
	
	@JsonIgnore
	public boolean isEmpty() {
		// A blank product name such as "  " counts as empty, and MapUtils.isEmpty is true for a
		// null map as well as an empty one.
		return StringUtils.isBlank(productName) &&
				StringUtils.isBlank(productVersion) &&
				productVersionCode == 0 &&
				MapUtils.isEmpty(functions) && 
				MapUtils.isEmpty(views) && 
				MapUtils.isEmpty(sequences);
	}

	public void setFunctions(Map<String, DefinableMetadata> functions) {
		this.functions = functions;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setProductVersionCode(int productVersionCode) {
		this.productVersionCode = productVersionCode;
	}

	public void setSequences(Map<String, DefinableMetadata> sequences) {
		this.sequences = sequences;
	}

	public void setViews(Map<String, DefinableMetadata> views) {
		this.views = views;
	}
	
	/**
	 * Examples: null against {} gives true, {} against null gives true, null against null is
	 * caught by Objects.equals, and {a} against null gives false. The null checks come first, so
	 * isEmpty is never called on a null map.
	 */
	protected boolean bothEqualsOrEmpty(Map<?, ?> map, Map<?, ?> other) {
		return Objects.equals(map, other) || (map == null && other.isEmpty()) ||  (other == null && map.isEmpty());
	}
}
