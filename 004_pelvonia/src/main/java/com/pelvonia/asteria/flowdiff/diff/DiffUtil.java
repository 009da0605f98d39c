/*
 * Builds trees of Difference nodes that describe how a left object (the first argument) differs
 * from a right one, for variables, external variables, descriptions, field definitions, fields and
 * log items. Most compare methods create a modified parent node, attach one child per changed
 * property with old and new text, and return null when nothing was recorded. Definition
 * comparisons pair entries by name. They report unpaired left entries as deleted and leftover
 * right entries as added, and pass paired entries to the per-item compare methods. Small helpers
 * handle null-safe equality, connector-name matching and extension lookup that skips a trailing
 * conflict suffix.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.resource.Resource;

import java.awt.Rectangle;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DiffUtil determines the difference between various objects.
 * Difference exists, returns a Difference object containing information.
 * If there is no difference returns null.
 * Difference kinds used here: 1 = added, 2 = deleted, 3 = modified.
 */
public class DiffUtil {
	
	/**
	 * Marker searched for in serialized mapper connector names; compareConnectorName compares only
	 * the text from this marker onward when both names contain it.
	 */
	private static final String FIELD_STR = "/SD:F/";
	
	//merge path 
	private static final Pattern CONFLICT_FILE_PATTERN = Pattern.compile(".mine|.theirs|.base|.r\\d+");

	/**
	 * Formats bounds as "x, y, width, height", so a rectangle at 10,20 of size 30 by 40 gives "10,
	 * 20, 30, 40"; used for the old and new values of a size change.
	 */
	private static String toString(Rectangle r) {
		StringBuilder buf = new StringBuilder();
		buf.append(r.x).append(", ").append(r.y)
		   .append(", ").append(r.width).append(", ").append(r.height);
		
		return 	buf.toString();
	}
	
	/**
	 * Maps an access specifier to display text: 1 gives UI.BOOLEAN_TRUE and 2 gives
	 * UI.BOOLEAN_FALSE. Any other value throws IllegalStateException, which propagates out of
	 * compareVariable when two access specifiers differ.
	 */
	private static final String variableAccessToStr(int n) {
		if (n == 1) {
			return UI.BOOLEAN_TRUE;
		} else if (n == 2) {
			return UI.BOOLEAN_FALSE;
		} else {
			throw new IllegalStateException();
		}
	}
	
	
	/**
	 * Compares two VariableDefinitions.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareVariableDefinition(VariableDefinition vd1,
	      VariableDefinition vd2, String label) {

		// The parent node holds no old or new value itself, so only the children added below
		// decide whether a result is returned.
		Difference vdDiff = new Difference(vd1, label, 3);
		doCompareVariableDefinition(vdDiff, vd1, vd2);
		
		return vdDiff.hasChildren() ? vdDiff : null;
	}

	/**
	 * Fills vdDiff in place rather than returning a node, so compareExternalVariables can put
	 * variable changes directly under its own node.
	 */
	private static void doCompareVariableDefinition(Difference vdDiff, VariableDefinition vd1, VariableDefinition vd2) {
		// Starts with every right-hand variable; each one matched by name is removed, so whatever
		// remains after the first loop is reported as added.
		List<Variable> v2list = new LinkedList<Variable>();
		
		for (int i = 0; i < vd2.size(); i++) {
			v2list.add((Variable) vd2.getField(i));			
		}
		
		for (int i = 0; i < vd1.size(); i++) {
			Variable v1 = (Variable)vd1.getField(i);
			// Pairing is by name lookup in vd2, not by position, so a reorder alone produces no
			// entry here.
			Variable v2 = (Variable)vd2.getField(v1.getName());
			if (v2 == null) {
				// deleted
				Difference child = new Difference(v1, v1.getName(), 2);
				// A deleted variable shows its default value, if any, as the old value; one
				// without a default is reported with no value.
				if (v1.getDefaultValue() != null) {
					child.setOldValue(v1.getDefaultValue().strValue());
				}
				vdDiff.add(child);
			} else {
				// LinkedList.remove(Object) drops the first element equal to v2, taking it out of
				// the set of additions.
				v2list.remove(v2);
				// equalsIgnoreId screens out identical pairs; compareVariable can still return
				// null if the inequality lies in something it does not check, and then nothing is
				// added.
				if (!v1.equalsIgnoreId(v2)) { // modified
					Difference child = compareVariable(v1, v2);
					if (child != null) {
						vdDiff.add(child);
					}
				}
			}
		}
		
		// Only right-hand variables that no left name resolved to are left; each is reported as
		// added, with its default value as the new value.
		for (Variable v2 : v2list) {
			// added
			Difference child = new Difference(v2, v2.getName(), 1);
			if (v2.getDefaultValue() != null) {
				child.setNewValue(v2.getDefaultValue().strValue());
			}
			vdDiff.add(child);
		}
	}
	
	/**
	 * Compares two Variables.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareVariable(Variable v1, Variable v2) {
		// A default-value change is stored on this parent node itself, while every other property
		// change becomes a child; default 1 to 2 with nothing else changed gives a node with old
		// "1", new "2" and no children.
		Difference vDiff = new Difference(v1, v1.getName(), 3);
		// Null defaults are handled branch by branch so strValue is only called on non-null
		// values; null on both sides records nothing.
		if (v1.getDefaultValue() == null) {
			if (v2.getDefaultValue() != null) {
			   vDiff.setNewValue(v2.getDefaultValue().strValue()); // new Value
			}
		}
		else {
			if (v2.getDefaultValue() == null) {
				vDiff.setOldValue(v1.getDefaultValue().strValue()); // old Value
			}
			else {
				if (! v1.getDefaultValue().equals(v2.getDefaultValue())) { // check
					vDiff.setOldValue(v1.getDefaultValue().strValue()); // old Value
					vDiff.setNewValue(v2.getDefaultValue().strValue()); // new Value
				}
			}
		}		

		if (! v1.getName().equals(v2.getName())) {
			Difference child = new Difference(v1, UI.VARIABLE_NAME, 3);
			child.setOldValue(v1.getName());
			child.setNewValue(v2.getName());
			vDiff.add(child);
		}
		if (v1.getKind() != v2.getKind()) {		
			Difference child = new Difference(v1, UI.LABEL_KIND, 3);
			child.setOldValue(Variable.kindToLabel(v1.getKind()));
			child.setNewValue(Variable.kindToLabel(v2.getKind()));
			vDiff.add(child);
		}
		if (! v1.getType().equals(v2.getType())) {
			Difference child = new Difference(v1, UI.FIELD_TYPE, 3);
			child.setOldValue(v1.getType().toString());
			child.setNewValue(v2.getType().toString());
			vDiff.add(child);
		}
		if (v1.getAccessSpecifier() != v2.getAccessSpecifier()) {		
			Difference child = new Difference(v1, UI.FIELD_ACCESS, 3);
			child.setOldValue(variableAccessToStr(v1.getAccessSpecifier()));
			child.setNewValue(variableAccessToStr(v2.getAccessSpecifier()));
			vDiff.add(child);
		}
		if (v1.isReadOnly() != v2.isReadOnly()) {
			Difference child = new Difference(v1, UI.FIELD_READONLY, 3);
			child.setOldValue(v1.isReadOnly() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
			child.setNewValue(v2.isReadOnly() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
			vDiff.add(child);
		}
		// True when only the left description is null or when the left one is set and differs;
		// both null counts as equal.
		if ((v1.getDescription() == null && v2.getDescription() != null) ||
		     v1.getDescription() != null && ! v1.getDescription().equals(v2.getDescription())) {
			Difference child = new Difference(v1, UI.LABEL_DESCRIPTION, 3);
			child.setOldValue(v1.getDescription());
			child.setNewValue(v2.getDescription());
			vDiff.add(child);
		}
	
		// Returns null only when neither a child nor a default-value change was recorded.
		return (!vDiff.hasChildren() && vDiff.getOldValue() == null && vDiff.getNewValue() == null)
                                 ? null : vDiff;
	}
	
	/**
	 * Compares two External variables.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareExternalVariables(ExternalVariables ev1, ExternalVariables ev2) {
		// The left name is the node label; name and file path changes become children rather than
		// values on this node.
		Difference vDiff = new Difference(ev1, ev1.getName(), 3);

		if (! ev1.getName().equals(ev2.getName())) {
			Difference child = new Difference(ev1, UI.EXVAR_NAME, 3);
			child.setOldValue(ev1.getName());
			child.setNewValue(ev2.getName());
			vDiff.add(child);
		}

		if (! ev1.getFilePath().equals(ev2.getFilePath())) {
			Difference child = new Difference(ev1, UI.LABEL_FILE, 3);
			child.setOldValue(ev1.getFilePath());
			child.setNewValue(ev2.getFilePath());
			vDiff.add(child);
		}
		
		// Location is ignored (true), so only the description text and whether it was added or
		// removed count here.
		Difference descDiff = compareDescription(ev1.getDescription(), ev2.getDescription(), true);
		if (descDiff != null) {
			vDiff.add(descDiff);
		}
		
		// Variable additions, deletions and changes go straight under vDiff, as siblings of the
		// name, file and description children.
		doCompareVariableDefinition(vDiff, ev1.getVariables(), ev2.getVariables());
		
		return (! vDiff.hasChildren() && vDiff.getOldValue() == null && vDiff.getNewValue() == null)
                                  ? null : vDiff;
	}

	/**
	 * Both null means no difference; one null yields an added (1) or deleted (2) node carrying the
	 * other side's text.
	 */
	public static Difference compareDescription(Description d1, Description d2, boolean bIgnoreLocation) {
		if (d1 == null) {
			if (d2 == null) {
				return null;
			}
			
			Difference diff = new Difference(d2, UI.LABEL_DESCRIPTION, 1);
			diff.setNewValue(d2.getText());
			return diff;
		}
		else if (d2 == null) {
			Difference diff = new Difference(d1, UI.LABEL_DESCRIPTION, 2);
			diff.setOldValue(d1.getText());
			return diff;
		}
		else if (d1.equals(d2)) {
			return null;
		}
		
		Difference diff = new Difference(d1, UI.LABEL_DESCRIPTION, 3);
		// A text change is stored on the node itself; style and bounds changes become children.
		if (! d1.getText().equals(d2.getText())) {
			diff.setOldValue(d1.getText());
			diff.setNewValue(d2.getText());
		}
		
		// With bIgnoreLocation set, colors, font and bounds are skipped, so two descriptions that
		// differ only there reach the end with nothing recorded and return null.
		if (! bIgnoreLocation) {
			if (! d1.getForeground().equals(d2.getForeground())) {
				Difference child = new Difference(d1, Resource.getString("DescriptionEditor.COLOR_FOREGROUND"),
                                                         3);
				child.setOldValue(ParserUtil.colorToStr(d1.getForeground()));
				child.setNewValue(ParserUtil.colorToStr(d2.getForeground()));
				diff.add(child);
			}
			if (! d1.getBackground().equals(d2.getBackground())) {
				Difference child = new Difference(d1, Resource.getString("DescriptionEditor.COLOR_BACKGROUND"),
                                                         3);
				child.setOldValue(ParserUtil.colorToStr(d1.getBackground()));
				child.setNewValue(ParserUtil.colorToStr(d2.getBackground()));
				diff.add(child);
			}
			if (! d1.getFont().equals(d2.getFont())) {
				Difference child = new Difference(d1, UI.LABEL_FONT, 3);
				child.setOldValue(d1.getFont().toString());
				child.setNewValue(d2.getFont().toString());
				diff.add(child);
			}
			// A change in any of x, y, width or height yields one size child with both bounds
			// formatted by toString(Rectangle).
			if (d1.getX() != d2.getX() || d1.getY() != d2.getY() ||
				d1.getWidth() != d2.getWidth() || d1.getHeight() != d2.getHeight()) {
				Difference child = new Difference(d1, UI.LABEL_SIZE, 3);
				child.setOldValue(toString(d1.getBounds()));
				child.setNewValue(toString(d2.getBounds()));
				diff.add(child);
			}
		}

		return (diff.getOldValue() == null && diff.getNewValue() == null && ! diff.hasChildren())
                                ? null : diff;
	}

	/**
	 * Compares two FieldDefinitions.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareFieldDefinition(FieldDefinition fd1, FieldDefinition fd2) {	

		// The parent carries no value of its own, so fdDiff is returned only if a child was added.
		Difference fdDiff = new Difference(fd1, UI.LABEL_FIELD, 3);
		
		// Nested comparison runs only when both sides are nested; a mixed pair, or two flat
		// definitions, goes through the flat name match plus the position check.
		if (fd1 instanceof NestedFieldDefinition && fd2 instanceof NestedFieldDefinition) {
			doCompareNestedFieldDefinition(fdDiff, (NestedFieldDefinition)fd1, (NestedFieldDefinition)fd2);
		} else {
			doCompareFieldDefinition(fdDiff, fd1, fd2);
			doCompareFieldPositionDefinition(fdDiff, fd1, fd2);
		}
		
		return fdDiff.hasChildren() ? fdDiff : null;
	}
	
	/**
	 * Same name-pairing scheme as doCompareVariableDefinition, but deleted and added fields carry
	 * no value.
	 */
	private static void doCompareFieldDefinition(Difference fdDiff, FieldDefinition fd1, FieldDefinition fd2) {
		List<Field> v2list = new LinkedList<Field>();
		
		for (int i = 0; i < fd2.size(); i++) {
			v2list.add(fd2.getField(i));			
		}
		
		for (int i = 0; i < fd1.size(); i++) {
			Field v1 = fd1.getField(i);
			Field v2 = fd2.getField(v1.getName());
			if (v2 == null) {
				// deleted
				Difference child = new Difference(v1, v1.getName(), 2);
				fdDiff.add(child);
			} else {
				v2list.remove(v2);
				if (! v1.equalsIgnoreId(v2)) { // modified
					Difference child = compareField(v1, v2);
					if (child != null) {
						fdDiff.add(child);
					}
				}
			}
		}
		
		for (Field v2 : v2list) {
			// added
			Difference child = new Difference(v2, v2.getName(), 1);
			fdDiff.add(child);
		}
	}
	
	/**
	 * Reports each field present on both sides whose index differs, shifts included: inserting x
	 * before a,b on the right reports a moving 0 to 1 and b moving 1 to 2. Left-only fields are
	 * skipped because indexOfName gives -1.
	 */
	private static void doCompareFieldPositionDefinition(Difference fdDiff, FieldDefinition fd1, FieldDefinition fd2) {
		for (int f=0, size=fd1.size(); f<size; f++) {
			Field field1 = fd1.getField(f);
			int f2 = fd2.indexOfName(field1.getName());
			if (f2 != -1) {
				if (f != f2) {
					Difference child = new Difference(field1, toStringMoveFieldPosition(field1.getName(), f, f2), 3);
					fdDiff.add(child);
				}

			}
		}
	}
	
	/**
	 * The first index (taken from fd1) is printed after the LABEL_LEFT label and the second (from
	 * fd2) after LABEL_RIGHT, each made 1-based; indexes 0 and 2 print 1 and 3.
	 */
	private static String toStringMoveFieldPosition(String fieldName, int rightPosition, int leftPosition) {
		StringBuilder buf = new StringBuilder();
		buf.append(fieldName)
		   .append("\n ").append(UI.LABEL_LOCATION + "(" + UI.LABEL_LEFT + ")").append(": ").append(rightPosition + 1)
		   .append("\n ").append(UI.LABEL_LOCATION + "(" + UI.LABEL_RIGHT + ")").append(": ").append(leftPosition + 1);

		return buf.toString();
	}
	
	/**
	 * Pairs nested fields by canonical name instead of plain name, so fields sharing a name under
	 * different parents stay distinct.
	 */
	private static void doCompareNestedFieldDefinition(Difference fdDiff, NestedFieldDefinition fd1, NestedFieldDefinition fd2) {
		List<NestedField> v2list = new LinkedList<NestedField>();
		
		for (int i = 0; i < fd2.size(); i++) {
			v2list.add((NestedField)fd2.getField(i));			
		}
		
		for (int i = 0; i < fd1.size(); i++) {
			Field v1 = fd1.getField(i);
			NestedField v2 = null;
			String name = v1.getCanonicalName();

			// Linear search that removes the match from v2list, so each right field pairs with at
			// most one left field and duplicate names pair off in order.
			for (Iterator<NestedField> it = v2list.iterator(); it.hasNext();) {
				NestedField temp = it.next();
				if (temp.getCanonicalName().equals(name)) {
					it.remove();
					v2 = temp;
					break;
				}
			}
			if (v2 == null) {
				// deleted
				Difference child = new Difference(v1, name, 2);
				fdDiff.add(child);
			} else {
				// There is no equalsIgnoreId pre-check here; compareField itself returns null when
				// nothing it checks differs.
				Difference child = compareField(v1, v2);
				if (child != null) {
					fdDiff.add(child);
				}
			}
		}
		
		for (Field v2 : v2list) {
			// added
			Difference child = new Difference(v2, v2.getCanonicalName(), 1);
			fdDiff.add(child);
		}
	}

	/**
	 * Compares two Fields.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareField(Field v1, Field v2) {
		// Labels the node with the left field's canonical name; every change is a child, so null
		// is returned exactly when no child was added.
		Difference vDiff = new Difference(v1, v1.getCanonicalName(), 3);		

		if (! v1.getName().equals(v2.getName())) {
			Difference child = new Difference(v1, UI.FIELD_NAME, 3);
			child.setOldValue(v1.getName());
			child.setNewValue(v2.getName());
			vDiff.add(child);
		}
		if (! v1.getType().equals(v2.getType())) {
			Difference child = new Difference(v1, UI.FIELD_TYPE, 3);
			child.setOldValue(v1.getType().toString());
			child.setNewValue(v2.getType().toString());
			vDiff.add(child);
		}
		if ((v1.getDescription() == null && v2.getDescription() != null) ||
			 v1.getDescription() != null && ! v1.getDescription().equals(v2.getDescription())) {
			Difference child = new Difference(v1, UI.LABEL_DESCRIPTION, 3);
			child.setOldValue(v1.getDescription());
			child.setNewValue(v2.getDescription());
			vDiff.add(child);
	    }

		// Subtype checks run only when both sides share that subtype; a change of subtype shows
		// only through type, name or description differences.
		if (v1 instanceof FieldFixedLength && v2 instanceof FieldFixedLength) {
			FieldFixedLength f1 = (FieldFixedLength)v1;
			FieldFixedLength f2 = (FieldFixedLength)v2;

			if (f1.getStartPos() != f2.getStartPos()) {
				Difference child = new Difference(f1, UI.FIELD_START_POS, 3);
				child.setOldValue(Integer.toString(f1.getStartPos()));
				child.setNewValue(Integer.toString(f2.getStartPos()));
				vDiff.add(child);
			}
			if (f1.getLength() != f2.getLength()) {
				Difference child = new Difference(f1, UI.FIELD_LENGTH, 3);
				child.setOldValue(Integer.toString(f1.getLength()));
				child.setNewValue(Integer.toString(f2.getLength()));
				vDiff.add(child);
			}
			if (f1.getFractionLength() != f2.getFractionLength()) {
				Difference child = new Difference(f1, UI.FIELD_FRACTION_LENGTH, 3);
				child.setOldValue(Integer.toString(f1.getFractionLength()));
				child.setNewValue(Integer.toString(f2.getFractionLength()));
				vDiff.add(child);
			}
	    }	

		if (v1 instanceof NestedField && v2 instanceof NestedField) {
			NestedField f1 = (NestedField)v1;
			NestedField f2 = (NestedField)v2;

			if (f1.isRepeat() != f2.isRepeat()) {
				Difference child = new Difference(f1, UI.FIELD_REPEAT, 3);
				child.setOldValue(f1.isRepeat() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
				child.setNewValue(f2.isRepeat() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
				vDiff.add(child);
		    } 
			// compare is null-safe, since a label may be null on either side.
			if (!compare(f1.getLabel(), f2.getLabel())) {
				Difference child = new Difference(f1, UI.FIELD_LABEL, 3);
				child.setOldValue(f1.getLabel());
				child.setNewValue(f2.getLabel());
				vDiff.add(child);
				
			}
		}
		
		if (v1 instanceof FieldXML && v2 instanceof FieldXML) {
			FieldXML f1 = (FieldXML)v1;
			FieldXML f2 = (FieldXML)v2;

			// Node type is compared directly but shown through isElement, as element or attribute.
			if (f1.getNodeType() != f2.getNodeType()) {
				Difference child = new Difference(f1, UI.FIELD_NODE_TYPE, 3);
				child.setOldValue(f1.isElement() ? UI.LABEL_ELEMENT : UI.LABEL_ATTRIBUTE);
				child.setNewValue(f2.isElement() ? UI.LABEL_ELEMENT : UI.LABEL_ATTRIBUTE);
				vDiff.add(child);
			}
		}
	
		return (!vDiff.hasChildren() && vDiff.getOldValue() == null && vDiff.getNewValue() == null)
                        ? null : vDiff;
	}

	/**
	 * Compares two LogItems.
	 * @return The difference object, if there is no difference null.
	 */
	public static Difference compareLogItem(LogItem log1, LogItem log2) {
		// One-sided cases still return a modified log-setting parent whose single message child is
		// added (1) or deleted (2).
		if (log1 == null) {
			if (log2 == null) {
				return null;
			}
			
			Difference diff = new Difference(log1, UI.LABEL_LOGSETTING, 3);
			Difference child = new Difference(log2, UI.LABEL_OUTPUT_MESSAGE, 1);
			child.setNewValue(log2.getMessage());
			diff.add(child);
			return diff;
		} else if (log2 == null) {
			Difference diff = new Difference(log1, UI.LABEL_LOGSETTING, 3);
			Difference child = new Difference(log2, UI.LABEL_OUTPUT_MESSAGE, 2);
			child.setOldValue(log1.getMessage());
			diff.add(child);
			return diff;
		}
		
		// Equal log items short-circuit; otherwise null is still possible when equals differs on
		// something none of the checks below covers.
		if (log1.equals(log2)) {
			return null;
	    }
		
		Difference diff = new Difference(log1, UI.LABEL_LOGSETTING, 3);
		
		// Message, name and category use the null-safe compare, since any of them may be null.
		if (!compare(log1.getMessage(), log2.getMessage())) {
			Difference child = new Difference(log2, UI.LABEL_OUTPUT_MESSAGE, 3);
			child.setOldValue(log1.getMessage());
			child.setNewValue(log2.getMessage());
			diff.add(child);
		}
		
		if (!compare(log1.getName(), log2.getName())) {
			Difference child = new Difference(log1, UI.LABEL_LOGSETTING_NAME, 3);
			child.setOldValue(log1.getName());
			child.setNewValue(log2.getName());
			diff.add(child);			
		}
		
		if (!compare(log1.getCategory(), log2.getCategory())) {
			Difference child = new Difference(log1, UI.LABEL_SUBCATEGORY, 3);
			child.setOldValue(log1.getCategory());
			child.setNewValue(log2.getCategory());
			diff.add(child);						
		}		
		if (log1.getLogLevel() != log2.getLogLevel()) {		
			Difference child = new Difference(log1, UI.LABEL_LOGLEVEL, 3);
			child.setOldValue(LogItem.logLevelToStr(log1.getLogLevel()));
			child.setNewValue(LogItem.logLevelToStr(log2.getLogLevel()));
			diff.add(child);
		}
		if (log1.isEnabled() != log2.isEnabled()) {
			Difference child = new Difference(log1, UI.LABEL_OUTPUT_ENABLED, 3);
			child.setOldValue(log1.isEnabled() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
			child.setNewValue(log2.isEnabled() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE);
			diff.add(child);											
		}		
		
		return (diff.getOldValue() == null && diff.getNewValue() == null && ! diff.hasChildren())
                                   ? null : diff;
	}

	/**
	 * Null-safe equality: null equals only null, otherwise the left object's equals decides.
	 */
	private static boolean compare(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		}
		
		return o1.equals(o2);
	}
	
	public static boolean compareConnectorName(Connector con1, Connector con2, boolean bIgnoreLink) {
		// Connectors of different classes never match; this check also means con2 is a
		// MapperConnector whenever con1 is, so the cast of con2 below holds.
		if (! compare(con1.getClass(), con2.getClass())) {
			return false;
		}
		
		String name1 = con1.getPresentationName();
		String name2 = con2.getPresentationName();
		
		//Ignores the field link.
		if (bIgnoreLink && con1 instanceof MapperConnector) {
			// calculate the mapper connector name includes data structure.
			name1 = ((MapperConnector)con1).getSerializeName();
			name2 = ((MapperConnector)con2).getSerializeName();
			
			// When both serialized names contain FIELD_STR, everything before it is dropped, so
			// "A/SD:F/f1" and "B/SD:F/f1" both become "/SD:F/f1" and match. If either name lacks
			// it, the full serialized names are compared.
			int idx1 = name1.indexOf(FIELD_STR);
			int idx2 = name2.indexOf(FIELD_STR);
			
			if (idx1 != -1 && idx2 != -1) {
				name1 = name1.substring(idx1);
				name2 = name2.substring(idx2);
			}
		}

		return compare(name1, name2);
	}
	
	/**
	 * Returns the extension. (ignoring merge path)
	 */
	public static String getExtIgnoreConflict(File f) {
		// Returns the last extension with its dot, or "" when the name has no dot.
		String fileName = f.getName();
		
		int idx = fileName.lastIndexOf('.');
		if (idx == -1) {
		   return "";
		}
		
		String ext = fileName.substring(idx);
		
		// matches() needs the whole extension to fit CONFLICT_FILE_PATTERN, as ".mine" or ".r12"
		// do; then the extension before it is used, so "Flow.xml.mine" yields ".xml" and "x.mine"
		// yields "" because no second dot exists.
		if (CONFLICT_FILE_PATTERN.matcher(ext).matches()) {
		   int secondIdx = fileName.lastIndexOf('.', idx - 1);
		   ext = (secondIdx == -1) 
                                        ? "" : fileName.substring(secondIdx, idx);
		}
		
		return ext;
	}
	
}
