/*
 * Result of comparing two databases, in four parts: actual, the metadata the comparison ran on;
 * added and removed, whole objects present on only one side; and changed, the per-object
 * differences. clearAdded strips every addition in place and returns counts of the removed
 * top-level items. clearEmpty prunes empty parts, maps and child changes to null. clearAdded walks
 * nested objects without null checks, so it must run before clearEmpty. equals and hashCode ignore
 * actual and treat a null part like an empty one.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

public class DatabaseDiffResult {
	private DatabaseMetadata actual;
	private DatabaseMetadata added;
	private DatabaseMetadata removed;
	private DatabaseChanges changed;
	
	/**
	 * One DatabaseMetadata instance is shared as actual, added and removed, so changing it through
	 * one part, for example by clearAdded clearing added, changes all three.
	 */
	public static final DatabaseDiffResult empty() {
		DatabaseMetadata emptyMetadata = new DatabaseMetadata();
		return new DatabaseDiffResult(emptyMetadata, emptyMetadata, emptyMetadata, new DatabaseChanges());
	}
	
	public DatabaseDiffResult() {
		
	}
	
	public DatabaseDiffResult(DatabaseMetadata actual, DatabaseMetadata added, DatabaseMetadata removed, DatabaseChanges changed) {
		this.actual = actual;
		this.added = added;
		this.removed = removed;
		this.changed = changed;
	}
	
	/**
	 * Counts are taken before added is cleared: an added part with 2 tables and 1 view yields
	 * tables=2, views=1 and 0 for the rest. added, changed, its tables and each table's
	 * MultiChanges and pkConstraint must all be non-null.
	 */
	public AddedDiffResultDescriptor clearAdded() {
		AddedDiffResultDescriptor result = new AddedDiffResultDescriptor();
		result.setFunctions(added.getFunctions().size());
		result.setSequences(added.getSequences().size());
		result.setTables(added.getTables().size());
		result.setViews(added.getViews().size());
		
		added.clear();
		// Inside each changed table, the added side of every child kind is emptied; the primary
		// key's single added value is set to null instead.
		changed.getTables().forEach((k, v) -> {
			v.getColumns().getAdded().clear();
			v.getfKConstraints().getAdded().clear();
			v.getIndexes().getAdded().clear();
			v.getPkConstraint().setAdded(null);
			v.getTriggers().getAdded().clear();
			v.getUniqueConstraints().getAdded().clear();
		});
		
		// A table whose only changes were additions is empty by now and is left out of the new
		// map. Tables with removed or changed children stay.
		Map<String, TableChanges> tables = changed.getTables().entrySet()
				.stream()
				.filter(e -> !e.getValue().isEmpty())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		changed.setTables(tables);
		
		return result;
	}
	
	/**
	 * Each part is replaced by its pruned form, or by null when nothing is left; actual is pruned
	 * as well.
	 */
	public void clearEmpty() {
		setActual(clearEmpty(actual));
		setAdded(clearEmpty(added));
		setRemoved(clearEmpty(removed));
		setChanged(clearEmpty(changed));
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
		DatabaseDiffResult other = (DatabaseDiffResult) obj;
		// actual is not compared, so two diffs computed against different snapshots are equal when
		// their changes match.
		return bothEqualsOrEmpty(added, other.added)
				&& bothEqualsOrEmpty(changed, other.changed) 
				&& bothEqualsOrEmpty(removed, other.removed);
	}
	
	public DatabaseMetadata getActual() {
		return actual;
	}

	public DatabaseMetadata getAdded() {
		return added;
	}
	
	public DatabaseChanges getChanged() {
		return changed;
	}

	public DatabaseMetadata getRemoved() {
		return removed;
	}
	
	@Override
	public int hashCode() {
		// An empty part hashes as null, as equals counts the two alike.
		return Objects.hash(
				added == null || added.isEmpty() ? null : added,
				changed == null || changed.isEmpty() ? null : changed,
				removed == null || removed.isEmpty() ? null : removed);
	}
	
	@JsonIgnore
	public boolean isEmpty() {
		// actual is ignored here too; a diff with only an actual snapshot counts as empty.
		return (added == null || added.isEmpty()) && (removed == null || removed.isEmpty()) && (changed == null || changed.isEmpty());
	}
	
	public void setActual(DatabaseMetadata actual) {
		this.actual = actual;
	}

	public void setAdded(DatabaseMetadata added) {
		this.added = added;
	}

	public void setChanged(DatabaseChanges changed) {
		this.changed = changed;
	}

	public void setRemoved(DatabaseMetadata removed) {
		this.removed = removed;
	}

	@Override
	public String toString() {
		return "DatabaseDiffResult [actual=" + actual + ", added=" + added + ", removed=" + removed
				+ ", changed=" + changed + "]";
	}

	private boolean bothEqualsOrEmpty(DatabaseChanges changes, DatabaseChanges other) {
		return Objects.equals(changes, other) || (changes == null && other.isEmpty()) ||  (other == null && changes.isEmpty());
	}

	private boolean bothEqualsOrEmpty(DatabaseMetadata metadata, DatabaseMetadata other) {
		return Objects.equals(metadata, other) || (metadata == null && other.isEmpty()) ||  (other == null && metadata.isEmpty());
	}

	/**
	 * The filter also mutates each TableChanges before testing it. For example, a table whose
	 * columns MultiChanges holds three empty maps gets columns set to null, and if every other
	 * child is also null, the table is dropped.
	 */
	private DatabaseChanges clearEmpty(DatabaseChanges changes) {
		if (changes == null || changes.isEmpty()) {
			return null;
		}
		
		Map<String, TableChanges> tables = changes.getTables().entrySet()
				.stream()
				.filter(e -> {
					TableChanges v = e.getValue();
					v.setColumns(nullIfEmpty(v.getColumns()));
					v.setfKConstraints(nullIfEmpty(v.getfKConstraints()));
					v.setIndexes(nullIfEmpty(v.getIndexes()));
					v.setPkConstraint(nullIfEmpty(v.getPkConstraint()));
					v.setTriggers(nullIfEmpty(v.getTriggers()));
					v.setUniqueConstraints(nullIfEmpty(v.getUniqueConstraints()));
					return !v.isEmpty();
				})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		changes.setTables(tables);
		// Dropping every table can leave the changes empty even though they were not empty on
		// entry, which is why the test runs again here.
		return changes.isEmpty() ? null : changes;
	}

	private DatabaseMetadata clearEmpty(DatabaseMetadata metadata) {
		if (metadata == null || metadata.isEmpty()) {
			return null;
		}
		
		// Top-level maps become null when empty; the table map is then filtered in the same way as
		// in the changes overload, with no primary-key slot to prune.
		metadata.setFunctions(nullIfEmpty(metadata.getFunctions()));
		metadata.setSequences(nullIfEmpty(metadata.getSequences()));
		metadata.setTables(nullIfEmpty(metadata.getTables()));
		metadata.setViews(nullIfEmpty(metadata.getViews()));
		Map<String, TableMetadata> tables = metadata.getTables();
		if (tables != null) {
			tables = tables.entrySet()
				.stream()
				.filter(e -> {
					TableMetadata v = e.getValue();
					v.setColumns(nullIfEmpty(v.getColumns()));
					v.setfKConstraints(nullIfEmpty(v.getfKConstraints()));
					v.setIndexes(nullIfEmpty(v.getIndexes()));
					v.setTriggers(nullIfEmpty(v.getTriggers()));
					v.setUniqueConstraints(nullIfEmpty(v.getUniqueConstraints()));
					return !v.isEmpty();
				})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			metadata.setTables(tables);
		}
		// Non-blank product fields alone are enough to keep the metadata, even when every map
		// ended up null.
		return metadata.isEmpty() ? null : metadata;
	}

	/**
	 * Java picks one of these three overloads by the static type of the argument; each returns
	 * null for a null or empty input, and otherwise returns the same object.
	 */
	private <M extends Map<?, ?>> M nullIfEmpty(M map) {
		return MapUtils.isEmpty(map) ? null : map;
	}

	private <M extends MultiChanges<?>> M nullIfEmpty(M multi) {
		return multi == null || multi.isEmpty() ? null : multi;
	}

	private <S extends SingleChanges<?>> S nullIfEmpty(S single) {
		return single == null || single.isEmpty() ? null : single;
	}
}
