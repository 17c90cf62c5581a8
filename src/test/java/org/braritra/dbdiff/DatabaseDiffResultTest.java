/*
 * Checks the tidying steps on a diff result and its JSON round trip. clearAdded drops what exists
 * only in the actual database and returns counts per kind, clearEmpty nulls empty parts, and after
 * Jackson reads the result back MetadataHandler.fillNames restores the names that JSON leaves out.
 * fillNames has to run on the copy that was read back, because the names are null after
 * deserialization.
 */
package org.braritra.dbdiff;

import static org.braritra.dbdiff.TestMetadata.diff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

import org.braritra.dbdiff.model.AddedDiffResultDescriptor;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.TableChanges;
import org.junit.jupiter.api.Test;

class DatabaseDiffResultTest {

    private static final String EXPECTED = """
            {"views": {"v": {"definition": " SELECT 1;"}},
             "tables": {"t": {"columns": {"a": {"type": "text"}}}, "u": {"columns": {"a": {"type": "text"}}}}}
            """;

    /**
     * Adds one function, two sequences and three views, a column to each table, and a primary key
     * on u, so each added count is distinct.
     */
    private static final String ACTUAL = """
            {"functions": {"f()": {"definition": "f"}},
             "sequences": {"s1": {"definition": "s1"}, "s2": {"definition": "s2"}},
             "views": {"w1": {"definition": "w1"}, "w2": {"definition": "w2"}, "w3": {"definition": "w3"}},
             "tables": {"t": {"columns": {"a": {"type": "varchar"}, "b": {"type": "text"}}},
                        "u": {"columns": {"a": {"type": "text"}, "b": {"type": "text"}},
                              "pKConstraint": {"name": "u_pkey", "definition": "PRIMARY KEY (a)"}}}}
            """;

    @Test
    void tidiesADiffAndFillsNamesAfterJson() throws Exception {
        DatabaseDiffResult result = diff(EXPECTED, ACTUAL);

        // The returned counts are 1 function, 2 sequences and 3 views; tables count 0 because t
        // and u also exist on the expected side.
        AddedDiffResultDescriptor dropped = result.clearAdded();
        // Runs after clearAdded so that u, whose only differences were additions, has no change
        // left and drops out.
        result.clearEmpty();
        ObjectMapper mapper = new ObjectMapper();
        // A plain ObjectMapper writes and reads the result, so only the model's own Jackson
        // annotations shape the JSON.
        DatabaseDiffResult read = mapper.readValue(mapper.writeValueAsString(result), DatabaseDiffResult.class);
        MetadataHandler.fillNames(read);

        assertEquals(1, dropped.getFunctions());
        assertEquals(2, dropped.getSequences());
        assertEquals(3, dropped.getViews());
        assertEquals(0, dropped.getTables());
        assertNull(read.getAdded());
        // u had additions only, so no change of it is left.
        assertEquals(Set.of("t"), read.getChanged().getTables().keySet());
        TableChanges t = read.getChanged().getTables().get("t");
        assertEquals("t", t.getName());
        assertEquals("a", t.getColumns().getChanged().get("a").getName());
        assertTrue(t.getColumns().getAdded().isEmpty());
        // t has no primary key on either side, so its key change stays null.
        assertNull(t.getPkConstraint());
        assertEquals("v", read.getRemoved().getViews().get("v").getName());
        // Names inside the actual snapshot are filled as well, not only those in the change sets.
        assertEquals("a", read.getActual().getTables().get("t").getColumns().get("a").getName());
    }

    @Test
    void clearEmptyNullsEmptyParts() {
        // Here the only difference is the view missing from the actual side, so only the removed
        // view should be left after clearEmpty.
        DatabaseDiffResult result = diff(EXPECTED, "{\"tables\": {\"t\": {\"columns\": {\"a\": {\"type\": \"text\"}}},"
                + " \"u\": {\"columns\": {\"a\": {\"type\": \"text\"}}}}}");

        result.clearEmpty();
        MetadataHandler.fillNames(result);

        // Even the actual snapshot is nulled when nothing is changed.
        assertNull(result.getActual());
        assertNull(result.getAdded());
        assertNull(result.getChanged());
        assertNull(result.getRemoved().getTables());
        assertNull(result.getRemoved().getFunctions());
        assertNotNull(result.getRemoved().getViews().get("v"));
    }
}
