/*
 * Design-time controller that keeps a converter component's output stream definition consistent
 * with the stream arriving on its input. It listens on two stream definitions: its own output one,
 * registered for the component's lifetime in created and destroyed, and the upstream one, swapped
 * in inputStreamChanged. When the input changes, doStreamChanged narrows the allowed output types
 * and either resets the output type or copies the input fields. When both sides are Record or
 * FixedLength, fields are mirrored and the Name column and field count are locked. Resulting edits
 * go to the current undo manager except while loading or while that manager is in process.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.plugin.InputStreamObserver;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class ConverterController extends InputStreamObserver {

	// 出力ストリーム種別から受け付け可能な入力ストリーム種別のビットマスクを返す
	private static int getAcceptInputType(int outputType) {
		switch (outputType) {
		case 1:
		case 2:
		case 128:
			return 1023;
		case 4:
			return 263;
		case 16:
			return 120;
		case 32:
		case 64:
			return 123;
		case 256:
			return 799;
		case 512:
			return 891;
		default:
			throw new IllegalStateException();
		}
	}
	
	// 入力ストリーム種別から受け付け可能な出力ストリーム種別のビットマスクを返す
	private static int getAcceptOutputType(int inputType) {
		// doStreamChanged uses this mask as the set of output types allowed for the current input;
		// any input type not listed throws IllegalStateException.
		switch (inputType) {
		case -1:
			return 1015;
		case 1:
		case 2:
			return 999;
		case 4:
			return 391;
		case 8:
		case 16:
			return 1011;
		case 32:
		case 64:
			return 755;
		case 128:
			return 131;
		case 256:
			return 903;
		case 512:
			return 899;
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Watches this component's own output definition; on event 101 with a new field definition it
	 * re-syncs the output fields from the upstream output connector's definition and attaches the
	 * edit to the event.
	 */
	private class ConverterDestListener implements FieldDefinitionListener {
		public void fieldChanged(FieldDefinitionEvent e) {
			// Skipped while the current undo manager is in process, so edits it replays do not
			// trigger fresh sync edits.
			UndoManager um = UndoManager.getCurrentUndoManager();
			if (um != null && um.inProcess()) {
				return;
			}
			
			switch (e.getId()) {
			case 101:
				StreamDefinition sd = (StreamDefinition) e.getSource();
				FieldDefinition fd = e.getNewFieldDefinition();
				if (fd == null) {
					return;
				}
				
				// 入力ストリーム定義が変化している可能性あり
				Connector icon = getComponent().getDefaultInputConnector();
				// Without an input link there is nothing to copy from, and getLink(0) below needs
				// one.
				if (icon.getLinkCount() == 0) {
					return;
				}
				StreamDefinition sd2 = ((ComponentOutputConnector)icon.getLink(0).getStartConnector()).getStreamDefinition();
				if (sd2 == null) {
					return;
				}
				
				// 入力ストリームソースがRecord,FixedLengthの場合同期する
				FieldDefinition src = sd2.getFieldDefinition();
				FieldDefinition dest = ((StreamDefinition)e.getSource()).getFieldDefinition();
				UndoableEdit undo = syncFieldDefinition(src, dest, sd.getFieldCountProperty());
				if (undo != null) {
					e.addUndo(undo);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Watches the upstream definition: event 101 reruns the full input-change handling, event 1
	 * mirrors a field rename by index, and events 3 to 6 and 9 re-sync the whole field list.
	 */
	private class ConverterSrcListener implements FieldDefinitionListener {
		public void fieldChanged(FieldDefinitionEvent e) {
			switch (e.getId()) {
			case 101:
				StreamDefinition sd = (StreamDefinition) e.getSource();
				// Passing the same definition as old and new removes and re-adds this listener, so
				// it stays registered once, then recomputes output types and fields.
				inputStreamChanged(sd, sd);
				break;
			case 1:
				// 入力ストリームソースがRecord,FixedLengthの場合同期する
				FieldDefinition src = e.getFieldDefinition();
				FieldDefinition dest = getStreamDefinition().getFieldDefinition();
				if (!isSync(src, dest)) {
					return;
				}
				Field f1 = e.getField();
				Field f2 = dest.getField(e.getFieldIndex());
				assert f2 != null;
				UndoableEdit undo = f2.setName(f1.getName());
				if (undo != null) {
					e.addUndo(undo);
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
				// 入力ストリームソースがRecord,FixedLengthの場合同期する
				src = e.getFieldDefinition();
				dest = getStreamDefinition().getFieldDefinition();
				undo = syncFieldDefinition(src, dest, 
						getStreamDefinition().getFieldCountProperty());
				if (undo != null) {
					e.addUndo(undo);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * _destListener stays on this component's output definition from created to destroyed;
	 * _srcListener follows whichever input definition inputStreamChanged last received.
	 */
	private FieldDefinitionListener _destListener = new ConverterDestListener();
	private FieldDefinitionListener _srcListener = new ConverterSrcListener();

	@Override
	public void created(BaseObjectEvent e) {
		super.created(e);
		Component c = (Component)e.getBaseObject();
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		StreamDefinition sd = con.getStreamDefinition();
		sd.addFieldDefinitionListener(_destListener);
	}
	
	@Override
	public void destroyed(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		StreamDefinition sd = con.getStreamDefinition();
		sd.removeFieldDefinitionListener(_destListener);
		super.destroyed(e);
	}
	
	private StreamDefinition getStreamDefinition() {
		ComponentOutputConnector con = (ComponentOutputConnector)getComponent().getDefaultOutputConnector();
		return con.getStreamDefinition();
	}
	
	@Override
	public void inputStreamChanged(
		StreamDefinition oldSd,
		StreamDefinition newSd) {
		if (oldSd != null) {
			oldSd.removeFieldDefinitionListener(_srcListener);
		}
		if (newSd != null) {
			newSd.addFieldDefinitionListener(_srcListener);
			doStreamChanged(newSd);
		}
	}
	
	/**
	 * Recomputes the output for a new input: the output type is kept only if the input allows it,
	 * the accepted-type mask is always updated, and the one or two resulting edits are registered
	 * as a single undo step.
	 */
	private void doStreamChanged(StreamDefinition newSd) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		if (um != null && um.inProcess()) {
			return;
		}
		
		// 新しい入力ストリーム定義
		// 入力ストリーム定義が古い出力ストリーム種別情報と一致しない場合
		// これで出力ストリーム種別をリセットする
		StreamDefinition sd = getStreamDefinition();
		int inputType = newSd.getStreamType();
		int outputType = sd.getStreamType();
		int acceptOutputTypes = getAcceptOutputType(inputType);
		UndoableEdit undo1 = null;
		// Example: input type 1 allows 999; with output type 16, 999 & 16 is 0, so the output type
		// is reset to 1 and no field sync happens here. With output type 2, 999 & 2 is 2, so
		// fields are synced instead.
		if ((acceptOutputTypes & outputType) == 0) {
			int newSt = 1;
			undo1 = sd.setStreamType(newSt);
		} else {
			undo1 = syncFieldDefinition(newSd.getFieldDefinition(), sd.getFieldDefinition(),
				sd.getFieldCountProperty());
		}
		UndoableEdit undo2 = sd.setAcceptStreamTypes(acceptOutputTypes);
		
		// While loading, both changes are applied but no undo entry is recorded.
		if (getComponent().isLoading()) {
			// loading中はUndoを登録しない
			return;
		}
		
		if (undo1 == null && undo2 == null) {
			return;
		}
		UndoableEdit undo = null;
		// Both edits go into one CompoundEdit, closed with end(), so a single undo reverts the
		// type change and the accept mask together.
		if (undo1 != null && undo2 != null) {
			CompoundEdit ce = new CompoundEdit();
			ce.addEdit(undo1);
			ce.addEdit(undo2);
			ce.end();
			undo = ce;
		} else if (undo1 != null) {
			undo = undo1;
		} else {
			undo = undo2;
		}
		fireUndoableEditHappened(undo);
	}
	
	/**
	 * True only when both are non-null and each is Record or FixedLength; a mixed pair such as
	 * Record to FixedLength still counts.
	 */
	private boolean isSync(FieldDefinition src, FieldDefinition dest) {
		if (src == null || dest == null) {
			return false;
		}
		
		if (!src.getType().equals("Record") &&
			!src.getType().equals("FixedLength")) {
			return false;
		}
		if (!dest.getType().equals("Record") &&
			!dest.getType().equals("FixedLength")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when dest is null, when the pair is not synced, or while loading; otherwise the
	 * edit from importing the input fields into dest. Name and field-count editability are set
	 * before the loading check, so they are right even during load.
	 */
	private UndoableEdit syncFieldDefinition(FieldDefinition src, FieldDefinition dest, Property fieldCountProp) {
		if (dest == null) {
			return null;
		}
		
		if (!isSync(src, dest)) {
			// 入力がRecord,FixedLengthでない場合はFieldCount,Nameを変更可能にする
			dest.removeReadOnlyColumn("Name");
			if (fieldCountProp != null) {
				fieldCountProp.setEditable(true);
			}
			return null;
		} else {
			// 変更不可にする
			if (!dest.isReadOnlyColumn("Name")) {
				dest.addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.Name);
			}
			if (fieldCountProp != null) {
				fieldCountProp.setEditable(false);
			}
		}
		
		if (getComponent().isLoading()) {
			// 入力だけチェックする
			return null;
		}
		
		// When the kinds differ, a fresh definition of dest's kind and accept types is built as
		// the import source.
		if (!src.getType().equals(dest.getType())) {
			// 出力ストリームのFieldDefinitionに種別を合わせる
			// ShiftCode付きStringをStringに変換(受け付けない場合はStringをShiftCode付きに変換)
			// ZonedDecimal,PackedDecimalをDecimalに変換
			FieldDefinition src2 = FieldDefinitionFactory.getInstance(dest.getType(), dest.getAcceptTypes());
			for (int i = 0; i < src.size(); i++) {
				Field f = src.getField(i);
				FieldType ft = f.getType();
				if (ft == FieldType.ZONED_DECIMAL || ft == FieldType.PACKED_DECIMAL) {
					ft = FieldType.DECIMAL;
				} else if (ft == FieldType.STRING_SHIFTCODE_INCLUDED || ft == FieldType.STRING_SHIFTCODE_OMITTED) {
					ft = FieldType.STRING;
				} else if (ft == FieldType.STRING) {
					// Plain STRING is kept unless the target rejects it but accepts
					// STRING_SHIFTCODE_INCLUDED.
					if (!src2.isAcceptType(ft) && src2.isAcceptType(FieldType.STRING_SHIFTCODE_INCLUDED)) {
						ft = FieldType.STRING_SHIFTCODE_INCLUDED;
					}
				}
				// Names and order are copied from the input, so field indices stay aligned with
				// it.
				src2.add(src2.createField(f.getName(), ft));
			}
			src = src2;
		}
		
		return dest.importFieldDefinition(src);
	}
	
	/**
	 * Does nothing when there is no current undo manager or no edit; the event names this
	 * controller as its source.
	 */
	private void fireUndoableEditHappened(UndoableEdit undo) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		if (um != null && undo != null) {
			um.undoableEditHappened(new UndoableEditEvent(this, undo));
		}
	}
}
