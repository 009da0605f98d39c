/*
 * Describes a trigger fired by a SOAP request, identified by a target object URI and an operation
 * name, and bound to the TriggerObject whose flow it runs. The URI and operation are held together
 * in a Key whose fields never change after construction, so the setters replace the whole Key.
 * Style and use each accept only two values, defaulting to rpc and encoded, and their setters
 * throw on anything else. An optional endpoint and a name-based toString complete the state that
 * SOAPTriggerSerializer writes out.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import java.io.Serializable;

public class SOAPTrigger
		extends Trigger {
	// =========================================================================
	// Class
	// =========================================================================
	public static final String FLOW_SOAP_URI = "urn:asteria-service-flowservice";

	public static final String STYLE_RPC = "rpc";
	public static final String STYLE_DOCUMENT = "document";
	public static final String USE_ENCODED = "encoded";
	public static final String USE_LITERAL = "literal";

	//===========================================================================
	// Class members
	//===========================================================================
	public static final String TYPE = "soap";

	// =========================================================================
	// Serializable
	// =========================================================================
	static final long serialVersionUID = -72176814996460720L;

	// =========================================================================
	// Members
	// =========================================================================
	private Key _key;
	/**
	 * getOwnerName and getDetailString call methods on this object, so it must be set before they
	 * run.
	 */
	private TriggerObject _object;
	/**
	 * Null means no endpoint, and then both getDetailString and the serializer leave it out.
	 */
	private String _endpoint = null;

	/**
	 * The serializer writes style and use only when they differ from these defaults.
	 */
	private String _style = STYLE_RPC;
	private String _use = USE_ENCODED;

	// =========================================================================
	// Constructor
	// =========================================================================
	public SOAPTrigger(String uri, String operation, TriggerObject obj)
	{
		super(TYPE);
		// Builds the Key once, and its hash is computed in the Key constructor.
		_key = new Key(uri, operation);
		_object = obj;
	}

	public String getTargetObjectURI()
	{
		return _key.getTargetObjectURI();
	}

	public void setTargetObjectURI(String uri)
	{
		// The Key cannot be changed in place, so a new one keeps the other part and recomputes the
		// cached hash, keeping it consistent with equals.
		_key = new Key(uri, _key.getOperationName());
	}

	public String getOperationName()
	{
		return _key.getOperationName();
	}

	public void setOperationName(String operation)
	{
		_key = new Key(_key.getTargetObjectURI(), operation);
	}

	/**
	 * Two keys are equal exactly when both URI and operation match, which makes the Key usable as
	 * a lookup key.
	 */
	public Object getKey()
	{
		return _key;
	}

	public String getOwnerName()
	{
		return _object.getOwnerName();
	}

	/**
	 * Element 0 holds the URI and element 1 the operation.
	 */
	public String[] getKeyStrings()
	{
		String[] ret = new String[2];
		ret[0] = getTargetObjectURI();
		ret[1] = getOperationName();
		return ret;
	}

	public String getEndpoint()
	{
		return _endpoint;
	}

	public void setEndpoint(String value)
	{
		_endpoint = value;
	}

	public TriggerObject getTriggerObject()
	{
		return _object;
	}

	public void setTriggerObject(TriggerObject obj)
	{
		_object = obj;
	}

	public Object getRelatedObject()
	{
		return _object;
	}

	public String getStyle()
	{
		return _style;
	}

	public void setStyle(String s)
	{
		// The check is case-sensitive, so "RPC" or null also throws IllegalArgumentException.
		if (!STYLE_RPC.equals(s) && !STYLE_DOCUMENT.equals(s)) {
			throw new IllegalArgumentException(s);
		}
		_style = s;
	}

	public String getUse()
	{
		return _use;
	}

	public void setUse(String s)
	{
		if (!USE_ENCODED.equals(s) && !USE_LITERAL.equals(s)) {
			throw new IllegalArgumentException(s);
		}
		_use = s;
	}

	/**
	 * With the defaults this gives "rpc/encoded", and after setStyle("document") and
	 * setUse("literal") it gives "document/literal".
	 */
	public String getStyleAndUse()
	{
		return _style + "/" + _use;
	}

	public boolean isRPC()
	{
		return STYLE_RPC.equals(_style);
	}

	public boolean isDocument()
	{
		return STYLE_DOCUMENT.equals(_style);
	}

	// =========================================================================
	// MISC
	// =========================================================================
	public static class Key
			implements Serializable {

		static final long serialVersionUID = 4059061319150081738L;

		private String _targetObjectURI;
		private String _operation;
		private int _hash;

		public Key(String uri, String operation)
		{
			_targetObjectURI = uri;
			_operation = operation;
			// The hash comes from "uri.operation", so uri "urn:a" with operation "b" hashes
			// "urn:a.b".
			String s = uri + "." + operation;
			_hash = s.hashCode();
		}

		public String getTargetObjectURI()
		{
			return (_targetObjectURI);
		}

		public String getOperationName()
		{
			return (_operation);
		}

		public int hashCode()
		{
			return (_hash);
		}

		public boolean equals(Object o)
		{
			if (o == this) {
				return (true);
			}
			else if (o instanceof Key) {
				Key key = (Key) o;
				// Both parts are compared exactly, and the cached hash is not consulted.
				return (_targetObjectURI.equals(key._targetObjectURI) && _operation.equals(key._operation));
			}
			else {
				return (false);
			}
		}
	}

	// =========================================================================
	// Methods
	// =========================================================================
	public String getDetailString()
	{
		StringBuilder buf = new StringBuilder(128);
		// Produces, for example, "<object>=[TargetObjectURI=urn:x][Method=op]", followed by
		// "[Endpoint=...]" only when an endpoint is set.
		buf.append(_object.toString()).append('=').append("[TargetObjectURI=").append(getTargetObjectURI()).append("][Method=").append(getOperationName()).append(']');
		if (_endpoint != null) {
			buf.append("[Endpoint=").append(_endpoint).append(']');
		}
		return buf.toString();
	}

	public String toString()
	{
		// A set name wins; otherwise the result is, for example, "{urn:x}op".
		if (getName() != null) {
			return getName();
		}
		StringBuilder buf = new StringBuilder(128);
		buf.append('{').append(getTargetObjectURI()).append('}').append(getOperationName());
		return buf.toString();
	}
}
