/*
 * Emits preset streams instead of computing them. embedStream and putSubOutputStream store the
 * streams, and execute sets the main stream as output and gives each stored sub-stream to the sub
 * connector of the same name on the "default" exit. preClone adds one sub connector to this
 * component's "default" exit for each entry in the given component's map, typed by that entry's
 * stream. clone shares both stream fields with the copy and clones any missing Cloneable
 * properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.simulate;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * ストリームをテストパスに埋め込む機能を提供する
 *
 */
public class StreamOutputComponent extends SimpleComponent {

	private StreamDataObject outStream = null;
	private HashMap<String, StreamDataObject> subOutputStream = null;
	
	@Override
	public String getComponentName() {
		return "StreamOutputComponent";
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		setOutputStream(outStream, false);
		if (subOutputStream != null) {
			ComponentExit exit = this.getComponentExit("default");
			Iterator<String> iter = subOutputStream.keySet().iterator();
			while (iter.hasNext()) {
				String subConName = iter.next();
				// Each stored name is looked up on the default exit, so a stream put under "err"
				// goes out through sub connector "err", and that connector has to exist already.
				OutputConnector con = exit.getSubConnector(subConName);
				con.setStream(subOutputStream.get(subConName));
			}
		}
		return true;
	}

	/**
	 * ストリームを埋め込む
	 * @param stream ストリーム
	 */
	public void embedStream (StreamDataObject stream) {
		this.outStream = stream;
	}

	/**
	 * サブコネクタのストリームを設定する
	 * @param name コネクタ名
	 * @param stream ストリーム
	 */
	public void putSubOutputStream (String name, StreamDataObject stream) {
		// The map is created on first use, so subOutputStream stays null until the first
		// sub-stream is put, and until then execute skips sub connectors.
		if (this.subOutputStream == null) {
			this.subOutputStream = new HashMap<String, StreamDataObject>();
		}
		this.subOutputStream.put(name, stream);
	}
	
	@Override
	protected void preClone(Component component) {
		StreamOutputComponent soc = (StreamOutputComponent) component;
		ComponentExit exit = this.getComponentExit("default");
		if (soc.subOutputStream != null) {
			Iterator<String> iter = soc.subOutputStream.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				StreamDataObject stream = soc.subOutputStream.get(name);
				OutputConnector subcon = new OutputConnector(stream.getType(), true);
				exit.addSubConnector(name, subcon);
			}			
		}
	}
	
	public Object clone() {
		StreamOutputComponent ret = (StreamOutputComponent)super.clone();
		// Once the map exists, the copy shares the same stream object and the same map, so a
		// putSubOutputStream on either component is seen by both.
		ret.outStream = this.outStream;
		ret.subOutputStream = this.subOutputStream;
		int len = this.getPropertyCount();
		for (int pp = 0; pp < len; pp ++) {
			Property prop = this.getProperty(pp);
			if (ret.getProperty(prop.getName()) == null) {
				if (prop instanceof Cloneable) {
					ret.registerProperty((Property)prop.clone());
				}
			}
		}
		return ret;
	}
}
