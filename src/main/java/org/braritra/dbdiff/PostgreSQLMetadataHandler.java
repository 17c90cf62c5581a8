/*
 * Reads schema metadata from a PostgreSQL server into model objects, and turns a database diff
 * into DDL that reverts it. The extract methods run parameterised catalog queries through the
 * inherited jdbcTemplate. They filter by the options that preprocessOptions fills with defaults,
 * and pick query or keyword variants from the inherited dbServerVersion. On the generation side,
 * ddlGenerator returns a generator whose generate call hands the diff to getDDL. getDDL builds
 * statements that recreate removed objects, drop added ones and restore changed ones, sorts them
 * with compareDdl, and generate then ends each with a semicolon. The server version used to build
 * triggers comes from the diff's actual metadata, and 0 is used when that metadata is null.
 */
package org.braritra.dbdiff;

import static java.lang.String.format;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.braritra.dbdiff.model.ColumnMetadata;
import org.braritra.dbdiff.model.DatabaseChanges;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.braritra.dbdiff.model.DefinableMetadata;
import org.braritra.dbdiff.model.NamedMetadata;
import org.braritra.dbdiff.model.PKConstraintMetadata;
import org.braritra.dbdiff.model.TableChanges;
import org.braritra.dbdiff.model.TableMetadata;

/**
 * This class contains query and DDL construction logic specific to PostgreSQL databases. Generated DDL statements
 * are sorted to reduce the number of conflicts during diff reversion. Also, PostgreSQL metadata queries may contain
 * some tweaks for backward compatibility with some legacy versions
 */
public class PostgreSQLMetadataHandler extends AbstractDatabaseMetadataHandler {

    /**
     * Parameters are the schema, an include pattern and an exclude pattern, matched with SQL
     * SIMILAR TO. With the defaults "%" and "", every name matches the include pattern, and only
     * an empty name would match the exclude pattern. The views, tables and function queries follow
     * the same three-parameter scheme.
     */
    private static final String SEQUENCES_QUERY = "select sequence_name as name, start_value as start, " +
            "minimum_value as minimum, maximum_value as maximum, increment, cycle_option as cycle from " +
            "information_schema.sequences where sequence_schema = ? and sequence_name similar to ? and " +
            "sequence_name not similar to ?";

    private static final String VIEWS_QUERY = "select viewname as name, definition from pg_views where " +
            "schemaname = ? and viewname similar to ? and viewname not similar to ?";

    private static final String TABLES_QUERY = "select tablename as name from pg_tables where schemaname = ? and "  +
            "tablename similar to ? and tablename not similar to ?";

    /**
     * tgisinternal is false drops internally generated triggers, such as those PostgreSQL creates
     * to enforce foreign keys, so only user triggers are diffed. to_regclass resolves the bound
     * table name through the search path.
     */
    private static final String TABLE_TRIGGERS_QUERY = "select pg_get_triggerdef(oid) as definition, " +
            "tgname as name from pg_trigger where tgisinternal is false and tgrelid = to_regclass(?)";

    /**
     * Unlike the constraint and trigger queries, this one takes the bare table name and the schema
     * as two separate parameters.
     */
    private static final String TABLE_INDEXES_QUERY = "select indexdef as definition, indexname as name " +
            "from pg_indexes where tablename = ? and schemaname = ?";

    /**
     * The unique, foreign key and primary key queries differ only in the contype letter: 'u', 'f'
     * or 'p'.
     */
    private static final String TABLE_UNIQUE_CONSTRAINTS_QUERY = "select pg_get_constraintdef(oid) as definition, " +
            "conname as name from pg_constraint con where contype='u' and con.conrelid = to_regclass(?)";

    private static final String TABLE_FK_CONSTRAINTS_QUERY = "select pg_get_constraintdef(oid) as definition, " +
            "conname as name from pg_constraint con where contype='f' and con.conrelid = to_regclass(?)";

    private static final String TABLE_PK_CONSTRAINT_QUERY = "select pg_get_constraintdef(oid) as definition, " +
            "conname as name from pg_constraint con where contype='p' and con.conrelid = to_regclass(?)";

    /**
     * attnum > 0 leaves out system columns, and "not attisdropped" leaves out dropped ones.
     * quote_ident quotes names that need it, so the names are ready to paste into DDL. nullable is
     * the negation of attnotnull, and defaultValue is the default expression as text, or null when
     * the column has none.
     */
    private static final String TABLE_COLUMNS_QUERY = "select quote_ident(attname) as name, format_type(atttypid," +
            "atttypmod) as type, not attnotnull as nullable, " +
            "  case when atthasdef then " +
            "   (select pg_get_expr(adbin, attrelid) " +
            "   from pg_attrdef  " +
            "   where adrelid = attrelid and adnum = attnum )::text else null " +
            "  end as defaultValue from pg_attribute inner join " +
            "pg_class on oid = attrelid where pg_class.oid = to_regclass(?) and attnum > 0 and not attisdropped " +
            "order by attrelid, attnum";

    // Used for server versions below 12
    private static final String FUNCTIONS_QUERY_LEGACY = "select pg_get_functiondef(to_regproc(proname)) as definition, " +
            "proname || '(' || pg_get_function_identity_arguments(to_regproc(proname)) || ')' as name from " +
            "pg_proc left join pg_aggregate on aggfnoid = to_regproc(proname) where aggfnoid is null and " +
            "to_regnamespace(?) = pronamespace and proname similar to ? and proname not similar to ? and " +
            "to_regproc(proname) is not null";

    /**
     * The name is built from the function name plus its identity argument list, for example
     * "f(integer)". This lets overloaded functions get distinct map keys. The left join with
     * pg_aggregate and the aggfnoid is null test leave out aggregates.
     */
    private static final String FUNCTIONS_QUERY = "select pg_get_functiondef(oid) as definition, proname || '(' || " +
            "pg_get_function_identity_arguments(oid) || ')' as name from pg_proc left join pg_aggregate on " +
            "aggfnoid = oid where aggfnoid is null and to_regnamespace(?) = pronamespace and proname similar to ? " +
            "and proname not similar to ?";

    /**
     * server_version_num is returned as text in the form major*10000 + minor for modern servers,
     * so 12.4 reads as "120004".
     */
    private static final String SERVER_VERSION_QUERY = "SELECT current_setting('server_version_num')";

    /**
     * Thresholds in that numeric form. 120000 picks the function query, and 110000 picks the
     * trigger keyword.
     */
    private static final int SERVER_VERSION_12 = 120000;
    private static final int SERVER_VERSION_11 = 110000;

    /**
     * Both keywords carry surrounding spaces, so replacing one with the other only touches whole
     * words inside trigger definitions.
     */
    private static final String TRIGGER_EXECUTE_LEGACY = " PROCEDURE ";
    private static final String TRIGGER_EXECUTE = " FUNCTION ";

    /**
     * Column types reported as decimal are stored as numeric in extractTables, so the two names
     * compare equal in a diff.
     */
    private static final String DECIMAL_TYPE = "decimal";
    private static final String NUMERIC_TYPE = "numeric";

    private static Logger LOG = LogManager.getLogger(PostgreSQLMetadataHandler.class);

    /**
     * Schema used by preprocessOptions when the options name none.
     */
    public static final String DEFAULT_SCHEMA = "public";

    /**
     * Each flag enables one group of statements. Because the combined list is sorted at the end,
     * the order in which the groups are added has no effect on the result.
     */
    public static List<String> getDDL(DatabaseDiffResult diff, boolean includeToAdd, boolean includeToRemove,
            boolean includeToRevert) {
        List<String> result = new ArrayList<>();
        if (includeToAdd) {
            result.addAll(getDDLToAddRemovedObjects(diff));
        }
        if (includeToRemove) {
            result.addAll(getDDLToRemoveAddedObjects(diff));
        }
        if (includeToRevert) {
            result.addAll(getDDLToRevertChangedObjects(diff));
        }
        result.sort(PostgreSQLMetadataHandler::compareDdl);
        return result;
    }

    /**
     * Produces one column clause for CREATE TABLE or ADD COLUMN. The nullable flag must be set
     * here, because it is unboxed directly.
     */
    private static String columnDDLPart(String tableName, ColumnMetadata c) {
        StringBuilder colBuff = new StringBuilder(c.getName());
        // A column whose default calls its own sequence is written as a serial type. For example,
        // table orders, column id, type bigint and default nextval('orders_id_seq'::regclass) give
        // "id bigserial NOT NULL", and the default itself is omitted.
        if (isBigSerial(tableName, c)) {
            colBuff.append(" ").append(toSerialType(c.getType())).append(" NOT NULL");
        }
        else {
            // Without a default, the clause ends with a trailing space, as in "name text NULL ".
            // With one, it reads for example "qty integer NOT NULL DEFAULT 0".
            colBuff.append(" ").append(c.getType())
                    .append(" ").append(c.getNullable() ? "NULL " : "NOT NULL ")
                    .append(c.getDefaultValue() == null ? "" : "DEFAULT ")
                    .append(c.getDefaultValue() == null ? "" : c.getDefaultValue());
        }
        return colBuff.toString();
    }

    /**
     * Orders statements by kind: CREATE TABLE first, then anything containing "drop ", then ADD
     * COLUMN, then unique and primary key constraints, then other statements, then the remaining
     * ADD CONSTRAINT statements, and CREATE TRIGGER last. Statements of the same kind fall back to
     * plain string order. Matching is by lowercase substring, so ALTER COLUMN ... DROP NOT NULL
     * and DROP DEFAULT count as drops.
     */
    private static int compareDdl(String ddl1, String ddl2) {
        Predicate<String> isCreateTable = ddl -> ddl.toLowerCase().contains("create table");
        Predicate<String> isDrop = ddl -> ddl.toLowerCase().contains("drop ");
        Predicate<String> isAddColumn = ddl -> ddl.toLowerCase().contains(" add column ");
        Predicate<String> isAddConstraint = ddl -> ddl.toLowerCase().contains(" add constraint");
        Predicate<String> isAddUniqueConstraint = ddl -> isAddConstraint.test(ddl) &&
                (ddl.toLowerCase().contains(" unique ") || ddl.toLowerCase().contains(" primary key "));
        Predicate<String> isCreateTrigger = ddl -> ddl.toLowerCase().contains("create trigger");

        boolean isCreateTableDdl1 = isCreateTable.test(ddl1);
        // XOR is true only when exactly one of the pair is a CREATE TABLE, and that one goes
        // first. When both or neither are, the next rule decides.
        if (isCreateTableDdl1 ^ isCreateTable.test(ddl2)) {
            return isCreateTableDdl1 ? -1 : 1;
        }
        boolean isDropDdl1 = isDrop.test(ddl1);
        if (isDropDdl1 ^ isDrop.test(ddl2)) {
            return isDropDdl1 ? -1 : 1;
        }
        boolean isAddColumnDdl1 = isAddColumn.test(ddl1);
        if (isAddColumnDdl1 ^ isAddColumn.test(ddl2)) {
            return isAddColumnDdl1 ? -1 : 1;
        }
        boolean isAddUniqueConstraintDdl1 = isAddUniqueConstraint.test(ddl1);
        if (isAddUniqueConstraintDdl1 ^ isAddUniqueConstraint.test(ddl2)) {
            return isAddUniqueConstraintDdl1 ? -1 : 1;
        }
        boolean isCreateTriggerDdl1 = isCreateTrigger.test(ddl1);
        if (isCreateTriggerDdl1 ^ isCreateTrigger.test(ddl2)) {
            // The signs are inverted compared with the rules above, so a trigger goes after any
            // statement that is not a trigger. This includes foreign keys, because this rule is
            // checked before the constraint rule below.
            return isCreateTriggerDdl1 ? 1 : -1;
        }
        boolean isAddConstraintDdl1 = isAddConstraint.test(ddl1);
        if (isAddConstraintDdl1 ^ isAddConstraint.test(ddl2)) {
            // Unique and primary key constraints were already separated above, so what reaches
            // this point, such as a foreign key, sorts after the plain statements.
            return isAddConstraintDdl1 ? 1 : -1;
        }
        return ddl1.compareTo(ddl2);
    }

    private static String ddlAddColumn(String tableName, ColumnMetadata c) {
        return format("ALTER TABLE %s ADD COLUMN %s", tableName, columnDDLPart(tableName, c));
    }

    private static String ddlAddConstraint(String tableName, DefinableMetadata c) {
        return format("ALTER TABLE %s ADD CONSTRAINT %s %s", tableName, c.getName(), c.getDefinition());
    }

    private static String ddlAddView(DefinableMetadata view) {
        return format("CREATE VIEW %s AS %s", view.getName(), view.getDefinition());
    }

    /**
     * Each non-null aspect of the changed column produces its own statement, so a column with only
     * the type set yields a single ALTER ... TYPE. Nullable true maps to DROP NOT NULL, and false
     * maps to SET NOT NULL.
     */
    private static Stream<String> ddlAlterColumn(String tableName, ColumnMetadata c) {
        List<String> result = new ArrayList<>();
        if (c.getNullable() != null) {
            result.add(format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", tableName, c.getName(),
                    c.getNullable() ? "DROP" : "SET"));
        }
        if (c.getType() != null) {
            result.add(format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", tableName, c.getName(), c.getType()));
        }
        // A set default takes priority. DROP DEFAULT is emitted only when no default value is
        // present and the column is flagged as having its default dropped.
        if (c.getDefaultValue() != null) {
            result.add(format("ALTER TABLE %s ALTER COLUMN %s SET DEFAULT %s", tableName, c.getName(),
                    c.getDefaultValue()));
        }
        else if (c.isDefaultValueDropped()) {
            result.add(format("ALTER TABLE %s ALTER COLUMN %s DROP DEFAULT", tableName, c.getName()));
        }
        return result.stream();
    }

    /**
     * Rewrites the stored CREATE definition. For example, "CREATE SEQUENCE IF NOT EXISTS s
     * INCREMENT BY 5" becomes "ALTER SEQUENCE IF  EXISTS s INCREMENT BY 5". Every occurrence of
     * either word in the text is replaced.
     */
    private static String ddlAlterSequence(DefinableMetadata sequence) {
        return sequence.getDefinition().replace("CREATE", "ALTER").replace("NOT", "");
    }

    /**
     * Reverts one changed table. Items present only in the newer state are dropped, items present
     * only in the older state are added back, and changed items are dropped and then re-added from
     * the definition held in the changed entry. The emitted order is columns, primary key, foreign
     * keys, unique constraints, indexes and triggers, although getDDL later re-sorts everything.
     */
    private static List<String> ddlAlterTable(int dbServerVersion, TableChanges table) {
        List<String> result = new ArrayList<>();
        String name = table.getName();
        result.addAll(table.getColumns().getAdded().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlDropColumn(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getColumns().getRemoved().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlAddColumn(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getColumns().getChanged().values().stream()
                .flatMap(c -> PostgreSQLMetadataHandler.ddlAlterColumn(name, c))
                .collect(Collectors.toList()));
        // The primary key is a single optional item rather than a map, so each of its three cases
        // is a null check.
        if (table.getPkConstraint().getRemoved() != null) {
            result.add(PostgreSQLMetadataHandler.ddlAddConstraint(name, table.getPkConstraint().getRemoved()));
        }
        if (table.getPkConstraint().getAdded() != null) {
            result.add(PostgreSQLMetadataHandler.ddlDropConstraint(name, table.getPkConstraint().getAdded()));
        }
        if (table.getPkConstraint().getChanged() != null) {
            result.add(PostgreSQLMetadataHandler.ddlDropConstraint(name, table.getPkConstraint().getChanged()));
            result.add(PostgreSQLMetadataHandler.ddlAddConstraint(name, table.getPkConstraint().getChanged()));
        }
        result.addAll(table.getfKConstraints().getAdded().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlDropConstraint(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getfKConstraints().getRemoved().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlAddConstraint(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getfKConstraints().getChanged().values().stream()
                .flatMap(c -> Stream.of(PostgreSQLMetadataHandler.ddlDropConstraint(name, c),
                        PostgreSQLMetadataHandler.ddlAddConstraint(name, c)))
                .collect(Collectors.toList()));
        result.addAll(table.getUniqueConstraints().getAdded().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlDropConstraint(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getUniqueConstraints().getRemoved().values().stream()
                .map(c -> PostgreSQLMetadataHandler.ddlAddConstraint(name, c))
                .collect(Collectors.toList()));
        result.addAll(table.getUniqueConstraints().getChanged().values().stream()
                .flatMap(c -> Stream.of(PostgreSQLMetadataHandler.ddlDropConstraint(name, c),
                        PostgreSQLMetadataHandler.ddlAddConstraint(name, c)))
                .collect(Collectors.toList()));
        result.addAll(table.getIndexes().getAdded().values().stream()
                .map(i -> PostgreSQLMetadataHandler.ddlDropIndex(i))
                .collect(Collectors.toList()));
        // A removed index is recreated from its stored CREATE INDEX text as is.
        result.addAll(table.getIndexes().getRemoved().values().stream()
                .map(i -> i.getDefinition())
                .collect(Collectors.toList()));
        result.addAll(table.getIndexes().getChanged().values().stream()
                .flatMap(i -> Stream.of(PostgreSQLMetadataHandler.ddlDropIndex(i), i.getDefinition()))
                .collect(Collectors.toList()));
        result.addAll(table.getTriggers().getAdded().values().stream()
                .map(t -> PostgreSQLMetadataHandler.ddlDropTrigger(name, t))
                .collect(Collectors.toList()));
        // Triggers are re-created through ddlCreateTrigger, so the keyword matches the target
        // server version.
        result.addAll(table.getTriggers().getRemoved().values().stream()
                .map(t -> PostgreSQLMetadataHandler.ddlCreateTrigger(dbServerVersion, t))
                .collect(Collectors.toList()));
        result.addAll(table.getTriggers().getChanged().values().stream()
                .flatMap(t -> Stream.of(PostgreSQLMetadataHandler.ddlDropTrigger(name, t),
                        PostgreSQLMetadataHandler.ddlCreateTrigger(dbServerVersion, t)))
                .collect(Collectors.toList()));
        return result;
    }

    private static String ddlAlterView(DefinableMetadata view) {
        return format("CREATE OR REPLACE VIEW %s AS %s", view.getName(), view.getDefinition());
    }

    /**
     * Produces a CREATE TABLE with one column clause per line, followed by separate ALTER TABLE
     * statements for the primary key, unique constraints and foreign keys. Stored index
     * definitions and trigger definitions come after these. A table with no primary key
     * contributes an empty stream, so no null reaches the constraint formatter.
     */
    private static List<String> ddlCreateTable(int dbServerVersion, TableMetadata table) {
        List<String> result = new ArrayList<>();
        String name = table.getName();
        String cols = table.getColumns().values().stream()
                .map(c -> PostgreSQLMetadataHandler.columnDDLPart(name, c))
                .collect(Collectors.joining(", " + System.lineSeparator()));
        result.add(format("CREATE TABLE %s (%n%s%n)", name, cols));
        Stream<? extends DefinableMetadata> pkStream = table.getpKConstraint() == null ?
                Stream.empty() : Stream.of(table.getpKConstraint());
        Stream.concat(Stream.concat(pkStream,
                table.getUniqueConstraints().values().stream()), table.getfKConstraints().values().stream()).forEach(
                        c -> result.add(format("ALTER TABLE %s ADD CONSTRAINT %s %s", name, c.getName(),
                                c.getDefinition())));
        table.getIndexes().values().forEach(i -> result.add(i.getDefinition()));
        table.getTriggers().values().stream()
                .map(m -> PostgreSQLMetadataHandler.ddlCreateTrigger(dbServerVersion, m))
                .forEach(ddl -> result.add(ddl));
        return result;
    }

    /**
     * Definitions are stored with the " FUNCTION " keyword, because extractTables normalises them.
     * Servers from version 11 on take the definition unchanged. A version of 0, used when the
     * actual metadata is missing, falls into the legacy branch.
     */
    private static String ddlCreateTrigger(int dbServerVersion, DefinableMetadata trigger) {
        if (dbServerVersion >= SERVER_VERSION_11) {
            return trigger.getDefinition();
        }
        // Legacy DB versions expect 'EXECUTE PROCEDURE FUNC'
        // instead of 'EXECUTE FUNCTION FUNC', so the keyword is replaced back
        return trigger.getDefinition().replace(TRIGGER_EXECUTE, TRIGGER_EXECUTE_LEGACY);
    }

    private static String ddlDropColumn(String tableName, ColumnMetadata c) {
        return format("ALTER TABLE %s DROP COLUMN %s", tableName, c.getName());
    }

    private static String ddlDropConstraint(String tableName, DefinableMetadata c) {
        // IF EXISTS makes these drop statements succeed even when the object is already gone.
        return format("ALTER TABLE %s DROP CONSTRAINT IF EXISTS %s", tableName, c.getName());
    }

    private static String ddlDropFunction(DefinableMetadata function) {
        // The function name includes its argument list, such as f(integer), so the right overload
        // is dropped.
        return format("DROP FUNCTION IF EXISTS %s", function.getName());
    }

    private static String ddlDropIndex(DefinableMetadata index) {
        return format("DROP INDEX IF EXISTS %s", index.getName());
    }

    private static String ddlDropSequence(DefinableMetadata sequence) {
        return format("DROP SEQUENCE IF EXISTS %s", sequence.getName());
    }

    private static String ddlDropTable(TableMetadata table) {
        return format("DROP TABLE IF EXISTS %s", table.getName());
    }

    private static String ddlDropTrigger(String tableName, DefinableMetadata trigger) {
        return format("DROP TRIGGER IF EXISTS %s ON %s", trigger.getName(), tableName);
    }

    private static String ddlDropView(DefinableMetadata view) {
        return format("DROP VIEW IF EXISTS %s", view.getName());
    }

    /**
     * Builds statements that recreate objects found only in the removed side of the diff.
     * Functions and sequences reuse their stored CREATE text, views go through ddlAddView, and
     * tables expand into several statements each. A null removed side yields an empty list.
     */
    private static List<String> getDDLToAddRemovedObjects(DatabaseDiffResult diff) {
        DatabaseMetadata removed = diff.getRemoved();
        List<String> toAdd = new ArrayList<>();
        if (removed == null) {
            return toAdd;
        }
        toAdd.addAll(removed.getFunctions().values().stream()
                .map(DefinableMetadata::getDefinition)
                .collect(Collectors.toList()));
        toAdd.addAll(removed.getSequences().values().stream()
                .map(DefinableMetadata::getDefinition)
                .collect(Collectors.toList()));
        toAdd.addAll(removed.getViews().values().stream()
                .map(PostgreSQLMetadataHandler::ddlAddView)
                .collect(Collectors.toList()));
        toAdd.addAll(removed.getTables().values().stream()
                .flatMap(t -> PostgreSQLMetadataHandler.ddlCreateTable(getProductVersionCode(diff.getActual()),
                t).stream())
                .collect(Collectors.toList()));
        return toAdd;
    }

    /**
     * The mirror of getDDLToAddRemovedObjects: objects present only in the added side are dropped.
     * A null added side yields an empty list.
     */
    private static List<String> getDDLToRemoveAddedObjects(DatabaseDiffResult diff) {
        DatabaseMetadata added = diff.getAdded();
        List<String> toRemove = new ArrayList<>();
        if (added == null) {
            return toRemove;
        }
        toRemove.addAll(added.getSequences().values().stream()
                .map(PostgreSQLMetadataHandler::ddlDropSequence)
                .collect(Collectors.toList()));
        toRemove.addAll(added.getViews().values().stream()
                .map(PostgreSQLMetadataHandler::ddlDropView)
                .collect(Collectors.toList()));
        toRemove.addAll(added.getTables().values().stream()
                .map(PostgreSQLMetadataHandler::ddlDropTable)
                .collect(Collectors.toList()));
        toRemove.addAll(added.getFunctions().values().stream()
                .map(PostgreSQLMetadataHandler::ddlDropFunction)
                .collect(Collectors.toList()));
        return toRemove;
    }

    /**
     * Functions are restored by re-running their stored definition. The text from
     * pg_get_functiondef is a CREATE OR REPLACE statement, which makes this valid for a function
     * that already exists.
     */
    private static List<String> getDDLToRevertChangedObjects(DatabaseDiffResult diff) {
        DatabaseChanges changed = diff.getChanged();
        List<String> toRevert = new ArrayList<>();
        if (changed == null) {
            return toRevert;
        }
        toRevert.addAll(changed.getFunctions().values().stream()
                .map(DefinableMetadata::getDefinition)
                .collect(Collectors.toList()));
        toRevert.addAll(changed.getSequences().values().stream()
                .map(PostgreSQLMetadataHandler::ddlAlterSequence)
                .collect(Collectors.toList()));
        toRevert.addAll(changed.getViews().values().stream()
                .map(PostgreSQLMetadataHandler::ddlAlterView)
                .collect(Collectors.toList()));
        toRevert.addAll(changed.getTables().values().stream()
                .flatMap(t -> PostgreSQLMetadataHandler.ddlAlterTable(getProductVersionCode(diff.getActual()),
                        t).stream())
                .collect(Collectors.toList()));
        return toRevert;
    }

    /**
     * 0 stands for an unknown version and compares below both version thresholds.
     */
    private static int getProductVersionCode(DatabaseMetadata actual) {
        return actual == null ? 0 : actual.getProductVersionCode();
    }

    /**
     * Builds the fragment nextval('<table>_<column>_seq' and tests for it in the default. Only the
     * naming pattern PostgreSQL uses for serial columns is recognised.
     */
    private static boolean isBigSerial(String tableName, ColumnMetadata c) {
        String token = String.format("nextval('%s_%s_seq'", tableName, c.getName());
        return c.getDefaultValue() != null && c.getDefaultValue().contains(token);
    }

    /**
     * Any type other than bigint or integer maps to smallserial.
     */
    private static String toSerialType(String type) {
        if ("bigint".equals(type)) {
            return "bigserial";
        }
        if ("integer".equals(type)) {
            return "serial";
        }
        return "smallserial";
    }

    @Override
    public DDLGenerator ddlGenerator(DatabaseDiffResult diff) {
        return new AbstractDDLGenerator(diff) {
            @Override
            public List<String> generate() {
                // getDDL already returns the sorted list, and appendIfMissing adds a semicolon
                // only to statements that do not end with one.
                return PostgreSQLMetadataHandler.getDDL(this.diff, includeToAdd, includeToRemove,
                        includeToRevert).stream()
                        .map(stmt -> StringUtils.appendIfMissing(stmt, ";"))
                        .collect(Collectors.toList());
            }
        };
    }

    @Override
    protected Map<String, DefinableMetadata> extractFunctions() throws SQLException {
        // A server reporting for example 110005 is below 120000 and gets the legacy query, which
        // resolves each function through to_regproc(proname) rather than by oid.
        String query = dbServerVersion >= SERVER_VERSION_12 ? FUNCTIONS_QUERY : FUNCTIONS_QUERY_LEGACY;
        List<DefinableMetadata> functionsAsList = jdbcTemplate.query(con -> {
            PreparedStatement pStmt = con.prepareStatement(query);
            pStmt.setString(1, options.getSchema());
            pStmt.setString(2, options.getIncludeFunctions());
            pStmt.setString(3, options.getExcludeFunctions());
            return pStmt;
        }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
        // toMap throws IllegalStateException if two rows share a name, which the argument list in
        // the name is there to avoid for overloads.
        return functionsAsList.stream()
                .collect(Collectors.toMap(NamedMetadata::getName, f -> f));
    }

    @Override
    protected int extractProductVersionCode() throws SQLException {
        // The text setting is converted to an Integer by queryForObject.
        return jdbcTemplate.queryForObject(SERVER_VERSION_QUERY, Integer.class);
    }

    @Override
    protected Map<String, DefinableMetadata> extractSequences() throws SQLException {
        // ColumnMapRowMapper keeps each row as a column-to-value map. The information_schema
        // values are character data, which toSequenceMetadata then casts and parses.
        List<Map<String, Object>> sequencesAsList = jdbcTemplate.query(con -> {
            PreparedStatement pStmt = con.prepareStatement(SEQUENCES_QUERY);
            pStmt.setString(1, options.getSchema());
            pStmt.setString(2, options.getIncludeSequences());
            pStmt.setString(3, options.getExcludeSequences());
            return pStmt;
        }, new ColumnMapRowMapper());
        return sequencesAsList.stream()
                .map(m -> toSequenceMetadata(m))
                .collect(Collectors.toMap(NamedMetadata::getName, s -> s));
    }

    @Override
    protected Map<String, TableMetadata> extractTables() throws SQLException {
        // The first query lists the matching tables. Each table is then filled by six further
        // queries, for columns, primary key, foreign keys, unique constraints, indexes and
        // triggers, so the cost grows with the number of tables.
        List<TableMetadata> tablesAsList = jdbcTemplate.query(con -> {
            PreparedStatement pStmt = con.prepareStatement(TABLES_QUERY);
            pStmt.setString(1, options.getSchema());
            pStmt.setString(2, options.getIncludeTables());
            pStmt.setString(3, options.getExcludeTables());
            return pStmt;
        }, new BeanPropertyRowMapper<>(TableMetadata.class));
        tablesAsList.forEach(t -> {
            List<ColumnMetadata> columns = jdbcTemplate.query(con -> {
                PreparedStatement pStmt = con.prepareStatement(TABLE_COLUMNS_QUERY);
                // The columns, constraints and triggers queries resolve the table through
                // to_regclass, so the name is looked up on the search path rather than in
                // options.getSchema(). The indexes query matches the table name within that schema.
                pStmt.setString(1, t.getName());
                return pStmt;
            }, new BeanPropertyRowMapper<>(ColumnMetadata.class));
            // Columns are keyed by their quoted name, and decimal is renamed to numeric in place
            // before the column is stored.
            t.setColumns(columns.stream().collect(Collectors.toMap(NamedMetadata::getName, c -> {
                if (c.getType().equals(DECIMAL_TYPE)) {
                    c.setType(NUMERIC_TYPE);
                }
                return c;
            })));
            try {
                // queryForObject expects exactly one row. A table without a primary key returns
                // none and throws EmptyResultDataAccessException, which leaves the primary key
                // unset.
                PKConstraintMetadata pkConstraint = jdbcTemplate.queryForObject(TABLE_PK_CONSTRAINT_QUERY,
                        new BeanPropertyRowMapper<>(PKConstraintMetadata.class), t.getName());
                t.setpKConstraint(pkConstraint);
            }
            catch (EmptyResultDataAccessException e) {
                // Do nothing, missing PK is OK as well
            }
            // We extract all other constraints as well as indexes as common 'definable' objects
            List<DefinableMetadata> fkConstraints =
                    jdbcTemplate.query(con -> {
                        PreparedStatement pStmt = con.prepareStatement(TABLE_FK_CONSTRAINTS_QUERY);
                        pStmt.setString(1, t.getName());
                        return pStmt;
                    }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
            t.setfKConstraints(fkConstraints.stream().collect(Collectors.toMap(NamedMetadata::getName, fk -> fk)));
            List<DefinableMetadata> uniqueConstraints =
                    jdbcTemplate.query(con -> {
                        PreparedStatement pStmt = con.prepareStatement(TABLE_UNIQUE_CONSTRAINTS_QUERY);
                        pStmt.setString(1, t.getName());
                        return pStmt;
                    }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
            t.setUniqueConstraints(uniqueConstraints.stream().collect(Collectors.toMap(NamedMetadata::getName, u -> u)));
            List<DefinableMetadata> indexes =
                    jdbcTemplate.query(con -> {
                        PreparedStatement pStmt = con.prepareStatement(TABLE_INDEXES_QUERY);
                        pStmt.setString(1, t.getName());
                        pStmt.setString(2, options.getSchema());
                        return pStmt;
                    }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
            // The index filter relies on the unique constraints and primary key set above, so
            // those queries must run first. Otherwise the backing indexes of those constraints
            // would be recorded a second time as plain indexes.
            t.setIndexes(indexes.stream()
                    // Actually unique constraint is also unique index and pk is also index
                    .filter(i -> !t.getUniqueConstraints().containsKey(i.getName()) &&
                            (t.getpKConstraint() == null || !t.getpKConstraint().getName().equals(i.getName())))
                    .collect(Collectors.toMap(NamedMetadata::getName, i -> i)));
            List<DefinableMetadata> triggersAsList =
                    jdbcTemplate.query(con -> {
                        PreparedStatement pStmt = con.prepareStatement(TABLE_TRIGGERS_QUERY);
                        pStmt.setString(1, t.getName());
                        return pStmt;
                    }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
            t.setTriggers(triggersAsList.stream().collect(Collectors.toMap(NamedMetadata::getName, v -> {
                // Needed for backward compatibility with deprecated keyword like 'EXECUTE PROCEDURE'
                v.setDefinition(v.getDefinition().replace(TRIGGER_EXECUTE_LEGACY, TRIGGER_EXECUTE));
                // Strips the schema prefix wherever it appears in the definition, so "ON
                // public.orders" becomes "ON orders", which lets definitions from different
                // schemas compare equal.
                v.setDefinition(v.getDefinition().replace(options.getSchema() + ".", ""));
                return v;
            })));
        });
        // Tables are keyed by name only after every per-table query has filled them in.
        return tablesAsList.stream().collect(Collectors.toMap(NamedMetadata::getName, t -> t));
    }

    @Override
    protected Map<String, DefinableMetadata> extractViews() throws SQLException {
        List<DefinableMetadata> viewsAsList = jdbcTemplate.query(con -> {
            PreparedStatement pStmt = con.prepareStatement(VIEWS_QUERY);
            pStmt.setString(1, options.getSchema());
            pStmt.setString(2, options.getIncludeViews());
            pStmt.setString(3, options.getExcludeViews());
            return pStmt;
        }, new BeanPropertyRowMapper<>(DefinableMetadata.class));
        return viewsAsList.stream().collect(Collectors.toMap(NamedMetadata::getName, v -> v));
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected LoadFromDatabaseOptions preprocessOptions(LoadFromDatabaseOptions options) {
        // Each unset option is replaced through the value returned by its setter, so the caller
        // must use the returned options. The include default "%" matches every name, and the
        // exclude default "" only excludes an empty name.
        if (options.getSchema() == null) {
            options = options.schema(DEFAULT_SCHEMA);
        }
        if (options.getIncludeTables() == null) {
            options = options.includeTables("%");
        }
        if (options.getExcludeTables() == null) {
            options = options.excludeTables("");
        }
        if (options.getIncludeViews() == null) {
            options = options.includeViews("%");
        }
        if (options.getExcludeViews() == null) {
            options = options.excludeViews("");
        }
        if (options.getIncludeSequences() == null) {
            options = options.includeSequences("%");
        }
        if (options.getExcludeSequences() == null) {
            options = options.excludeSequences("");
        }
        if (options.getIncludeFunctions() == null) {
            options = options.includeFunctions("%");
        }
        if (options.getExcludeFunctions() == null) {
            options = options.excludeFunctions("");
        }
        return options;
    }

    /**
     * The sequence columns are read as strings and parsed as longs, as a bigint sequence's values
     * may lie outside the int range.
     */
    private DefinableMetadata toSequenceMetadata(Map<String, Object> map) {
        // Every value is cast to String, so a missing column or a non-string value fails here with
        // an exception, rather than producing a partial definition.
        String name = (String) map.get("name");
        long start = Long.parseLong((String) map.get("start"));
        long minimum = Long.parseLong((String) map.get("minimum"));
        long maximum = Long.parseLong((String) map.get("maximum"));
        long increment = Long.parseLong((String) map.get("increment"));
        String cycle = (String) map.get("cycle");
        // Only values that differ from the defaults assumed below are written out. For example,
        // increment 1, minimum 1, maximum 9223372036854775807, start 1 and cycle NO give just
        // "CREATE SEQUENCE IF NOT EXISTS s".
        StringBuilder defBuilder = new StringBuilder("CREATE SEQUENCE IF NOT EXISTS " + name);
        if (increment != 1) {
            defBuilder.append(" INCREMENT BY " + increment);
        }
        if (minimum != 1) {
            defBuilder.append(" MINVALUE " + minimum);
        }
        // The comparison is against the bigint maximum, so an integer sequence with maximum
        // 2147483647 gets an explicit MAXVALUE.
        if (maximum != Long.MAX_VALUE) {
            defBuilder.append(" MAXVALUE " + maximum);
        }
        if (start != 1) {
            defBuilder.append(" START WITH " + start);
        }
        // cycle_option is read as YES or NO, and any value other than NO adds CYCLE.
        if (!"NO".equals(cycle)) {
            defBuilder.append(" CYCLE");
        }
        DefinableMetadata metadata = new DefinableMetadata();
        metadata.setName(name);
        metadata.setDefinition(defBuilder.toString());
        return metadata;
    }
}
