/*
 * Holds the host address, service name and configuration file for one logger hierarchy and builds
 * that hierarchy on first request. get creates an AHierarchy rooted at DEBUG, configures it from
 * the file through Logger.configure, and returns the same instance on every later call.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.Hierarchy;
import com.pelvonia.log.Level;
import com.pelvonia.log.spi.RootLogger;

import java.net.InetAddress;

public class HierarchyItem {

	private Hierarchy _hierarchy = null;
	private InetAddress _address;
	private String _servicename;
	private String _conffilename;

	public HierarchyItem(InetAddress address, String servicename, String conffilename) {
		_address = address;
		_servicename = servicename;
		_conffilename = conffilename;
	}

	/**
	 * Synchronized, so concurrent first calls build and configure only one hierarchy. A
	 * LogException from configuration is dropped; the hierarchy is still kept and returned, and
	 * configuration is not tried again.
	 */
	public synchronized Hierarchy get() {
		if (_hierarchy == null) {
			_hierarchy = new AHierarchy(new RootLogger(Level.DEBUG));
			try {
				Logger.configure(_conffilename, _hierarchy);
			} catch (LogException e) {
			}
		}
		return _hierarchy;
	}

	public InetAddress getAddress() {
		return _address;
	}

	public String getServiceName() {
		return _servicename;
	}

	public String getConfigFilename() {
		return _conffilename;
	}

	public String toString() {
		return new StringBuilder(80)
				   .append("HierarchyItem{address=").append(_address)
				   .append(", name=").append(_servicename)
				   .append(", conf=").append(_conffilename)
				   .toString();
	}
}
