/*
 * Keeps at most one AWS SDK client per client class name, built by reflection from an
 * AccessInformation's credentials and configuration, with its region set when one is configured.
 * Getting and clearing are both synchronized on the provider, so concurrent callers share one
 * cached instance per class. close delegates to clear, which shuts down every cached client and
 * empties the cache; a later request builds a fresh client.
 */
package com.pelvonia.asteria.connection.amazon;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.pelvonia.asteria.connection.Closable;
import com.pelvonia.asteria.connection.ConnectionException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ClientProvider implements Closable {
	private AccessInformation _info = null;
	private final Map<String, AmazonWebServiceClient> _clientMap = 
			new HashMap<String, AmazonWebServiceClient>();
	
	public ClientProvider(AccessInformation info) {
		_info = info;
	}
	
	/**
	 * The class needs a public constructor taking (AWSCredentials, ClientConfiguration); if it has
	 * none, the NoSuchMethodException is wrapped in ConnectionException like every other
	 * reflection failure.
	 */
	public synchronized AmazonWebServiceClient getAmazonWebServiceClient(Class<? extends AmazonWebServiceClient> clientClass) throws ConnectionException {
		AmazonWebServiceClient ret = _clientMap.get(clientClass.getName());
		if (ret == null) {
			try {
				Class<?>[] types = new Class<?>[] {AWSCredentials.class, ClientConfiguration.class};
				Constructor<? extends AmazonWebServiceClient> constructor = clientClass.getConstructor(types);
				Object[] args = new Object[] {_info.getAWSCredentials(), _info.getConfiguration()};
				ret = constructor.newInstance(args);
				
				if (_info.useRegion()) {
					ret.setRegion(_info.getRegion());
				}
				
				// The client is cached only after construction and region setup succeed, so a
				// failed attempt leaves no entry and the next call tries again.
				_clientMap.put(clientClass.getName(), ret);
			} catch (NoSuchMethodException e) {
				throw new ConnectionException(e);
			} catch (SecurityException e) {
				throw new ConnectionException(e);
			} catch (InstantiationException e) {
				throw new ConnectionException(e);
			} catch (IllegalAccessException e) {
				throw new ConnectionException(e);
			} catch (IllegalArgumentException e) {
				throw new ConnectionException(e);
			} catch (InvocationTargetException e) {
				throw new ConnectionException(e);
			}
		}

		return ret;
	}
	
	public AccessInformation getAccessInformation() {
		return _info;
	}
	
	@Override
	public void close() {
		clear();
	}
	
	public synchronized void clear() {
		// Each client is shut down before the map is emptied, so no cached client is left open
		// after clearing.
		for (AmazonWebServiceClient c : _clientMap.values()) {
			c.shutdown();
		}
		_clientMap.clear();
	}

}
