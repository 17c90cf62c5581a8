/*
 * The changed part of a diff: the inherited maps hold changed functions, views and sequences, and
 * tables holds a TableChanges for each table name. It takes part in DatabaseDiffResult pruning and
 * equality, where a null tables map and an empty one are alike.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;

public class DatabaseChanges extends BaseDatabaseMetadata {
	/**
	 * Starts empty; DatabaseDiffResult.clearAdded and clearEmpty swap it for a filtered map that
	 * leaves out tables with no changes.
	 */
	private Map<String, TableChanges> tables = new HashMap<>();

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
		DatabaseChanges other = (DatabaseChanges) obj;
		// Same null-versus-empty rule as for the inherited maps.
		return bothEqualsOrEmpty(tables, other.tables);
	}

	public Map<String, TableChanges> getTables() {
		return tables;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Objects.hash gives 31 for both a null tables map and an empty one, so hashing agrees
		// with equals here too.
		result = prime * result + Objects.hash(tables);
		return result;
	}
	
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		// True only when the base fields are empty and there are no table changes.
		return super.isEmpty() && MapUtils.isEmpty(tables);
	}

	public void setTables(Map<String, TableChanges> tables) {
		this.tables = tables;
	}

	@Override
	public String toString() {
		return "DatabaseChanges [tables=" + tables + ", productName=" + productName + ", productVersion="
				+ productVersion + ", productVersionCode=" + productVersionCode + ", functions=" + functions
				+ ", views=" + views + ", sequences=" + sequences + "]";
	}
}
