package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

/**
 * One row of the condition table: a single condition as it is edited in the dialog. ConditionParser
 * turns records into validator conditions, ConditionRecordManager builds them back from a
 * ConditionSet. A new record has type "string", constraint ALL and no range.
 */
class ConditionRecord {
	private int id;
	private String name = "";
	private String attribute;
	private String type = "string";
	private Constraint constraint = Constraint.ALL;
	private boolean rangeProvided = false;
	private double min;
	private double max;
	private String value;
	private String errorMessage;

	public ConditionRecord() {
	}

	public ConditionRecord(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public void setConstraint(Constraint constraint) {
		this.constraint = constraint;
	}

	public boolean isRangeProvided() {
		return rangeProvided;
	}

	public void setRangeProvided(boolean rangeProvided) {
		this.rangeProvided = rangeProvided;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Only string, int, double and regex conditions take a range (a length range for string and
	 * regex).
	 */
	public boolean canHaveRange() {
		return "string".equals(type) || "int".equals(type) || "double".equals(type) || "regex".equals(type);
	}

	/**
	 * The minimum for display: null without a range, a Double for double conditions, else an
	 * Integer.
	 */
	public Object getRangeMinObject() {
		return getRangeObject(min);
	}

	public Object getRangeMaxObject() {
		return getRangeObject(max);
	}

	private Object getRangeObject(double bound) {
		DocumentType documentType = DocumentType.fromConditionRecord(this);
		if (!rangeProvided || documentType == null) {
			return null;
		}
		if (documentType == DocumentType.DOUBLE) {
			return Double.valueOf(bound);
		}
		return Integer.valueOf((int) bound);
	}
}
