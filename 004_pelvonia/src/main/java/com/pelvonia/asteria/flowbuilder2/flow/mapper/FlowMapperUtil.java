/*
 * Builds, binds and merges the wrapper trees that the mapper shows for a mapping holder.
 * buildMappingHolder turns a holder into child wrappers under a target. For nested field
 * definitions it places fields by depth. For other holders it filters by mapping type and by input
 * or output side, and it recurses into property groups. bindMappingHolder then attaches the
 * holder's items to an existing tree as related objects, by traversal position for nested
 * definitions and by child name otherwise. mergeField carries connectors from an old field tree to
 * a newly built one, matching first by field ID and then by serialize name. checkMerge runs the
 * same matching to report whether any linked item would be left unmatched.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingHolder;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.swing.table.ExpandItemIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static helpers, so calls share no instance state.
 */
public class FlowMapperUtil extends MapperUtil {

    /**
     * マッピング情報をツリー型の構造に変更します。
     * 
     * @param target
     *            マッピング情報のツリー
     * @param holder
     *            マッピング情報
     * @param bInput
     *            マッピング情報がInputならtrue,OutputならFalse
     */
    public static void buildMappingHolder(MappingWrapper target, MappingHolder holder,
            boolean bInput) {
        // A null target or holder makes the call do nothing.
        if (target != null && holder != null) {
            if (holder instanceof NestedFieldDefinition) {
                // ND型かXML型のフィールド定義
                NestedFieldDefinition fd = (NestedFieldDefinition) holder;
                // Keeps every wrapper built so far in definition order, so the parent lookup below
                // can scan back from the newest one.
                List list = new ArrayList(fd.size());
                for (int i = 0; i < fd.size(); i++) {
                    NestedField f = fd.getNestedField(i);
                    NestedFieldWrapper child = new NestedFieldWrapper(f);
                    // This index later shows in the wrapper's name as a [n] suffix when it is
                    // nonzero.
                    if (fd instanceof XMLFieldDefinition) {
                        // XML型の場合はフィールドインデックスを割り当て
                        child.setIndex(((XMLFieldDefinition) fd).getFieldIndex((FieldXML) f));
                    }
                    // Scans back for the nearest earlier wrapper one level shallower. With depths
                    // 0,1,2,1, the fourth field passes the depth-2 and depth-1 wrappers and goes
                    // under the first. If no earlier wrapper has depth minus one, the child is
                    // attached nowhere but is still added to list.
                    if (f.getDepth() != 0) {
                        // デプスが０以外の場合は一つ浅いデプスを持つ親を探す
                        for (int j = list.size() - 1; j >= 0; j--) {
                            NestedFieldWrapper prev = (NestedFieldWrapper) list.get(j);
                            if (prev.getField().getDepth() == f.getDepth() - 1) {
                                prev.addChild(child);
                                break;
                            }
                        }
                    } else {
                        target.addChild(child);
                    }
                    // Added after placement so that later, deeper fields can find it as their
                    // parent.
                    list.add(child);
                }
            } else {
                int len = holder.getMappingItemCount();
                for (int i = 0; i < len; i++) {
                    MappingItem mi = holder.getMappingItem(i);
                    // Hidden items start as false, so the type switch below cannot add them.
                    boolean bAdd = mi.isVisible();
                    if (bAdd) {
                        int n = mi.getMappingType();
                        // For a property group, the child mapping type decides instead of the
                        // group's own type.
                        if (mi instanceof PropertyGroup)
                            n = ((PropertyGroup) mi).getChildMappingType();
                        // 0 drops the item, 1 keeps it only when building the input side, and 2
                        // keeps it only on the output side; any other value leaves a visible item
                        // in.
                        switch (n) {
                            case 0: // 追加しない
                                bAdd = false;
                                break;

                            case 1: // Input側のみ
                                bAdd = bInput;
                                break;

                            case 2: // Output側のみ
                                bAdd = !bInput;
                                break;
                        }
                    }
                    if (bAdd) {
                        // The wrapper is attached to target before its group children are built
                        // into it.
                        MappingItemWrapper item = new MappingItemWrapper(mi);
                        target.addChild(item);
                        if (mi instanceof PropertyGroup) {
                            buildPropertyGroup(item, (PropertyGroup) mi, bInput);
                        }
                    }
                }
            }
        }
    }

    /**
     * プロパティグループを構築します。
     * 
     * @param target
     *            マッピング情報のツリーへ追加するためのMappingWrapper
     * @param group
     *            プロパティグループ
     * @param bInput
     *            マッピング情報がInputならtrue,OutputならFalse
     */
    private static void buildPropertyGroup(MappingItemWrapper target, PropertyGroup group,
            boolean bInput) {
        MappingItemWrapper item;
        Property prop;
        for (int i = 0; i < group.getChildCount(); i++) {
            prop = group.getChild(i);
            // Uses the same type rules as the top level, but visibility is tested first, so bAdd
            // starts true here.
            if (prop.isVisible() && prop instanceof MappingItem) {
                // 子供がマッピングアイテムの場合はビルドの対象
                MappingItem mi = (MappingItem) prop;
                boolean bAdd = true;
                int n = mi.getMappingType();
                if (mi instanceof PropertyGroup)
                    n = ((PropertyGroup) mi).getChildMappingType();
                switch (n) {
                    case 0: // 追加しない
                        bAdd = false;
                        break;

                    case 1: // Input側のみ
                        bAdd = bInput;
                        break;

                    case 2: // Output側のみ
                        bAdd = !bInput;
                        break;
                }
                if (bAdd) {
                    item = new MappingItemWrapper(mi);
                    // The subtree is filled before the item is attached to target, which is the
                    // reverse of the order at the top level.
                    if (prop instanceof PropertyGroup) {
                        // 再帰してプロバティグループの子供に進む
                        buildPropertyGroup(item, (PropertyGroup) prop, bInput);
                    }
                    target.addChild(item);
                }
            }
        }
    }

    /**
     * マッピング情報をMappingWrapperに関連づけます。
     * 
     * @param target
     *            マッピング情報のツリー
     * @param holder
     *            マッピング情報
     */
    public static void bindMappingHolder(MappingWrapper target, MappingHolder holder) {
        if (target != null && holder != null) {
            // The root is related to the whole holder; the children get individual items below.
            target.setRelatedObject(holder);
            if (holder instanceof NestedFieldDefinition) {
                // ND型かXML型のフィールド定義
                ExpandItemIterator it = new ExpandItemIterator(target);

                // If the iterator yields nothing, only the root is bound.
                if (!it.hasNext())
                    return;
                // ルートノードを飛ばす
                it.next();

                MappingWrapper item;
                int idx = 0;
                // Pairs the nth node after the root with the nth mapping item and stops when
                // either runs out, leaving any extra nodes or items unbound. This needs the tree
                // to have been built from the same definition in the same order.
                while (it.hasNext() && idx < holder.getMappingItemCount()) {
                    item = (MappingWrapper) it.next();
                    item.setRelatedObject(holder.getMappingItem(idx++));
                }
            } else {
                int len = holder.getMappingItemCount();
                MappingWrapper item;
                for (int i = 0; i < len; i++) {
                    MappingItem mi = holder.getMappingItem(i);
                    // Matched by name. Items with no child of that name are skipped, and top-level
                    // items are bound whether or not they are visible.
                    item = target.getChildEx(mi.getName());
                    if (item != null) {
                        item.setRelatedObject(mi);
                        if (mi instanceof PropertyGroup) {
                            bindPropertyGroup(item, (PropertyGroup) mi);
                        }
                    }
                }
            }
        }
    }

    /**
     * プロパティグループをMappingWrapperに関連づけます。
     * 
     * @param target
     *            マッピングのツリー
     * @param group
     *            プロパティグループ
     */
    private static void bindPropertyGroup(MappingWrapper target, PropertyGroup group) {
        MappingWrapper item;
        Property prop;
        for (int i = 0; i < group.getChildCount(); i++) {
            prop = group.getChild(i);
            // Applies the same visibility and type-of-child filter that buildPropertyGroup uses
            // for its candidates.
            if (prop.isVisible() && prop instanceof MappingItem) {
                item = target.getChildEx(prop.getName());
                if (item != null) {
                    item.setRelatedObject(prop);
                    if (prop instanceof PropertyGroup) {
                        bindPropertyGroup(item, (PropertyGroup) prop);
                    }
                }
            }
        }
    }

    /**
     * フィールドツリーを更新します。
     * 
     * @param oldItem
     *            既存のツリー
     * @param newItem
     *            新しく定義されたツリー
     * @param bId
     *            フィールドIDをキーにMergeするかどうか
     * @param bName
     *            フィールド名をキーにMergeするかどうか
     * @param bAddUnknown
     *            Mergeできなかったリンクを未知の項目として追加するかどうか
     * @return Mergeに成功した場合true
     */
    public static boolean mergeField(MappingWrapper oldItem, MappingWrapper newItem, boolean bId,
            boolean bName, boolean bAddUnknown) {
        // Stays true unless some linked old item finds no match.
        boolean ret = true;

        // Map作成
        HashMap idMap = (bId ? new HashMap() : null);
        HashMap nameMap = (bName ? new HashMap() : null);
        Iterator it = new ExpandItemIterator(newItem);
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof MappingItemWrapper) {
                MappingItemWrapper item = (MappingItemWrapper) o;
                if (bId) {
                    // Each MappingItemWrapper in the new tree is cast to Field. A later wrapper
                    // with the same ID or name replaces an earlier one in its map.
                    Field f = (Field) item.getItem();
                    idMap.put(f.getId(), item);
                }
                if (bName) {
                    nameMap.put(item.getSerializeName(newItem), item);
                }
            }
        }

        // Merge処理
        List unknownList = null;
        it = new ExpandItemIterator(oldItem);
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof MappingItemWrapper) {
                MappingItemWrapper item = (MappingItemWrapper) o;
                // Only old items that have a connector take part; the others are ignored.
                if (item.getConnector() != null) {
                    MappingItemWrapper n;
                    Field f;
                    boolean bMerge = false;
                    // An ID match wins and overwrites any connector the new item already holds.
                    if (bId) {
                        f = (Field) item.getItem();
                        if (f != null) {
                            n = (MappingItemWrapper) idMap.get(f.getId());
                            if (n != null) {
                                n.setConnector(item.getConnector());
                                bMerge = true;
                            }
                        }
                    }
                    // The name match is a fallback and only fills a new item that is still
                    // unconnected, so two old items with the same name cannot both land on it.
                    if (!bMerge && bName) {
                        n = (MappingItemWrapper) nameMap.get(item.getSerializeName(oldItem));
                        if (n != null && n.getConnector() == null) {
                            n.setConnector(item.getConnector());
                            bMerge = true;
                        }
                    }
                    // An unmatched item that has a connector but is not linked is dropped without
                    // changing the result.
                    if (!bMerge && item.isLinked()) {
                        ret = false;
                        if (bAddUnknown) {
                            if (unknownList == null)
                                unknownList = new ArrayList();
                            unknownList.add(item);
                        }
                    }
                }
            }
        }

        // 未知のリンクを未知の項目として追加
        if (unknownList != null) {
            // unknownList is only created when bAddUnknown is true, so this loop runs only then.
            for (int i = 0; i < unknownList.size(); i++) {
                MappingItemWrapper item = (MappingItemWrapper) unknownList.get(i);
                if (item.getConnector() != null) {
                    MappingWrapper o, n;
                    // For a nested item, temp gathers the item and its ancestors below oldItem,
                    // deepest first. The path is then walked down from newItem by serialize ID.
                    if (item.getParentEx() != oldItem) {
                        List temp = new ArrayList();
                        o = item;
                        while (o != oldItem) {
                            temp.add(o);
                            o = o.getParentEx();
                        }
                        n = newItem;
                        for (int j = temp.size() - 1; j >= 0; j--) {
                            o = (MappingWrapper) temp.get(j);
                            MappingWrapper child = n.getChildEx(o.getSerializeId());
                            // At the first level missing from the new tree, a clone of that old
                            // node, marked unknown, is inserted at its old position under the
                            // matching new parent. If every level exists, nothing is added. For
                            // example, with old root>A>B where B is linked and new root>A only,
                            // B's clone goes under the new A.
                            if (child == null) {
                                MappingWrapper unknown = o.cloneEx();
                                unknown.setUnknown(true);
                                cleanRemovableUnknown(unknown);
                                int idx = o.getParentEx().indexOfChild(o);
                                // An index past the end falls back to an append. Old index 5 with
                                // 3 new children appends, while index 3 inserts at the end.
                                if (idx <= n.getChildCount()) {
                                    n.insertChild(unknown, idx);
                                } else {
                                    n.addChild(unknown);
                                }
                                break;
                            }
                            n = child;
                        }
                        continue;
                    }
                    // A top-level unknown item is cloned into newItem at its old index under the
                    // same insert-or-append rule.
                    MappingWrapper unknown = item.cloneEx();
                    unknown.setUnknown(true);
                    cleanRemovableUnknown(unknown);
                    int idx = oldItem.indexOfChild(item);
                    if (idx <= newItem.getChildCount()) {
                        newItem.insertChild(unknown, idx);
                    } else {
                        newItem.addChild(unknown);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * フィールドツリーがMergeが出来るものかどうかをチェックします
     * 
     * @param oldItem
     *            既存のツリー
     * @param newItem
     *            新しく定義されたツリー
     * @param bId
     *            フィールドIDをキーにMergeするかどうか
     * @param bName
     *            フィールド名をキーにMergeするかどうか
     * @return Mergeが可能な場合true
     */
    public static boolean checkMerge(MappingWrapper oldItem, MappingWrapper newItem, boolean bId,
            boolean bName) {
        // Map作成
        HashMap idMap = (bId ? new HashMap() : null);
        HashMap nameMap = (bName ? new HashMap() : null);
        // Builds the same maps as mergeField, and the loop below runs the same matching, including
        // setting connectors on matched new items. The difference is that it returns false at the
        // first linked item left unmatched instead of collecting it.
        Iterator it = new ExpandItemIterator(newItem);
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof MappingItemWrapper) {
                MappingItemWrapper item = (MappingItemWrapper) o;
                if (bId) {
                    Field f = (Field) item.getItem();
                    idMap.put(f.getId(), item);
                }
                if (bName) {
                    nameMap.put(item.getSerializeName(newItem), item);
                }
            }
        }
        it = new ExpandItemIterator(oldItem);
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof MappingItemWrapper) {
                MappingItemWrapper item = (MappingItemWrapper) o;
                if (item.getConnector() != null) {
                    MappingItemWrapper n;
                    Field f;
                    boolean bMerge = false;
                    if (bId) {
                        f = (Field) item.getItem();
                        if (f != null) {
                            n = (MappingItemWrapper) idMap.get(f.getId());
                            if (n != null) {
                                n.setConnector(item.getConnector());
                                bMerge = true;
                            }
                        }
                    }
                    if (!bMerge && bName) {
                        n = (MappingItemWrapper) nameMap.get(item.getSerializeName(oldItem));
                        if (n != null && n.getConnector() == null) {
                            n.setConnector(item.getConnector());
                            bMerge = true;
                        }
                    }
                    if (!bMerge && item.isLinked()) {
                        return false;
                    }
                }
            }
        }
        // Reached when no linked old item went unmatched, including when the old tree has none.
        return true;
    }
}
