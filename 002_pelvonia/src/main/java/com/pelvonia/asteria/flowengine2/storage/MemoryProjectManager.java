package com.pelvonia.asteria.flowengine2.storage;

/**
 * ProjectManager의 메모리 버전
 * 변경 사항을 저장하지 않으며 각 Worker간의 동기화를 위한 이벤트 통보도 없다.
 */
public class MemoryProjectManager extends AbstractProjectManager {
	public void init() {
		// 아무것도 하지 않는다.
	}
	
	public void term() {
		// 아무것도 하지 않는다.
	}
	
    public void saveProjectMap() {
    	// 아무것도 하지 않는다.
    }
    
    protected  void doSave(String username) {
    	// 아무것도 하지 않는다.
    }
    
	public void beginUpdates() {
		// 아무것도 하지 않는다.
	}

	public void endUpdates() {
		// 아무것도 하지 않는다.
	}
}
