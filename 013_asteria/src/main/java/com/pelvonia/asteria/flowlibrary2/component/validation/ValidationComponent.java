/*
 * Runs a flow step that checks its input stream against validation rules given as XML text. It
 * then hands the stream to setOutputStream along with whether every check passed. execute parses
 * the rules, picks an entity base directory, chooses a validator by stream type and builds the
 * list of items to check. For record-like streams each record becomes a value list that answers
 * from the flow's named variables first and then from the record's fields. Failure texts go into
 * the ErrorDetails property, and the AllCheck and EmptyStreamBehavior properties control stopping
 * and empty input.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordUtil;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.usutils.xml.BaseDirectoryResolver;
import com.pelvonia.asteria.usutils.xml.XmlUtility;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.validator.ParameterListValidator;
import com.pelvonia.asteria.validator.RecordValidator;
import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.ValidationResult;
import com.pelvonia.asteria.validator.Validator;
import com.pelvonia.asteria.validator.XMLValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class ValidationComponent extends SimpleBranchComponent {

	public String getLicenseStr() {
		return "plan-standard";
	}
	
	/**
	 * Defaults are ProjectOwner for the entity base, AlwaysPass for empty streams and false for
	 * AllCheck, so checking stops at the first failing item. Every property that execute reads is
	 * registered here.
	 */
	public ValidationComponent() {
		super(FORMATS, FORMATS, FORMATS);
		entityBaseProp.addEnumeration("ProjectOwner");
		entityBaseProp.addEnumeration("ExecuteUser");
		entityBaseProp.addEnumeration(SYSTEM_BASE);
		errorDetailsProp = new StringProperty(ERROR_DETAILS_PROPERTY, false, true);
		allCheckProp = new BooleanProperty(ALL_CHECK_PROPERTY, false, false, false);
		validationDataSetProp = new BooleanProperty(VALIDATION_DATA_SET_PROPERTY, false, false);
		emptyStreamBehaviorProp = new EnumProperty(EMPTY_STRING_BEHAVIOR_PROPERTY, false, true, ALWAYS_PASS);
		emptyStreamBehaviorProp.addEnumeration(ALWAYS_PASS);
		emptyStreamBehaviorProp.addEnumeration(EVALUATE_CONDITIONS);
		registProperty(validationDataProp);
		registProperty(entityBaseProp);
		registProperty(errorDetailsProp);
		registProperty(allCheckProp);
		registProperty(validationDataSetProp);
		registProperty(emptyStreamBehaviorProp);
	}
	
	
	
	/**
	 * A lookup asks variableList first and falls back to the record's own fields only when that
	 * returns null, so a variable shadows a field of the same name. map serves name lookups, while
	 * list keeps insertion order for index lookups.
	 */
	private static class MyFieldList implements NamedImmutableValueList {
		private Map map = new HashMap();
		private List list = new ArrayList();
		private NamedImmutableValueList variableList;
		
		public MyFieldList(NamedImmutableValueList variableList) {
			this.variableList = variableList;
		}
		
		public void addValue(String name, ImmutableValue value) {
			map.put(name, value);
			list.add(value);
		}
		
		public ImmutableValue getImmutableValue(String category, String name) {
			ImmutableValue value = variableList.getImmutableValue(category, name);
			if (value == null) {
				value = (ImmutableValue)map.get(name);
			}
			return value;
		}
		
		public ImmutableValue getImmutableValue(String category, int index) {
			ImmutableValue value = variableList.getImmutableValue(category, index);
			if (value == null) {
				value = (ImmutableValue)list.get(index);
			}
			return value;
		}
	}
	
	/**
	 * Copies each readable field into a new MyFieldList in field order; a null record yields a
	 * list that answers only from the variables. A field whose value throws StreamException is
	 * left out, so every later field moves down one index.
	 */
	private NamedImmutableValueList getValueList(Record record, NamedImmutableValueList variables) {
		MyFieldList list = new MyFieldList(variables);
		for (int i = 0; record != null && i < record.getFieldCount(); i++) {
			Field thisField = record.getField(i);
			try {
				list.addValue(thisField.getName(), record.getValue(thisField.getName()));
			} catch (StreamException e) {}
		}
		return list;
	}
	
	/**
	 * Builds one value list per record by walking nextRecord until it returns null or throws. For
	 * an empty stream (null record), AlwaysPass gives an empty list, so nothing is validated and
	 * execute reports success. EvaluateConditions gives one list holding only variables, so the
	 * rules still run once.
	 */
	private List getValueLists(Record record, NamedImmutableValueList variables) {
		List list = new ArrayList();
		boolean alwaysEvaluate = true;
		// If the property can't be read, alwaysEvaluate keeps its default of true.
		try {
			alwaysEvaluate = emptyStreamBehaviorProp.strValue().equals(EVALUATE_CONDITIONS);
		} catch (PropertyException e) {}
		if (record == null && alwaysEvaluate) {
			list.add(getValueList(record, variables));
		} else {
			while (record != null) {
				list.add(getValueList(record, variables));
				try {
					record = RecordUtil.getRecordWithNewValue(record.nextRecord());
				} catch (StreamException e) {
					record = null;
				}
			}
		}
		return list;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		Document validationDocument = null;
		// Any failure to parse the rule XML is wrapped in ComponentException.
		try {
			validationDocument = XmlUtility.readXmlFromString(this.validationDataProp.strValue(), true);
		} catch (Exception e) {
			throw new ComponentException(e);
		}
		
		// baseDir stays null if EntityBasePath holds none of the three listed values; it is used
		// only as the XML validator's entity resolver base.
		String baseDir = null;
		if (entityBaseProp.strValue().equals(SYSTEM_BASE)) {
			baseDir = PathManager.getDataDirPath() + File.separator + "system" + File.separator + ENTITY_DIRECTORY;
		} else if (entityBaseProp.strValue().equals("ProjectOwner")) {
			baseDir = context.getProjectOwner().getHomeDirectory();			
		} else if (entityBaseProp.strValue().equals("ExecuteUser")) {
			// ExecuteUser needs a user on the context; without one the step fails with the
			// EXECUTE_USER_NOT_SET message.
			User user = context.getUser();
			if (user == null) {
				throw new FlowException(getMessage(EXECUTE_USER_NOT_SET));
			}
			baseDir = user.getHomeDirectory();			
		}

	
		Validator validator = null;
		StreamDataObject inputStream = getInputConnector().getStream();
		// argList holds one item per validate call: the whole XML document, or one value list per
		// record. For a stream type no branch matches, it stays empty, the loop below does nothing
		// and res stays true.
		List argList = new ArrayList();
		try {
			// 256 is the XML stream type; the other types are validated record by record
			if (getInputConnector().getStream().getType() == 256) {
				validator = new XMLValidator(validationDocument);
				((XMLValidator)validator).setEntityResolver(new BaseDirectoryResolver(baseDir));
				argList.add(((StreamDataXML)inputStream).getDocument());
			} else if (getInputConnector().getStream().getType() == 32) {
				validator = new RecordValidator(validationDocument, "");
				argList = getValueLists(RecordUtil.getRecordWithNewValue(inputStream.getRecord()), context.getNamedVariables());
			} else if (getInputConnector().getStream().getType() == 64) {
				validator = new RecordValidator(validationDocument, "");
				argList = getValueLists(RecordUtil.getRecordWithNewValue(inputStream.getRecord()), context.getNamedVariables());
			} else if (getInputConnector().getStream().getType() == 8) {
				validator = new ParameterListValidator(validationDocument, "");
				argList = getValueLists(RecordUtil.getRecordWithNewValue(inputStream.getRecord()), context.getNamedVariables());
			} else if (getInputConnector().getStream().getType() == 16) {
				validator = new RecordValidator(validationDocument, "");
				argList = getValueLists(RecordUtil.getRecordWithNewValue(inputStream.getRecord()), context.getNamedVariables());
			}
			
			// res turns false at the first failing item, and msg joins failure texts with the
			// platform line separator.
			ValidationResult result = new ValidationResult(true);
			boolean res = true;
			String msg = "";
			// Example: three records where the second fails and AllCheck is false gives res false
			// and one message for index 1, and the third record is never checked. With AllCheck
			// true the third is checked too, and any further message goes on a new line.
			for(int i = 0; i < argList.size(); i++) {
				result = validator.validate(argList.get(i));
				if (!result.getResult()) {
					res = false;
					if (msg.length() != 0) {
						msg += END_OF_LINE;
					}
					if (validator instanceof RecordValidator) {
						// useOldErrorMessage selects this component's VALIDATION_FAILED_ON_RECORD
						// text with the zero-based index and the raw message; otherwise the result
						// builds its own text from the index.
						if (result.useOldErrorMessage()) {
							msg += getMessage(VALIDATION_FAILED_ON_RECORD, new Integer(i), result.getMessage());
						} else {
							msg += result.getReplacedMessage(i);
						}
					} else {
						msg += result.getReplacedMessage();
					}
					if (!allCheckProp.booleanValue()) {
						break;						
					}					
				}
			}
			// ErrorDetails is overwritten on every run, so it is empty after a run with no
			// failures. execute returns true whether or not validation passed; the outcome travels
			// only through res.
			errorDetailsProp.setValue(msg);
			setOutputStream(res, inputStream);
			return true;
		} catch (ValidationException e) {
			throw new ComponentException(e);
		}
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	private static final String END_OF_LINE = System.getProperty("line.separator");
	private static final String VALIDATION_DATA_PROPERTY = "ValidationData";
	private static final String COMPONENT_NAME = "Validation";
	private static final int FORMATS = 376;
	private static final String ENTITY_BASE_PROPERTY = "EntityBasePath";
	private static final String ENTITY_DIRECTORY = "schema";
	private static final String SYSTEM_BASE = "SystemDefault";
	private static final String ERROR_DETAILS_PROPERTY = "ErrorDetails";
	private static final String ALL_CHECK_PROPERTY = "AllCheck";
	private static final String VALIDATION_DATA_SET_PROPERTY = "ValidationDataSet";
	private static final String EMPTY_STRING_BEHAVIOR_PROPERTY = "EmptyStreamBehavior";
	private static final String ALWAYS_PASS = "AlwaysPass";
	private static final String EVALUATE_CONDITIONS = "EvaluateConditions";
	
	/**
	 * Message keys passed to getMessage.
	 */
	private static final String EXECUTE_USER_NOT_SET = "1";
	private static final String VALIDATION_FAILED_ON_RECORD = "2";
	
	
	/**
	 * Holds the rule XML text that execute parses on each run.
	 */
	private StringProperty validationDataProp = new StringProperty(VALIDATION_DATA_PROPERTY, true);
	/**
	 * Default is ProjectOwner; the constructor adds the three allowed values.
	 */
	private EnumProperty entityBaseProp = new EnumProperty(ENTITY_BASE_PROPERTY, false, true, "ProjectOwner");
	private StringProperty errorDetailsProp;
	private BooleanProperty allCheckProp;
	private BooleanProperty validationDataSetProp;
	private EnumProperty emptyStreamBehaviorProp;
}
