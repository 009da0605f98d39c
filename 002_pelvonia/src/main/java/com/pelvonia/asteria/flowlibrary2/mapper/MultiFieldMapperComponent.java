/*
 * Configures a mapper that accepts exactly one input link and whose output mapping items of type
 * 401 are fields. setOutputList sorts the mapping items, keeps the type-401 items as output fields
 * and takes the type-9 item out of the output list. getExecuteFieldIndexList picks the input
 * fields to process by matching each input field name against the keys of the FieldName category
 * property. The compiler is created on first request and reused for the life of the component.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** マルチフィールドマッパーコンポーネント */
public class MultiFieldMapperComponent extends MapperComponent2 {
    /** コンポーネント名 */
    public static final String COMPONENT_NAME  = "MultiFieldMapper";
    /** カテゴリープロパティ名 */
    public static final String CATEGORY_PROPERTY_FIELD_NAME = "FieldName";

    /** Compiler */
    private MultiFieldMapperCompiler _compiler = null;
    /** 変換対象フィールドカテゴリープロパティ */
    private SimpleCategoryProperty _fieldName = new SimpleCategoryProperty(CATEGORY_PROPERTY_FIELD_NAME);

    /**
     * コンストラクタ.
     */
    public MultiFieldMapperComponent() {
        // The record index starts at 1, and resetIndex restores that same value, so both must
        // change together.
        _recordIndex = 1;
        registerProperty(_fieldName);
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(120);
        getOutputConnector().setAcceptType(16);
    }

    /**
     * コンポーネント名称取得.
     *
     * @return コンポーネント名称
     */
    @Override public String getComponentName() {return COMPONENT_NAME;}

    /**
     * インデックスのリセット.
     */
    @Override protected void resetIndex() {_recordIndex = 1;}

    @Override
    protected boolean isOutputField(int type) {
        return type == 401;
    }

    @Override
    void setOutputList(Map<Object,MappingItem> map) {
        // The list is built from the map values and sorted by each item's compareTo, so the output
        // order does not depend on the map's iteration order.
        _outputList = new ArrayList<MappingItem>(map.values());
        Collections.sort(_outputList);
        _outputFieldList = new ArrayList<OutputField>(map.size());
        for (int i=0; i<_outputList.size(); i++) {
            MappingItem item = _outputList.get(i);
            // A type-9 item is held separately in _logItem and a type-401 item joins
            // _outputFieldList; items of any other type stay only in _outputList.
            if (item.getType() == 9) {
                _logItem = item;
            } else if (item.getType() == 401) {
                _outputFieldList.add((OutputField) item);
            }
        }
        // The removal waits until after the loop because removing inside it would shift later
        // indices and skip an element.
        if (_logItem != null) _outputList.remove(_logItem);
    }

    /**
     * Compilerの取得.
     *
     * @return Compiler
     */
    @Override
    protected ComponentCompiler getCompiler() {
        // Created lazily, so every call on this instance returns the same compiler.
        if (_compiler == null) _compiler = new MultiFieldMapperCompiler(this);
        return _compiler;
    }

    /**
     * getSecondMappingList
     *
     * @return マッピングリスト
     */
    @Override
    protected List<MappingItem> getSecondMappingList() {
        return _outputList;
    }

    /**
     * getExecuteFieldIndexList.<br>
     *
     * <p>引数inputStreamFieldDefinitionの中から、変換対象フィールドカテゴリープロパティに指定されているフィールド名を有するフィールド情報のIndexを取得します。</p>
     *
     * @param inputStreamFieldDefinition 入力ストリームのフィールド定義情報
     * @return 変換対象フィールドIndexリスト。該当なしの場合はnull
     * @throws StreamException 例外
     */
    public List<Integer> getExecuteFieldIndexList(FieldDefinition inputStreamFieldDefinition) throws StreamException {
        // Example: input fields [A, B, C] and property keys {C, A} give [0, 2]. Indices follow the
        // input field order, not the key order.
        List<String> targetNames = getSelectedFieldNamesFromHiddenCategoryProperty();
        List<Integer> indexList = null;
        int fieldCount = inputStreamFieldDefinition.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
            String fieldName = inputStreamFieldDefinition.getField(i).getName();
            if (targetNames.contains(fieldName)) {
                // The list is created only on the first match, so the result is null, not an empty
                // list, when no field name matches.
                if (indexList == null) indexList = new ArrayList<Integer>();
                indexList.add(i);
            }
        }
        return indexList;
    }

    /**
     * The selected names are the property's keys copied into a list, so callers can use them
     * without touching the property.
     */
    private List<String> getSelectedFieldNamesFromHiddenCategoryProperty() {
        Set<String> key = _fieldName.keySet();
        List<String> names = new ArrayList<String>(key);
        return names;
    }

}
