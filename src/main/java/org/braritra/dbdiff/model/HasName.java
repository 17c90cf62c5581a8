/*
 * An object whose name fillNames sets from the key it is stored under.
 */
package org.braritra.dbdiff.model;

public interface HasName {
	String getName();
	void setName(String name);
}
