/*
 * Runs a single component outside a designed flow. The constructor requires a "default" exit and
 * prepares the component, and the property setters configure it by name. On first use, execute
 * wraps the component in a one-component flow under a project owned by the context's project
 * owner. It then runs that flow as a sub-flow in a sub-context fetched by the invoker's id. The
 * built flow is cached, so later calls reuse it.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.flow.SimpleFlowFactory;
import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Collections;

public class ComponentInvoker {
	/**
	 * Fixed per invoker, so every execute on the same invoker asks context.getContext for the same
	 * id.
	 */
	private String _id = new UUID().toString("");
	private Component _component;
	private Flow _flow = null;
	
	public ComponentInvoker(Component c) throws DeveloperException {
		_component = c;
		if (c.getComponentExit("default") == null) {
			throw new DeveloperException(4002);
		}
		// The null stream factory here can be replaced later through setStreamFactory, which
		// repeats this setup.
		ComponentHelper.setupForComponentInvoker(c, null);
	}
	
	public Component getComponent() {
		return _component;
	}
	
	/**
	 * Value properties take the text as a string, and connection properties take it as their
	 * value. A missing name throws 4006; any other property type throws 4007 with its class. The
	 * int and boolean setters convert to text and go through this method.
	 */
	public void setPropertyString(String name, String value) throws DeveloperException, PropertyException {
		Property prop = _component.getProperty(name);
		if (prop == null)
			throw new DeveloperException(4006, name);
		if (prop instanceof ValueProperty) {
			((ValueProperty)prop).setString(value);
			return;
		}
		if (prop instanceof ConnectionProperty) {
			((ConnectionProperty)prop).setValue(value);
			return;
		}
		throw new DeveloperException(4007, name, prop.getClass());
	}
	
	public void setPropertyInt(String name, int value) throws DeveloperException, PropertyException {
		setPropertyString(name, Integer.toString(value));
	}
	
	public void setPropertyBoolean(String name, boolean value) throws DeveloperException, PropertyException {
		setPropertyString(name, Boolean.toString(value));
	}
	
	/**
	 * Only a SimpleCategoryProperty is accepted; the value is put under the key in its variable
	 * list.
	 */
	public void setCategory(String name, String key, Value value) throws DeveloperException, PropertyException {
		Property prop = _component.getProperty(name);
		if (prop == null)
			throw new DeveloperException(4006, name);
		if (prop instanceof SimpleCategoryProperty) {
			((SimpleCategoryProperty)prop).getVariables().putValue(key, value);
			return;
		}
		throw new DeveloperException(4007, name, prop.getClass());
	}
	
	public void setStreamFactory(StreamFactory sf) {
		ComponentHelper.setupForComponentInvoker(_component, sf);
	}
	
	public StreamDataObject execute(ExecuteContext context, StreamDataObject stream) throws FlowException {
		setup(context);
		SubFlowExecuter executer = new SubFlowExecuter(_flow, Collections.emptyList());
		ExecuteContext subContext = context.getContext(_id, _flow);
		ExecuteResult result = executer.execute(subContext, stream, new VariableList());
		
		// endFlow and term run before the status is checked, so they run for both success and
		// failure results, but not when executer.execute itself throws.
		_component.endFlow(subContext);
		_component.term(subContext);
		
		// Status 0 returns the result stream. Status 1 rethrows the first exception, wrapping it
		// in a FlowException when it is not one already. Any other status throws
		// IllegalStateException carrying the status number.
		int status = result.status();
		if (status == 0)
			return result.getStream();
		else if (status == 1) {
			Exception e = result.getException(0);
			if (e instanceof FlowException) {
				throw (FlowException)e;
			}
			throw new FlowException(e);
		}
		else
			throw new IllegalStateException(Integer.toString(status));
	}
	
	private void setup(ExecuteContext context) {
		// The flow is built once, so later calls keep the project built from the first context's
		// owner even if the context changes.
		if (_flow != null)
			return;
		
		User owner = context.getProjectOwner();
		ProjectId pid = new ProjectId(owner.getCanonicalName(), "ComponentInvoker");
		Project project = new Project(pid, owner);
		SimpleFlowFactory factory = new SimpleFlowFactory(project, _component.getComponentName());
		factory.addComponent(_component);
		factory.end(true);
		_flow = factory.getFlow();
	}
}
