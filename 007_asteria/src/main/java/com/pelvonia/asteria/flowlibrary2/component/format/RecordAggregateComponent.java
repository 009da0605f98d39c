/*
 * Groups the records of the input stream by the values of the configured key fields and emits one
 * output record per group, holding the key values followed by one aggregated value per configured
 * aggregation item. execute first checks the key fields against the input field definition, then
 * scans every record into a TreeMap whose KeyList keys keep the groups sorted and whose values are
 * per-group AggregationField lists. It then turns each group into a row through calcRecord. The
 * scale, rounding, ignore and conversion-failure settings are bundled once into an
 * AggregationCalcInfo that every calculator shares. A compile-time check rejects a configuration
 * with no aggregation items.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalculatorFactory;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationItem;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.ValueConvertException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecordAggregateComponent extends SimpleComponent {
    public static final int STATE_RECORD_NOT_FOUND = 1;
    public static final String ERROR_RECORD_NOT_FOUND = "1";
    public static final String ERROR_AGGREGATION_ITEM_NOT_FOUND = "2";
    public static final String ERROR_NOT_EXIST_INPUT_FIELD = "3";
    public static final String ERROR_INVALID_FIELD_TYPE = "4";
    public static final String ERROR_KEY_NOT_EXIST_INPUT_FIELD = "5";
    public static final String ERROR_FAILED_VALUE_CONVERT = "6";
    private static final String COMPONENT_NAME = "RecordAggregate";
    private static final String PROP_RECORD_NOTFOUND_EXCEPTION = "RecordNotFoundException";
    private static final String PROP_SCALE = "Scale";
    private static final String PROP_ROUNDING_MODE = "RoundingMode";
    private static final String PROP_IGNORE_NULL = "IgnoreNull";
    private static final String PROP_IGNORE_EMPTY_STRING = "IgnoreEmptyString";
    private static final String PROP_CONVERT_FAILED_MODE = "ConvertFailedMode";
    private static final String PROP_KEYS = "Keys";
    private static final String PROP_AGGREGATION_ITEM = "AggregationItem";
    private static final String ROUNDING_MODE_ROUND_HALF_UP = RoundingMode.HALF_UP.name();
    private static final String ROUNDING_MODE_ROUND_UP = RoundingMode.UP.name();
    private static final String ROUNDING_MODE_ROUND_DOWN = RoundingMode.DOWN.name();
    public static final String CONVERT_FAILED_MODE_ZERO = "zero";
    public static final String CONVERT_FAILED_MODE_IGNORE = "ignore";
    public static final String CONVERT_FAILED_MODE_ERROR = "error";
    /**
     * Defaults: scale 0, HALF_UP rounding, null values and empty strings ignored, and failed
     * conversions handled in "zero" mode; the literal names match the PROP_ constants above.
     */
    protected ExceptionProperty _propRecordNotFoundException = new ExceptionProperty("RecordNotFoundException", 1);
    private IntegerProperty _propScale = new IntegerProperty("Scale", true, false, 0L);
    private EnumProperty _propRoundingMode = new EnumProperty("RoundingMode", true, false, ROUNDING_MODE_ROUND_HALF_UP);
    private BooleanProperty _propIgnoreNull = new BooleanProperty("IgnoreNull", true, false, true);
    private BooleanProperty _propIgnoreEmptyString = new BooleanProperty("IgnoreEmptyString", true, false, true);
    private EnumProperty _propConvertFailedMode = new EnumProperty("ConvertFailedMode", true, false, CONVERT_FAILED_MODE_ZERO);
    private SimpleCategoryProperty _propKeysCategory = new SimpleCategoryProperty("Keys");
    private AggregationCategoryProperty _propAggregationItemCategory = new AggregationCategoryProperty("AggregationItem");

    /**
     * The enumerations limit rounding to the three RoundingMode names and conversion-failure
     * handling to zero, ignore or error. Each property must be registered before the framework can
     * configure it.
     */
    public RecordAggregateComponent() {
        this.getInputConnector().setAcceptType(48);
        this.getOutputConnector().setAcceptType(16);
        this._propRoundingMode.addEnumeration(ROUNDING_MODE_ROUND_HALF_UP);
        this._propRoundingMode.addEnumeration(ROUNDING_MODE_ROUND_UP);
        this._propRoundingMode.addEnumeration(ROUNDING_MODE_ROUND_DOWN);
        this._propConvertFailedMode.addEnumeration(CONVERT_FAILED_MODE_ZERO);
        this._propConvertFailedMode.addEnumeration(CONVERT_FAILED_MODE_IGNORE);
        this._propConvertFailedMode.addEnumeration(CONVERT_FAILED_MODE_ERROR);
        this.registerProperty(this._propRecordNotFoundException);
        this.registerProperty(this._propScale);
        this.registerProperty(this._propRoundingMode);
        this.registerProperty(this._propIgnoreNull);
        this.registerProperty(this._propIgnoreEmptyString);
        this.registerProperty(this._propConvertFailedMode);
        this.registerProperty(this._propKeysCategory);
        this.registerProperty(this._propAggregationItemCategory);
    }

    public String getComponentName() {
        return "RecordAggregate";
    }

    public String getLicenseStr() {
        return "plan-coreplus";
    }

    /**
     * An empty input stream fails at once with the ERROR_RECORD_NOT_FOUND code rather than
     * producing an empty output.
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        com.pelvonia.asteria.flowlibrary2.stream.Record record = this.getInputConnector().getStream().getRecord();
        if (record == null) {
            throw new ComponentExceptionByMessageCode(this, "1", 1);
        } else {
            try {
                FieldDefinition inputFieldDefinition = this.getInputConnector().getStream().getFieldDefinition();
                AggregationCalcInfo calcInfo = new AggregationCalcInfo(this._propScale.intValue(), this._propRoundingMode.strValue(), this._propIgnoreNull.booleanValue(), this._propIgnoreEmptyString.booleanValue(), this._propConvertFailedMode.strValue());
                VariableList list = this._propKeysCategory.getVariables();
                List<String> keyFields = new ArrayList<>(list.size());
                int n = list.size();

                // Every key name is checked up front, so a misspelled key fails before any record
                // is grouped, and the name is reported with code "5".
                for (int i = 0; i < n; ++i) {
                    String keyName = list.getName(i);
                    if (inputFieldDefinition.getField(keyName) == null) {
                        throw new ComponentExceptionByMessageCode(this, "5", keyName);
                    }

                    keyFields.add(keyName);
                }

                // group the records by their key values
                TreeMap<KeyList, List<AggregationField>> values = new TreeMap<>();

                for (; record != null; record = record.nextRecord()) {
                    KeyList key = this.getKeyValues(keyFields, record);
                    List<AggregationField> aggregationFields = values.get(key);
                    // Each new group gets its own calculators, so sums and counts never mix across
                    // groups. Field lookup and type checks run here, so a bad aggregation field
                    // fails on the first record.
                    if (aggregationFields == null) {
                        aggregationFields = this.createAggregationFields(inputFieldDefinition, calcInfo);
                    }

                    for (AggregationField aggregationField : aggregationFields) {
                        aggregationField.addValue(record);
                    }

                    // Re-putting an existing group replaces it with the same list object, so only
                    // the first record of a key adds an entry.
                    values.put(key, aggregationFields);
                }

                // The factory is initialised before rows are added, and terminate runs in finally
                // even if building a row or creating the stream throws.
                StreamFactoryRecord factory = (StreamFactoryRecord)this.getOutputConnector().getStreamFactory();

                try {
                    factory.initialize();

                    for (KeyList key : values.keySet()) {
                        factory.add(this.calcRecord(key, values.get(key)));
                    }

                    this.getOutputConnector().setStream(factory.create());
                } finally {
                    factory.terminate();
                }
            } finally {
                // When the scan loop finishes normally, record is null here. Resources are
                // therefore closed in this block only when an exception left the loop at a live
                // record.
                if (record != null) {
                    record.closeResources();
                }
            }

            return true;
        }
    }

    private List<AggregationField> createAggregationFields(FieldDefinition inputFieldDefinition, AggregationCalcInfo calcInfo) throws ComponentException {
        List<AggregationField> aggregationFields = new ArrayList<>();

        for (AggregationItem item : this._propAggregationItemCategory.getList()) {
            aggregationFields.add(new AggregationField(item, inputFieldDefinition, calcInfo, this));
        }

        return aggregationFields;
    }

    /**
     * Output columns are the key values in key-field order followed by one result per aggregation
     * item in category order. For example, keys [dept] with items [sum of salary, count] yield
     * [dept, sum, count].
     */
    private Value[] calcRecord(KeyList keys, List<AggregationField> aggregationFieldList) {
        ArrayList<Value> values = new ArrayList<>();

        for (Value key : keys) {
            values.add(new Value(key));
        }

        for (AggregationField field : aggregationFieldList) {
            values.add(field.calcValue());
        }

        return values.toArray(new Value[values.size()]);
    }

    /**
     * The key values follow the order of keyFields, so all KeyLists built from the same keyFields
     * have the same length, and compareTo compares them position by position.
     */
    private KeyList getKeyValues(List<String> keyFields, com.pelvonia.asteria.flowlibrary2.stream.Record record) throws StreamException {
        KeyList keys = new KeyList();
        int n = keyFields.size();

        for (int i = 0; i < n; ++i) {
            keys.add(new Value(record.getValue(keyFields.get(i))));
        }

        return keys;
    }

    protected ComponentCompiler getCompiler() {
        return new MyCompiler(this);
    }

    private class MyCompiler extends ComponentCompiler {
        public MyCompiler(Component c) {
            super(c);
        }

        /**
         * Runs at compile time, so a configuration without aggregation items is reported with code
         * "2" before execution starts.
         */
        protected void postCompile(Map<String, Component> componentMap) {
            if (RecordAggregateComponent.this._propAggregationItemCategory.size() == 0) {
                this.onComponentError(RecordAggregateComponent.this.getMessage("2"));
            }

        }
    }

    private class KeyList extends ArrayList<Value> implements Comparable<List<Value>> {
        private KeyList() {
        }

        /**
         * A null argument, or one shorter than this list, sorts this list first. If this list is a
         * prefix of a longer argument, the result is 0. Within a shared length, the first unequal
         * position decides through Value.compareTo.
         */
        @Override
        public int compareTo(List<Value> o) {
            if (o == null) {
                return -1;
            } else {
                for (int i = 0; i < this.size(); ++i) {
                    if (i >= o.size()) {
                        return -1;
                    }

                    Value v1 = this.get(i);
                    Value v2 = o.get(i);
                    if (!v1.equals(v2)) {
                        return v1.compareTo(v2);
                    }
                }

                return 0;
            }
        }
    }

    private static class AggregationField {
        private final AggregationItem _item;
        private final AggregationCalcInfo _calcInfo;
        private final int _fieldIndex;
        private final AggregationCalculator _calculator;
        private final Component _component;

        /**
         * The field index is resolved once here, so addValue can read each record by position.
         * Only decimal, double, integer and string fields are accepted, and any other type is
         * rejected with code "4".
         */
        public AggregationField(AggregationItem item, FieldDefinition inputFd, AggregationCalcInfo info, Component component) throws ComponentException {
            this._component = component;
            this._item = item;
            this._calcInfo = info;
            this._fieldIndex = inputFd.indexOfName(item.getAggregationFieldName());
            if (this._fieldIndex == -1) {
                throw new ComponentExceptionByMessageCode(component, "3", item.getAggregationFieldName());
            } else {
                Value.Type valueType = FieldType.toValueType(inputFd.getField(this._fieldIndex).getType());
                if (valueType != Value.TYPE_DECIMAL && valueType != Value.TYPE_DOUBLE && valueType != Value.TYPE_INTEGER && valueType != Value.TYPE_STRING) {
                    throw new ComponentExceptionByMessageCode(this._component, "4", this._item.getAggregationFieldName(), valueType);
                } else {
                    // The calculator type comes from the item, and the shared calcInfo supplies
                    // scale, rounding and conversion settings.
                    this._calculator = AggregationCalculatorFactory.getInstance(item.getType(), this._calcInfo);
                }
            }
        }

        /**
         * Skipped values never reach the calculator. A conversion failure reported by the
         * calculator is rethrown with code "6" and the offending value's text.
         */
        public void addValue(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws StreamException, ComponentExceptionByMessageCode {
            Value value = record.getValue(this._fieldIndex);
            if (this.isIgnoreValue(value)) {
                return;
            }

            try {
                this._calculator.addValue(value);
            } catch (ValueConvertException e) {
                throw new ComponentExceptionByMessageCode(this._component, "6", value.strValue());
            }
        }

        public Value calcValue() {
            return this._calculator.calc();
        }

        // null values and empty strings are skipped when the corresponding ignore option is set
        private boolean isIgnoreValue(Value value) {
            // Traced cases: a null with IgnoreNull set is skipped. A null with IgnoreNull cleared
            // is passed on, even with IgnoreEmptyString set. A non-null "" is skipped only when
            // IgnoreEmptyString is set. Any non-empty string is always passed on.
            if ((value == null || value.isNull()) && this._calcInfo.isIgnoreNull()) {
                return true;
            } else {
                return (value == null || value.isNull() || value.strValue().length() != 0 || !this._calcInfo.isIgnoreEmptyString()) ? false : true;
            }
        }
    }
}
