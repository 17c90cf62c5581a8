/*
 * Holds the settings for loading metadata from a database: a schema name plus an include and an
 * exclude string for each of four object kinds, which are tables, functions, views and sequences.
 * Each fluent method copies the receiver through clone() and changes one field on the copy, so a
 * shared base instance can be specialised many times without being affected. The class only stores
 * these strings and never reads or checks them; their meaning is left to the
 * MetadataHandler.loadFromDatabase implementation that reads them through the getters. Every field
 * starts as null.
 */
package org.braritra.dbdiff;

/**
 * Options for loading metadata from a database.
 * Each setter returns a modified copy.
 */
public class LoadFromDatabaseOptions implements Cloneable {
    /**
     * Null unless schema(...) was called on this instance or on an instance it was copied from; no
     * default schema is filled in.
     */
    private String schema;
    
    /**
     * The include and exclude values of one kind can both be set at once, and nothing here checks
     * that the pair makes sense.
     */
    private String includeTables;
    private String excludeTables;
    
    private String includeFunctions;
    private String excludeFunctions;
    
    private String includeViews;
    private String excludeViews;
    
    private String includeSequences;
    private String excludeSequences;
    
    @Override
	public LoadFromDatabaseOptions clone() {
    	LoadFromDatabaseOptions options = new LoadFromDatabaseOptions();
    	options.schema = schema;
    	options.includeTables = includeTables;
    	options.excludeTables = excludeTables;
    	options.includeFunctions = includeFunctions;
    	options.excludeFunctions = excludeFunctions;
    	options.includeViews = includeViews;
    	options.excludeViews = excludeViews;
    	options.includeSequences = includeSequences;
    	options.excludeSequences = excludeSequences;
		return options;
	}
    
    /**
     * The caller must use the return value: after opts.excludeFunctions("f"), opts itself still
     * holds its old excludeFunctions, and only the returned copy holds "f".
     */
    public LoadFromDatabaseOptions excludeFunctions(String excludeFunctions) {
        LoadFromDatabaseOptions result = clone();
        result.excludeFunctions = excludeFunctions;
        return result;
    }
    public LoadFromDatabaseOptions excludeSequences(String excludeSequences) {
        LoadFromDatabaseOptions result = clone();
        result.excludeSequences = excludeSequences;
        return result;
    }
    public LoadFromDatabaseOptions excludeTables(String excludeTables) {
        LoadFromDatabaseOptions result = clone();
        result.excludeTables = excludeTables;
        return result;
    }
    public LoadFromDatabaseOptions excludeViews(String excludeViews) {
        LoadFromDatabaseOptions result = clone();
        result.excludeViews = excludeViews;
        return result;
    }
    public String getExcludeFunctions() {
        return excludeFunctions;
    }
    public String getExcludeSequences() {
        return excludeSequences;
    }
    public String getExcludeTables() {
        return excludeTables;
    }
    public String getExcludeViews() {
        return excludeViews;
    }
    public String getIncludeFunctions() {
        return includeFunctions;
    }
    public String getIncludeSequences() {
        return includeSequences;
    }
    public String getIncludeTables() {
        return includeTables;
    }
    public String getIncludeViews() {
        return includeViews;
    }
    public String getSchema() {
        return schema;
    }
    public LoadFromDatabaseOptions includeFunctions(String includeFunctions) {
        LoadFromDatabaseOptions result = clone();
        result.includeFunctions = includeFunctions;
        return result;
    }
    public LoadFromDatabaseOptions includeSequences(String includeSequences) {
        LoadFromDatabaseOptions result = clone();
        result.includeSequences = includeSequences;
        return result;
    }
    public LoadFromDatabaseOptions includeTables(String includeTables) {
        LoadFromDatabaseOptions result = clone();
        result.includeTables = includeTables;
        return result;
    }
    public LoadFromDatabaseOptions includeViews(String includeViews) {
        LoadFromDatabaseOptions result = clone();
        result.includeViews = includeViews;
        return result;
    }
    /**
     * Like the other fluent methods, passing null resets the schema to unset on the copy.
     */
    public LoadFromDatabaseOptions schema(String schema) {
        LoadFromDatabaseOptions result = clone();
        result.schema = schema;
        return result;
    }
    @Override
    public String toString() {
        // All nine fields are listed, and unset ones print as "null".
        return "LoadFromDatabaseOptions [schema=" + schema + ", includeTables=" + includeTables
                + ", excludeTables=" + excludeTables + ", includeFunctions=" + includeFunctions
                + ", excludeFunctions=" + excludeFunctions + ", includeViews=" + includeViews
                + ", excludeViews=" + excludeViews + ", includeSequences=" + includeSequences
                + ", excludeSequences=" + excludeSequences + "]";
    }
}
