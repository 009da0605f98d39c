package com.pelvonia.asteria.flowengine2.exvar;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A compiler for external variables definition.
 */
public class ExternalVariablesCompiler extends CompilerBase {

	private static final String DATA_EXT = ".data";

	/**
	 * Constructor.
	 */
	public ExternalVariablesCompiler() {
		log = ExternalVariablesManager.log;
	}

	/**
	 * Compiles a external variables by the definition file.
	 * 
	 * @param f
	 *          The variables definition file.
	 * @return External variables instance.
	 * @exception IOException
	 *              if an I/O error occurred.
	 * @exception CompileException
	 *              If a compile error occurs.
	 */
	public ExternalVariables compile(File f) throws IOException,
			CompileException {
		try {
			Document doc = DOMUtil.newInstance().parse(f);
			ExternalVariables ret = compile(doc.getDocumentElement());
			ret.setFile(f);
			VariableList vl = ret._getApplicationVariables();
			if (vl != null) {
				// The data file sits next to the definition, for example vars.xml gives
				// vars.xml.data. It is only set when application variables exist.
				File dataFile = new File(f.getParentFile(), f.getName()
						+ DATA_EXT);
				ret.setDataFile(dataFile);
				// Without a data file the definition defaults remain and the timestamp stays 0.
				// The first data file to appear then counts as modified.
				if (dataFile.exists()) {
					ret.loadDataFile();
				}
			}
			return ret;
		} catch (ProcessorException e) {
			// Only the text of the parse error is kept in the IOException.
			throw new IOException(e.toString());
		}
	}

	/**
	 * Compiles a external variables node.
	 * <p>
	 * This method does not call a <code>setFile</code>.
	 * </p>
	 * 
	 * @param el
	 *          The variables definition root element.
	 * @return External variables object.
	 * @exception CompileException
	 *              If a compile error occurs.
	 */
	public ExternalVariables compile(Element el) throws CompileException {
		String name = el.getAttribute("name");
		// getAttribute returns "" for a missing attribute, so a missing name and an empty name
		// both raise 2011.
		if (name.length() == 0) {
			throw new CompileException(2011, new QName(el), "name");
		}
		ExternalVariables ret = new ExternalVariables(name);
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// Only Variables children are read; other nodes are skipped.
			if (isFlowNode(node, "Variables")) {
				processVariables((Element) node, ret);
			}
		}

		// check of duplication
		{
			// One set is shared by all four lists, so a name may belong to only one variable type.
			// The first repeat raises 2015.
			Set<String> set = new HashSet<String>();
			checkVarName(ret, set, ret._getConstants());
			checkVarName(ret, set, ret._getRequestVariables());
			checkVarName(ret, set, ret._getSessionVariables());
			checkVarName(ret, set, ret._getApplicationVariables());
		}

		// Must follow the duplicate check and all processVariables calls, so that every
		// application value gets wrapped.
		ret.init();

		return ret;
	}

	/**
	 * Compiles an variables define Node of the variables definition file.
	 * 
	 * @param el
	 *          the definition of a variables in a target type.
	 * @param ev
	 *          The external variables object.
	 */
	private void processVariables(Element el, ExternalVariables ev) {
		String type = el.getAttribute("type");
		VariableList vl = ev._getVariablesByType(type);
		if (vl == null) {
			// An unknown type reports 2055 and skips only this element; compiling goes on.
			onError(2055, type);

			return;
		}

		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (isFlowNode(node, "Field")) {
				processVariable((Element) node, vl, ev._getVariablesName());
			}
		}
	}

	/**
	 * Checks a variable name duplicate.
	 * 
	 * @param ev
	 *          the external variables instance.
	 * @param set
	 *          the name set(duplication check buffer).
	 * @param vl
	 *          the VariableList being checked.
	 * @exception CompileException
	 *              The variables has duplication name.
	 */
	private void checkVarName(ExternalVariables ev, Set<String> set,
			VariableList vl) throws CompileException {
		if (vl == null) {
			return;
		}

		for (Iterator<String> it = vl.keySet().iterator(); it.hasNext();) {
			String name = it.next();
			if (!set.add(name)) {
				throw new CompileException(2015, ev._getVariablesName(), name);
			}
		}
	}

}
