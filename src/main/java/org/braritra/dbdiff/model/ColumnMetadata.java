/*
 * Holds one column's type, nullability and default value for comparing two schemas. Equality and
 * hashing cover the name, type, nullable and default value, so two columns that differ only in
 * defaultValueDropped or actualDefaultValueTemporal compare equal.
 */
package org.braritra.dbdiff.model;

import java.util.Objects;

/**
 * One column of a table. In a diff's changes, a null field means that aspect did not change.
 */
public class ColumnMetadata extends NamedMetadata {

	private String type;

	/**
	 * Boxed so that a change can leave it null; Objects.equals treats null and false as unequal.
	 */
	private Boolean nullable;

	private String defaultValue;

	/**
	 * In a change, marks that the default must be dropped rather than set, with defaultValue left
	 * null, as DatabaseDiffTest expects; it is not part of equals or hashCode.
	 */
	private boolean defaultValueDropped;

	private String actualDefaultValueTemporal;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals already rejects null and other classes and compares names, so obj is
		// non-null and the cast below cannot fail.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ColumnMetadata other = (ColumnMetadata) obj;
		return
				Objects.equals(defaultValue, other.defaultValue) &&
				Objects.equals(nullable, other.nullable) &&
				Objects.equals(type, other.type);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the parent's name hash with the same three fields equals compares, so equal
		// columns hash alike.
		result = prime * result + Objects.hash(defaultValue, nullable, type);
		return result;
	}

	public boolean isDefaultValueDropped() {
		return defaultValueDropped;
	}

	public void setActualDefaultValueTemporal(String actualDefaultValueTemporal) {
		this.actualDefaultValueTemporal = actualDefaultValueTemporal;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultValueDropped(boolean defaultValueDropped) {
		this.defaultValueDropped = defaultValueDropped;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ColumnMetadata [type=" + type
				+ ", nullable=" + nullable
				+ ", defaultValue=" + defaultValue
				+ ", defaultValueDropped=" + defaultValueDropped
				+ ", actualDefaultValueTemporal=" + actualDefaultValueTemporal
				+ ", name=" + name + "]";
	}
}
