/*
 * Holds a flow's name and ID, set once by the constructor and only read afterwards.
 */
package com.pelvonia.asteria.flowengine2.flow;

/**
 * 프로젝트에 포함된 플로우의 이름과 ID
 */
public class FlowInfo {
	private String _name;
	private String _id;

	public FlowInfo(String name, String id) {
		_name = name;
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public String getId() {
		return _id;
	}
}
