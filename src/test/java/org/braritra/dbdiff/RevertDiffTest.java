/*
 * Builds two databases, diffs the expected one against the actual one, runs every generated
 * statement on the actual database and then requires a fresh diff to be empty. Any statement that
 * is missing, wrong or in an order PostgreSQL rejects makes the test fail. The expected metadata
 * is loaded once and reused, since its database is not changed afterwards.
 */
package org.braritra.dbdiff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Two databases that differ in every kind of object: the DDL generated from their diff turns the
 * actual one into the expected one.
 */
class RevertDiffTest {

    /**
     * Objects exist only here (gone with its trigger, only_expected, v_gone, seq_gone) or differ
     * from ACTUAL in a column default, nullability, type, primary key, foreign key, unique
     * columns, index, function body, trigger timing, view and sequence.
     */
    private static final String EXPECTED = """
            CREATE TABLE parent (id serial PRIMARY KEY, code varchar(10) NOT NULL DEFAULT 'x', amount decimal(10,2));
            CREATE TABLE child (id bigint PRIMARY KEY, parent_id integer REFERENCES parent(id), a int, b int,
                CONSTRAINT uq_child_ab UNIQUE (a, b));
            CREATE INDEX ix_child_a ON child (a);
            CREATE FUNCTION touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$;
            CREATE TRIGGER trg_child BEFORE INSERT ON child FOR EACH ROW EXECUTE FUNCTION touch();
            CREATE VIEW v_parent AS SELECT id, code FROM parent;
            CREATE SEQUENCE seq_a INCREMENT BY 5 START WITH 10;
            CREATE TABLE gone (id serial PRIMARY KEY, label text);
            CREATE TRIGGER trg_gone BEFORE INSERT ON gone FOR EACH ROW EXECUTE FUNCTION touch();
            CREATE FUNCTION only_expected(x integer) RETURNS integer LANGUAGE sql AS 'SELECT x + 1';
            CREATE VIEW v_gone AS SELECT 1 AS one;
            CREATE SEQUENCE seq_gone;
            """;

    /**
     * The counterparts: parent.code is nullable with default 'y' and note replaces amount, child
     * has no keys and a narrower unique constraint, ix_child_b replaces ix_child_a, and extra,
     * only_actual, v_extra and seq_extra exist only here.
     */
    private static final String ACTUAL = """
            CREATE TABLE parent (id serial PRIMARY KEY, code varchar(10) DEFAULT 'y', note text);
            CREATE TABLE child (id bigint, parent_id integer, a int, b int, CONSTRAINT uq_child_ab UNIQUE (a));
            CREATE INDEX ix_child_b ON child (b);
            CREATE FUNCTION touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN NEW.a := 1; RETURN NEW; END $$;
            CREATE TRIGGER trg_child AFTER INSERT ON child FOR EACH ROW EXECUTE FUNCTION touch();
            CREATE VIEW v_parent AS SELECT id FROM parent;
            CREATE SEQUENCE seq_a INCREMENT BY 2;
            CREATE TABLE extra (id integer);
            CREATE FUNCTION only_actual() RETURNS integer LANGUAGE sql AS 'SELECT 1';
            CREATE VIEW v_extra AS SELECT 2 AS two;
            CREATE SEQUENCE seq_extra;
            """;

    @Test
    void generatedDdlRevertsTheActualDatabase() {
        PostgreSQLMetadataHandler handler = new PostgreSQLMetadataHandler();
        LoadFromDatabaseOptions options = new LoadFromDatabaseOptions();
        // The two schemas go into different databases, so the expected metadata stays valid while
        // the actual database is changed.
        DatabaseMetadata expected = handler.loadFromDatabase(TestDatabase.create(TestDatabase.EXPECTED, EXPECTED), options);
        JdbcTemplate actual = TestDatabase.create(TestDatabase.ACTUAL, ACTUAL);

        DatabaseDiffResult diff = new DatabaseDiff(expected, handler.loadFromDatabase(actual, options)).diff();
        List<String> ddl = handler.ddlGenerator(diff).enableAll().generate();
        // Makes sure the databases really differ before the DDL runs, so an empty second diff
        // means something.
        assertFalse(diff.isEmpty());
        // Statements run one by one in the generated order; any failing statement throws and ends
        // the test.
        ddl.forEach(actual::execute);

        // ddl::toString supplies the failure message, so the executed statements are shown only
        // when differences remain.
        assertTrue(new DatabaseDiff(expected, handler.loadFromDatabase(actual, options)).diff().isEmpty(), ddl::toString);
    }
}
