package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * Base for every item kept in a map under its name.
 */
public abstract class NamedMetadata implements HasName {

	/**
	 * The name is left out of JSON, as it is the key of the map that holds the item; fillNames
	 * restores it.
	 */
	@JsonIgnore
	protected String name;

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
		NamedMetadata other = (NamedMetadata) obj;
		return Objects.equals(name, other.name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
