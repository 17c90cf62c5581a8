/*
 * Adds a definition text to a named item; equality and hashing compare the name and the exact
 * definition string, so any textual difference, whitespace included, makes two items unequal.
 */
package org.braritra.dbdiff.model;

import java.util.Objects;

/**
 * An item described by its DDL definition, such as a function, view, sequence, constraint, index
 * or trigger.
 */
public class DefinableMetadata extends NamedMetadata {

	private String definition;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals handles null, a different class and the name, so the cast below is always
		// valid.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DefinableMetadata other = (DefinableMetadata) obj;
		return Objects.equals(definition, other.definition);
	}

	public String getDefinition() {
		return definition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(definition);
		return result;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	@Override
	public String toString() {
		return "DefinableMetadata [definition=" + definition + ", name=" + name + "]";
	}
}
