/*
 * Builds a straight-line flow by chaining components one after another. The constructor seeds a
 * start component, and each addComponent links the previous component's "default" exit to the new
 * component's default entrance. end appends an end component, marks the flow compiled, registers
 * it with the project and closes the chain. Calls must run in this order: constructor,
 * addComponent any number of times, end once, then getFlow; otherwise IllegalStateException is
 * thrown.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;

public class SimpleFlowFactory
{
	private Project _project;
	private Flow _flow;
	private Component _last;
	private ExceptionProperty _exProp = null;

	public SimpleFlowFactory(Project project, String name)
	{
		this._project = project;
		this._flow = new Flow(name);
		StartComponent sc = new StartComponent();
		sc.setName("Start1");
		this._flow.addComponent(sc);
		this._last = sc;
	}

	public void setExceptionFlow(String project, String flow)
	{
		// The exception target is stored as the project and flow names joined by a tab.
		String value = project + "\t" + flow;
		_exProp = new ExceptionProperty("Exception");
		_exProp.setValue(value);
	}

	public void addComponent(Component c)
	{
		if (this._last == null)
			throw new IllegalStateException();

		// Links are numbered by the component count before c is added, so a count of 1 gives
		// "Link1".
		ComponentLink link = new ComponentLink("Link" + Integer.toString(this._flow.getComponentCount()));
		ComponentExit exit = this._last.getComponentExit("default");
		OutputConnector out = exit.getDefaultConnector();
		out.addLink(link);
		link.setEntryConnector(out);

		ComponentEntrance entrance = c.getComponentEntrance();
		InputConnector in = entrance.getDefaultConnector();
		try
		{
			in.addLink(link);
			link.setExitConnector(in);
		}
		catch (CompileException e)
		{
			throw new IllegalStateException();
		}
		this._flow.addComponent(c);
		this._last = c;
	}

	public void end()
	{
		end(false);
	}

	public void end(boolean bResponse)
	{
		EndComponent c = bResponse ? new EndResponseComponent() : new EndComponent();
		setupEnd(c);
	}

	public Flow getFlow()
	{
		if (!this._flow.isCompiled())
			throw new IllegalStateException();
		if (_exProp != null)
		{
			this._flow.setExceptionProperty(_exProp);
		}
		return this._flow;
	}

	protected void setupEnd(EndComponent ec)
	{
		ec.setName("end1");
		addComponent(ec);

		// getFlow throws until this flag is set.
		this._flow.setCompiled(true);

		this._project.addFlow(this._flow);
		// Clearing the chain end makes any later addComponent or end throw IllegalStateException.
		this._last = null;
	}
}
