/*
 * A snapshot of database objects: the inherited functions, views and sequences plus tables as
 * TableMetadata keyed by name. It is used for the full actual metadata and for the added and
 * removed parts of a DatabaseDiffResult. Its equality and emptiness follow the base rules,
 * extended to tables.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;

public class DatabaseMetadata extends BaseDatabaseMetadata {
	private Map<String, TableMetadata> tables = new HashMap<>();

	@Override
	public void clear() {
		super.clear();
		tables.clear();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DatabaseMetadata other = (DatabaseMetadata) obj;
		// A null tables map equals an empty one, which matches what clearEmpty produces.
		return bothEqualsOrEmpty(tables, other.tables);
	}

	public Map<String, TableMetadata> getTables() {
		return tables;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Objects.hash of a single null or empty map is 31 either way, so hashCode stays
		// consistent with equals.
		result = prime * result + Objects.hash(tables);
		return result;
	}
	
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		// Product fields count, so metadata carrying only a product name is not empty.
		return super.isEmpty() && MapUtils.isEmpty(tables);
	}

	public void setTables(Map<String, TableMetadata> tables) {
		this.tables = tables;
	}

	@Override
	public String toString() {
		return "DatabaseMetadata [tables=" + tables + ", productName=" + productName + ", productVersion="
				+ productVersion + ", productVersionCode=" + productVersionCode + ", functions=" + functions
				+ ", views=" + views + ", sequences=" + sequences + "]";
	}
}
