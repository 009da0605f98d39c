/*
 * A connection with nothing to open that exposes its entry's Param and MaskedParam values and can
 * carry one related object. When that object is Closable, setRelatedObject registers a close
 * action with the shared cleaner. close then runs that action early and reports its failure as a
 * ConnectionException.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.lang.ref.Cleaner;
import java.util.Map;

public class CommonConnection extends AbstractConnection {
	private Object _object = null;
	private Cleaner.Cleanable _cleanable = null;

	/**
	 * Constructor.
	 * 
	 * @param connectionEntry the connection entry
	 */
	public CommonConnection(ConnectionEntry connectionEntry) {
		super(connectionEntry);
	}

	public String getValue(String name) {
		CommonConnectionEntry entry = (CommonConnectionEntry) getEntry();
		String ret;

		// Search value from parameter firstly.
		Map<String, Object> map = entry.getParam(CommonConnectionEntry.PROP_PARAM);
		// Plain Param wins here: a name present in both maps returns the unmasked value, unlike
		// getParameterMap where the masked value overwrites it; a non-String value fails the cast.
		if (map != null) {
			ret = (String) map.get(name);
			if (ret != null) {
				return ret;
			}
		}

		// Search value from masked parameter. 
		map = entry.getParam(CommonConnectionEntry.PROP_MASKED_PARAM);
		if (map != null) {
			return (String) map.get(name);
		}

		return null;
	}

	public Map<String, String> getParameterMap() {
		CommonConnectionEntry entry = (CommonConnectionEntry) getEntry();
		return entry.getParameterMap();
	}

	public Object getRelatedObject() {
		return _object;
	}

	public void setRelatedObject(Object obj) {
		_object = obj;
		if (_object instanceof Closable) {
			_cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction((Closable) _object));
		}
	}

	@Override
	public void open() throws ConnectionException {
		// void implementation
	}

	@Override
	public void close() throws ConnectionException {
		try {
			// Clearing the field after a successful clean makes a later close do nothing; a
			// failure from the close action arrives wrapped and is unwrapped as the cause.
			if (_cleanable != null) {
				_cleanable.clean();
				_cleanable = null;
			}
		} catch (ResourceCleaner.CleanerException closeException) {
			Exception exception = closeException.getException();
			exception.printStackTrace();
			throw new ConnectionException(exception);
		}
	}

	/**
	 * Static so the action captures only the Closable and not this connection, which must be able
	 * to become unreachable for the cleaner to run the action.
	 */
	private static Runnable createCloseAction(Closable object) {
		return () -> {
			try {
				object.close();
			} catch (Exception ex) {
				throw new ResourceCleaner.CleanerException(ex);
			}
		};
	}

	@Override
	public boolean isAlive() {
		// Always true, so release without an owning manager always calls close.
		return true;
	}

	@Override
	public void init(ConnectionContext ctx) throws ConnectionException {
		// void implementation
	}

	@Override
	public void term(ConnectionContext ctx) throws ConnectionException {
		// void implementation
	}

	@Override
	public void commit(ConnectionContext ctx) throws ConnectionException {
		// void implementation
	}

	@Override
	public void rollback(ConnectionContext ctx) throws ConnectionException {
		// void implementation
	}

	@Override
	public void reset(ConnectionContext ctx) throws ConnectionException {
		// void implementation
	}

	@Override
	public TestResult test() {
		return new TestResult(false);
	}
}
