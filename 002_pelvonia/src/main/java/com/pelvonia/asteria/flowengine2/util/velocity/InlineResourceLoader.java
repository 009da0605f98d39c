/*
 * Serves templates from a static in-memory map of named input streams. Callers register a stream
 * under a key with addResource, the template engine fetches it by that key through
 * getResourceStream, and removeResource drops it. Every access to the shared map is synchronized
 * on the map.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class InlineResourceLoader extends ResourceLoader {

	private static Map<String, InputStream> resources = new HashMap<String, InputStream>();

	public static void addResource(String key, InputStream resource) {
		synchronized (resources) {
			resources.put(key, resource);
		}
	}

	public static void removeResource(String key) {
		synchronized (resources) {
			resources.remove(key);
		}
	}

	public long getLastModified(Resource resource) {
		return 0;
	}

	public InputStream getResourceStream(String source) throws ResourceNotFoundException {
		synchronized (resources) {
			// An unregistered key yields null here rather than a ResourceNotFoundException.
			return resources.get(source);
		}
	}

	public void init(ExtendedProperties configuration) {
	}

	/**
	 * The engine is always told the resource is unmodified.
	 */
	public boolean isSourceModified(Resource resource) {
		return false;
	}
}
