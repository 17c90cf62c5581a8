package org.braritra.dbdiff.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A table's primary key. It is held by the table, not in a map, so its name is kept in JSON.
 */
public class PKConstraintMetadata extends DefinableMetadata {

	@Override
	@JsonProperty
	public String getName() {
		return name;
	}
}
