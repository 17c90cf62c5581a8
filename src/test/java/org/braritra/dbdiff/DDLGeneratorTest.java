/*
 * Checks that DDL generated from one diff comes out in a fixed order across object kinds, and that
 * the enable and disable switches choose which parts of the diff produce statements. Each schema
 * is given as JSON and diffed through TestMetadata.diff; ACTUAL takes the server version code
 * through formatted, and that code decides the trigger syntax.
 */
package org.braritra.dbdiff;

import static org.braritra.dbdiff.TestMetadata.HANDLER;
import static org.braritra.dbdiff.TestMetadata.diff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.junit.jupiter.api.Test;

class DDLGeneratorTest {

    /**
     * Table gone exists only on this side, with a primary key, a sequence default, a foreign key
     * and a trigger; view v is missing from ACTUAL; column t.c is integer here.
     */
    private static final String EXPECTED = """
            {"views": {"v": {"definition": " SELECT 1;"}},
             "tables": {
               "gone": {"pKConstraint": {"name": "gone_pkey", "definition": "PRIMARY KEY (id)"},
                        "columns": {"id": {"type": "integer", "nullable": false, "defaultValue": "nextval('gone_id_seq'::regclass)"}},
                        "fKConstraints": {"gone_p_fkey": {"definition": "FOREIGN KEY (p) REFERENCES p(id)"}},
                        "triggers": {"trg_gone": {"definition": "CREATE TRIGGER trg_gone BEFORE INSERT ON gone EXECUTE FUNCTION f()"}}},
               "t": {"columns": {"c": {"type": "integer", "nullable": true}}}}}
            """;

    /**
     * Table extra exists only here and t.c is text; %d receives the version code.
     */
    private static final String ACTUAL = """
            {"productVersionCode": %d,
             "tables": {
               "extra": {"columns": {"id": {"type": "integer", "nullable": false}}},
               "t": {"columns": {"c": {"type": "text", "nullable": true}}}}}
            """;

    /**
     * The nextval default on gone.id is expected to come out as serial, with the primary key added
     * by a separate statement.
     */
    private static final String CREATE_TABLE = "CREATE TABLE gone (" + System.lineSeparator() + "id serial NOT NULL"
            + System.lineSeparator() + ");";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS extra;";
    private static final String ADD_PK = "ALTER TABLE gone ADD CONSTRAINT gone_pkey PRIMARY KEY (id);";
    private static final String ALTER_COLUMN = "ALTER TABLE t ALTER COLUMN c TYPE integer;";
    private static final String CREATE_VIEW = "CREATE VIEW v AS  SELECT 1;";
    private static final String ADD_FK = "ALTER TABLE gone ADD CONSTRAINT gone_p_fkey FOREIGN KEY (p) REFERENCES p(id);";
    private static final String CREATE_TRIGGER = "CREATE TRIGGER trg_gone BEFORE INSERT ON gone EXECUTE FUNCTION f();";

    @Test
    void generatesSortedDdlForTheEnabledParts() {
        // 150000 is at least 110000, so triggers are created with EXECUTE FUNCTION.
        DatabaseDiffResult result = diff(EXPECTED, ACTUAL.formatted(150000));

        // Tables are created and dropped first, then the key, the column change and the view, with
        // foreign keys and triggers last.
        assertEquals(List.of(CREATE_TABLE, DROP_TABLE, ADD_PK, ALTER_COLUMN, CREATE_VIEW, ADD_FK, CREATE_TRIGGER),
                HANDLER.ddlGenerator(result).enableAll().generate());
        // enableAdd covers only what is in the expected schema but not in the actual one, so the
        // drop of extra and the column change are left out.
        assertEquals(List.of(CREATE_TABLE, ADD_PK, CREATE_VIEW, ADD_FK, CREATE_TRIGGER),
                HANDLER.ddlGenerator(result).enableAdd().generate());
        // With add and revert disabled only remove is left, which gives just the drop of the table
        // that exists only in the actual database.
        assertEquals(List.of(DROP_TABLE), HANDLER.ddlGenerator(result).enableAll().disableAdd().disableRevert().generate());
        // Revert alone gives only the change to t.c, an object present on both sides.
        assertEquals(List.of(ALTER_COLUMN), HANDLER.ddlGenerator(result).enableAll().disableRemove().disableAdd().generate());
        // disableAll after enableAll leaves nothing enabled, so generate returns an empty list.
        assertTrue(HANDLER.ddlGenerator(result).enableAll().disableAll().generate().isEmpty());
    }

    @Test
    void legacyTriggerKeywordBelowVersion11() {
        // 109999 and 110000 straddle the boundary: below it the trigger is created with EXECUTE
        // PROCEDURE.
        List<String> legacy = HANDLER.ddlGenerator(diff(EXPECTED, ACTUAL.formatted(109999))).enableAdd().generate();
        List<String> current = HANDLER.ddlGenerator(diff(EXPECTED, ACTUAL.formatted(110000))).enableAdd().generate();

        assertTrue(legacy.contains("CREATE TRIGGER trg_gone BEFORE INSERT ON gone EXECUTE PROCEDURE f();"));
        assertTrue(current.contains(CREATE_TRIGGER));
    }
}
