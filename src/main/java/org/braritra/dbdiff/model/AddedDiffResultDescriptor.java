/*
 * Counts, per top-level kind, how many items DatabaseDiffResult.clearAdded removed from the added
 * part, so callers still learn what was dropped.
 */
package org.braritra.dbdiff.model;

public class AddedDiffResultDescriptor {
	private int functions;
	private int sequences;
	private int views;
	private int tables;

	public int getFunctions() {
		return functions;
	}

	public int getSequences() {
		return sequences;
	}

	public int getTables() {
		return tables;
	}

	public int getViews() {
		return views;
	}
	
	/**
	 * A bitwise OR is zero only when every count is zero; for example 0|3|0|0 gives 3, so a
	 * descriptor with three sequences is not empty.
	 */
	public boolean isEmpty() {
		return (functions | sequences | views | tables) == 0;
	}

	public void setFunctions(int functions) {
		this.functions = functions;
	}

	public void setSequences(int sequences) {
		this.sequences = sequences;
	}

	public void setTables(int tables) {
		this.tables = tables;
	}

	public void setViews(int views) {
		this.views = views;
	}
}
