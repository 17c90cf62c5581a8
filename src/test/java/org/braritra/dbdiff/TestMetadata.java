package org.braritra.dbdiff;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;

/**
 * Builds the metadata of the tests that need no database from JSON, as the handler reads it.
 */
final class TestMetadata {

    static final PostgreSQLMetadataHandler HANDLER = new PostgreSQLMetadataHandler();

    private TestMetadata() {
    }

    static DatabaseMetadata parse(String json) {
        // Encodes as UTF-8 explicitly, so the bytes the handler reads never depend on the platform
        // default charset.
        return HANDLER.loadFromJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    static DatabaseDiffResult diff(String expectedJson, String actualJson) {
        // Argument order matters: expected metadata goes first, actual second.
        return new DatabaseDiff(parse(expectedJson), parse(actualJson)).diff();
    }
}
