/*
 * Checks how DatabaseDiff sorts objects into removed (only expected), added (only actual) and
 * changed. A change holds the expected-side value, the one to restore, while getActual keeps the
 * actual values. Foreign keys, indexes and primary keys that are renamed but cover the same
 * columns in another order are not reported. Primary keys appear as an added, removed or changed
 * holder on the table change, and column defaults as a dropped flag or a new value.
 */
package org.braritra.dbdiff;

import static org.braritra.dbdiff.TestMetadata.diff;
import static org.braritra.dbdiff.TestMetadata.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.braritra.dbdiff.model.ColumnMetadata;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.PKConstraintMetadata;
import org.braritra.dbdiff.model.TableChanges;
import org.junit.jupiter.api.Test;

class DatabaseDiffTest {

    /**
     * f() differs in body, gone() exists only here, v differs, s matches the actual side, t
     * carries each kind of table object, and old exists only here.
     */
    private static final String EXPECTED = """
            {"functions": {"f()": {"definition": "CREATE OR REPLACE FUNCTION f() v1"}, "gone()": {"definition": "g"}},
             "views": {"v": {"definition": " SELECT 1;"}},
             "sequences": {"s": {"definition": "CREATE SEQUENCE IF NOT EXISTS s"}},
             "tables": {
               "t": {"columns": {"id": {"type": "integer", "nullable": false}, "a": {"type": "text", "nullable": true}},
                     "fKConstraints": {"t_p_fkey": {"definition": "FOREIGN KEY (p, q) REFERENCES p(id, x) ON DELETE CASCADE"}},
                     "uniqueConstraints": {"uq_a": {"definition": "UNIQUE (a)"}},
                     "indexes": {"ix_a": {"definition": "CREATE INDEX ix_a ON public.t USING btree (a, id)"}},
                     "triggers": {"trg": {"definition": "CREATE TRIGGER trg BEFORE INSERT ON t EXECUTE FUNCTION f()"}}},
               "old": {"columns": {"id": {"type": "integer", "nullable": false}}}}}
            """;

    /**
     * new() and s2 exist only here; t gains column b, renames its foreign key and index with
     * columns reordered, widens uq_a and fires trg AFTER; extra exists only here.
     */
    private static final String ACTUAL = """
            {"functions": {"f()": {"definition": "CREATE OR REPLACE FUNCTION f() v2"}, "new()": {"definition": "n"}},
             "views": {"v": {"definition": " SELECT 2;"}},
             "sequences": {"s": {"definition": "CREATE SEQUENCE IF NOT EXISTS s"}, "s2": {"definition": "CREATE SEQUENCE IF NOT EXISTS s2"}},
             "tables": {
               "t": {"columns": {"id": {"type": "integer", "nullable": false}, "a": {"type": "varchar", "nullable": true},
                                 "b": {"type": "text", "nullable": true}},
                     "fKConstraints": {"t_p_fkey2": {"definition": "FOREIGN KEY (q, p) REFERENCES p(x, id) ON DELETE CASCADE"}},
                     "uniqueConstraints": {"uq_a": {"definition": "UNIQUE (a, b)"}},
                     "indexes": {"ix_a2": {"definition": "CREATE INDEX ix_a2 ON public.t USING btree (id, a)"},
                                 "ix_b": {"definition": "CREATE INDEX ix_b ON public.t USING btree (b)"}},
                     "triggers": {"trg": {"definition": "CREATE TRIGGER trg AFTER INSERT ON t EXECUTE FUNCTION f()"}}},
               "extra": {"columns": {"id": {"type": "integer", "nullable": false}}}}}
            """;

    @Test
    void reportsRemovedAddedAndChangedObjects() {
        DatabaseDiffResult result = diff(EXPECTED, ACTUAL);

        assertEquals(Set.of("gone()"), result.getRemoved().getFunctions().keySet());
        assertEquals(Set.of("new()"), result.getAdded().getFunctions().keySet());
        // The changed function holds the expected definition, v1.
        assertEquals("CREATE OR REPLACE FUNCTION f() v1", result.getChanged().getFunctions().get("f()").getDefinition());
        assertEquals(" SELECT 1;", result.getChanged().getViews().get("v").getDefinition());
        assertEquals(Set.of("s2"), result.getAdded().getSequences().keySet());
        // s is identical on both sides, so the changed map is present but empty rather than null.
        assertTrue(result.getChanged().getSequences().isEmpty());
        assertEquals(Set.of("old"), result.getRemoved().getTables().keySet());
        assertEquals(Set.of("extra"), result.getAdded().getTables().keySet());

        TableChanges t = result.getChanged().getTables().get("t");
        assertEquals(Set.of("t"), result.getChanged().getTables().keySet());
        assertEquals(Set.of("b"), t.getColumns().getAdded().keySet());
        // Column a is reported with its expected type text; the actual type varchar stays in
        // getActual, as the last assertion checks.
        assertEquals("text", t.getColumns().getChanged().get("a").getType());
        assertTrue(t.getColumns().getRemoved().isEmpty());
        // The foreign key and the index renamed with the same columns are not reported.
        assertTrue(t.getfKConstraints().isEmpty());
        // ix_a2 covers the same columns as ix_a in another order, so only ix_b is new and nothing
        // is removed.
        assertEquals(Set.of("ix_b"), t.getIndexes().getAdded().keySet());
        assertTrue(t.getIndexes().getRemoved().isEmpty());
        // Same name but a different column list, so uq_a is a change that carries the expected
        // definition.
        assertEquals("UNIQUE (a)", t.getUniqueConstraints().getChanged().get("uq_a").getDefinition());
        // The trigger differs only in BEFORE versus AFTER and is reported as changed under its
        // name.
        assertEquals(Set.of("trg"), t.getTriggers().getChanged().keySet());
        assertEquals("varchar", result.getActual().getTables().get("t").getColumns().get("a").getType());
    }

    @Test
    void primaryKeyAddedRemovedAndChanged() {
        String none = "{\"tables\": {\"t\": {\"columns\": {\"id\": {\"type\": \"integer\"}}}}}";
        String onId = primaryKey("t_pkey", "PRIMARY KEY (id, code)");
        String renamedInOtherOrder = primaryKey("t_key", "PRIMARY KEY (code, id)");
        String onCode = primaryKey("t_code_key", "PRIMARY KEY (code)");

        // With no key expected and one in the actual table, the actual key is reported as added.
        PKConstraintMetadata added = diff(none, onId).getChanged().getTables().get("t").getPkConstraint().getAdded();
        // In the other direction, the expected key is reported as removed and keeps its name.
        PKConstraintMetadata removed = diff(onId, none).getChanged().getTables().get("t").getPkConstraint().getRemoved();
        DatabaseDiffResult changed = diff(onId, onCode);

        // The added holder carries the whole key, name and definition alike.
        assertEquals(parse(onId).getTables().get("t").getpKConstraint(), added);
        assertEquals("t_pkey", removed.getName());
        // For a key on other columns, the change holds the expected key on (id, code), while the
        // actual snapshot keeps PRIMARY KEY (code).
        assertEquals(parse(onId).getTables().get("t").getpKConstraint(),
                changed.getChanged().getTables().get("t").getPkConstraint().getChanged());
        assertEquals("PRIMARY KEY (code)", changed.getActual().getTables().get("t").getpKConstraint().getDefinition());
        // A key renamed from t_pkey to t_key with its columns reordered gives an empty diff.
        assertTrue(diff(onId, renamedInOtherOrder).isEmpty());
    }

    @Test
    void columnDefaultDroppedOrChanged() {
        // a has no default expected but 'x' actually, so the default is dropped; b expects 'y' but
        // has 'x', so the default is changed.
        DatabaseDiffResult result = diff("""
                {"tables": {"t": {"columns": {"a": {"type": "text", "nullable": true},
                                              "b": {"type": "text", "nullable": true, "defaultValue": "'y'::text"}}}}}
                """, """
                {"tables": {"t": {"columns": {"a": {"type": "text", "nullable": true, "defaultValue": "'x'::text"},
                                              "b": {"type": "text", "nullable": true, "defaultValue": "'x'::text"}}}}}
                """);

        ColumnMetadata dropped = result.getChanged().getTables().get("t").getColumns().getChanged().get("a");
        ColumnMetadata changed = result.getChanged().getTables().get("t").getColumns().getChanged().get("b");
        // The dropped flag with a null default means the default is dropped, not set to null.
        assertTrue(dropped.isDefaultValueDropped());
        assertNull(dropped.getDefaultValue());
        assertFalse(changed.isDefaultValueDropped());
        // The type is unchanged, so the change leaves it null.
        assertNull(changed.getType());
        // Compared as sets, so the order of the two revert statements is not checked.
        assertEquals(Set.of("ALTER TABLE t ALTER COLUMN a DROP DEFAULT;", "ALTER TABLE t ALTER COLUMN b SET DEFAULT 'y'::text;"),
                Set.copyOf(TestMetadata.HANDLER.ddlGenerator(result).enableRevert().generate()));
    }

    /**
     * Builds a one-table schema whose primary key has the given name and definition; both are
     * inserted into the JSON unescaped, so they must not contain quotes.
     */
    private static String primaryKey(String name, String definition) {
        return String.format("{\"tables\": {\"t\": {\"pKConstraint\": {\"name\": \"%s\", \"definition\": \"%s\"},"
                + " \"columns\": {\"id\": {\"type\": \"integer\"}}}}}", name, definition);
    }
}
