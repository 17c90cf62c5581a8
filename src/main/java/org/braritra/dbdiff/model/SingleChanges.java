/*
 * Single-valued counterpart of MultiChanges, used for a table's primary key: each of added,
 * removed and changed holds one value, or null when there is no change of that kind. clearAdded
 * sets added to null, and clearEmpty drops the object once all three are null.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class SingleChanges<M> {
	private M added;
	private M removed;
	private M changed;
	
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
		SingleChanges<?> other = (SingleChanges<?>) obj;
		// Plain Objects.equals on each slot: a null slot equals only another null slot, and there
		// is no separate rule for empty values.
		return Objects.equals(added, other.added) && Objects.equals(changed, other.changed)
				&& Objects.equals(removed, other.removed);
	}
	
	public M getAdded() {
		return added;
	}
	
	public M getChanged() {
		return changed;
	}
	
	public M getRemoved() {
		return removed;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(added, changed, removed);
	}
	
	@JsonIgnore
	public boolean isEmpty() {
		// For example, once clearAdded has nulled added and removed and changed are already null,
		// this returns true, and clearEmpty sets the table's pkConstraint to null.
		return added == null && removed == null && changed == null;
	}
	
	public void setAdded(M added) {
		this.added = added;
	}
	
	public void setChanged(M changed) {
		this.changed = changed;
	}
	
	public void setRemoved(M removed) {
		this.removed = removed;
	}

	@Override
	public String toString() {
		return "MetadataSingleChanges [added=" + added + ", removed=" + removed + ", changed=" + changed + "]";
	}
}
