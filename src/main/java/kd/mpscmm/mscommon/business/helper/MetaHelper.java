/*
 * Builds an entity's field tree as JSON for the field tree page and asks the strategy which field
 * and entry nodes to keep. buildTree2JSON starts at the main entity with an empty prefix.
 * buildNodes adds the accepted fields first, then recurses into each entry, and the growing prefix
 * turns field ids into dotted paths.
 */
package kd.mpscmm.mscommon.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;

/**
 * 按选择策略构造实体的字段树
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;

    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    /**
     * 字段树 JSON：[{id, text, children}]；单据头字段在顶层（id = field），单据体节点 id 为单据体标识，
     * 其下字段 id 为 entry.field，子单据体字段为 parent.sub.field
     */
    public String buildTree2JSON() {
        return buildNodes(EntityMetadataCache.getDataEntityType(entityNumber), "").toJSONString();
    }

    /**
     * With the prefix "billentry.", field lotnumber gets the id "billentry.lotnumber"; one level
     * deeper, sublotnumber gets "billentry.subentryentity.sublotnumber".
     */
    private JSONArray buildNodes(EntityType type, String prefix) {
        JSONArray nodes = new JSONArray();
        for (IDataEntityProperty field : type.getFields().values()) {
            if (strategy.acceptField(field)) {
                nodes.add(node(prefix + field.getName(), field.getDisplayName().getLocaleValue()));
            }
        }
        for (EntryType entry : type.getEntries().values()) {
            // Children are built before the accept check, so an entry the strategy rejects still
            // shows if any of its fields or nested entries survive.
            JSONArray children = buildNodes(entry, prefix + entry.getName() + ".");
            // 单据体被接受，或其下有字段展示时保留
            if (!children.isEmpty() || strategy.acceptEntry(entry)) {
                // Entry node ids are the bare entry name at any depth, for example
                // "subentryentity", unlike field ids, which carry the full path.
                JSONObject node = node(entry.getName(), entry.getDisplayName().getLocaleValue());
                node.put("children", children);
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static JSONObject node(String id, String text) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("text", text);
        return node;
    }
}
