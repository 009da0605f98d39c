/*
 * Writes the top-level contexts of a FlowTreeModel into a DOM "Tree" element with one child
 * element per recognized context. serialize hands each model child to processRootContext, which
 * picks a writer by runtime type. History entries become a "LocalHistory" element, server homes a
 * "Server" element with connection attributes, and local homes a "Local" element holding the base
 * directory.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.parser.SerializerBase;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TreeSerializer extends SerializerBase implements DefinitionConstants {
	 public TreeSerializer(Document doc) {
		 super(doc);
	 }

	public Element serialize(FlowTreeModel model) {
		Element el = createElement("Tree");
		int len = model.getChildCount();
		for(int i = 0; i < len; i++) {
			// Every top-level child is cast to RootContext. Types with no matching writer return
			// null and are left out of the output.
			Element child = processRootContext((RootContext)model.getChild(i));
			if(child != null) {
				el.appendChild(child);
			}
		}
		return el;
	}

	private Element processRootContext(RootContext root) {
		// HistoryContext is checked first, so it wins over the home-node branches for an object
		// that is more than one of these types.
		if(root instanceof HistoryContext) {
			return processHistoryContext((HistoryContext)root);
		}	else if(root instanceof ServerHomeNode) {
			return processServerHomeNode((ServerHomeNode)root);
		}	else if(root instanceof LocalHomeNode) {
			return processLocalHomeNode((LocalHomeNode)root);
		}
		return null;
	}

	private Element processHistoryContext(HistoryContext lc) {
		Element el = createElement("LocalHistory");
		int len = lc.getChildCount();
		int max = lc.getSaveHistorySize();
		// newest entries first, at most max existing files
		for(int i = len - 1, cnt = 0 ; i >= 0 && cnt < max; i--) {
			Object o = lc.getChild(i);
			if(o instanceof BinderNode) {
				BinderNode node = (BinderNode)o;
				File f = new File(node.getFilePath());
				int fileType = FileManager.getFileType(f.getName(), false);
				// An entry is written only when its file exists on disk and its file type is not
				// 11.
				if( f.exists() && fileType != 11) {
					Element h = createElement("History");
					h.setAttribute("name", 	  node.getBinderName());
					h.setAttribute("filename", node.getFilePath());
					el.appendChild(h);
					cnt++;
				}
			}
		}
		return el;
	}

	private Element processServerHomeNode(ServerHomeNode shn) {
		Element el = createElement("Server");
		el.setAttribute("host", shn.getHost());
		el.setAttribute("username", shn.getUserName());
		// Workgroup and password are optional and are written only when present.
		if(shn.getWorkgroup() != null) {
			el.setAttribute("workgroup", shn.getWorkgroup());
		}
		if(shn.getPassword() != null) {
			el.setAttribute("password", shn.getPassword().getPassword());
		}
		return el;
	}
  private Element processLocalHomeNode(LocalHomeNode lhn) {
	  Element el = createElement("Local");
	  el.setAttribute("name", lhn.getBaseDir().toString());
	  return el;
  }
}
