// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: reads metadata/<name>.json
// from the class path once, creates the entity's missing tables and registers it in
// bos_entityobject.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(name);
                if (type == null) {
                    type = load(name);
                }
            }
        }
        return type;
    }

    private static MainEntityType load(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + name);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(name, json.getString("caption"), json.getString("table"),
                json.getString("dbRoute"));
        FieldProp pk = "string".equals(json.getString("pkType")) ? new TextProp() : new LongProp();
        type.primaryKey = pk.init("id", json.getString("pk"), "ID", type);
        type.properties.put("id", pk);
        addFields(type, json);
        type.index(type);
        addStrings(type.plugins, json.getJSONArray("plugins"));
        addStrings(type.controls, json.getJSONArray("controls"));
        TYPES.put(name, type);
        createTables(type);
        MainEntityType registry = "bos_entityobject".equals(name) ? type : getDataEntityType("bos_entityobject");
        DB.execute(DBRoute.meta, "MERGE INTO " + registry.getAlias() + " (" + registry.getPrimaryKey().getAlias() + ","
                + registry.getFields().get("number").getAlias() + "," + registry.getFields().get("name").getAlias()
                + ") KEY (" + registry.getPrimaryKey().getAlias() + ") VALUES (?,?,?)",
                new Object[] {name, name, type.getDisplayName().getLocaleValue()});
        return type;
    }

    private static void addStrings(List<String> target, JSONArray values) {
        if (values != null) {
            target.addAll(values.toJavaList(String.class));
        }
    }

    private static void addFields(EntityType type, JSONObject json) {
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            FieldProp prop = newProp(field);
            prop.init(field.getString("name"), field.getString("column"), field.getString("caption"), type);
            type.fields.put(prop.getName(), prop);
            type.properties.put(prop.getName(), prop);
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryJson = entries.getJSONObject(i);
            EntryType entry = new EntryType(entryJson.getString("name"), entryJson.getString("caption"),
                    entryJson.getString("table"), type, entryJson.getString("parent"));
            entry.primaryKey = new LongProp().init("id", entryJson.getString("pk"), "ID", entry);
            entry.seqProp = new IntegerProp().init("seq", entryJson.getString("seq"), "Seq", entry);
            entry.properties.put("id", entry.primaryKey);
            entry.properties.put("seq", entry.seqProp);
            addFields(entry, entryJson);
            type.addEntry(entry);
        }
    }

    private static FieldProp newProp(JSONObject field) {
        switch (field.getString("type")) {
            case "long":
                return new LongProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                DecimalProp decimal = new DecimalProp();
                decimal.setScale(field.getIntValue("scale"));
                return decimal;
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(field.getString("entity"));
                return basedata;
            default:
                return new TextProp();
        }
    }

    private static void createTables(EntityType type) {
        List<String> columns = new ArrayList<>();
        columns.add(type.getPrimaryKey().getAlias() + " " + type.getPrimaryKey().getSqlType().replace(" DEFAULT 0", "")
                + " PRIMARY KEY");
        if (type instanceof EntryType) {
            EntryType entry = (EntryType) type;
            columns.add(entry.getParentColumn() + " BIGINT DEFAULT 0");
            columns.add(entry.getSeqProp().getAlias() + " INT DEFAULT 0");
        }
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (!prop.getAlias().isEmpty()) {
                columns.add(prop.getAlias() + " " + ((FieldProp) prop).getSqlType());
            }
        }
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + String.join(",", columns) + ")");
        for (EntryType entry : type.getEntries().values()) {
            createTables(entry);
        }
    }
}
