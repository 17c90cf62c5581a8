package org.braritra.dbdiff;

import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Connects the tests to the PostgreSQL server that .ci/run starts. DBDIFF_TEST_URL (the URL up to
 * the database name), DBDIFF_TEST_USER and DBDIFF_TEST_PASSWORD, as system properties or
 * environment variables, point them elsewhere.
 */
final class TestDatabase {

    static final String EXPECTED = "dbdiff_expected";
    static final String ACTUAL = "dbdiff_actual";

    private TestDatabase() {
    }

    /**
     * Empties the database's public schema, then runs the script in it.
     */
    static JdbcTemplate create(String database, String script) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(
                setting("DBDIFF_TEST_URL", "jdbc:postgresql://localhost:5432/") + database,
                setting("DBDIFF_TEST_USER", "dbdiff"), setting("DBDIFF_TEST_PASSWORD", "dbdiff")));
        jdbcTemplate.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; " + script);
        return jdbcTemplate;
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, Objects.requireNonNullElse(System.getenv(name), defaultValue));
    }
}
