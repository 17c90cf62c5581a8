import java.io.File;

import org.braritra.dbdiff.DatabaseDiff;
import org.braritra.dbdiff.LoadFromDatabaseOptions;
import org.braritra.dbdiff.MetadataHandler;
import org.braritra.dbdiff.PostgreSQLMetadataHandler;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stores the expected schema as a JSON file, reads it back, diffs it against the actual schema and
 * prints the DDL that turns the actual database back into the expected one.
 * <p>
 * Arguments: expected database URL, actual database URL, user, password.
 */
public class DiffExample {

    public static void main(String[] args) throws Exception {
        MetadataHandler handler = new PostgreSQLMetadataHandler();
        LoadFromDatabaseOptions options = new LoadFromDatabaseOptions();
        File json = File.createTempFile("expected", ".json");
        json.deleteOnExit();

        handler.storeJson(handler.loadFromDatabase(jdbcTemplate(args[0], args), options), json.getPath());
        DatabaseMetadata expected = handler.loadFromJson(json.getPath());
        DatabaseMetadata actual = handler.loadFromDatabase(jdbcTemplate(args[1], args), options);

        DatabaseDiffResult diff = new DatabaseDiff(expected, actual).diff();
        handler.ddlGenerator(diff).enableAll().generate().forEach(System.out::println);
    }

    private static JdbcTemplate jdbcTemplate(String url, String[] args) {
        return new JdbcTemplate(new DriverManagerDataSource(url, args[2], args[3]));
    }
}
