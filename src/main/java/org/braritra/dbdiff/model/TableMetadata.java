/*
 * Describes one table's structure: an optional primary key plus String-keyed maps of columns,
 * foreign keys, unique constraints, indexes and triggers, on top of the inherited named state.
 * Equality and hashing join the superclass result with every part. Unlike the change record, a
 * null map and an empty map are not equal here. isEmpty() still treats both as nothing.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;

public class TableMetadata extends NamedMetadata {

	/**
	 * Null means no primary key. Unlike the maps, it does not start with a value.
	 */
	private PKConstraintMetadata pKConstraint;

	/**
	 * Each map starts as an empty HashMap. A setter may store null, which isEmpty() accepts but
	 * equals tells apart from an empty map.
	 */
	private Map<String, ColumnMetadata> columns = new HashMap<>();

	private Map<String, DefinableMetadata> fKConstraints = new HashMap<>();

	private Map<String, DefinableMetadata> uniqueConstraints = new HashMap<>();

	private Map<String, DefinableMetadata> indexes = new HashMap<>();

	private Map<String, DefinableMetadata> triggers = new HashMap<>();

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The inherited fields are checked first; only if they match are the class and then each
		// part compared.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TableMetadata other = (TableMetadata) obj;
		// Maps are compared entry by entry through Objects.equals, so the same entries in a
		// different map type still match.
		return
				Objects.equals(columns, other.columns) &&
				Objects.equals(fKConstraints, other.fKConstraints) &&
				Objects.equals(indexes, other.indexes) &&
				Objects.equals(pKConstraint, other.pKConstraint) &&
				Objects.equals(triggers, other.triggers) &&
				Objects.equals(uniqueConstraints, other.uniqueConstraints);
	}

	public Map<String, ColumnMetadata> getColumns() {
		return columns;
	}

	public Map<String, DefinableMetadata> getfKConstraints() {
		return fKConstraints;
	}

	public Map<String, DefinableMetadata> getIndexes() {
		return indexes;
	}

	public PKConstraintMetadata getpKConstraint() {
		return pKConstraint;
	}

	public Map<String, DefinableMetadata> getTriggers() {
		return triggers;
	}

	public Map<String, DefinableMetadata> getUniqueConstraints() {
		return uniqueConstraints;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the parts into the inherited hash: with a superclass hash of 7 and a parts hash of
		// 100, the result is 31 * 7 + 100 = 317.
		result = prime * result + Objects.hash(columns, fKConstraints, indexes, pKConstraint, triggers, uniqueConstraints);
		return result;
	}

	@JsonIgnore
	public boolean isEmpty() {
		// MapUtils.isEmpty is true for a null or an empty map. The inherited name is not checked,
		// and the annotation keeps this getter out of JSON.
		return MapUtils.isEmpty(columns) &&
				MapUtils.isEmpty(fKConstraints) &&
				MapUtils.isEmpty(indexes) &&
				pKConstraint == null &&
				MapUtils.isEmpty(triggers) &&
				MapUtils.isEmpty(uniqueConstraints);
	}

	public void setColumns(Map<String, ColumnMetadata> columns) {
		this.columns = columns;
	}

	public void setfKConstraints(Map<String, DefinableMetadata> fKConstraints) {
		this.fKConstraints = fKConstraints;
	}

	public void setIndexes(Map<String, DefinableMetadata> indexes) {
		this.indexes = indexes;
	}

	public void setpKConstraint(PKConstraintMetadata pKConstraint) {
		this.pKConstraint = pKConstraint;
	}

	public void setTriggers(Map<String, DefinableMetadata> triggers) {
		this.triggers = triggers;
	}

	public void setUniqueConstraints(Map<String, DefinableMetadata> uniqueConstraints) {
		this.uniqueConstraints = uniqueConstraints;
	}

	@Override
	public String toString() {
		// Unlike the other parts, the name is read straight from the inherited field.
		return "TableMetadata [pKConstraint=" + pKConstraint
				+ ", columns=" + columns
				+ ", fKConstraints=" + fKConstraints
				+ ", uniqueConstraints=" + uniqueConstraints
				+ ", indexes=" + indexes
				+ ", triggers=" + triggers
				+ ", name=" + name + "]";
	}
}
