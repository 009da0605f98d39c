/*
 * Resolves condition field references such as [row][col] against a two-dimensional Object array
 * and returns the matching cell values for the validation data to check. getFieldInfo parses the
 * reference into a FieldInfo, and getFieldItems then walks the selected rows and columns. A "*"
 * index selects every row or every column. When the spec version is "2", the reference must begin
 * with the "field" token, and convertToVersion adds or strips that token when moving between
 * versions 1 and 2.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.validator.conditions.Condition;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

public abstract class FieldValidator extends Validator {
	private static final String FIELD_TOKEN = "field";
	private static final char INDEX_START_CHAR = '[';
	private static final char INDEX_END_CHAR = ']';
	private static final String WILDCARD_STRING = "*";
	
	public FieldValidator() { }
	
	FieldValidator(Document validationSpec) throws ValidationException {
		super(validationSpec);
	}
	
	private static class FieldInfo {
		/**
		 * -1 marks a "*" index, meaning every row or every column.
		 */
		public static final int WILDCARD_INDEX = -1;
		
		public FieldInfo(int row, int column) {
			this.row = row;
			this.column = column;
		}
		
		public int row;
		public int column;
	}
	
	/**
	 * Parses the two bracketed indexes in order; for example, version 2 "field[*][3]" gives row -1
	 * and column 3. A missing bracket or a non-numeric index raises
	 * InvalidConditionSpecificationException.
	 */
	private FieldInfo getFieldInfo(Condition condition) throws ValidationException {
		try {
			/* Skip past the "field" token if field extensions are enabled */
			int spos = 0;
			
			if (validationData.getVersion().equals("2")) {
				spos = condition.getField().indexOf(FIELD_TOKEN);
				if (spos != 0)
					throw new InvalidConditionSpecificationException(condition);
				
				spos = FIELD_TOKEN.length();
			}
			
			/* Find the start/end of the first index specifier */
			if (condition.getField().charAt(spos) != INDEX_START_CHAR)
				throw new InvalidConditionSpecificationException(condition);
			
			int epos = condition.getField().indexOf(INDEX_END_CHAR, spos + 1);
			
			if (epos == -1)
				throw new InvalidConditionSpecificationException(condition);
			
			String strIndex = condition.getField().substring(spos + 1, epos);
			int row;
			if (strIndex.equals(WILDCARD_STRING))
				row = FieldInfo.WILDCARD_INDEX;
			else
				row = Integer.parseInt(strIndex);
			
			/* Find the start/end of the second index specifier */
			spos = condition.getField().indexOf(INDEX_START_CHAR, epos + 1);
			// Any text between the two bracket pairs is ignored, because the search for the second
			// '[' starts after the first ']'.
			if (spos == -1)
				throw new InvalidConditionSpecificationException(condition);

			epos = condition.getField().indexOf(INDEX_END_CHAR, spos + 1);
			if (epos == -1)
				throw new InvalidConditionSpecificationException(condition);

			strIndex = condition.getField().substring(spos + 1, epos);
			int col;
			if (strIndex.equals(WILDCARD_STRING))
				col = FieldInfo.WILDCARD_INDEX;
			else
				col = Integer.parseInt(strIndex);
			
			return new FieldInfo(row, col);
		}
		catch (NumberFormatException e) {
			throw new InvalidConditionSpecificationException(condition);
		}
	}
	
	/**
	 * Input must be an Object[][] indexed as [row][column]; cells are returned in row-then-column
	 * order.
	 */
	public Iterator getFieldItems(Condition condition, Object input) throws ValidationException {
		List ret = new Vector();
		
		Object fields[][] = (Object[][])input;
		FieldInfo info = getFieldInfo(condition);
		
		int rowStart, rowEnd;
		
		/* Are we operating over all rows? */
		if (info.row == FieldInfo.WILDCARD_INDEX) {
			rowStart = 0;
			// A wildcard row spans 0 to length-1, so an empty array gives no iterations and an
			// empty result.
			rowEnd = fields.length - 1;
		}
		else
			rowStart = rowEnd = info.row;
		
		for (int row = rowStart; row <= rowEnd; row++) {
			// An out-of-range index ends only the current row, and cells already added are kept;
			// for example, fixed row 5 on a 3-row array yields nothing.
			try {
				/* Are we operating over all columns? */
				int colStart, colEnd;
				
				if (info.column == FieldInfo.WILDCARD_INDEX) {
					colStart = 0;
					// A wildcard column uses each row's own length, so rows of different lengths
					// are each read in full.
					colEnd = fields[row].length - 1;
				}
				else {
					colStart = colEnd = info.column;
				}
				
				for (int col = colStart; col <= colEnd; col++) {
					Object thisFieldObj = fields[row][col];
					// BigDecimal cells are passed on as their toString text, and every other cell
					// is passed through unchanged.
					if (thisFieldObj instanceof BigDecimal)
						thisFieldObj = thisFieldObj.toString();

        			ret.add(thisFieldObj);
       			}
			}
			catch (IndexOutOfBoundsException e) { }
		}
		
		return ret.iterator();
	}

	/**
	 * Going from version 1 to 2 prefixes the token, so "[0][1]" becomes "field[0][1]"; going from
	 * 2 to 1 drops as many leading characters as the token has. Any other version pair returns the
	 * field unchanged.
	 */
	public String convertToVersion(String field, String currentVersion, String desiredVersion) {
		/* Handle the one version we know of */
		if (currentVersion.equals("1")) {
			if (desiredVersion.equals("2"))
				return FIELD_TOKEN + field;
		}
		else if (currentVersion.equals("2")) {
			if (desiredVersion.equals("1")) {
				return field.substring(FIELD_TOKEN.length());
			}
		}
		
		/* We don't know of any other versions, so just return */
		return field;
	}
}
