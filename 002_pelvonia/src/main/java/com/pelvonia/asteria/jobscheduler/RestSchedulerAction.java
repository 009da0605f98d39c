/*
 * Describes a remote call for the scheduler to make later: a base URL, a target context, a method
 * name, a call type, optional credentials and timeout, and named arguments. run builds a new
 * RestCallHandler and AsteriaClient each time and invokes the method, expecting no result.
 * marshall and unmarshall convert the action to and from a JDOM element. clean acts only on a FLOW
 * postByBytes call, where it releases log files held by the stream inside the serialized request.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.schedule.IScheduleSerializer;
import com.pelvonia.asteria.schedule.ScheduleSerialize;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

public class RestSchedulerAction implements SchedulerAction, IScheduleSerializer {
	
	private String _url = null;

	private CallHandlerInterface.ContextType _targetRestContext = null;

	private String _methodName = null;

	private CallHandlerInterface.CallType _callType = null;
	
	private String _username = null;

	private String _password = null;

	private int _timeout = 0;

	/**
	 * Arguments keyed by name; each Pair repeats the name because the client takes name and value
	 * pairs.
	 */
	private Map<String, Pair<String, Serializable>> _args = new HashMap<String, Pair<String,Serializable>>();
	
	
	public RestSchedulerAction(
			String url, CallHandlerInterface.ContextType targetRestContext, String methodName, CallHandlerInterface.CallType callType) {
		_url = url;
		_targetRestContext = targetRestContext;
		_methodName = methodName;
		_callType = callType;
	}

	public void addArgument(String argumentName, Serializable argumentValue) {
		// Adding a name that already exists replaces the earlier value.
		_args.put(argumentName, new Pair<String, Serializable>(argumentName, argumentValue));
	}
	
	public int getArgumentSize(){
		return _args.size();
	}
	
	public Serializable getArgument(String argumentName){
		
		// Returns null both for an unknown name and for a name stored with a null value.
		Pair<String, Serializable> arg = _args.get(argumentName);
		if(arg != null){
			return arg.second;
		}
		
		return null;
	}

	public void setUsernamePassword(String username, String password){
		_username = username;
		_password = password;
	}

	void setUsername(String username) {
		this._username = username;
	}

	void setPassword(String password) {
		this._password = password;
	}

	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	
	@Override
	public void run() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, AsteriaClientException {
		
		RestCallHandler callHandler = new RestCallHandler(_url, _username, _password);
		// A timeout of zero or less, the default, leaves the handler's own timeout in place.
		if(_timeout > 0){
			callHandler.setTimeout(_timeout);
		}
		
		AsteriaClient client = new AsteriaClient(callHandler);
		
		// Void.class tells the client no result is expected; exceptions from the call propagate
		// out of run.
		client.invokeMethod(_targetRestContext, _methodName, _callType, Void.class, getParameters());
	}
	
	@SuppressWarnings("unchecked")
	private Pair<String, Object>[] getParameters() {
		
		// The array is built from HashMap values, so argument order is not fixed; the raw array
		// makes the unchecked cast from Serializable to Object pairs possible.
		return _args.values().toArray(new Pair[_args.size()]);
	}

	public String getURL() {
		return this._url;
	}

	public CallHandlerInterface.ContextType getTargetRestContext() {
		return _targetRestContext;
	}

	public String getMethodName() {
		return this._methodName;
	}

	public String getUsername() {
		return this._username;
	}

	public String getPassword() {
		return this._password;
	}

	public int getTimeout() {
		return this._timeout;
	}

	@Override
	public void marshall(Element elem) {
		
		ScheduleSerialize.serializeString("url", _url, elem);

		// Enums are stored by toString and read back with valueOf, so this relies on toString
		// giving the constant name, as enums do by default.
		ScheduleSerialize.serializeString("targetRestContext", _targetRestContext.toString(), elem);
		
		ScheduleSerialize.serializeString("methodName", _methodName, elem);
		
		ScheduleSerialize.serializeString("callType", _callType.toString(), elem);

		// Written as a long and cast back to int on reading.
		ScheduleSerialize.serializeLong("timeout", _timeout, elem);
		
		ScheduleSerialize.serializeString("username", _username, elem);

		ScheduleSerialize.serializeString("password", _password, elem);

		Element argsElem = new Element("args");
		elem.addContent(argsElem);
		
		for (Pair<String, Serializable> arg : _args.values()) {
			
			Element argElem = new Element("arg");
			argsElem.addContent(argElem);
			
			ScheduleSerialize.serializeString("argName", arg.first, argElem);
			ScheduleSerialize.serializeSerializable("argValue", arg.second, argElem);
		}
	}

	public static RestSchedulerAction unmarshall(Element element) throws IllegalArgumentException {
		
		List<Element> nl = element.getChildren("url");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String url = ScheduleSerialize.deserializeString(nl.get(0));
		
		nl = element.getChildren("targetRestContext");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String targetRestContextString = ScheduleSerialize.deserializeString(nl.get(0));
		CallHandlerInterface.ContextType contextType = CallHandlerInterface.ContextType.valueOf(targetRestContextString);

		nl = element.getChildren("methodName");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String methodName = ScheduleSerialize.deserializeString(nl.get(0));
		
		nl = element.getChildren("callType");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String callTypeString = ScheduleSerialize.deserializeString(nl.get(0));
		CallHandlerInterface.CallType callType = CallHandlerInterface.CallType.valueOf(callTypeString);
		
		RestSchedulerAction action = new RestSchedulerAction(url, contextType, methodName, callType);

		// timeout, username and password are optional here; when missing, the fields keep their
		// defaults of zero and null.
		nl = element.getChildren("timeout");
		if (nl != null && nl.size() == 1) {
			action.setTimeout((int)ScheduleSerialize.deserializeLong(nl.get(0)));
		}
		
		
		nl = element.getChildren("username");
		if (nl != null && nl.size() == 1) {
			action.setUsername(ScheduleSerialize.deserializeString(nl.get(0)));
		}

		nl = element.getChildren("password");
		if (nl != null && nl.size() == 1) {
			action.setPassword(ScheduleSerialize.deserializeString(nl.get(0)));
		}

		nl = element.getChildren("args");
		if (nl != null && nl.size() == 1) {
			
			Element classArgsElem = nl.get(0);
			nl = classArgsElem.getChildren("arg");
			
			for (int i=0; i<nl.size(); i++) {
				
				Element argElem = nl.get(i);
				
				List<Element> al = argElem.getChildren("argName");
				String name = null;
				Serializable o = null;
				if (al != null && al.size() == 1) {
					name = ScheduleSerialize.deserializeString(al.get(0));
				}
				
				al = argElem.getChildren("argValue");
				if (al != null && al.size() == 1) {
					o = ScheduleSerialize.deserializeSerializable(al.get(0));
				}
				
				// An arg missing its name or value, or whose value reads as null, is dropped
				// rather than failing the whole action.
				if (name != null && o != null) {
					action.addArgument(name, o);
				}
			}
		}

		return action;
	}

	@Override
	public void clean(boolean releaseOnly) throws Exception {
		// Only a FLOW call to postByBytes, in any letter case, carries a request argument that may
		// hold a stream.
		if (_targetRestContext == CallHandlerInterface.ContextType.FLOW && _methodName.equalsIgnoreCase("postByBytes") && _args != null && _args.size() > 0) {
			Pair<String, Serializable> arg = _args.get("request");
			if (arg != null)
			{
				// The request argument must be a byte array holding a serialized FlowRequest,
				// otherwise ClassCastException is thrown. The stream is read with a
				// stream-data-aware object input stream and closed by try-with-resources.
				try (ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(new ByteArrayInputStream((byte[]) arg.second));)
				{
					FlowRequest request = (FlowRequest) ois.readObject(); 
					if (request != null && request.getStream() != null)
					{
						StreamDataObject stream = request.getStream();
						Set<StreamDataStrategyFB.StreamDataFbLogFile> logfiles = StreamDataStrategyFB.getLogFilesFromStream(stream);
						
						for (StreamDataStrategyFB.StreamDataFbLogFile logfile : logfiles) {
							// Each log file is released in both modes, before deciding whether to
							// keep or clean the stream.
							logfile.release();
						}
						if (releaseOnly)
						{
							// With releaseOnly, the request is serialized again after the release
							// and stored back under the same key, so a later run sends the updated
							// request.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(bos);
							try
							{
								oos.writeObject(request);
							}
							finally
							{
								// Closing flushes the object stream, so toByteArray below sees the
								// whole serialized request.
								oos.close();
							}
							_args.put("request", new Pair<>("request", bos.toByteArray()));
						}
						else
						{
							// Otherwise the stream's own data is cleaned and the stored bytes are
							// left unchanged.
							stream.clean();
						}
					}
				}
			}
		}
	}
}
