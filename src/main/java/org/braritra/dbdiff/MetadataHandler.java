/*
 * Contract for a database-specific handler that loads DatabaseMetadata from a live connection or
 * from JSON, writes it back as JSON and builds a DDLGenerator from a DatabaseDiffResult. Its two
 * static fillNames helpers walk a diff or a metadata tree and copy each map key into the value's
 * name through HasName.setName, so every object carries the same name that keys it in its map. The
 * diff overload hands the actual, added and removed parts to the metadata overload and walks the
 * changed part itself, down to each table's child MultiChanges. Both helpers skip null parts and
 * null maps, so they can run after DatabaseDiffResult.clearEmpty has pruned the tree.
 */
package org.braritra.dbdiff;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.collections4.MapUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.braritra.dbdiff.model.DatabaseDiffResult;
import org.braritra.dbdiff.model.DatabaseMetadata;
import org.braritra.dbdiff.model.HasName;
import org.braritra.dbdiff.model.MultiChanges;
import org.braritra.dbdiff.model.NamedMetadata;

public interface MetadataHandler {
	/**
	 * The diff must not be null; only its parts may be. A key always wins over any name the value
	 * held before.
	 */
	static void fillNames(DatabaseDiffResult diff) {
		// Every non-null map must hold only non-null values, because setName is called on each
		// value.
		Consumer<Map<String, ? extends HasName>> mapSetter = map -> {
			if (map != null) {
				map.forEach((k, v) -> v.setName(k));
			}
		};
		
		// Covers each table's child changes; a MultiChanges that clearEmpty set to null is
		// skipped, and inside it each of the added, removed and changed maps is named separately.
		Consumer<MultiChanges<? extends NamedMetadata>> multiMapSetter = multiMap -> {
			if (multiMap == null) {
				return;
			}
			mapSetter.accept(multiMap.getAdded());
			mapSetter.accept(multiMap.getRemoved());
			mapSetter.accept(multiMap.getChanged());
		};
		
		fillNames(diff.getActual());
		fillNames(diff.getAdded());
		fillNames(diff.getRemoved());
		
		// clearEmpty() nulls a diff's changes when there are none.
		if (diff.getChanged() == null) {
			return;
		}
		mapSetter.accept(diff.getChanged().getFunctions());
		mapSetter.accept(diff.getChanged().getSequences());
		mapSetter.accept(diff.getChanged().getTables());
		mapSetter.accept(diff.getChanged().getViews());
		// The tables map of the changed part is not null-checked here. It relies on clearEmpty,
		// which swaps it for a filtered map and never nulls it. The primary-key SingleChanges is
		// not visited by this walk.
		diff.getChanged().getTables().forEach((k, ch) -> {
			multiMapSetter.accept(ch.getColumns());
			multiMapSetter.accept(ch.getfKConstraints());
			multiMapSetter.accept(ch.getIndexes());
			multiMapSetter.accept(ch.getTriggers());
			multiMapSetter.accept(ch.getUniqueConstraints());
		});
	}

	/**
	 * Null metadata is skipped, and so is every null map inside it, as clearEmpty() leaves them.
	 */
	static void fillNames(DatabaseMetadata metadata) {
		if (metadata == null) {
			return;
		}
		
		Consumer<Map<String, ? extends HasName>> setter = map -> {
			if (map != null) {
				map.forEach((k, v) -> v.setName(k));
			}
		};
		
		setter.accept(metadata.getFunctions());
		setter.accept(metadata.getSequences());
		setter.accept(metadata.getTables());
		setter.accept(metadata.getViews());
		
		// emptyIfNull is needed because clearEmpty may have set the tables map to null. For each
		// table, the child maps are named as well, and the setter skips any that are null.
		MapUtils.emptyIfNull(metadata.getTables()).forEach((k, t) -> {
			setter.accept(t.getColumns());
			setter.accept(t.getfKConstraints());
			setter.accept(t.getIndexes());
			setter.accept(t.getTriggers());
			setter.accept(t.getUniqueConstraints());
		});
	}
	
	/**
	 * Builds a DDLGenerator for the given diff.
	 */
	public DDLGenerator ddlGenerator(DatabaseDiffResult diff);
	/**
	 * Reads metadata through the given JdbcTemplate, narrowed by the schema and include and
	 * exclude values in options.
	 */
	public DatabaseMetadata loadFromDatabase(JdbcTemplate jdbcTemplate, LoadFromDatabaseOptions options) throws DbDiffException;
	/**
	 * The InputStream and String overloads both parse JSON into metadata, and a failure is
	 * reported as DbDiffException.
	 */
	public DatabaseMetadata loadFromJson(InputStream json) throws DbDiffException;
	public DatabaseMetadata loadFromJson(String json) throws DbDiffException;
	/**
	 * Writes metadata as JSON either to a stream or to a path; toJson returns the same kind of
	 * JSON text as a String.
	 */
	public void storeJson(DatabaseMetadata metadata, OutputStream out) throws DbDiffException;
	public void storeJson(DatabaseMetadata metadata, String path) throws DbDiffException;
	public String toJson(DatabaseMetadata metadata) throws DbDiffException;
}
