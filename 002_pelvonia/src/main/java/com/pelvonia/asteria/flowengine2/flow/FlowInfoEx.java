/*
 * Adds a compiled flag to a flow's name and ID; the flag is fixed when the object is constructed.
 */
package com.pelvonia.asteria.flowengine2.flow;

/**
 * 컴파일 여부를 포함한 플로우 정보
 */
public class FlowInfoEx extends FlowInfo {
	private boolean _compiled;

	public FlowInfoEx(String name, String id, boolean compiled) {
		super(name, id);
		_compiled = compiled;
	}

	public boolean isCompiled() {
		return _compiled;
	}
}
