/*
 * Keeps a component's output connector pass-through in step with one named property, configured
 * from an XML element's attributes. propertyChanging works out the stream format the output would
 * carry with the new value and hands it to StreamPassThroughProperty.check. propertyChanged links
 * the output connector to the named input connector when the value equals the pass-through value,
 * clears the link otherwise, and toggles the pass-through icon. Both return without effect when
 * the property has no owner, is not the target, or the owner lacks the configured output
 * connector.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.property.StreamPassThroughProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

public class MemoryComponentPropertyChangeListener implements
		PropertyChangeListener, MetaData, Cloneable {

	private static final String TARGET_NAME = "target";

	private static final String TARGET_OUTPUT_STATE = "outputState";

	private static final String TARGET_OUTPUT_NAME = "outputName";

	private static final String TARGET_INPUT_NAME = "inputName";

	private static final String TARGET_VALUE = "value";

	private String _outputState = null;

	private String _outputName = null;

	private String _inputName = null;

	private String _target = null;
	
	private String _passThroughValue = "PassStream";

	/**
	 * Missing state and name attributes fall back to ConnectorSet.STATE_DEFAULT and default; the
	 * pass-through value stays PassStream unless a value attribute is given.
	 */
	public void setup(Element el) {
		_outputState = el.hasAttribute(TARGET_OUTPUT_STATE) ? el
				.getAttribute(TARGET_OUTPUT_STATE)
				: ConnectorSet.STATE_DEFAULT;
		_outputName = el.hasAttribute(TARGET_OUTPUT_NAME) ? el
				.getAttribute(TARGET_OUTPUT_NAME) : "default";
		_inputName = el.hasAttribute(TARGET_INPUT_NAME) ? el
				.getAttribute(TARGET_INPUT_NAME) : "default";
		if (el.hasAttribute(TARGET_VALUE))
			_passThroughValue = el.getAttribute(TARGET_VALUE);
		_target = el.getAttribute(TARGET_NAME);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Returns null when there is no component, no connector set for the configured state, or no
	 * connector of the configured name.
	 */
	private ComponentOutputConnector getOutputConnector(Component c) {
		if (c == null) {
			return null;
		}
		ConnectorSet cs = c.getOutputConnectorSet(_outputState);
		if (cs == null) {
			return null;
		}
		return (ComponentOutputConnector) cs.getConnector(_outputName);
	}

	public void propertyChanged(PropertyChangeEvent e) {
		if (e.getProperty().getOwner() == null) {
			return;
		}
		if (!_target.equals(e.getProperty().getName())) {
			return;
		}
		Component c = (Component) e.getProperty().getOwner();
		ComponentOutputConnector con = getOutputConnector(c);
		if (con == null) {
			return;
		}
		// E.g. with the default value, changing the property to PassStream links the output to the
		// input named by inputName; any other value removes the link.
		boolean b = _passThroughValue.equals(e.getProperty().getValueAsString());
		if (b) {
			con.setStreamPassThrough(_inputName);
		} else {
			con.setStreamPassThrough(null);
		}
		c.setDrawStreamPassThroughIcon(b);
	}

	public void propertyChanging(PropertyChangeEvent e)
			throws PropertyChangeVetoException {
		Component c = (Component) e.getProperty().getOwner();
		if (c == null) {
			return;
		}
		if (!_target.equals(e.getProperty().getName())) {
			return;
		}
		ComponentOutputConnector con = getOutputConnector(c);
		if (con == null) {
			return;
		}
		// st stays -1 when pass-through is chosen but the named input connector is missing.
		int st = -1;
		boolean b = _passThroughValue.equals(e.getProperty().getValueAsString());
		if (b) {
			ConnectorSet cs = c.getInputConnectorSet();
			ComponentInputConnector icon = cs != null ? (ComponentInputConnector) cs
					.getConnector(_inputName)
					: null;
			if (icon != null) {
				st = ComponentUtil.getInputConnectorStreamFormat(icon);
			}
		} else {
			// Without pass-through, the output's own defined stream type is used, falling back to
			// its default format.
			StreamDefinition sd = con.getDefinedStreamDefinition();
			if (sd != null) {
				st = sd.getStreamType();
			} else {
				st = con.getDefaultStreamFormat();
			}
		}
		StreamPassThroughProperty.check(con, st, e.getProperty().getDisplayName());
	}
}
