package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * 특정 홈 노드 하에 있는 파일들 중 주어진 파일 리스트에 해당하는 파일들을 닫는 액션이다.
 * post 를 호출하면 이벤트 디스패치 스레드에서 나중에 실행된다.
 */
public class CloseFilesAction extends AbstractAction {
	private RootContext _root;
	private String[] _files;
	
	public CloseFilesAction(RootContext root, String[] files) {
		_root = root;
		_files = files;
	}
	
	public void actionPerformed(ActionEvent e) {
        // Only HomeNode roots can look files up by path; other roots do nothing.
        if (!(_root instanceof HomeNode))
            return;
        
        HomeNode hn = (HomeNode)_root;
        for (int i = 0; i < _files.length; i++) {
        	// Paths with no node are skipped. Files refusing canClose(false) stay open.
        	FileNode node = hn.getFileNode(_files[i]);
            if (node != null) {
            	if (node.canClose(false))
            		node.close();
            }
        }
	}

	/**
	 * Runs later on the event dispatch thread with a null event, so it can be called from outside
	 * that thread.
	 */
	public void post() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				CloseFilesAction.this.actionPerformed(null);
			}
		});
	}
}
