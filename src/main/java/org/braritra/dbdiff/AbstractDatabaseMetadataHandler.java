package org.braritra.dbdiff;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.braritra.dbdiff.model.DefinableMetadata;
import org.braritra.dbdiff.model.TableMetadata;

/**
 * Handler that does all the boring stuff in common for all JDBC drivers. Subclasses only have to implement database specific
 * logic to get metadata.
 */
public abstract class AbstractDatabaseMetadataHandler implements MetadataHandler {

    protected Logger logger;
    protected ObjectMapper objectMapper;

    /**
     * JDBC {@link DatabaseMetaData}
     */
    protected DatabaseMetaData md;

    /**
     * Generic options
     */
    protected LoadFromDatabaseOptions options;

    /**
     * Template used to execute SQL statements
     */
    protected JdbcTemplate jdbcTemplate;

    /**
     * Numeric version of the database server being handled
     */
    protected int dbServerVersion;


    /**
     * The constructor calls init, which calls the abstract getLogger before subclass fields are
     * initialised, so getLogger must not depend on instance fields set by the subclass.
     */
    public AbstractDatabaseMetadataHandler() {
        this.init();
    }

    @Override
    public DatabaseMetadata loadFromDatabase(JdbcTemplate jdbcTemplate, LoadFromDatabaseOptions options) throws DbDiffException {
        try {
            this.options = preprocessOptions(options);
            this.jdbcTemplate = jdbcTemplate;

            // The connection is obtained and released by the template; any DataAccessException it
            // raises is rewrapped as a DbDiffException.
            return jdbcTemplate.execute(this::extract);
        } catch (DataAccessException e) {
            throw new DbDiffException("Error loading metadata from database: " + e.getMessage(), e);
        }
    }

    @Override
    public DatabaseMetadata loadFromJson(InputStream in) throws DbDiffException {
        try {
            // Names are not part of the JSON read here, so fillNames restores them before the
            // metadata is returned.
            DatabaseMetadata metadata = objectMapper.readValue(in, DatabaseMetadata.class);
            MetadataHandler.fillNames(metadata);

            return metadata;
        } catch (IOException e) {
            throw new DbDiffException("Error loading metadata from input stream: " + e.getMessage(), e);
        }
    }

    @Override
    public DatabaseMetadata loadFromJson(String path) throws DbDiffException {
        // The stream is closed when reading ends, including when parsing fails.
        try (FileInputStream fis = new FileInputStream(new File(path))) {
            return loadFromJson(fis);
        } catch (IOException e) {
            throw new DbDiffException("Error opening file to read from: " + e.getMessage(), e);
        }
    }

    @Override
    public void storeJson(DatabaseMetadata metadata, OutputStream out) throws DbDiffException {
        // The caller's stream is flushed but not closed; the caller remains its owner. Output is
        // always UTF-8 whatever the platform default.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, Charset.forName("utf-8")));

        try {
            writer.write(toJson(metadata));
            writer.flush();
        } catch (IOException e) {
            throw new DbDiffException("Error storing metadata: " + e.getMessage(), e);
        }
    }

    @Override
    public void storeJson(DatabaseMetadata metadata, String path) throws DbDiffException {
        // The file is created or truncated, and it is closed once storeJson returns.
        try (FileOutputStream fos = new FileOutputStream(new File(path))) {
            storeJson(metadata, fos);
        } catch (IOException e) {
            throw new DbDiffException("Error creating file to store metadata: " + e.getMessage(), e);
        }
    }

    @Override
    public String toJson(DatabaseMetadata metadata) throws DbDiffException {
        try {
            return objectMapper.writeValueAsString(metadata);
        } catch (JsonProcessingException e) {
            throw new DbDiffException("Error generating JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Subclasses must implement this method to extract functions, this method is called once per extraction carried out in
     * {@link #extract(Connection)} method.
     *
     * @return Map of functions, where keys are function names
     * @throws SQLException
     */
    protected abstract Map<String, DefinableMetadata> extractFunctions() throws SQLException;

    /**
     * Subclasses can override this if they have a different way of retrieving the product name, e.g. if a vendor
     * implemented the database engine but allows you to use some of its driver.
     *
     * @return product name from the database
     *
     * @throws SQLException
     * @see #extract(Connection)
     */
    protected String extractProductName() throws SQLException {
        return md.getDatabaseProductName();
    }

    /**
     * Subclasses can override this if they have a different way of retrieving the product version, for instance, if they use their own driver.
     *
     * @return product version
     * @throws SQLException
     */
    protected String extractProductVersion() throws SQLException {
        return String.format("%s, v%s. %s, v%s", md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getDriverName(),
                md.getDriverVersion());
    }

    /**
     * Subclasses must implement this to get the numeric version of their desired database server.
     *
     * @return numeric version of desired database server
     * @throws SQLException
     */
    protected abstract int extractProductVersionCode() throws SQLException;

    /**
     * Subclasses must implement this method to extract sequences, this method is called once per extraction carried out in
     * {@link #extract(Connection)} method.
     *
     * @return Map of sequences, where keys are sequence names
     * @throws SQLException
     */
    protected abstract Map<String, DefinableMetadata> extractSequences() throws SQLException;

    /**
     * Subclasses must implement this method to extract tables, this method is called once per extraction carried out in
     * {@link #extract(Connection)} method.
     *
     * @return Map of tables, where keys are table names
     * @throws SQLException
     */
    protected abstract Map<String, TableMetadata> extractTables() throws SQLException;

    /**
     * Subclasses must implement this method to extract views, this method is called once per extraction carried out in
     * {@link #extract(Connection)} method.
     *
     * @return Map of views, where keys are view names
     * @throws SQLException
     */
    protected abstract Map<String, DefinableMetadata> extractViews() throws SQLException;

    /**
     * Gets the logger of the concrete implementing class
     *
     * @return logger
     */
    protected abstract Logger getLogger();

    /**
     * Subclasses can override this if they have preprocessing to do before managing the options, defaults to no-op behavior.
     *
     * @param options options
     * @return options, preprocessed or not
     */
    protected LoadFromDatabaseOptions preprocessOptions(LoadFromDatabaseOptions options) {
        // noop
        return options;
    }

    /**
     * md is set first because every extract method reads it. dbServerVersion is assigned before
     * tables, functions, views and sequences are extracted, so those methods can branch on the
     * server version.
     */
    private DatabaseMetadata extract(Connection con) throws SQLException {
        this.md = con.getMetaData();
        StopWatch watch = new StopWatch();
        watch.start();
        DatabaseMetadata metadata = new DatabaseMetadata();
        try {
            logger.trace("Extracting product name...");
            metadata.setProductName(extractProductName());
            logger.trace("Extracting product version...");
            metadata.setProductVersion(extractProductVersion());
            logger.trace("Extracting product version code ...");
            dbServerVersion = extractProductVersionCode();
            metadata.setProductVersionCode(dbServerVersion);

            logger.trace("Extracting tables...");
            metadata.setTables(extractTables());
            logger.trace("Extracting funtions...");
            metadata.setFunctions(extractFunctions());
            logger.trace("Extracting views...");
            metadata.setViews(extractViews());
            logger.trace("Extracting sequences...");
            metadata.setSequences(extractSequences());

            return metadata;
        } finally {
            // Runs whether extraction succeeds or throws, so the elapsed time is always logged.
            watch.stop();
            logger.debug("Metadata load took: " + watch.toString());
        }
    }

    private void init() {
        this.logger = getLogger();

        objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        // NON_EMPTY leaves null values, empty strings and empty collections out of the JSON, which
        // keeps the stored files compact.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

}
