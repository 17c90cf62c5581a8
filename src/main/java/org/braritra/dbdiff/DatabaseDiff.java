/*
 * Compares an expected and an actual schema snapshot and sorts functions, sequences, views and
 * tables into added, removed and changed maps. Those maps are returned together with a snapshot
 * holding the actual versions of changed items. diff() runs one generic name-based diff per kind
 * of object, writing through DiffParams into result maps created in the constructor. Tables get a
 * second pass that diffs columns, foreign keys, indexes, triggers, unique constraints and the
 * primary key of each table whose two versions are unequal. Keys, indexes and constraints are
 * compared by parsing their DDL text with regular expressions, so column order and spacing do not
 * count.
 */
package org.braritra.dbdiff;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.braritra.dbdiff.model.ColumnMetadata;
import org.braritra.dbdiff.model.DatabaseChanges;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.braritra.dbdiff.model.DefinableMetadata;
import org.braritra.dbdiff.model.MultiChanges;
import org.braritra.dbdiff.model.NamedMetadata;
import org.braritra.dbdiff.model.PKConstraintMetadata;
import org.braritra.dbdiff.model.TableChanges;
import org.braritra.dbdiff.model.TableMetadata;

/**
 * <p>
 * This class diffs two {@link DatabaseMetadata}. Objects present only in the expected metadata are reported as removed,
 * objects present only in the actual metadata as added, and objects with the same name that differ as changed.
 * </p><p>
 * An object whose name exists on one side only is not reported when an equivalent object exists on the other side.
 * </p>
 */
public class DatabaseDiff {

    /**
     * Result of a quick check before parsing: UNKNOWN means both sides exist but their definition
     * text differs, so the caller has to parse them to decide.
     */
    private enum DefinitionMatching {
        NO_MATCH, EXACT_MATCH, UNKNOWN;

        /**
         * NO_MATCH and UNKNOWN both give false here, so isSamePk must test for UNKNOWN before
         * calling this.
         */
        boolean isSame() {
            return this == EXACT_MATCH;
        }
    }

    /**
     * Bundles one kind of object from both snapshots with the three maps its results go to. The
     * target maps are the live maps of the result objects, so diff writes straight into them.
     */
    private class DiffParams<M extends NamedMetadata> {

        private Map<String, M> expected;
        private Map<String, M> actual;
        private Map<String, M> addedMap;
        private Map<String, M> removedMap;
        private Map<String, M> changedMap;

        public DiffParams(Map<String, M> expected, Map<String, M> actual, Map<String, M> addedMap, Map<String, M> removedMap, Map<String, M> changedMap) {
            super();

            this.expected = expected;
            this.actual = actual;
            this.addedMap = addedMap;
            this.removedMap = removedMap;
            this.changedMap = changedMap;
        }

    }

    /**
     * Greedy groups make cols run to the last closing parenthesis; 'PRIMARY KEY (id, code)' gives
     * cols 'id, code'. At least one whitespace character is required before the parenthesis.
     */
    private static final Pattern PK_PATTERN = Pattern
            .compile("(?i).*PRIMARY KEY\\s+\\((?<cols>.*)\\).*");
    /**
     * For 'FOREIGN KEY (a, b) REFERENCES t(x, y)' the groups are 'a, b', 't' and 'x, y';
     * referencedTable takes everything between REFERENCES and the last opening parenthesis.
     */
    private static final Pattern FK_PATTERN = Pattern
            .compile("(?i).*FOREIGN KEY\\s+\\((?<referencingCols>.*)\\)\\s+REFERENCES\\s+(?<referencedTable>.*)\\((?<referencedCols>.*)\\).*");
    /**
     * cols is the text from the first opening parenthesis after INDEX up to the next closing one;
     * [^\\(]+ needs at least one character between INDEX and that parenthesis.
     */
    private static final Pattern INDEX_PATTERN = Pattern
            .compile("(?i)^.*INDEX[^\\(]+\\((?<cols>[^\\)]*).*");
    /**
     * Same shape as INDEX_PATTERN, anchored on the word UNIQUE instead.
     */
    private static final Pattern UNIQUE_CONSTRAINT_PATTERN = Pattern
            .compile("(?i)^.*UNIQUE[^\\(]+\\((?<cols>[^\\)]*).*");

    /**
     * Shows INDEX_PATTERN on a sample definition; it matches and cols is 'product_id,
     * authorization_role_id'.
     */
    public static void main(String[] args) {
        Matcher matcher = INDEX_PATTERN
                .matcher("CREATE UNIQUE INDEX ix_products_authorization_roles ON public.products_authorization_roles USING btree (product_id, authorization_role_id)");

        // Arguments are evaluated left to right, so matches() runs before group(), which would
        // throw IllegalStateException on an unused matcher.
        System.out.printf("Matches: %s, cols=%s", matcher.matches(), matcher.group("cols"));
    }

    private DatabaseMetadata expected;
    private DatabaseMetadata actual;

    /**
     * addedDiff gets objects that exist only in actual, removedDiff those only in expected, and
     * changedDiff per-name changes; the DiffParams factories hand out their maps.
     */
    private DatabaseMetadata addedDiff;
    private DatabaseMetadata removedDiff;
    private DatabaseChanges changedDiff;


    public DatabaseDiff(DatabaseMetadata expected, DatabaseMetadata actual) {
        this.expected = expected;
        this.actual = actual;

        this.addedDiff = new DatabaseMetadata();
        this.removedDiff = new DatabaseMetadata();

        this.changedDiff = new DatabaseChanges();
    }

    /**
     * Equal snapshots return the empty result at once without touching the result maps.
     */
    public DatabaseDiffResult diff() {
        if (expected.equals(actual)) {
            return DatabaseDiffResult.empty();
        }

        // Functions, sequences and views are compared with NamedMetadata equals; a changed one
        // carries the expected name and definition.
        diff(functionDiffParams(), this::computeChanges);
        diff(sequencesDiffParams(), this::computeChanges);
        diff(viewsDiffParams(), this::computeChanges);

        // Tables run before getActualChanges, which reads changedDiff.getTables() as filled here.
        diffTables();

        DatabaseMetadata actualChanges = getActualChanges();

        return new DatabaseDiffResult(actualChanges, addedDiff, removedDiff, changedDiff);
    }

    /**
     * Makes a {@link ColumnMetadata} difference between two columns with the same name. The actual default value is
     * always kept; default value, nullable and type are set to the expected ones only where they differ.
     *
     * @param expected expected column
     * @param actual   actual column
     * @return "diff" metadata with the expected values that differ from the actual column
     */
    private ColumnMetadata computeChanges(ColumnMetadata expected, ColumnMetadata actual) {
        ColumnMetadata changes = new ColumnMetadata();
        changes.setName(expected.getName());
        // The actual default is recorded even when both defaults are equal.
        changes.setActualDefaultValueTemporal(actual.getDefaultValue());

        // Example: expected null, actual '0' gives default null with defaultValueDropped true;
        // expected '1', actual null gives '1' with dropped false.
        if (!Objects.equals(expected.getDefaultValue(), actual.getDefaultValue())) {
            changes.setDefaultValue(expected.getDefaultValue());
            changes.setDefaultValueDropped(expected.getDefaultValue() == null);
        }

        if (!Objects.equals(expected.getNullable(), actual.getNullable())) {
            changes.setNullable(expected.getNullable());
        }

        if (!Objects.equals(expected.getType(), actual.getType())) {
            changes.setType(expected.getType());
        }

        return changes;
    }

    /**
     * Computes differences only for database objects that implement {@link DefinableMetadata}, see {@link #diff()}.
     *
     * @param expected expected object
     * @param actual   actual object
     * @return "diff" object, which is just expected's with name and definition
     */
    private DefinableMetadata computeChanges(DefinableMetadata expected, DefinableMetadata actual) {
        DefinableMetadata changes = new DefinableMetadata();

        changes.setName(expected.getName());
        changes.setDefinition(expected.getDefinition());

        return changes;
    }

    private <K, V> void copy(Set<K> keys, Map<K, V> source, Map<K, V> target) {
        keys.forEach(k -> target.put(k, source.get(k)));
    }

    /**
     * Runs three passes over names: names only in expected become removed, names only in actual
     * become added, and shared names the comparator calls different go through changeFunc into
     * changed. A one-sided name is skipped when any object on the other side is equivalent by the
     * comparator. For example, index ix_a in expected and ix_b in actual on the same columns are
     * neither removed nor added. Each one-sided name scans every object of the other side.
     */
    private <M extends NamedMetadata> DiffParams<M> diff(DiffParams<M> params, BiFunction<M, M, Boolean> comparator, BiFunction<M, M, M> changeFunc) {
        Set<String> expectedNames = params.expected.keySet();
        Set<String> actualNames = params.actual.keySet();

        // Here the comparator gets the actual object first; the added pass below passes the
        // expected object first.
        CollectionUtils
                .subtract(expectedNames, actualNames)
                .stream()
                .filter(n -> !params.actual
                        .values()
                        .stream()
                        .anyMatch(e -> comparator.apply(e, params.expected.get(n))))
                .forEach(n -> params.removedMap.put(n, params.expected.get(n)));

        CollectionUtils
                .subtract(actualNames, expectedNames)
                .stream()
                .filter(n -> !params.expected
                        .values()
                        .stream()
                        .anyMatch(e -> comparator.apply(e, params.actual.get(n))))
                .forEach(n -> params.addedMap.put(n, params.actual.get(n)));

        // For tables changeFunc simply returns the actual table, since only the keys are used.
        expectedNames
                .stream()
                .filter(n -> actualNames
                        .contains(n) && !comparator.apply(params.expected.get(n), params.actual.get(n)))
                .forEach(n -> params.changedMap.put(n, changeFunc.apply(params.expected.get(n), params.actual.get(n))));

        return params;
    }

    /**
     * Uses plain equality for objects whose definitions are not parsed.
     */
    private <M extends NamedMetadata> DiffParams<M> diff(DiffParams<M> params, BiFunction<M, M, M> changeFunc) {
        return diff(params, NamedMetadata::equals, changeFunc);
    }

    private void diffTables() {
        // The changed map here is the scratch map from tablesDiffParams; only its key set is read.
        DiffParams<TableMetadata> tableDiff = diff(tablesDiffParams(), (expected, actual) -> actual);

        // Each table present on both sides but unequal has its parts diffed into a fresh
        // TableChanges.
        tableDiff.changedMap.keySet().stream().forEach(tableName -> {
            TableMetadata expectedTable = expected.getTables().get(tableName);
            TableMetadata actualTable = actual.getTables().get(tableName);

            TableChanges tableChanges = new TableChanges();
            tableChanges.setName(tableName);
            diff(tableColumnDiffParams(expectedTable, actualTable, tableChanges), this::computeChanges);
            // The FK, index and unique comparators parse definitions and throw
            // IllegalArgumentException when either side does not fit the pattern.
            diff(tableFKDiffParams(expectedTable, actualTable, tableChanges), this::isSameFk, this::computeChanges);
            diff(tableIndexDiffParams(expectedTable, actualTable, tableChanges), this::isSameIndex, this::computeChanges);
            diff(tableTriggerDiffParams(expectedTable, actualTable, tableChanges), this::computeChanges);
            diff(tableUniqueDiffParams(expectedTable, actualTable, tableChanges), this::isSameUniqueConstraint, this::computeChanges);

            PKConstraintMetadata expectedPK = expectedTable.getpKConstraint();
            PKConstraintMetadata actualPK = actualTable.getpKConstraint();

            // The primary key is a single optional object, so it is handled here: added when only
            // actual has one, removed when only expected has one, otherwise changed with the
            // expected name and definition.
            if (!isSamePk(expectedPK, actualPK)) {
                if (expectedPK == null && actualPK != null) {
                    tableChanges.getPkConstraint().setAdded(actualPK);
                } else if (expectedPK != null && actualPK == null) {
                    tableChanges.getPkConstraint().setRemoved(expectedPK);
                } else {
                    PKConstraintMetadata changed = new PKConstraintMetadata();
                    changed.setName(expectedPK.getName());
                    changed.setDefinition(expectedPK.getDefinition());

                    tableChanges.getPkConstraint().setChanged(changed);
                }
            }

            // A table can be unequal yet yield no changes, e.g. a foreign key whose columns differ
            // only in order; such a table is not recorded.
            if (!tableChanges.isEmpty()) {
                changedDiff.getTables().put(tableName, tableChanges);
            }
        });
    }

    private DiffParams<DefinableMetadata> functionDiffParams() {
        return new DiffParams<DefinableMetadata>(expected.getFunctions(), actual.getFunctions(), addedDiff.getFunctions(), removedDiff.getFunctions(), changedDiff.getFunctions());
    }

    /**
     * Goes over the diff results to obtain changed tables and their changed objects
     *
     * @return actual database change
     */
    private DatabaseMetadata getActualChanges() {
        // Collects, for every changed item, the version from the actual side, along with the
        // actual product info.
        DatabaseMetadata actualChanges = new DatabaseMetadata();

        actualChanges.setProductName(actual.getProductName());
        actualChanges.setProductVersion(actual.getProductVersion());
        actualChanges.setProductVersionCode(actual.getProductVersionCode());

        copy(changedDiff.getFunctions().keySet(), actual.getFunctions(), actualChanges.getFunctions());
        copy(changedDiff.getSequences().keySet(), actual.getSequences(), actualChanges.getSequences());
        copy(changedDiff.getViews().keySet(), actual.getViews(), actualChanges.getViews());

        // An entry is created for every changed table; one whose only changes are added or removed
        // parts stays empty.
        changedDiff.getTables().forEach((k, v) -> {
            TableMetadata actualTableChanges = new TableMetadata();
            actualChanges.getTables().put(k, actualTableChanges);
            TableMetadata actualTable = actual.getTables().get(k);

            // Only the changed entries of each table are copied from the actual side.
            copy(v.getColumns().getChanged().keySet(), actualTable.getColumns(), actualTableChanges.getColumns());
            copy(v.getfKConstraints().getChanged().keySet(), actualTable.getfKConstraints(), actualTableChanges.getfKConstraints());
            copy(v.getIndexes().getChanged().keySet(), actualTable.getIndexes(), actualTableChanges.getIndexes());
            // The key is copied only when it counts as changed; an added or removed key leaves it
            // null.
            actualTableChanges.setpKConstraint(v.getPkConstraint().getChanged() == null ? null : actualTable.getpKConstraint());
            copy(v.getTriggers().getChanged().keySet(), actualTable.getTriggers(), actualTableChanges.getTriggers());
            copy(v.getUniqueConstraints().getChanged().keySet(), actualTable.getUniqueConstraints(), actualTableChanges.getUniqueConstraints());
        });

        MetadataHandler.fillNames(actualChanges);

        return actualChanges;
    }

    /**
     * Equal objects, including two nulls, or equal definition text are a match; one null side is
     * no match; anything else is UNKNOWN.
     */
    private DefinitionMatching getDefinitionMatch(DefinableMetadata expected, DefinableMetadata actual) {
        if (Objects.equals(expected, actual)) {
            return DefinitionMatching.EXACT_MATCH;
        }

        if (expected == null && actual != null || expected != null && actual == null) {
            return DefinitionMatching.NO_MATCH;
        }

        if (expected.getDefinition().equals(actual.getDefinition())) {
            return DefinitionMatching.EXACT_MATCH;
        }

        return DefinitionMatching.UNKNOWN;
    }

    /**
     * Each matcher must have run matches() before group() can be read, so both are checked here; a
     * mismatch raises IllegalArgumentException naming the expected object.
     */
    private Pair<Matcher, Matcher> getMatchers(DefinableMetadata expected, DefinableMetadata actual, Pattern pattern) {
        Matcher matcherExp = pattern.matcher(expected.getDefinition());
        Matcher matcherAct = pattern.matcher(actual.getDefinition());

        if (!matcherExp.matches() || !matcherAct.matches()) {
            throw new IllegalArgumentException(String.format("Unexpected pattern for metadata (%s): %s", expected.getName(), pattern.toString()));
        }

        return Pair.of(matcherExp, matcherAct);
    }

    /**
     * Two keys are the same when the referenced table text is equal and both column lists are
     * equal as sets, so (a, b) and (b,a) match; constraint names are not compared.
     */
    private boolean isSameFk(DefinableMetadata expected, DefinableMetadata actual) {
        Pair<Matcher, Matcher> pair = getMatchers(expected, actual, FK_PATTERN);
        Matcher matcherExp = pair.getLeft();
        Matcher matcherAct = pair.getRight();

        if (!matcherExp.group("referencedTable").equals(matcherAct.group("referencedTable"))) {
            return false;
        }

        if (!split(matcherExp.group("referencingCols")).equals(split(matcherAct.group("referencingCols")))) {
            return false;
        }

        if (!split(matcherExp.group("referencedCols")).equals(split(matcherAct.group("referencedCols")))) {
            return false;
        }

        return true;
    }

    /**
     * Only the column set counts: 'CREATE INDEX i1 ON t (a, b)' and 'CREATE UNIQUE INDEX i2 ON t
     * (b, a)' both give {a, b} and are treated as the same.
     */
    private boolean isSameIndex(DefinableMetadata expected, DefinableMetadata actual) {
        Pair<Matcher, Matcher> pair = getMatchers(expected, actual, INDEX_PATTERN);
        Matcher matcherExp = pair.getLeft();
        Matcher matcherAct = pair.getRight();

        if (!split(matcherExp.group("cols")).equals(split(matcherAct.group("cols")))) {
            return false;
        }

        return true;
    }

    /**
     * Unlike the other comparators, this one accepts null and skips parsing when
     * getDefinitionMatch already decides.
     */
    private boolean isSamePk(PKConstraintMetadata expected, PKConstraintMetadata actual) {
        DefinitionMatching match = getDefinitionMatch(expected, actual);

        if (match != DefinitionMatching.UNKNOWN) {
            return match.isSame();
        }

        Pair<Matcher, Matcher> pair = getMatchers(expected, actual, PK_PATTERN);
        Matcher matcherExp = pair.getLeft();
        Matcher matcherAct = pair.getRight();

        if (!split(matcherExp.group("cols")).equals(split(matcherAct.group("cols")))) {
            return false;
        }

        return true;
    }

    /**
     * Compares only the column set inside the first parentheses after UNIQUE.
     */
    private boolean isSameUniqueConstraint(DefinableMetadata expected, DefinableMetadata actual) {
        Pair<Matcher, Matcher> pair = getMatchers(expected, actual, UNIQUE_CONSTRAINT_PATTERN);
        Matcher matcherExp = pair.getLeft();
        Matcher matcherAct = pair.getRight();

        if (!split(matcherExp.group("cols")).equals(split(matcherAct.group("cols")))) {
            return false;
        }

        return true;
    }

    private DiffParams<DefinableMetadata> sequencesDiffParams() {
        return new DiffParams<DefinableMetadata>(expected.getSequences(), actual.getSequences(), addedDiff.getSequences(), removedDiff.getSequences(), changedDiff.getSequences());
    }

    /**
     * Splits on commas, drops empty tokens and trims; ' a , b,a' gives {a, b}, so order and
     * duplicates are ignored.
     */
    private Set<String> split(String def) {
        return Arrays.stream(StringUtils.split(def, ',')).map(String::trim).collect(Collectors.toSet());
    }

    /**
     * Each table factory pairs one kind of child object from both tables with the added, removed
     * and changed maps of the given TableChanges.
     */
    private DiffParams<ColumnMetadata> tableColumnDiffParams(TableMetadata expectedTable, TableMetadata actualTable, TableChanges tableChanges) {
        MultiChanges<ColumnMetadata> columns = tableChanges.getColumns();
        return new DiffParams<ColumnMetadata>(expectedTable.getColumns(), actualTable.getColumns(), columns.getAdded(), columns.getRemoved(), columns.getChanged());
    }

    private DiffParams<DefinableMetadata> tableFKDiffParams(TableMetadata expectedTable, TableMetadata actualTable, TableChanges tableChanges) {
        MultiChanges<DefinableMetadata> fk = tableChanges.getfKConstraints();
        return new DiffParams<DefinableMetadata>(expectedTable.getfKConstraints(), actualTable.getfKConstraints(), fk.getAdded(), fk.getRemoved(), fk.getChanged());
    }

    private DiffParams<DefinableMetadata> tableIndexDiffParams(TableMetadata expectedTable, TableMetadata actualTable, TableChanges tableChanges) {
        MultiChanges<DefinableMetadata> index = tableChanges.getIndexes();
        return new DiffParams<DefinableMetadata>(expectedTable.getIndexes(), actualTable.getIndexes(), index.getAdded(), index.getRemoved(), index.getChanged());
    }

    /**
     * Changed tables go to a throwaway map; diffTables fills changedDiff.getTables() itself.
     */
    private DiffParams<TableMetadata> tablesDiffParams() {
        return new DiffParams<TableMetadata>(expected.getTables(), actual.getTables(), addedDiff.getTables(), removedDiff.getTables(), new HashMap<>());
    }

    private DiffParams<DefinableMetadata> tableTriggerDiffParams(TableMetadata expectedTable, TableMetadata actualTable, TableChanges tableChanges) {
        MultiChanges<DefinableMetadata> trigger = tableChanges.getTriggers();
        return new DiffParams<DefinableMetadata>(expectedTable.getTriggers(), actualTable.getTriggers(), trigger.getAdded(), trigger.getRemoved(), trigger.getChanged());
    }

    private DiffParams<DefinableMetadata> tableUniqueDiffParams(TableMetadata expectedTable, TableMetadata actualTable, TableChanges tableChanges) {
        MultiChanges<DefinableMetadata> unique = tableChanges.getUniqueConstraints();
        return new DiffParams<DefinableMetadata>(expectedTable.getUniqueConstraints(), actualTable.getUniqueConstraints(), unique.getAdded(), unique.getRemoved(), unique.getChanged());
    }

    private DiffParams<DefinableMetadata> viewsDiffParams() {
        return new DiffParams<DefinableMetadata>(expected.getViews(), actual.getViews(), addedDiff.getViews(), removedDiff.getViews(), changedDiff.getViews());
    }

}
