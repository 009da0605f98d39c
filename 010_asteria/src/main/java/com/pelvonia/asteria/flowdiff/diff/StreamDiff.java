/*
 * Compares two StreamDefinition objects and names each one after its owner connector. calcModified
 * checks the stream type first, then the inherited property comparison, then the reference id and
 * the field definition. buildDifference follows the same order: it reports only the stream type
 * when the types differ and otherwise the inherited property differences, then adds reference and
 * field definition entries.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.diff.Difference;

/**
 * ストリームに関する差分情報を保持するクラスです。
 * 
 */
public class StreamDiff extends PropertyEditableDiff {

	/**
	 * コンストラクタです。
	 * 
	 * @param sd1	第一引数：StreamDefinitionオブジェクト
	 * @param sd2	第二引数：StreamDefinitionオブジェクト
	 */
	public StreamDiff(StreamDefinition sd1, StreamDefinition sd2) {
		super(sd1, sd2);
	}
	
	/**
	 * 第一引数のStreamDefinitionオブジェクトを返します。
	 * 
	 * @return	第一引数のStreamDefinitionオブジェクト
	 */
	public StreamDefinition getStreamDefinition1() {
		return (StreamDefinition)getPropertyEditable1();
	}
	
	/**
	 * 第二引数のStreamDefinitionオブジェクトを返します。
	 * 
	 * @return	第二引数のStreamDefinitionオブジェクト
	 */
	public StreamDefinition getStreamDefinition2() {
		return (StreamDefinition)getPropertyEditable2();
	}

	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff#getName1()
	 */
	public String getName1() {
		return getName(getStreamDefinition1());
	}

	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff#getName2()
	 */
	public String getName2() {
		return getName(getStreamDefinition2());
	}
	
	private String getName(StreamDefinition sd) {
		if (sd == null) {
			return null;
		}
		// The name joins the stream title, a dash and the converted display name of the owning
		// connector; a null definition gives null, which getLabel handles.
		StringBuilder buf = new StringBuilder();
		buf.append(UI.TITLE_STREAM).append(" - "); //$NON-NLS-1$
		buf.append(StreamPane.convertName(sd.getOwnerConnector().getDisplayName()));
		return buf.toString();
	}
	
	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff#calcModified()
	 */
	protected boolean calcModified() {
		StreamDefinition sd1 = getStreamDefinition1();
		StreamDefinition sd2 = getStreamDefinition2();
		if (sd1 == null || sd2 == null) {
			return false;
		}

		// A type change is reported before the inherited checks, which are skipped for streams of
		// different types.
		if (sd1.getStreamType() != sd2.getStreamType()) {
			return true;
		}
		
		boolean ret = super.calcModified();
		if (ret) {
			return true;
		}
		
		// compare treats two null reference ids as equal.
		if (!compare(sd1.getReferenceId(), sd2.getReferenceId())) {
			return true;
		}
		if (!compare(sd1.getFieldDefinition(), sd2.getFieldDefinition())) {
			return true;
		}
		return false;
	}
	
	/*
	 * (overridden)
	 * @see com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff#buildDifference(com.pelvonia.gui.diff.Difference)
	 */
	protected void buildDifference(Difference diff) {
		// getDifference calls this only after ruling out null objects, so both definitions are
		// present here.
		StreamDefinition sd1 = getStreamDefinition1();
		StreamDefinition sd2 = getStreamDefinition2();

		Difference propDiff = null;
		// When the types differ, the inherited property and category comparison is not run, and
		// the property node holds only the type change.
		if (sd1.getStreamType() != sd2.getStreamType()) {
			// プロパティ差分のためのDifferenceを構築
			propDiff = new Difference(this, UI.LABEL_PROPERTY, 3);
			Difference child = new Difference(sd1, UI.LABEL_STREAM_TYPE, 3);
			child.setOldValue(StreamType.toString(sd1.getStreamType()));
			child.setNewValue(StreamType.toString(sd2.getStreamType()));
			propDiff.add(child);
			diff.add(propDiff);
		} else {
			// スーパークラスのbuildDifferenceで、PropertyEditableの標準的な差分情報を構築
			super.buildDifference(diff);
		}
		
		if (!compare(sd1.getReferenceId(), sd2.getReferenceId())) {
			if (propDiff == null) {
				// Reuses the property node that the inherited build may have attached, looked up
				// by its label; a new node is created only if none exists.
				propDiff = diff.getChild(UI.LABEL_PROPERTY);
			}
			if (propDiff == null) {
				propDiff = new Difference(this, UI.LABEL_PROPERTY, 3);
				diff.add(propDiff);
			}
			// The reference change is recorded without old or new values.
			Difference child = new Difference(sd1, UI.REFER_STREAM, 3);
			propDiff.add(child);
		}
		
		if (compare(sd1.getFieldDefinition(), sd2.getFieldDefinition())) {
			return;
		}
		FieldDefinition fd1 = sd1.getFieldDefinition();
		FieldDefinition fd2 = sd2.getFieldDefinition();
		// A detailed field comparison is added only when both definitions exist and share a type;
		// other field definition changes add no node here.
		if (fd1 == null || fd2 == null) {
			return;
		}
		if (!fd1.getType().equals(fd2.getType())) {
			return;
		}
		
		// The field difference goes directly under the root rather than under the property node.
		Difference child = DiffUtil.compareFieldDefinition(
				sd1.getFieldDefinition(), sd2.getFieldDefinition());
		if (child != null) {
			diff.add(child);
		}
	}

}
