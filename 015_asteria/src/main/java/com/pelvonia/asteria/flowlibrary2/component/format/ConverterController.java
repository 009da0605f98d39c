/*
 * Design-time controller for format-converter components that keeps the component's output stream
 * definition in step with its input stream. It listens to the input stream's field definition
 * through the source listener and to its own output stream through the destination listener. When
 * the input changes, a fixed table gives the output stream types allowed for the input type. An
 * output type outside that set is reset to 1; otherwise record or fixed-length definitions on both
 * sides are synchronised. During that synchronisation the output field names and field count are
 * locked, and the input fields are imported with converted types. Resulting edits are reported to
 * the current UndoManager or attached to the triggering event.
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

/** フォーマット変換系コンポーネント共通のコントローラ */
public class ConverterController extends InputStreamObserver {

	//----------------------------------------| # Static Methods|

	/** 入力ストリームタイプに対して許可される出力ストリームタイプのビットマスク */
	private static int getAcceptOutputType(int inputType) {
		// Maps each input stream type to a mask of allowed output types. Two pairs of input types
		// share an entry, and any input type not listed throws IllegalStateException.
		switch( inputType ) {
		case -1:              return 1015;
		case 1:
		case 2:               return 999;
		case 4:               return 391;
		case 8:
		case 16:              return 1011;
		case 32:
		case 64:              return 755;
		case 128:             return 131;
		case 256:             return 903;
		case 512:             return 899;
		default:
			throw new IllegalStateException();
		}
	}

	//----------------------------------------| # Fields|
	private FieldDefinitionListener _destListener;
	private FieldDefinitionListener _srcListener;


	//----------------------------------------| # Constructor|
	public ConverterController() {
		super();
		_destListener = new ConverterDestListener();
		_srcListener = new ConverterSrcListener();

	}

	/**
	 * The destination listener is attached to the default output stream definition at creation,
	 * after the superclass has handled the event.
	 */
	@Override
	public void created(BaseObjectEvent e) {
		super.created(e);
		Component c = (Component)e.getBaseObject();
		ComponentOutputConnector con = (ComponentOutputConnector) c.getDefaultOutputConnector();
		StreamDefinition sd = con.getStreamDefinition();
		sd.addFieldDefinitionListener(_destListener);
	}

	/**
	 * Detaches the same listener before the superclass tears down, mirroring created.
	 */
	@Override
	public void destroyed(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		ComponentOutputConnector con = (ComponentOutputConnector) c.getDefaultOutputConnector();
		StreamDefinition sd = con.getStreamDefinition();
		sd.removeFieldDefinitionListener(_destListener);
		super.destroyed(e);
	}

	//----------------------------------------| # Private|

	private StreamDefinition getStreamDefinition() {
		ComponentOutputConnector con = (ComponentOutputConnector) getComponent().getDefaultOutputConnector();
		return con.getStreamDefinition();
	}

	///////////////////////
	// Implements of InputStreamObserver
	///////////////////////

	public void inputStreamChanged(StreamDefinition oldSd, StreamDefinition newSd) {
		// Moves the source listener from the old definition to the new one. Passing the same
		// definition twice, as the 101 case below does, leaves exactly one registration and still
		// triggers a resync.
		if( oldSd != null ) {
			oldSd.removeFieldDefinitionListener(_srcListener);
		}
		if( newSd != null ) {
			newSd.addFieldDefinitionListener(_srcListener);
			doStreamChanged(newSd);
		}
	}

	private void doStreamChanged(StreamDefinition newSd) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		// While the undo manager is replaying an edit, nothing is changed, so an undo or redo does
		// not itself generate new synchronisation edits.
		if( um != null && um.inProcess() ) {
			return;
		}
		StreamDefinition sd = getStreamDefinition();

		int inputType = newSd.getStreamType();
		int outputType = sd.getStreamType();

		int acceptOutputTypes = getAcceptOutputType(inputType);
		UndoableEdit undo1 = null;
		// Example: if the output type has no bit in common with the accepted mask, the output is
		// switched to type 1 and no field import happens; otherwise the fields are synchronised.
		if( (acceptOutputTypes & outputType) == 0 ) {
			undo1 = sd.setStreamType(1);
		} else {
			undo1 = syncFieldDefinition(
				newSd.getFieldDefinition(),
				sd.getFieldDefinition(),
				sd.getFieldCountProperty());
		}
		// The accepted types are always updated, even when neither of the changes above produces
		// an edit.
		UndoableEdit undo2 = sd.setAcceptStreamTypes(acceptOutputTypes);

		// While the component is loading, the changes above are applied but no undo event is
		// fired.
		if( getComponent().isLoading() ) {
			return;
		}

		if( undo1 == null && undo2 == null ) {
			return;
		}
		UndoableEdit undo = null;
		// When both edits exist they are wrapped in one ended CompoundEdit, so a single undo
		// reverts both the type change and the accepted-type change.
		if( undo1 != null && undo2 != null ) {
			CompoundEdit ce = new CompoundEdit();
			ce.addEdit(undo1);
			ce.addEdit(undo2);
			ce.end();
			undo = ce;
		} else if( undo1 != null ) {
			undo = undo1;
		} else {
			undo = undo2;
		}

		fireUndoableEditHappened(undo);
	}

	/**
	 * True only when both definitions exist and each is of type "Record" or "FixedLength".
	 */
	private boolean isSync(FieldDefinition src, FieldDefinition dest) {
		if( src == null || dest == null ) {
			return false;
		}
		
		if( !src.getType().equals("Record")
			&& !src.getType().equals("FixedLength") ) {
			return false;
		} 
		if( !dest.getType().equals("Record")
			&& !dest.getType().equals("FixedLength") ) {
			return false;
		}
		return true;
	}

/*	fieldDefinitionの同期　入力ソースを出力先にインポート
	*/
	private UndoableEdit syncFieldDefinition(
		FieldDefinition src, FieldDefinition dest,
		Property fieldCountProp) {

		if( dest == null ) {
			return null;
		}

		// Outside a syncable pair, the Name column and the field count become editable again and
		// no edit is returned.
		if( !isSync(src, dest) ) {
			dest.removeReadOnlyColumn("Name");
			if( fieldCountProp != null ) {
				fieldCountProp.setEditable(true);
			}
			return null;
		} else {
			if( !dest.isReadOnlyColumn("Name") ) {
				dest.addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.Name);
			}
			if( fieldCountProp != null ) {
				fieldCountProp.setEditable(false);
			}

			// While loading, the lock on names and count is still applied, but the fields
			// themselves are not re-imported.
			if( getComponent().isLoading() ) {
				return null;
			}

			if( !src.getType().equals(dest.getType()) ) {
				//タイプが違うのでコンバートする
				//１：出力先のFieldDefinitionObjectと同タイプのインスタンスでfieldDefinitionを生成
				//２：そこに'src'の各フィールドのtypeを適切に変換してcreateFieldし、addする
				FieldDefinition src2 = FieldDefinitionFactory.getInstance(dest.getType(), dest.getAcceptTypes());
				for( int i = 0; i < src.size(); i++ ) {
					Field f = src.getField(i);
					FieldType ft = f.getType();
					// Zoned and packed decimals become DECIMAL, and both shift-code string
					// variants become STRING. A plain STRING becomes STRING_SHIFTCODE_INCLUDED
					// only when the output definition rejects STRING but accepts that variant.
					if( ft == FieldType.ZONED_DECIMAL || ft == FieldType.PACKED_DECIMAL ) {
						ft = FieldType.DECIMAL;
					} else if( ft == FieldType.STRING_SHIFTCODE_INCLUDED ||
							ft == FieldType.STRING_SHIFTCODE_OMITTED ) {
						ft = FieldType.STRING;
					} else if( ft == FieldType.STRING && !src2.isAcceptType(ft) &&
								src2.isAcceptType(FieldType.STRING_SHIFTCODE_INCLUDED)) {
						ft = FieldType.STRING_SHIFTCODE_INCLUDED;
					}
					src2.add(src2.createField(f.getName(), ft));
				}
				src = src2;
			}

			// The import returns the undo edit for the whole field replacement, which callers
			// either fire or attach to an event.
			return dest.importFieldDefinition(src);
		}
	}

	private void fireUndoableEditHappened(UndoableEdit undo) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		if( um != null && undo != null ) {
			um.undoableEditHappened(new UndoableEditEvent(this, undo));
		}
	}

	////////////////////
	//Inner Classes
	////////////////////

	private class ConverterDestListener implements FieldDefinitionListener {

		/**
		 * Reacts only to event 101 on the output stream and does nothing while an undo or redo is
		 * being applied.
		 */
		public void fieldChanged(FieldDefinitionEvent e) {
			//出力同期処理
			UndoManager um = UndoManager.getCurrentUndoManager();
			if( um != null && um.inProcess() ) {
				return;
			}

			switch( e.getId() ) {
			case 101:
				//フィールド定義が変わった
				{
					StreamDefinition sd = (StreamDefinition)e.getSource();
					FieldDefinition fd = e.getNewFieldDefinition();
					if( fd == null ) {
						return;
					}
					// The source is the stream at the start of input link 0; with no link or no
					// source stream, the new output definition is left as it is.
					Connector icon = getComponent().getDefaultInputConnector();
					if( icon.getLinkCount() == 0 ) {
						return;
					}

					StreamDefinition sd2 = ((ComponentOutputConnector)icon.getLink(0).getStartConnector())
							.getStreamDefinition();
					if( sd2 == null ) {
						return;
					}
					FieldDefinition src = sd2.getFieldDefinition();
					FieldDefinition dest = sd.getFieldDefinition();
					UndoableEdit undo = syncFieldDefinition(
							src,
							dest,
							sd.getFieldCountProperty());
					// The edit is attached to the event rather than fired here, so it is undone
					// together with the change that caused it.
					if( undo != null ) e.addUndo(undo);
				
				}
				break;
			}
		}
	}

	private class ConverterSrcListener implements FieldDefinitionListener {
		public void fieldChanged(FieldDefinitionEvent e) {
			switch( e.getId() ) {
			// These event ids trigger a full resynchronisation of the output fields from the input
			// definition.
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
				//出力同期処理
				{
					FieldDefinition src = e.getFieldDefinition();
					FieldDefinition dest = getStreamDefinition().getFieldDefinition();
					UndoableEdit undo = syncFieldDefinition(src, dest,
							getStreamDefinition().getFieldCountProperty());
					if( undo != null ) e.addUndo(undo);
				}
				break;
			// Copies the name of the input field at the event's index onto the output field at the
			// same index, but only for a syncable pair.
			case 1:
				{
					FieldDefinition src = e.getFieldDefinition();
					FieldDefinition dest = getStreamDefinition().getFieldDefinition();
					if( !isSync(src, dest) ) {
						return;
					}
					Field f1 = e.getField();
					Field f2 = dest.getField(e.getFieldIndex());
					// The assertion is only checked when assertions are enabled; otherwise a
					// missing field fails on the next line.
					assert f2 != null;
					UndoableEdit undo = f2.setName(f1.getName());
					if( undo != null ) e.addUndo(undo);
				}
				break;

			// The same definition is passed as both old and new, so the listener stays registered
			// once and doStreamChanged runs again.
			case 101:
				//フィールド定義が変わった
				{
					StreamDefinition sd = (StreamDefinition)e.getSource();
					inputStreamChanged(sd, sd);
				}
				break;

			default:
				break;
			}
		}

	}

}
