/*
 * Turns each incoming Value into a BigDecimal. A failed or null value is handled by the configured
 * mode, and each good value goes to doAddValue. calc reads the subclass's getCalcValue and applies
 * the scale. A subclass supplies the running state through doAddValue and getCalcValue.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation.calculator;

import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalcInfo;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.AggregationCalculator;
import com.pelvonia.asteria.flowlibrary2.component.format.aggregation.ValueConvertException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;

public abstract class AbstractAggregationCalculator implements AggregationCalculator {
	
	private final AggregationCalcInfo _calcInfo;
	
	public AbstractAggregationCalculator(AggregationCalcInfo calcInfo) {
		_calcInfo = calcInfo;
	}

	/**
	 * A null from getCalcValue becomes an undefined decimal Value. A scale of zero or more rounds
	 * the result, for example 2.345 at scale 2 with HALF_UP gives 2.35. A negative scale keeps the
	 * value as it is.
	 */
	public final Value calc() {
		BigDecimal ret = getCalcValue();
		if(ret == null) {
			return new Value(Value.TYPE_DECIMAL);
		}
		if(_calcInfo.getScale() >= 0) {
			ret = ret.setScale(_calcInfo.getScale(), _calcInfo.getRoundingMode());
		}
		return new Value(ret);
	}

	/*
	 *  子クラスで実装する
	 *  
	 *  nullを返した場合、undefined値を返す。
	 */
	protected abstract BigDecimal getCalcValue();
	
	protected AggregationCalcInfo getCalcInfo() {
		return _calcInfo;
	}

	/**
	 * Value型の値を集計します。
	 */
	public void addValue(Value value) throws ValueConvertException {
		BigDecimal decimalValue = getDecimalValue(value);
		if(decimalValue == null) {
			return;
		}
		doAddValue(decimalValue);
	}

	/**
	 * BigDecimal型の値を集計します。
	 * 
	 * <b>子クラスで実装する</b>
	 */
	protected void doAddValue(BigDecimal decimalValue) {
		// 処理なし
	}
	
	/**
	 * Value型の値をBigDecimal型に変換します。
	 * 
	 * 変換失敗時の動作は、集計情報による。
	 */
	private BigDecimal getDecimalValue(Value value) throws ValueConvertException {
		// A null or null-valued input goes through the failure mode as well, so in "zero" mode it
		// adds 0, and in "ignore" mode it is skipped.
		if (value == null || value.isNull()) {
			return getConvertFailedValue();
		}
		
		try {
			switch (value.getType().getIndex()) {
			case 3:
				// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
				// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
				return new BigDecimal(((Double) value.getValue()).doubleValue());
			case 5:
				// The string is trimmed first, so " 12 " becomes 12. Text such as "abc" throws
				// NumberFormatException, which the catch below sends to the failure mode.
				return new BigDecimal(((String) value.getValue()).trim());
			}
			
			return value.decimalValue();
		} catch (NumberFormatException e) {
			return getConvertFailedValue();
		}
	}
	
	/**
	 * "zero" returns 0, which is then aggregated. "ignore" returns null, so addValue drops the
	 * value. "error" throws the checked exception. Any other mode throws IllegalArgumentException.
	 */
	private BigDecimal getConvertFailedValue() throws ValueConvertException {
		String convertFailedMode = _calcInfo.getConvertFailedMode();
		if (convertFailedMode.equals("zero")) {
			return BigDecimal.ZERO;
		} else if (convertFailedMode.equals("ignore")) {
			return null;
		} else if (convertFailedMode.equals("error")) {
			throw new ValueConvertException();
		} else {
			throw new IllegalArgumentException("Invalid convert failed mode : " + convertFailedMode);
		}
	}
}
