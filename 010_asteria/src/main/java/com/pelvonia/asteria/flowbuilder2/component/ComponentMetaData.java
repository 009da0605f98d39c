/*
 * Describes one kind of component: its type (1 start, 2 end), a template input connector set, a
 * list of output sets and a pass-through icon flag. createObject builds a Component by giving it
 * clones of the template sets and then calling init. canShutin decides whether a component of this
 * kind may be placed on an existing link, and prepareShutin then switches on its stream
 * pass-through property unless the default connectors already pass the stream through.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.property.StreamPassThroughProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentMetaData extends BaseObjectMetaData {

	private int _type;
	private boolean _bDrawSPT;
	private ConnectorSet _input;
	private List _outputList;
	private int aspectOperation;

	public ComponentMetaData() {
		_type = 0;
		_input = null;
		_outputList = new ArrayList();
		_bDrawSPT = false;
		aspectOperation = 2;
	}

	public int getType() {
		return _type;
	}
	
	void setType(int type) {
		_type = type;
	}
	
	public int aspectOperationMode() {
		return aspectOperation;
	}
	
	void setAspectOperationMode(int mode) {
		this.aspectOperation = mode;
	}
	
	public boolean isStart() {
		return _type == 1;
	}
	
	public boolean isEnd() {
		return _type == 2;
	}
	
	public boolean isDrawStreamPassThroughIcon() {
		return _bDrawSPT;
	}
	
	/**
	 * StreamPassThroughアイコン描画フラグを設定する。
	 *
	 * @param drawSpt true:描画する false:描画しない
	 */
	public void setDrawStreamPassThroughIcon(boolean drawSpt) {
		_bDrawSPT = drawSpt;
	}
	
	/**
	 * Type 0 or 2 needs an input and type 0 or 1 needs an output, so a start component needs no
	 * input and an end component needs no output.
	 */
	public boolean isInputConnectorRequired() {
		return _type == 0 || _type == 2;
	}
	
	public boolean isOutputConnectorRequired() {
		return _type == 0 || _type == 1;
	}

	public Transferable getTransferable() {
		return new ComponentTransferable(this);
	}
	
	public ConnectorSet getInputConnectorSet() {
		return _input;
	}
	
	void setInputConnectorSet(ConnectorSet input) {
		_input = input;
	}
	
	void addOutputConnectorSet(ConnectorSet output) {
		_outputList.add(output);
	}
	
	/**
	 * Returns the first set whose state equals the argument, or null when none matches.
	 */
	public ConnectorSet getOutputConnectorSet(String state) {
		for(int i=0; i<_outputList.size(); i++) {
			ConnectorSet cs = (ConnectorSet)_outputList.get(i);
			if(cs.getState().equals(state)) {
				return cs;
			}
		}
		return null;
	}
	
	public ConnectorSet getOutputConnectorSet(int idx) {
		return (ConnectorSet)_outputList.get(idx);
	}
	
	public int getOutputConnectorSetCount() {
		return _outputList.size();
	}

	protected Component doCreateObject() {
		return new Component(this);
	}

	/**
	 * Sets are cloned per call rather than handed over, and init runs last, after type, connector
	 * sets and the icon flag are in place.
	 */
	protected BaseObject createObject() {
		Component ret = doCreateObject();
		ret.setType(_type);
		if(_input != null) {
			ret.setInputConnectorSet((ConnectorSet)_input.clone());
		}
		for(int i=0; i<_outputList.size(); i++) {
			ConnectorSet cs = (ConnectorSet)((ConnectorSet)_outputList.get(i)).clone();
			ret.addOutputConnectorSet(cs);
		}
		ret.setDrawStreamPassThroughIcon(_bDrawSPT);
		ret.init();
		return ret;
	}
	
	/**
	 * Requires type 0, exactly one output set and an input set. The link's upstream stream type,
	 * when known, must overlap the default input's accept mask. Existing pass-through on the
	 * default connectors is accepted at once. Otherwise a link end that defines its own stream is
	 * refused, and a matching streamPassThrough property must exist.
	 */
	public boolean canShutin(Link link) {
		if(_type != 0) {
			return false;
		}
		if(getOutputConnectorSetCount() != 1 ||_input == null) {
			return false;
		}
		//接続元のコンポーネントに接続先コンポーネントのInputConnector（デフォルト）が受け入れ可能か
		ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
		StreamDefinition sd = ocon.getStreamDefinition();
		if(sd != null && sd.getStreamType() != -1) {
			ComponentInputConnector myIcon = (ComponentInputConnector)getInputConnectorSet().getDefaultConnector();
			if((myIcon.getAcceptStreamFormat() & sd.getStreamType()) == 0) {
				return false;
			}			
		}
		//StreamPassThrough可能か
		boolean ret = isStreamPassThrough();
		if(ret) {
			return true;
		} else {
			//InputConnectorからのストリーム定義はNG
			ComponentInputConnector icon = (ComponentInputConnector)link.getEndConnector();
			if(icon != null && icon.isDefineStream() == true) {
				return false;
			}
		}
		//プロパティ書き換え可能か
		return getSptProperty(null) != null;
	}
	
	/**
	 * The default output of set 0 names its pass-through input, which must be the default input
	 * and must not define its own stream.
	 */
	private boolean isStreamPassThrough() {
		ConnectorSet os = getOutputConnectorSet(0);
		ComponentOutputConnector ocon = (ComponentOutputConnector)os.getDefaultConnector();
		String spt = ocon.getStreamPassThrough();
		if(spt == null) {
			return false;
		}
		ComponentInputConnector icon = (ComponentInputConnector)_input.getConnector(spt);
		if(icon != _input.getDefaultConnector()) {
			return false;
		}
		if(icon.isDefineStream() == true) {
			//InputConnectorのストリーム定義は不許可
			return false;
		}
		return true;
	}
	
	/**
	 * Searches the component's properties, or this metadata's when c is null. It returns the first
	 * property of type "streamPassThrough" whose output state resolves to set 0 and whose output
	 * and input names resolve to the default connectors.
	 */
	private StreamPassThroughProperty getSptProperty(Component c) {
		ConnectorSet os = getOutputConnectorSet(0);
		Iterator it = c != null ? c.getProperties() : getProperties();
		while(it.hasNext()) {
			Property prop = (Property)it.next();
			if(prop.getType().equals("streamPassThrough") == false) {
				continue;
			}
			StreamPassThroughProperty sptProp = (StreamPassThroughProperty)PropertyUtil.getNakedProperty(prop);
			String outState = sptProp.getOutputState();
			String outName = sptProp.getOutputName();
			String inName = sptProp.getInputName();
			if(getOutputConnectorSet(outState) != os) {
				continue;
			}
			if(os.getConnector(outName) != os.getDefaultConnector()) {
				continue;
			}
			if(_input.getConnector(inName) != _input.getDefaultConnector()) {
				continue;
			}
			return sptProp;
		}
		return null;
	}
	
	public void prepareShutin(Component c) {
		if(isStreamPassThrough() == true) {
			//プロパティ書き換え不要
			return;
		}
		StreamPassThroughProperty sptProp = getSptProperty(c);
		try {
			// A PropertyException is printed and otherwise ignored.
			sptProp.setValue(Boolean.TRUE);
		} catch(PropertyException ex) {
			ex.printStackTrace();
		}
	}

	public File getHelpFile() {
		return AppUtil.getHelpFile("component", getName());
	}
	
	/**
	 * For example, "Stream/Encoding" looks up "Encoding" on the component's only stream
	 * definition; the result is null when there are zero or several definitions.
	 */
	protected Property getPropertyListenerTarget(BaseObject obj, String name) {
		if(name.startsWith("Stream/")) {
			Component c = (Component)obj;
			String[] names = c.getStreamDefinitionNames();
			if(names.length != 1) {//ストリーム定義が1つでなければ
				return null;
			}
			StreamDefinition sd = c.getStreamDefinition(names[0]);
			return sd != null ? sd.getProperty(name.substring("Stream/".length())) : null;
		}
		return obj.getProperty(name);
	}
	
	public Connector getDefaultInputConnector() {
		return _input == null ? null : _input.getDefaultConnector();
	}
	
	/**
	 * Uses the default connector of output set 0, or null when there are no output sets.
	 */
	public Connector getDefaultOutputConnector() {
		if(getOutputConnectorSetCount() == 0) {
			return null;
		} else {
			return getOutputConnectorSet(0).getDefaultConnector();
		}
	}
}
