// Stand-in for the host platform's kd.bos.orm.ORM: translates property paths and QFilters into
// SQL over the entities' tables, and loads, saves and deletes whole objects with their entries.
package kd.bos.orm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    /** The FROM clause of one query: the entity's table, joined to entries and base data as paths need. */
    public static class Select {
        private final MainEntityType main;
        private final Map<String, String> aliases = new HashMap<>();
        private final StringBuilder from;
        private final List<String> orderBy = new ArrayList<>();

        public Select(MainEntityType main) {
            this.main = main;
            this.from = new StringBuilder(main.getAlias()).append(" t0");
            this.orderBy.add("t0." + main.getPrimaryKey().getAlias());
        }

        private String join(String key, String table, String column, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                        .append('.').append(column).append(" = ").append(on);
            }
            return alias;
        }

        /** The column expression of a property path and the field it ends in. */
        public Map.Entry<String, FieldProp> column(String path) {
            String[] segments = path.trim().split("\\.");
            EntityType type = main;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segments.length; i++) {
                key = key + segments[i] + ".";
                IDataEntityProperty prop = type.getProperties().get(segments[i]);
                if (prop == null && type == main && main.getAllFields().containsKey(segments[i])) {
                    EntityType owner = (EntityType) main.getAllFields().get(segments[i]).getParent();
                    String entryPath = owner.getName();
                    while (owner.getParent() instanceof EntryType) {
                        owner = (EntityType) owner.getParent();
                        entryPath = owner.getName() + "." + entryPath;
                    }
                    return column(entryPath + "." + String.join(".", List.of(segments).subList(i, segments.length)));
                }
                if (prop instanceof EntryProp) {
                    EntryType entry = ((EntryProp) prop).getItemType();
                    alias = join(key, entry.getAlias(), entry.getParentColumn(),
                            alias + "." + type.getPrimaryKey().getAlias());
                    if (!orderBy.contains(alias + "." + entry.getSeqProp().getAlias())) {
                        orderBy.add(alias + "." + entry.getSeqProp().getAlias());
                    }
                    type = entry;
                    continue;
                }
                if (prop == null) {
                    throw new IllegalArgumentException("No property " + path + " in " + main.getName());
                }
                FieldProp field = (FieldProp) prop;
                String column = alias + "." + field.getAlias();
                if (i == segments.length - 1) {
                    return new AbstractMap.SimpleEntry<>(column, field);
                }
                MainEntityType base = ((BasedataProp) field).getBaseType();
                alias = join(key, base.getAlias(), base.getPrimaryKey().getAlias(), column);
                type = base;
            }
            throw new IllegalArgumentException("No field at the end of " + path);
        }

        /** The SQL of the select list, with the filters' conditions and values. */
        public String sql(String selectList, QFilter[] filters, List<Object> params) {
            List<String> where = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.add("(" + filter.toSql(this, params) + ")");
                }
            }
            return "SELECT " + selectList + " FROM " + from + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                    + " ORDER BY " + String.join(",", orderBy);
        }
    }

    /** Rows of the selected paths: {name (alias or path), field} pairs and the value arrays. */
    public static List<Object[]> query(String entityName, String selectFields, QFilter[] filters,
            Map<String, FieldProp> columns) {
        Select select = new Select(EntityMetadataCache.getDataEntityType(entityName));
        List<String> expressions = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String name = parts[parts.length - 1].trim();
            if (!name.isEmpty() && !columns.containsKey(name)) {
                Map.Entry<String, FieldProp> column = select.column(parts[0]);
                expressions.add(column.getKey());
                columns.put(name, column.getValue());
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = select.sql(String.join(",", expressions), filters, params);
        List<Object[]> rows = DB.query(sql, params.toArray());
        List<FieldProp> fields = new ArrayList<>(columns.values());
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = fields.get(i).toJava(row[i]);
            }
        }
        return rows;
    }

    /** The ids of the entity's objects that meet the filters. */
    public static List<Object> ids(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Select select = new Select(type);
        List<Object> params = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object[] row : DB.query(select.sql("t0." + type.getPrimaryKey().getAlias(), filters, params), params.toArray())) {
            Object id = type.getPrimaryKey().toJava(row[0]);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whole objects by id, in the order of the ids; ids without a row are left out. */
    public static Map<Object, DynamicObject> load(String entityName, List<?> ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object id : ids) {
            List<DynamicObject> loaded = read(type, type.getPrimaryKey().getAlias(), type.getPrimaryKey().toJava(id), null);
            if (!loaded.isEmpty()) {
                objects.put(loaded.get(0).getPkValue(), loaded.get(0));
            }
        }
        return objects;
    }

    /** A base data object by id, null for an empty id or a missing row. */
    public static DynamicObject loadById(String entityName, Object id) {
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            return null;
        }
        return load(entityName, Collections.singletonList(id)).get(EntityMetadataCache.getDataEntityType(entityName)
                .getPrimaryKey().toJava(id));
    }

    private static List<DynamicObject> read(EntityType type, String keyColumn, Object key, DynamicObjectCollection into) {
        List<FieldProp> fields = new ArrayList<>();
        fields.add(type.getPrimaryKey());
        if (type instanceof EntryType) {
            fields.add(((EntryType) type).getSeqProp());
        }
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (!prop.getAlias().isEmpty()) {
                fields.add((FieldProp) prop);
            }
        }
        List<String> columns = new ArrayList<>();
        fields.forEach(field -> columns.add(field.getAlias()));
        String sql = "SELECT " + String.join(",", columns) + " FROM " + type.getAlias() + " WHERE " + keyColumn + " = ?"
                + (type instanceof EntryType ? " ORDER BY " + ((EntryType) type).getSeqProp().getAlias() : "");
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] row : DB.query(sql, new Object[] {key})) {
            DynamicObject object = into == null ? new DynamicObject(type) : into.addNew();
            for (int i = 0; i < row.length; i++) {
                object.set(fields.get(i).getName(), fields.get(i).toJava(row[i]));
            }
            for (EntryType entry : type.getEntries().values()) {
                read(entry, entry.getParentColumn(), object.getPkValue(), object.getDynamicObjectCollection(entry.getName()));
            }
            object.getDataEntityState().setFromDatabase(true);
            objects.add(object);
        }
        return objects;
    }

    /** Inserts or updates the object with its entries; new objects and rows get ids. */
    public static void save(DynamicObject object) {
        save(object, (EntityType) object.getDataEntityType(), null, 0);
    }

    private static void save(DynamicObject object, EntityType type, Object parentId, int seq) {
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = DB.genLongId(type.getAlias());
            object.set("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(type.getPrimaryKey().getAlias());
        values.add(id);
        if (type instanceof EntryType) {
            object.set("seq", seq);
            columns.add(((EntryType) type).getParentColumn());
            values.add(parentId);
            columns.add(((EntryType) type).getSeqProp().getAlias());
            values.add(seq);
        }
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (!prop.getAlias().isEmpty()) {
                columns.add(prop.getAlias());
                values.add(((FieldProp) prop).toDb(object.get(prop.getName())));
            }
        }
        DB.execute(DBRoute.basedata, "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY ("
                + columns.get(0) + ") VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")",
                values.toArray());
        for (EntryType entry : type.getEntries().values()) {
            List<Object> kept = new ArrayList<>();
            kept.add(id);
            int rowSeq = 0;
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                save(row, entry, id, ++rowSeq);
                kept.add(row.getPkValue());
            }
            DB.execute(DBRoute.basedata, "DELETE FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " = ?"
                    + (rowSeq == 0 ? "" : " AND " + entry.getPrimaryKey().getAlias() + " NOT IN ("
                    + String.join(",", Collections.nCopies(rowSeq, "?")) + ")"), kept.toArray());
        }
        object.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes the objects that meet the filters, with their entries; gives their count. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = ids(entityName, filters);
        delete(type, type.getPrimaryKey().getAlias(), ids);
        return ids.size();
    }

    private static void delete(EntityType type, String keyColumn, List<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        String in = " IN (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")";
        for (EntryType entry : type.getEntries().values()) {
            List<Object> entryIds = new ArrayList<>();
            for (Object[] row : DB.query("SELECT " + entry.getPrimaryKey().getAlias() + " FROM " + entry.getAlias()
                    + " WHERE " + entry.getParentColumn() + in, keys.toArray())) {
                entryIds.add(row[0]);
            }
            delete(entry, entry.getPrimaryKey().getAlias(), entryIds);
        }
        DB.execute(DBRoute.basedata, "DELETE FROM " + type.getAlias() + " WHERE " + keyColumn + in, keys.toArray());
    }
}
