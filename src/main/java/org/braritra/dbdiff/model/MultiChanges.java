/*
 * Changes to one kind of a table's child objects, for example its columns, stored as three maps
 * keyed by name: added, removed and changed. Each map starts empty. clearEmpty may set the whole
 * object to null, and clearAdded empties the added map in place. equals and hashCode treat a null
 * map like an empty one.
 */
package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MultiChanges<M> {
	private Map<String, M> added = new HashMap<>();
	private Map<String, M> removed = new HashMap<>();
	private Map<String, M> changed = new HashMap<>();
	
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
		MultiChanges<?> other = (MultiChanges<?>) obj;
		// Each of the three maps is compared with the null-equals-empty rule.
		return  bothEqualsOrEmpty(added, other.added) && 
				bothEqualsOrEmpty(changed, other.changed) && 
				bothEqualsOrEmpty(removed, other.removed);
	}

	public Map<String, M> getAdded() {
		return added;
	}
	public Map<String, M> getChanged() {
		return changed;
	}
	public Map<String, M> getRemoved() {
		return removed;
	}
	
	@Override
	public int hashCode() {
		// A null map and an empty map both hash to 0, so each slot hashes the same for the two
		// cases that equals counts alike.
		return Objects.hash(added, changed, removed);
	}
	
	@JsonIgnore
	public boolean isEmpty() {
		// Empty when every map is null or has no entries.
		return isEmpty(added) && isEmpty(removed) && isEmpty(changed);
	}

	public void setAdded(Map<String, M> added) {
		this.added = added;
	}

	public void setChanged(Map<String, M> changed) {
		this.changed = changed;
	}

	public void setRemoved(Map<String, M> removed) {
		this.removed = removed;
	}

	@Override
	public String toString() {
		return "MetadataMultiChanges [added=" + added + ", removed=" + removed + ", changed=" + changed + "]";
	}
	
	protected boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * If one side is null, the other must be empty for a match; Objects.equals covers the case
	 * where both are null.
	 */
	private boolean bothEqualsOrEmpty(Map<String, ?> map, Map<String, ?> other) {
		return Objects.equals(map, other) || (map == null && other.isEmpty()) ||  (other == null && map.isEmpty());
	}
}
