/*
 * Sets a component's output stream type from a file name entered in a property, using filename
 * patterns that the setup element maps to stream types. propertyChanged acts only when the
 * property goes from null to a non-null value, outside loading and undo runs. When the matched
 * type differs from the current one, it changes the type undoably. For stream type 256 it then
 * loads the named file through the current home node's file manager and parses it as XML. After
 * the user confirms, it imports the field definition the file describes, again undoably.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.XMLImporter;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>Title: ChangeStreamType</p>
 * <p>Description: patternFilenameFilter に合致した場合に、ストリームタイプを変更します。</p>
 */
public class ChangeStreamType implements PropertyChangeListener, MetaData {
	/**
	 * Maps a pattern string to an Integer stream type; a repeated pattern keeps the last type put
	 * for it.
	 */
	private Map _map = new HashMap();
	
    /**
     * File elements supply pattern and type. A type that strToType turns into 0 is skipped, and a
     * pattern that PatternFilenameFilter rejects is printed and left out of the map.
     */
    public void setup(Element el) {
        Node node = el.getFirstChild();
        while (node != null) {
        	if (node.getNodeType() == Node.ELEMENT_NODE) {
        		if (node.getLocalName().equals("File")) {
        			Element elFile = (Element)node;
        			String pattern = elFile.getAttribute("pattern");
        			int st = StreamType.strToType(elFile.getAttribute("type"));
        			if (st == 0) {
        				// The node is advanced here because continue skips the advance at the end
        				// of the loop.
        				node = node.getNextSibling();
        				continue;
        			}
        			
        			try {
        				// 形式チェック
        				new PatternFilenameFilter(pattern);
        				
        				_map.put(pattern, new Integer(st));
        			} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
        		}
        	}
        	node = node.getNextSibling();
        }
    }
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares the same _map.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void propertyChanging(PropertyChangeEvent e) {}
	
	/**
	 * 渡された filename の Stream 種別を返す。
	 */
	private int getStreamType(String filename) {
		// A filter is built for each entry on every call, and the first accepting pattern in
		// HashMap iteration order wins; 0 means no match.
		for (Iterator it = _map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String p = (String)entry.getKey();
			int n = ((Integer)entry.getValue()).intValue();

			try {
				PatternFilenameFilter f = new PatternFilenameFilter(p);
				if (f.accept(filename)) return n;
			} catch (IllegalArgumentException e) {}
		}
		return 0;
	}
    
	public void propertyChanged(PropertyChangeEvent e) {
		// loading 時は処理を行わない
		BaseObject obj = (BaseObject)e.getProperty().getOwner();
		if (obj.isLoading()) return;
		
		// undo 実行中は処理を行わない
		UndoManager um = UndoManager.getCurrentUndoManager();
		if ((um != null) && (um.inProcess())) return;
		
		if (e.getOldValue() != null) return; // old が null 以外の時は何もしない
		
		String filename = (String)e.getNewValue();
		if (filename == null) return;
		
		Component c = (Component)e.getProperty().getOwner();
		// Without a stream definition there is nothing to retype, so the method returns.
		StreamDefinition sd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
		if (sd == null) return;
		
		int st = getStreamType(filename);
		if (st != 0) {
			if (sd.getStreamType() != st) {
				// ストリームタイプ変更
				e.addUndo(sd.setStreamType(st));
			}
		}
		
		// ファイル定義XMLを読込ませるかどうか
		if (st != 256) return;
		
		// The file is loaded only when the current root context is a HomeNode with a file manager;
		// otherwise processing stops after the type change.
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (! (rc instanceof HomeNode)) return;
		
		HomeNode hn = (HomeNode)rc;
		FileManager fm = hn.getFileManager();
		if (fm == null) return;
		
		// A missing file does nothing, and parse and I/O errors are ignored silently; only an
		// ImportException is shown to the user.
		try {
			if (fm.exists(filename)) {
				InputStream is = fm.load(filename);
				try {
					// Parsing happens before the prompt, so the confirmation appears only for a
					// document that parsed.
					Document doc = DOMUtil.newInstance().parse(is);
					
					// メッセージボックスで確認
					if (MessageDialog.showConfirm(2286, 0) != 0) return;
					
					FieldDefinition fd = new XMLImporter().importFrom(doc);
					e.addUndo(sd.importFieldDefinition(st, fd));
				} finally {
					// The stream is closed in finally, also when the user declines and the method
					// returns early.
					is.close();
				}
			}
		} catch (ProcessorException ex) {
			// 無視
		} catch (IOException ex) {
			// 無視
		} catch (ImportException ex) {
			MessageDialog.showError(ex);
		}
	}
	
}
