/*
 * Unchecked exception that the MetadataHandler load and store methods declare; each of the four
 * constructors passes its message and cause straight to RuntimeException.
 */
package org.braritra.dbdiff;

public class DbDiffException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DbDiffException() {
        super();
    }

    public DbDiffException(String message) {
    	super(message);
    }

    public DbDiffException(String message, Throwable cause) {
    	super(message, cause);
    }

    public DbDiffException(Throwable cause) {
    	super(cause);
    }
}
