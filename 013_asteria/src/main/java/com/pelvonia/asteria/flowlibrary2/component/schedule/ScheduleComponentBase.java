package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.soap.FlowExecuteInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.jobscheduler.SOAPSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Shared scheduler plumbing: posts a serialized FlowRequest, and recognises, lists and decodes the
 * items such posts create.
 */
public abstract class ScheduleComponentBase extends SimpleComponent {

	public String getLicenseStr() {
		return "plan-standard";
	}

	/*
	 * Conversation method name :: called when Flow Scheduler invoke this
	 * component
	 */
	private static final String POST_METHOD_NAME = "postByBytes";

	/*
	 * Default constructor
	 */
	public ScheduleComponentBase() {
	}

	/*
	 * post :: Register Flow to Flow Scheduler
	 */
	protected String post(ExecuteContext context, FlowRequest request, ScheduleInfo info) throws ComponentException,
			PropertyException {

		// This mutates the caller's ScheduleInfo, stamping it with this engine's service name.
		info.setServicename(FlowEngine.getServiceName());

		// create SchedulerItem object
		FlowSchedulerAction action = new FlowSchedulerAction("urn:asteria-service-flowservice-execute", FlowExecuteInterface.class,
				POST_METHOD_NAME);
		// The request is serialized to bytes and stored as argument 0. getFlowRequest and
		// isRegisteredByScheduleComponent rely on this shape and on the same URN and method name.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(request);

			action.addArgument(bos.toByteArray());
		} catch (IOException e) {
			throw new ComponentException(e);
		}

		// Returns the scheduler-assigned ID. Scheduler failures become ComponentException.
		try {
			// call Flow Scheduler client's post method
			String id = FlowEngine.getSchedulerClient().post(info, action.getSchedulerAction());
			context.debugInfo("ScheduleID = " + id);
			return id;

		} catch (SchedulerException e) {
			throw new ComponentException(e);
		}
	}

	/*
	 * getList :: Get list of registered Flows which registered by using
	 * Schedule component or Schedule Management component
	 */
	protected SchedulerItem[] getList(ExecuteContext context) throws ComponentException {

		try {
			// get the schedule list of the project owner from Flow Scheduler client
			String owner_name = context.getProjectOwner().getCanonicalName();
			// Only the project owner's schedules are fetched. They are then filtered to those that
			// match the shape post creates.
			SchedulerItem[] list = FlowEngine.getSchedulerClient().getScheduleList(owner_name);
			ArrayList ret = new ArrayList(list.length);

			for (int i = 0; i < list.length; i++) {
				if (isRegisteredByScheduleComponent(list[i]) == true) {
					// add only Flows that registered by using Schedule component
					ret.add(list[i]);
				}
			}

			return (SchedulerItem[]) ret.toArray(new SchedulerItem[ret.size()]);
		} catch (SchedulerException e) {
			throw new ComponentException(e);
		}
	}

	/*
	 * getFlowRequest :: Get FlowRequest in SchedulerItem. Flow information is
	 * included in FlowRequest.
	 */
	protected FlowRequest getFlowRequest(SchedulerItem item) throws ComponentException {
		// A null item, a foreign item or a missing argument is rejected with
		// IllegalArgumentException, not ComponentException.
		if (item == null) {
			throw new IllegalArgumentException("Schedule Item is null");
		}

		if (isRegisteredByScheduleComponent(item) == false) {
			throw new IllegalArgumentException("Schedule Item is not registered by Schedule Component");
		}

		// get FlowRequest
		SOAPSchedulerAction action = (SOAPSchedulerAction) item.getAction();

		byte[] buff = (byte[]) action.getArgument(0);
		if (buff == null) {
			throw new IllegalArgumentException("FlowRequest is not set");
		}

		// Reads back the single FlowRequest written by post. I/O errors and unknown classes become
		// ComponentException.
		try {
			// using ObjectInputStream for convert byte[] to related object
			ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(new ByteArrayInputStream(buff));
			FlowRequest request = (FlowRequest) ois.readObject();

			return request;
		} catch (IOException e) {
			throw new ComponentException(e);
		} catch (ClassNotFoundException e) {
			throw new ComponentException(e);
		}

	}

	/*
	 * isRegisteredByScheduleComponent :: Whether Flows were registered by using
	 * Schedule component
	 */
	protected boolean isRegisteredByScheduleComponent(SchedulerItem item) {
		// An item counts only if it is a SOAP action with the flowservice URN, the method
		// postByBytes and at least one argument.
		if ((item.getAction() instanceof SOAPSchedulerAction) == false) {
			return false;
		}

		SOAPSchedulerAction action = (SOAPSchedulerAction) item.getAction();
		if (action.getTargetObjectURI().equals("urn:asteria-service-flowservice-execute") && action.getMethodName().equals(POST_METHOD_NAME)) {

			if (action.getArgumentSize() == 0) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/*
	 * getScheduleTypeBySchedulerItem :: SchedulerItem from the type of
	 * schedule(interval, regular, others ...)
	 */
	protected int getScheduleTypeBySchedulerItem(SchedulerItem item) {
		// Mapping: a null item gives 0, no repeat 1, a repeat without an iterator type 3, and an
		// iterator repeater 2. Anything else, including an interval repeater, gives 0.
		if (item == null) {
			return 0;
		}

		ScheduleRepeat repeat = item.getInfo().getRepeat();
		if (repeat == null) {
			return 1;
		}

		ScheduleRepeat.IteratorType iteratorType = item.getInfo().getRepeat().getIteratorType();
		if (iteratorType == null) {
			return 3;
		}

		if (iteratorType != null && repeat.getRepeaterType().equals(ScheduleRepeat.RepeaterType.ITERATOR)) {
			return 2;
		} else if (iteratorType != null && repeat.getRepeaterType().equals(ScheduleRepeat.RepeaterType.INTERVAL)) {
			return 0;
		} else {
			return 0;
		}
	}
}
