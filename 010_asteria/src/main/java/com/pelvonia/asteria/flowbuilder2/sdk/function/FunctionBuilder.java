/*
 * Collects the input and output counts used to generate a function, seeded from an existing
 * Function and then overwritten through the setters. Inputs start at 1..1. A function with no
 * default input connector gets 0..0; otherwise the maximum comes from that connector's accept-link
 * count and the minimum stays 1.
 */
package com.pelvonia.asteria.flowbuilder2.sdk.function;

import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.gui.property.Property;

/**
 * ファンクションビルダーです。
 */
public class FunctionBuilder extends BaseObjectBuilder {

    private int _minInputCount = 1;
    private int _maxInputCount = 1;
    private int _outputCount = 1;

    /**
     * コンストラクタ
     */
    public FunctionBuilder(Function function) {
        if (function.getDefaultInputConnector() == null) {
            _minInputCount = 0;
            _maxInputCount = 0;
        } else {
            _maxInputCount = function.getDefaultInputConnector().getAcceptLinkCount();
        }
        // Only the first output connector set (index 0) is counted.
        _outputCount = function.getOutputConnectorSet(0).getConnectorCount();
        Property prop = function.getProperty("Source");
        // The Source property is optional; when present, its string value is handed to
        // parseSource.
        if (prop != null) {
            parseSource(prop.getValueAsString());
        }
    }

    public int getMinInputCount() {
        return _minInputCount;
    }

    public void setMinInputCount(int count) {
        _minInputCount = count;
    }

    public int getMaxInputCount() {
        return _maxInputCount;
    }

    public void setMaxInputCount(int count) {
        _maxInputCount = count;
    }

    public String getInputCountStr() {
        // -1 is shown as "unbounded"; any other value, including 0, is shown as its decimal
        // digits.
        return (_maxInputCount == -1 ? "unbounded" : Integer.toString(_maxInputCount));
    }

    public int getOutputCount() {
        return _outputCount;
    }

    public void setOutputCount(int count) {
        _outputCount = count;
    }

}
