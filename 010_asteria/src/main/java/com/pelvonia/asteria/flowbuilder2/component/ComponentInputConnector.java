/*
 * Input end of links between components. getAcceptType grades an output connector against this
 * input's formats or its own stream definition, and doPrepareLink returns the undoable edit that
 * aligns the upstream side before a link is made. insertLink and removeLink walk upstream through
 * chains of stream-pass-through outputs to share or clear this connector's definition. insertLink,
 * removeLink and sortLink tell the owner's pass-through outputs when the first link changes. Copy
 * mode (isCopyStreamDef) depends on the link count, so its value can differ before and after a
 * link is inserted.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.undo.UndoableEdit;

public class ComponentInputConnector extends ComponentConnector {

	///出力ストリームをそのまま受け入れられる
	public static final int ACCEPT_OK = 1;
	///出力ストリームはすべてElementと同じ構成になっているが、プロパティ指定が食い違う
	public static final int ACCEPT_CHANGE_PROPERTY = 2;
	///出力ストリームに含まれるフィールドが異なる（フィールドの増減）
	public static final int ACCEPT_CHANGE_FIELD = 3;
	///出力ストリームは全く異なっている
	public static final int ACCEPT_CHANGE_STREAM = 4;
	///ストリームタイプが合っていない
	public static final int ACCEPT_NG = 5;
	
	/**
	 * When true, doSetup creates a definition if none exists, and copy mode stays on whatever the
	 * link count.
	 */
	private boolean _bDefineStream = false;
	private StreamDefinition _streamDef = null;
	
	public ComponentInputConnector() {
		this("default");
	}
	
	public ComponentInputConnector(String name) {
		super(name);
	}
	
	public boolean isInputConnector() {
		return true;
	}
	
	public ImageIcon getImageIcon() {
		return isDefaultConnector() ? IMAGE_INPUT : IMAGE_SUB;
	}
	
	public boolean isDefineStream() {
		return _bDefineStream;
	}

	public void setDefineStream(boolean defineStream) {
		_bDefineStream = defineStream;
	}
	
	public StreamDefinition getStreamDefinition() {
		return _streamDef;
	}
	
	public void setStreamDefinition(StreamDefinition sd) {
		_streamDef = sd;
	}

	/**
	 * Runs once per instance through setup(), so the owner's stream type listener is registered
	 * once, and only if an owner component exists.
	 */
	void doSetup() {
		setupHelper();
		if(_bDefineStream == true && _streamDef == null) {
			_streamDef = new StreamDefinition(this, false);
		}
		if(_streamDef != null) {
			Component c = getOwnerComponent();
			if(c != null) {
				_streamDef.getStreamTypeProperty().addPropertyChangeListener(c.getStreamTypeListener());
			}
		}
	}
	
	/**
	 * The definition is cloned with the copy as its owner. Its listener is registered again when
	 * setup runs on the copy, because the base clone clears the setup flag.
	 */
	public Object clone() {
		ComponentInputConnector ret = (ComponentInputConnector)super.clone();
		if(_streamDef != null) {
			ret._streamDef = (StreamDefinition)_streamDef.clone(ret);
		}
		return ret;
	}
	
	/**
	 * The alias wins when set; otherwise the result is "Input", or "Input(sub)" for a non-default
	 * connector named sub.
	 */
	public String getDisplayName() {
		if(getAlias() != null) {
			return getAlias();
		}
		StringBuffer buf = new StringBuffer(64);
		buf.append("Input");
		if(isDefaultConnector() == false) {
			buf.append('(').append(getName()).append(')');
		}
		return buf.toString();
	}
	
	/**
	 * Copy mode is checked before super.insertLink because the new link raises the link count,
	 * which can switch copy mode off. Each pass-through output's input on the way upstream
	 * receives this definition, and the final non-pass-through output is synced to it.
	 */
	protected void insertLink(Link link, int idx, int helperIdx) {
		if(isCopyStreamDef()) {
			ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
			while(ocon.isStreamPassThrough()) {
				ComponentInputConnector icon = ocon.getPassThroughConnector();
				icon.setStreamDefinition(_streamDef);
				if(icon.getLinkCount() <= 0) {
					//接続されていないので、とりあえず辿れるところまで
					break;
				}
				ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
			}
			//最後の接続元Output
			StreamDefinition sd = ocon.getStreamDefinition();
			if(sd != null) {
				sd.setSyncDefinition(_streamDef);
			}
		}
		super.insertLink(link, idx, helperIdx);
		// With idx 0 the new link is now first, and the previous first link has moved to index 1,
		// which supplies the old definition.
		if(isCopyStreamDef() == false && idx == 0) {
			StreamDefinition oldSd = null;
			if(getLinkCount() > 1) {//リンク増えているので1以上
				ComponentOutputConnector ocon = (ComponentOutputConnector)getLink(1).getStartConnector();
				oldSd= ocon.getStreamDefinition();
			}
			StreamDefinition newSd = ((ComponentOutputConnector)link.getStartConnector()).getStreamDefinition();
			Iterator it = getPassThroughConnectors();
			while(it.hasNext()) {
				ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
				ocon.firePassThroughStreamChanged(ocon, oldSd, newSd, 2);
			}
		}
	}
	
	protected void removeLink(Link link) {
		// The index is taken before removal, since the link is gone afterwards.
		int idx = indexOf(link);
		super.removeLink(link);
		if(_streamDef != null) {
			ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
			while(ocon.isStreamPassThrough()) {
				ComponentInputConnector icon = ocon.getPassThroughConnector();
				icon.setStreamDefinition(null);
				if(icon.getLinkCount() <= 0) {
					//接続されていないので、とりあえず辿れるところまで
					break;
				}
				ocon = (ComponentOutputConnector)icon.getLink(0).getStartConnector();
			}
			//最後の接続元Output
			StreamDefinition sd = ocon.getStreamDefinition();
			if(sd != null) {
				sd.setSyncDefinition(null);
			}
		}
		// When the first link is removed, the link now at index 0 (if any) supplies the new
		// definition, and pass-through outputs are notified with code 3.
		if(idx == 0) {
			StreamDefinition oldSd = ((ComponentOutputConnector)link.getStartConnector()).getStreamDefinition();
			StreamDefinition newSd = null;
			if(getLinkCount() > 0) {
				ComponentOutputConnector ocon = (ComponentOutputConnector)getLink(0).getStartConnector();
				newSd = ocon.getStreamDefinition();
			}
			Iterator it = getPassThroughConnectors();
			while(it.hasNext()) {
				ComponentOutputConnector ocon = (ComponentOutputConnector) it.next();
				ocon.firePassThroughStreamChanged(ocon, oldSd, newSd, 3);
			}
		}
	}

	/**
	 * Anything but an output connector is refused; bCheckAcceptLinkCount is not used here.
	 */
	protected boolean doIsAccept(Connector con, boolean bCheckAcceptLinkCount) {
		if(con instanceof ComponentOutputConnector == false) {
			return false;
		}
		return getAcceptType((ComponentOutputConnector)con) != ACCEPT_NG;
	}
	
	/**
	 * In copy mode, the upstream chain's formats ANDed with this definition's type must overlap. A
	 * missing upstream definition is OK, and compareStreamDefinition results 1 to 4 map to OK,
	 * CHANGE_STREAM, CHANGE_FIELD and CHANGE_PROPERTY; any other value throws. Otherwise: with
	 * conType 4 and accept 3 there is no overlap, so the result is CHANGE_STREAM if the upstream
	 * definition can be rewritten into accept, else NG.
	 */
	public int getAcceptType(ComponentOutputConnector con) {
		if(isCopyStreamDef()) {
			int result = canCopyStreamDef(con) & _streamDef.getStreamType();
			if(result == 0) {
				return ACCEPT_NG;
			}
			StreamDefinition sd = con.getStreamDefinition();
			if(sd == null) {
				return ACCEPT_OK;
			}
			result = ComponentUtil.compareStreamDefinition(_streamDef, sd);
			switch(result) {
				case 1:
					return ACCEPT_OK;
				case 2:
					return ACCEPT_CHANGE_STREAM;
				case 3:
					return ACCEPT_CHANGE_FIELD;
				case 4:
					return ACCEPT_CHANGE_PROPERTY;
			}
			throw new IllegalStateException();
		} else {
			int conAccept = ComponentUtil.getNarrowAcceptStreamFormat(con);
			int accept = getAcceptStreamFormat();
			if(getLinkCount() == 0) {
				//リンク未接続時のみの特別処理
				accept = ComponentUtil.getNarrowAcceptStreamFormat(this);
			}
			if((conAccept & accept) == 0) {
				return ACCEPT_NG;
			}
			int conType = con.getStreamType();
			if(conType == -1) {
				//接続元Outputがストリーム未設定
				return ACCEPT_OK;
			}
			if((conType & accept) != 0) {
				return ACCEPT_OK;
			}
			int result = canCopyStreamDef(con) & accept;
			return result == 0 ? ACCEPT_NG : ACCEPT_CHANGE_STREAM;
		}
	}

	/**
	 * con -> thisへのプロパティやフィールドのコピーが可能か
	 */
	private int canCopyStreamDef(ComponentOutputConnector con) {
		// Returns 0 when the upstream definition is read-only or already synced, or when any
		// pass-through input along the chain already holds a definition. Otherwise it returns the
		// narrow format of the connector passed in, taken before the walk moves con upstream.
		StreamDefinition sd = con.getStreamDefinition();
		if(sd != null) {
			if(sd.isReadOnly() == true || sd.getSyncDefinition() != null) {
				return 0;
			}
		}
		int ret = ComponentUtil.getNarrowAcceptStreamFormat(con);
		while(con.isStreamPassThrough()) {
			ComponentInputConnector icon = con.getPassThroughConnector();
			if(icon.getStreamDefinition() != null) {
				return 0;
			}
			if(icon.getLinkCount() <= 0) {
				break;
			} else {
				con = (ComponentOutputConnector) icon.getLink(0).getStartConnector();
			}
		}
		return ret;
	}
	
	/**
	 * True only when a definition exists and either this input defines its stream or it has no
	 * links yet.
	 */
	public boolean isCopyStreamDef() {
		if(_streamDef == null) {
			return false;
		}
		if(isDefineStream() == true) {
			return true;
		} else if(getLinkCount() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * In copy mode no edit is needed when the upstream side has no definition or compares equal
	 * (1); otherwise the upstream definition imports this one. Outside copy mode a fitting type
	 * needs no edit. Otherwise the default format is used if the upstream allows it, else the
	 * first type in the common formats. With a default format of 0, the AND is always 0, so the
	 * fallback is always taken.
	 */
	protected UndoableEdit doPrepareLink(Connector con) {
		ComponentOutputConnector ocon = (ComponentOutputConnector)con; 
		if(isCopyStreamDef()) {
			StreamDefinition sd = ocon.getStreamDefinition();
			if(sd == null) {
				return null;
			}
			int result = ComponentUtil.compareStreamDefinition(_streamDef, sd);
			if(result == 1) {
				return null;
			}
			return sd.importStreamDefinition(_streamDef);
		} else {
			int conType = ocon.getStreamType();
			int accept = getAcceptStreamFormat();
			if(getLinkCount() == 0) {
				//リンク未接続時のみの特別処理
				accept = ComponentUtil.getNarrowAcceptStreamFormat(this);
			}
			if((conType & accept) != 0) {
				return null;
			}
			StreamDefinition sd = ocon.getStreamDefinition();
			int conAccept = ComponentUtil.getNarrowAcceptStreamFormat(ocon);
			int defaultFormat = getDefaultStreamFormat();
			if((conAccept & defaultFormat) == 0) {
				String[] typeArray = StreamType.toStringArray(conAccept & accept);
				defaultFormat = StreamType.strToType(typeArray[0]);
			}
			return sd.setStreamType(defaultFormat); 
		}
	}
	
	/**
	 * Fewer than two links cannot be reordered. Pass-through outputs are notified (code 4) only
	 * when the first link actually changes.
	 */
	public UndoableEdit sortLink(List list) {
		if(list == null || list.size() < 2) {
			return null;
		}
		Link oldFirst = getLink(0);
		UndoableEdit ret = super.sortLink(list);
		Link newFirst = getLink(0);
		if(oldFirst == newFirst) {
			return ret;
		}
		StreamDefinition oldSd = ((ComponentOutputConnector)oldFirst.getStartConnector()).getStreamDefinition();
		StreamDefinition newSd = ((ComponentOutputConnector)newFirst.getStartConnector()).getStreamDefinition();
		Iterator it = getPassThroughConnectors();
		while(it.hasNext()) {
			ComponentOutputConnector con = (ComponentOutputConnector) it.next();
			con.firePassThroughStreamChanged(con, oldSd, newSd, 4);
		}
		return ret;
	}
	
	/**
	 * Scans every output connector of every output set of the owner, keeping those whose
	 * pass-through input is this connector. The list is created only on the first match, and the
	 * result is empty when there is no owner or no match.
	 */
	public Iterator getPassThroughConnectors() {
		Component c = (Component)getOwnerObject();
		if(c == null) {
			return Collections.EMPTY_LIST.iterator();
		}
		List list = null;
		for(int i=0; i<c.getOutputConnectorSetCount(); i++) {
			Connector[] cons = c.getOutputConnectorSet(i).getConnectors();
			for(int j=0; j<cons.length; j++) {
				ComponentOutputConnector con = (ComponentOutputConnector)cons[j];
				if(con.getPassThroughConnector() == this) {
					if(list == null) {
						list = new ArrayList();
					}
					list.add(con);
				}
			}
		}
		if(list == null) {
			list = Collections.EMPTY_LIST;
		}
		return list.iterator();
	}
}
