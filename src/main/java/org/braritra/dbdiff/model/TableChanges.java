/*
 * Holds the changes found for one table: a single change record for the primary key and
 * multi-entry change records for columns, indexes, foreign keys, unique constraints and triggers.
 * Every part starts as an empty record, but the setters accept null, so every check here treats a
 * null part the same as an empty one. That rule runs through equals, hashCode and isEmpty alike,
 * which keeps equal objects hashing alike. The name is left out of JSON and out of isEmpty, but it
 * still takes part in equality.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class TableChanges implements HasName {

	/**
	 * Starts as an empty record rather than null. A setter may still store null, which the private
	 * helpers below accept.
	 */
	private SingleChanges<PKConstraintMetadata> pkConstraint = new SingleChanges<>();

	private MultiChanges<ColumnMetadata> columns = new MultiChanges<>();

	private MultiChanges<DefinableMetadata> indexes = new MultiChanges<>();

	private MultiChanges<DefinableMetadata> fKConstraints = new MultiChanges<>();

	private MultiChanges<DefinableMetadata> uniqueConstraints = new MultiChanges<>();

	private MultiChanges<DefinableMetadata> triggers = new MultiChanges<>();

	/**
	 * Kept out of JSON output. Still compared by equals and hashCode, but not read by isEmpty or
	 * toString.
	 */
	@JsonIgnore
	private String name;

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
		TableChanges other = (TableChanges) obj;
		// Each part goes through bothEqualsOrEmpty, so a null columns part here and an empty one
		// in other count as equal. The name alone needs a strict match, null included.
		return
				bothEqualsOrEmpty(columns, other.columns) &&
				bothEqualsOrEmpty(fKConstraints, other.fKConstraints) &&
				bothEqualsOrEmpty(indexes, other.indexes) &&
				bothEqualsOrEmpty(pkConstraint, other.pkConstraint) &&
				Objects.equals(name, other.name) &&
				bothEqualsOrEmpty(triggers, other.triggers) &&
				bothEqualsOrEmpty(uniqueConstraints, other.uniqueConstraints);
	}

	public MultiChanges<ColumnMetadata> getColumns() {
		return columns;
	}

	public MultiChanges<DefinableMetadata> getfKConstraints() {
		return fKConstraints;
	}

	public MultiChanges<DefinableMetadata> getIndexes() {
		return indexes;
	}

	@Override
	public String getName() {
		return name;
	}

	public SingleChanges<PKConstraintMetadata> getPkConstraint() {
		return pkConstraint;
	}

	public MultiChanges<DefinableMetadata> getTriggers() {
		return triggers;
	}

	public MultiChanges<DefinableMetadata> getUniqueConstraints() {
		return uniqueConstraints;
	}

	@Override
	public int hashCode() {
		// An empty part hashes as null, as equals counts the two alike.
		return Objects.hash(
				isEmpty(columns) ? null : columns,
				isEmpty(fKConstraints) ? null : fKConstraints,
				isEmpty(indexes) ? null : indexes,
				isEmpty(pkConstraint) ? null : pkConstraint,
				name,
				isEmpty(triggers) ? null : triggers,
				isEmpty(uniqueConstraints) ? null : uniqueConstraints);
	}

	/**
	 * True when every part is null or holds no change; the name is not looked at, so a named table
	 * with nothing changed counts as empty. The annotation keeps this getter from being written as
	 * a JSON property.
	 */
	@JsonIgnore
	public boolean isEmpty() {
		return isEmpty(pkConstraint) &&
				isEmpty(columns) &&
				isEmpty(indexes) &&
				isEmpty(fKConstraints) &&
				isEmpty(uniqueConstraints) &&
				isEmpty(triggers);
	}

	public void setColumns(MultiChanges<ColumnMetadata> columns) {
		this.columns = columns;
	}

	public void setfKConstraints(MultiChanges<DefinableMetadata> fKConstraints) {
		this.fKConstraints = fKConstraints;
	}

	public void setIndexes(MultiChanges<DefinableMetadata> indexes) {
		this.indexes = indexes;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void setPkConstraint(SingleChanges<PKConstraintMetadata> pkConstraint) {
		this.pkConstraint = pkConstraint;
	}

	public void setTriggers(MultiChanges<DefinableMetadata> triggers) {
		this.triggers = triggers;
	}

	public void setUniqueConstraints(MultiChanges<DefinableMetadata> uniqueConstraints) {
		this.uniqueConstraints = uniqueConstraints;
	}

	@Override
	public String toString() {
		return "TableMetadataChanges [pkConstraint=" + pkConstraint
				+ ", columns=" + columns
				+ ", indexes=" + indexes
				+ ", fKConstraints=" + fKConstraints
				+ ", uniqueConstraints=" + uniqueConstraints
				+ ", triggers=" + triggers + "]";
	}

	/**
	 * True when Objects.equals holds, or when one side is null and the other is empty. If both are
	 * null, Objects.equals already returns true, so neither isEmpty call is reached on null.
	 * Example: multi null and other empty fails the first test and passes the second.
	 */
	private <T> boolean bothEqualsOrEmpty(MultiChanges<T> multi, MultiChanges<T> other) {
		return Objects.equals(multi, other) ||
				(multi == null && other.isEmpty() ||
				(other == null && multi.isEmpty()));
	}

	/**
	 * Same null-or-empty rule as the overload above, for the primary-key part.
	 */
	private <T> boolean bothEqualsOrEmpty(SingleChanges<T> single, SingleChanges<T> other) {
		return Objects.equals(single, other) ||
				(single == null && other.isEmpty() ||
				(other == null && single.isEmpty()));
	}

	/**
	 * Null counts as empty; isEmpty() and hashCode both rely on this.
	 */
	private boolean isEmpty(MultiChanges<?> multi) {
		return multi == null || multi.isEmpty();
	}

	private boolean isEmpty(SingleChanges<?> single) {
		return single == null || single.isEmpty();
	}
}
