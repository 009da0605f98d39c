/*
 * Immutable description of one aggregation: the input field to read, the output field to write and
 * the operation to apply.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.aggregation;

public final class AggregationItem {
	
	private final String _outputFieldName;
	private final String _aggregationFieldName;
	private final AggregationType _type;
	
	public enum AggregationType {
		SUM, AVG, MAX, MIN, COUNT, DCOUNT
	}
	
	public AggregationItem(String outputFieldName, String aggregationFieldName,
			String aggregationType) {
		// The type string must match a constant exactly, for example "SUM". Unknown text throws
		// IllegalArgumentException, and null throws NullPointerException.
		this(outputFieldName, aggregationFieldName, AggregationType
				.valueOf(aggregationType));
	}
	
	public AggregationItem(String outputFieldName, String aggregationFieldName, AggregationType type) {
		_outputFieldName = outputFieldName;
		_aggregationFieldName = aggregationFieldName;
		_type = type;
	}
	
	public String getOutputFieldName() {
		return _outputFieldName;
	}
	
	public String getAggregationFieldName() {
		return _aggregationFieldName;
	}
	
	public AggregationType getType() {
		return _type;
	}
}
