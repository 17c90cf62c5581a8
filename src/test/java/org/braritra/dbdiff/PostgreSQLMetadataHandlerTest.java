/*
 * Runs against a live PostgreSQL database. createSchema builds SCHEMA once and loads its metadata,
 * which every test reads, so no test may change that database. The tests check what
 * loadFromDatabase captures and in what form, how LoadFromDatabaseOptions patterns filter objects,
 * that the three ways of writing JSON agree and read back equal, and that failures come out as
 * DbDiffException.
 */
package org.braritra.dbdiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.braritra.dbdiff.model.ColumnMetadata;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.braritra.dbdiff.model.TableMetadata;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class PostgreSQLMetadataHandlerTest {

    /**
     * Covers each object kind plus edge cases: a serial column with its own sequence, two foreign
     * keys to one table, two unique constraints whose own indexes must not appear as indexes, a
     * trigger written with EXECUTE PROCEDURE, a descending sequence, and a table of the same name
     * in another schema that must not show up. DROP SCHEMA IF EXISTS lets the script run again on
     * a database that already has schema other.
     */
    private static final String SCHEMA = """
            CREATE TABLE customer (id serial PRIMARY KEY, email varchar(100) NOT NULL, name text DEFAULT 'anon');
            CREATE TABLE orders (id bigint PRIMARY KEY, customer_id integer REFERENCES customer(id),
                referrer_id integer REFERENCES customer(id), code text, ref text, placed date,
                CONSTRAINT uq_orders_code UNIQUE (code), CONSTRAINT uq_orders_ref UNIQUE (ref));
            CREATE INDEX ix_orders_placed ON orders (placed);
            CREATE INDEX ix_orders_customer ON orders (customer_id, placed);
            CREATE FUNCTION stamp() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$;
            CREATE FUNCTION add_one(x integer) RETURNS integer LANGUAGE sql AS 'SELECT x + 1';
            CREATE TRIGGER trg_orders_insert BEFORE INSERT ON orders FOR EACH ROW EXECUTE PROCEDURE stamp();
            CREATE TRIGGER trg_orders_update BEFORE UPDATE ON orders FOR EACH ROW EXECUTE FUNCTION stamp();
            CREATE VIEW v_customer AS SELECT id, email FROM customer;
            CREATE VIEW v_orders AS SELECT id, code FROM orders;
            CREATE SEQUENCE seq_invoice INCREMENT BY 5 START WITH 10;
            CREATE SEQUENCE seq_ticket;
            CREATE SEQUENCE seq_refund INCREMENT BY -1;
            DROP SCHEMA IF EXISTS other CASCADE;
            CREATE SCHEMA other;
            CREATE TABLE other.orders (placed date);
            CREATE INDEX ix_other_placed ON other.orders (placed);
            """;

    private static final PostgreSQLMetadataHandler HANDLER = new PostgreSQLMetadataHandler();

    private static JdbcTemplate jdbcTemplate;
    private static DatabaseMetadata metadata;

    /**
     * JUnit gives each test a fresh temporary directory, so the metadata.json written by two tests
     * does not collide.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void createSchema() {
        // Empties the public schema of the EXPECTED database, which RevertDiffTest also rebuilds,
        // and loads the metadata right after.
        jdbcTemplate = TestDatabase.create(TestDatabase.EXPECTED, SCHEMA);
        metadata = HANDLER.loadFromDatabase(jdbcTemplate, new LoadFromDatabaseOptions());
    }

    @Test
    void loadsEveryKindOfObject() {
        assertEquals("PostgreSQL", metadata.getProductName());
        // Checked only by prefix, since the rest of the text depends on the server.
        assertTrue(metadata.getProductVersion().startsWith("PostgreSQL, v"));
        // The version code equals server_version_num as an integer, the value the trigger syntax
        // boundary of 110000 is compared with.
        assertEquals(jdbcTemplate.queryForObject("SHOW server_version_num", Integer.class), metadata.getProductVersionCode());
        assertEquals(Set.of("customer", "orders"), metadata.getTables().keySet());

        TableMetadata customer = metadata.getTables().get("customer");
        ColumnMetadata id = customer.getColumns().get("id");
        assertEquals("integer", id.getType());
        assertFalse(id.getNullable());
        // The serial column keeps the nextval default with its regclass cast.
        assertEquals("nextval('customer_id_seq'::regclass)", id.getDefaultValue());
        // Types come back in PostgreSQL's long form, so varchar(100) reads as character
        // varying(100).
        assertEquals("character varying(100)", customer.getColumns().get("email").getType());
        assertTrue(customer.getColumns().get("name").getNullable());
        assertEquals("'anon'::text", customer.getColumns().get("name").getDefaultValue());
        assertEquals("customer_pkey", customer.getpKConstraint().getName());
        assertEquals("PRIMARY KEY (id)", customer.getpKConstraint().getDefinition());

        TableMetadata orders = metadata.getTables().get("orders");
        assertEquals(Set.of("orders_customer_id_fkey", "orders_referrer_id_fkey"), orders.getfKConstraints().keySet());
        // The definition is the constraint clause alone, without a CONSTRAINT name prefix.
        assertEquals("FOREIGN KEY (customer_id) REFERENCES customer(id)",
                orders.getfKConstraints().get("orders_customer_id_fkey").getDefinition());
        assertEquals(Set.of("uq_orders_code", "uq_orders_ref"), orders.getUniqueConstraints().keySet());
        assertEquals("UNIQUE (code)", orders.getUniqueConstraints().get("uq_orders_code").getDefinition());
        // The indexes of the primary key and the unique constraints are left out, and so is the
        // index of the table of the same name in another schema.
        assertEquals(Set.of("ix_orders_placed", "ix_orders_customer"), orders.getIndexes().keySet());
        assertEquals(Set.of("trg_orders_insert", "trg_orders_update"), orders.getTriggers().keySet());
        // The trigger created with EXECUTE PROCEDURE is stored with EXECUTE FUNCTION, so the
        // definition follows the server's output, not the script's text.
        assertEquals("CREATE TRIGGER trg_orders_insert BEFORE INSERT ON orders FOR EACH ROW EXECUTE FUNCTION stamp()",
                orders.getTriggers().get("trg_orders_insert").getDefinition());

        // Functions are keyed by name plus argument list with names and types, such as add_one(x
        // integer).
        assertEquals(Set.of("stamp()", "add_one(x integer)"), metadata.getFunctions().keySet());
        assertEquals(Set.of("v_customer", "v_orders"), metadata.getViews().keySet());
        // The sequence behind customer.id is listed along with the explicitly created ones.
        assertEquals(Set.of("customer_id_seq", "seq_invoice", "seq_ticket", "seq_refund"), metadata.getSequences().keySet());
        // Only options that differ from the defaults appear: INCREMENT BY 5 and START WITH 10,
        // with no MINVALUE or MAXVALUE.
        assertEquals("CREATE SEQUENCE IF NOT EXISTS seq_invoice INCREMENT BY 5 START WITH 10",
                metadata.getSequences().get("seq_invoice").getDefinition());
        // A descending sequence gets bounds and a start that differ from the ascending defaults,
        // so MINVALUE, MAXVALUE and START WITH are all written out.
        assertEquals("CREATE SEQUENCE IF NOT EXISTS seq_refund INCREMENT BY -1 MINVALUE -9223372036854775808"
                + " MAXVALUE -1 START WITH -1", metadata.getSequences().get("seq_refund").getDefinition());
    }

    @Test
    void optionsIncludeAndExcludeByPattern() {
        // In each pattern % matches any run of characters: an include keeps only the matching
        // objects of its kind and an exclude removes them.
        DatabaseMetadata filtered = HANDLER.loadFromDatabase(jdbcTemplate, new LoadFromDatabaseOptions()
                .includeTables("cust%").excludeFunctions("add%").includeViews("v_orders").excludeSequences("seq_%"));

        assertEquals(Set.of("customer"), filtered.getTables().keySet());
        assertEquals(Set.of("stamp()"), filtered.getFunctions().keySet());
        assertEquals(Set.of("v_orders"), filtered.getViews().keySet());
        // seq_% removes every explicitly created sequence, leaving only the one behind the serial
        // column.
        assertEquals(Set.of("customer_id_seq"), filtered.getSequences().keySet());
    }

    @Test
    void storesJson() throws Exception {
        // toJson, the stream variant and the file variant must produce the same text.
        String json = HANDLER.toJson(metadata);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HANDLER.storeJson(metadata, out);
        Path file = dir.resolve("metadata.json");
        HANDLER.storeJson(metadata, file.toString());

        assertEquals(json, out.toString(StandardCharsets.UTF_8));
        assertEquals(json, Files.readString(file));
        assertTrue(json.contains("\"orders\""));
        // The " : " spacing shows indented output, and the primary key's name is present in the
        // JSON.
        assertTrue(json.contains("\"name\" : \"orders_pkey\""));
    }

    @Test
    void readsJsonBackEqualToWhatWasLoaded() {
        Path file = dir.resolve("metadata.json");
        HANDLER.storeJson(metadata, file.toString());

        DatabaseMetadata fromFile = HANDLER.loadFromJson(file.toString());
        DatabaseMetadata fromStream = HANDLER.loadFromJson(
                new ByteArrayInputStream(HANDLER.toJson(metadata).getBytes(StandardCharsets.UTF_8)));

        // The round trip is equal only because loadFromJson restores the names left out of the
        // JSON, which equals compares.
        assertEquals(metadata, fromFile);
        assertEquals(metadata, fromStream);
        assertEquals("orders_pkey", fromFile.getTables().get("orders").getpKConstraint().getName());
        assertEquals("email", fromFile.getTables().get("customer").getColumns().get("email").getName());
    }

    @Test
    void errorsEndInDbDiffException() {
        // Nothing is expected to listen on port 1, so loading fails at connect time.
        JdbcTemplate unreachable = new JdbcTemplate(
                new DriverManagerDataSource("jdbc:postgresql://localhost:1/none", "dbdiff", "dbdiff"));
        // The parent directory does not exist, so both reading and writing this path fail.
        Path missingDir = dir.resolve("missing").resolve("metadata.json");

        // A connection failure, bad JSON, a missing file and a failed write each come out as
        // DbDiffException.
        assertThrows(DbDiffException.class, () -> HANDLER.loadFromDatabase(unreachable, new LoadFromDatabaseOptions()));
        assertThrows(DbDiffException.class, () -> HANDLER.loadFromJson(
                new ByteArrayInputStream("{ not json".getBytes(StandardCharsets.UTF_8))));
        assertThrows(DbDiffException.class, () -> HANDLER.loadFromJson(missingDir.toString()));
        assertThrows(DbDiffException.class, () -> HANDLER.storeJson(metadata, missingDir.toString()));
    }
}
