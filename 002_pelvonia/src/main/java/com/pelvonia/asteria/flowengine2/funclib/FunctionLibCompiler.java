/*
 * Compiles a FunctionLib XML document into a FunctionLib of CompositeFunctions. compile checks the
 * root element, processRoot walks the Function and Property children, and compile(Element) builds
 * each function from its Property, Variables and Mappings children, handing the mappings to
 * FunctionLibMappingsCompiler. The library name, the current function name and the library-level
 * AllowInvoke value are instance fields set during the walk and read by createErrorInfo and
 * compile(Element), so one instance compiles one document at a time. A function counts as compiled
 * only if the error count does not rise while it is built.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionLibMappingsCompiler;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperConstants;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FunctionLibCompiler extends AbstractCompiler implements MapperConstants {
	private static boolean isTargetNode(Node node, String name) {
		return DOMUtil
				.isQName(node, "http://www.pelvonia.com/asteria/flowengine", name);
	}
	
	private User				_owner;
	private String				_baseDir;
	
	/**
	 * Reset for each library, and set only when the library-level AllowInvoke Property element is
	 * reached in document order.
	 */
	private String				_allowInvoke = null;
	
	public FunctionLibCompiler(User owner, String baseDir) {
		log = new Logger("com.pelvonia.asteria.flow.FunctionLibCompiler",
				CompileInfo.getInstance());
		
		_owner = owner;
		_baseDir = baseDir;
	}
	
	private ErrorHandler	_handler	= null;
	private String			_libName	= null;
	private String			_currentName = null;
	
	public void setErrorHandler(ErrorHandler handler) {
		_handler = handler;
	}
	
	public ErrorHandler getErrorHandler() {
		return _handler;
	}
	
	public FunctionLib compile(Document doc, File file) throws CompileException {
		return compile(doc, file, null);
	}
	
	/**
	 * A null target compiles every Function element; otherwise only elements whose name equals
	 * target are compiled.
	 */
	public FunctionLib compile(Document doc, File file, String target) throws CompileException {
		Element root = doc.getDocumentElement();
		if (root == null) {
			throw new IllegalArgumentException();
		}
		if (!isTargetNode(root, "FunctionLib")) {
			throw new CompileException(2501,
					new QName(root));
		}
		return processRoot(root, file, target);
	}
	
	// called for warning or error occurred
	protected ErrorInfo createErrorInfo() {
		// Reports use the library and function names current when the problem is raised; the
		// function name is null outside a Function element.
		return new ErrorInfo(_libName, _currentName, null);
	}
	
	// called when error occurred
	protected void fireOnError(ErrorInfo info) {
		if (_handler != null) {
			_handler.onError(info);
		}
	}
	
	// called when warning occurred
	protected void fireOnWarning(ErrorInfo info, int level) {
		if (_handler != null) {
			_handler.onWarning(info, level);
		}
	}
	
	private void fireComplete(String function, boolean bOK) {
		if(_handler != null) {
			_handler.completeCompile(_libName, function, bOK);
		}
	}

	private FunctionLib processRoot(Element el, File file, String target) throws CompileException {
		String name = el.getAttribute("name");
		
		FunctionLib ret = new FunctionLib(name, file);
		
		_libName = name;
		_allowInvoke = null;
		
		// Children are handled in document order, so a library AllowInvoke Property affects only
		// the functions that follow it.
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (isTargetNode(node, "Function")) {
				Element child = (Element) node;
				
				String funcName = child.getAttribute("name");
				if(target == null || target.equals(funcName)) {
					_currentName = funcName;
					
					boolean bOK = false;
					try {
						int n = getErrorCount();
						
						CompositeFunction f = compile(child);
						
						if (f != null) {
							// A repeated name is reported and skipped; continue still runs
							// finally, so completion is reported with bOK false.
							if (ret.getFunction(f.getName()) != null) {
								onError(2015,
										name, f.getName());
								continue;
							}
							
							// Comparing against the count taken before compile marks a function as
							// failed when any error was reported while building it, even if a
							// function object came back.
							bOK = getErrorCount() == n;
							f.setCompiled(bOK);
							ret.addFunction(f);
						}
					}
					catch (CompileException e) {
						onError(e);
					}
					finally {
						fireComplete(_currentName, bOK);
						_currentName = null;
					}
				}
			}
			else if(isTargetNode(node, "Property")) {
				Element child = (Element) node;
				String propName = child.getAttribute("name");
				if(propName.equals("AllowInvoke")) {
					_allowInvoke = DOMUtil.getChildText(child);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * An empty name attribute throws 2039 before anything is built.
	 */
	public CompositeFunction compile(Element el) throws CompileException {
		String name = el.getAttribute("name");
		if (name.length() == 0) {
			throw new CompileException(2039, name);
		}
		
		CompositeFunction ret = new CompositeFunction(name);
		
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (isTargetNode(node, "Property")) {
					processProperty(ret, (Element) node);
				}
				else if (isTargetNode(node, "Variables")) {
					processVariables(ret, (Element) node);
				}
				
				else if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/mapper", "Mappings")) {
					processMappings(ret, (Element) node);
				}
			}
		}
		
		// This runs after the child elements, so a library-level AllowInvoke overrides the
		// function's own AllowInvoke property.
		if(_allowInvoke != null) {
			ret.setAllowInvoke(_allowInvoke);
		}
		
		ret.postCompile(this);
		
		return ret;
	}
	
	/**
	 * A value that does not parse as an int is reported as 2035 and the setter is skipped;
	 * unrecognized property names are ignored.
	 */
	private void processProperty(CompositeFunction ret, Element el) {
		String name = el.getAttribute("name");
		
		if (name.equals("MaxInput")) {
			String v = DOMUtil.getChildText(el);
			try {
				ret.setMaxInputCount(Integer.parseInt(v));
			}
			catch (NumberFormatException e) {
				onError(2035, ret.getName(), name, v);
			}
		}
		else if (name.equals("MinInput")) {
			String v = DOMUtil.getChildText(el);
			try {
				ret.setMinInputCount(Integer.parseInt(v));
			}
			catch (NumberFormatException e) {
				onError(2035, ret.getName(), name, v);
			}
		}
		else if (name.equals("Output")) {
			String v = DOMUtil.getChildText(el);
			try {
				ret.setOutputCount(Integer.parseInt(v));
			}
			catch (NumberFormatException e) {
				onError(2035, ret.getName(), name, v);
			}
		}
		else if (name.equals("AllowInvoke")) {
			String v = DOMUtil.getChildText(el);
			ret.setAllowInvoke(v);
		}
	}
	
	private void processVariables(CompositeFunction ret, Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (isTargetNode(node, "Field")) {
				Element child = (Element) node;
				String name = child.getAttribute("name");
				if (name.length() == 0) {
					onError(2035, ret.getName(), "Variables");
					continue;
				}
				// Fields with an empty name or an already defined name are reported and skipped,
				// so the first definition wins.
				if (ret.existsProperty(name)) {
					onError(2015, ret.getName(), name);
					continue;
				}

				// A missing or unknown type falls back to string, and an empty default becomes
				// null before the Value is built.
				Value.Type type = Value.strToType(child.getAttribute("type"));
				if(type == null) {
					type = Value.TYPE_STRING;
				}
				String def = child.getAttribute("default");
				if(def.length() == 0) {
					def = null;
				}
				
				try {
					ret.addProperty(name, new Value(type, def));
				}
				catch(ValueConvertException e) {
					onError(2035, ret.getName(), name, def);
				}
			}
		}
	}
	
	/**
	 * An element with no children is reported as 2204, and any error from the mappings compiler is
	 * reported as 2502 and leaves the function's maps and lists unset.
	 */
	private void processMappings(CompositeFunction ret, Element el) {
		if (!el.hasChildNodes()) {
			onError(2204);
			return;
		}
		
		FunctionLibMappingsCompiler mc = new FunctionLibMappingsCompiler(_owner,
				_baseDir, ret.getName(), ret);
		mc.setLogger(getLogger());
		mc.setOwnerName(_libName);
		mc.setHolderName(_currentName);
		mc.setErrorHandler(_handler);
		
		int errorCount = mc.compile(el);
		
		if (errorCount == 0) {
			Map<Object, MappingItem> outputMap = mc.getOutputMap();
			Map<String, MappingItem> outputMap2 = new HashMap<String, MappingItem>();
			
			if (outputMap.size() > 0) {
				MappingItem item;
				
				for (Iterator<MappingItem> it = outputMap.values().iterator(); it.hasNext();) {
					item = it.next();
					
					// Items that belong to a layer are skipped; among the rest, type 203 items
					// become named outputs and a type 9 item becomes the log item.
					if (item.getLayerName() != null) {
						continue;
					}
					if (item.getType() == 203) {
						outputMap2.put(item.getName(), item);
					}
					else if(item.getType() == 9) {
						ret.setLogItem(item);
					}
				}
			}
			
			// If nothing at all was mapped, 2503 is reported and no output map is set. Otherwise
			// each missing slot from "1" up to the output count gets a created item and a warning.
			// Example: with an output count of 3 and outputs "1" and "3" mapped, "Out/2" is
			// created and 1105 is raised for "2".
			if (outputMap2.size() != ret.getOutputCount()) {
				if(outputMap.size() == 0) {
					onError(2503);
					return;
				}
				
				for (int i = 0; i < ret.getOutputCount(); i++) {
					String name = Integer.toString(i + 1);
					
					MappingItem item = outputMap2
							.get(name);
					
					if (item == null) {
						item = ret.createMappingItem("Out/" + name, false);
						
						outputMap2.put(name, item);
						
						onWarning(1105, 0,
								ret.getName(), name);
					}
				}
			}
			
			ret.setOutputMap(outputMap2);
			
			// Layer, input and function lists are passed on only when they are non-empty.
			if (mc.getLayerList() != null && mc.getLayerList().size() > 0) {
				ret.setLayerList(mc.getLayerList());
			}
			if (mc.getInputMap().size() > 0) {
				ret.setInputList(new ArrayList<>(mc
						.getInputMap().values()));
			}
			if (mc.getFunctionMap().size() > 0) {
				ret.setFunctionList(new ArrayList<>(mc
						.getFunctionMap().values()));
			}
		}
		else {
			onError(2502, ret.getName());
		}
	}
}
