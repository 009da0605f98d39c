/*
 * Turns the XML document on the input connector into bytes by applying an XSLT stylesheet, then
 * sends those bytes out as a new stream built by the output factory. execute loads the stylesheet
 * through getXSLT, which keeps one compiled XSLTUtil and reloads it only when the resolved file or
 * its lastModified time changes. Each entry of the Param property is handed to the stylesheet
 * before the transform runs. clone copies the cached instance, so clones share one XSLTUtil, and
 * execute locks on it. A post-compile step loads the stylesheet early, and buildException adds
 * line and column details to any error it reports.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XSLTUtil;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/** <code>XSLT</code> component.
 * 
 */
public class XSLTComponent extends SimpleComponent {
	public static final String	COMPONENT_NAME = "XSLT";

	@Override
	public String getComponentName() { return COMPONENT_NAME; }

	@Override
	public String getLicenseStr() { return "plan-standard"; }

	/**
	 * Message codes passed to getMessage and ComponentExceptionByMessageCode, not file names.
	 */
	private static final String XSLT_FILENAME = "1";
	private static final String FILE_NOT_FOUND = "2";

	private StringProperty	_filepath = new StringProperty("FilePath");
		
	private PathResolverProperty _homeMode = new PathResolverProperty("HomeDirectory", "Relative");
	private SimpleCategoryProperty _param = new SimpleCategoryProperty("Param");
	
	/**
	 * Cache key for _xslt: the resolved file and its lastModified value at load time.
	 */
	private File	_savedFile = null;
	private long	_timestamp = 0;
	private XSLTUtil	_xslt = null;

	/** Constructor of this class */
	public XSLTComponent() {
		// Set stream type of input connector (XML)
		this.getInputConnector().setAcceptLinkCount(1);
		this.getInputConnector().setAcceptType(256);
		// Set stream type of output connector
		this.getOutputConnector().setAcceptType(358);

		// Register all properties
		this.registProperty(_filepath);
		this.registProperty(_homeMode);
		this.registProperty(_param);
	}

	/** Override this method to build execution state of this class */
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		context.debugInfo(getMessage(XSLT_FILENAME, _filepath.strValue()));

		StreamDataXML is = (StreamDataXML)this.getInputConnector().getStream();
		Document doc = is.getDocument();

		// get XSLT
		XSLTUtil xslt = null;
		try {
			xslt = this.getXSLT();
			// getXSLT returns null when FilePath is empty or the resolved file does not exist;
			// both cases end up here as a file-not-found error.
			if (xslt == null) throw new ComponentExceptionByMessageCode(this, FILE_NOT_FOUND, _filepath.strValue());
		} catch (IOException e) {
			throw new ComponentException(e);
		} catch (ProcessorException e) {
			throw new ComponentException(e);
		}

		// get output encoding
		StreamFactoryText factory = (StreamFactoryText)(Object)this.getOutputConnector().getStreamFactory();
		String enc = factory.getEncoding();
		// The factory may have no encoding set, so the transform falls back to utf-8.
		if (enc == null) enc = "utf-8";

		// and prepare for transformation
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Clones share this XSLTUtil, so the lock keeps one caller's parameter setup and process
		// call from mixing with another caller's.
		synchronized (xslt) {
			try {
				// Without this step, parameters added on an earlier run would stay in effect.
				xslt.clearParameters();
				for (Iterator it = _param.keySet().iterator(); it.hasNext(); ) {
					String key = (String)it.next();
					Value v = _param.getValue(key);
					// pass the parameter according to its value type index
					switch (v.getType().getIndex()) {
					// Only type indexes 1 to 6 are passed; an entry with any other index is not
					// added as a parameter.
					case 1:
						xslt.addParameter(key, v.booleanValue()); break;
					case 2:
					case 3:
					case 4:
						xslt.addParameter(key, v.doubleValue()); break;
					case 5:
					case 6:
						xslt.addParameter(key, v.strValue()); break;
					}
				}
				xslt.process(doc, os, enc);
			} catch (UnsupportedEncodingException e) {
				throw new ComponentException(e);
			} catch (ProcessorException e) {
				throw new ComponentException(e);
			}
		}

		// result to output
		this.getOutputConnector().setStream(factory.create(os.toByteArray()));

		return true;
	}

	@Override
	public Object clone() {
		XSLTComponent ret = (XSLTComponent)super.clone();
		try {
			// getXSLT may reload the file and store the result in this instance's _xslt too; if
			// loading fails, the exception is dropped and the clone keeps whatever super.clone
			// copied.
			ret._xslt = this.getXSLT();
			ret._savedFile = _savedFile;
			ret._timestamp = _timestamp;
		} catch (IOException e) {
		} catch (ProcessorException e) {
		}
		return ret;
	}

	private XSLTUtil getXSLT() throws IOException, ProcessorException {
		File f = getXSLTFile();
		if (f==null||!f.exists()) return null;
		// The cached instance is reused only if it exists, the path resolves to the same File, and
		// the modification time has not changed; editing the file on disk forces a reload on the
		// next call.
		if (_xslt!=null&&f.equals(_savedFile)&&_timestamp==f.lastModified()) {
			return _xslt; 
		} else {
			_xslt = XSLTUtil.newInstance(f);
			_timestamp = f.lastModified();
			_savedFile = f;
			return _xslt;
		}
	}

	private File getXSLTFile() {
		String path = _filepath.strValue();
		if (path == null || path.length() == 0) return null;
		File f = new File(path);
		if (f.isAbsolute()) return f;

		// A relative path is resolved against the owner's home directory by default.
		String homeDir = getOwnerFlow().getOwnerProject().getOwner().getHomeDirectory();
		// relative mode resolves against the project base directory
		if (_homeMode.getMode() == 1) {
			String dir = getOwnerFlow().getOwnerProject().getBaseDirectory();
			// Example: home "/h", base directory "p" and path "a.xsl" give "/h/p/a.xsl"; with a
			// null base directory the result is "/h/a.xsl".
			if (dir != null) homeDir = homeDir + "/" + dir;
		}
		f = new File(homeDir, path);
		return f;
	}

	/** Override this method to get a customized compiler executed after XML definition compilation.
	 * @return compiler class used for post-compile. */
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}

	private class MyCompiler extends ComponentCompiler  {
		public MyCompiler() {
			super(XSLTComponent.this);
		}
		/** Override this method to execute the post-compile job */
		@Override
		protected void postCompile() {
			try {
				// Loads the stylesheet at compile time so that a missing or broken file is
				// reported as a component error; a missing file returns null and reports nothing
				// here.
				getXSLT();
			} catch (IOException e) {
				this.onComponentError(e.getMessage());
			} catch (ProcessorException e) {
				this.onComponentError(buildException(e).getMessage());
			}
		}
	}

	/**
	 * Walks the cause chain using getCause, or a reflective getException when getCause is null,
	 * and keeps the last TransformerException it meets and the last non-null locator.
	 */
	private static Exception buildException(ProcessorException e) {
		TransformerException te = null;
		SourceLocator locator = null;
		Throwable e1 = e.getException();
		while (e1!=null) {
			if (e1 instanceof TransformerException) {
				te = (TransformerException)e1;
				if (te.getLocator()!=null) locator = te.getLocator();
			}
			Throwable e2 = e1.getCause();
			if (e2==null) {
				try {
					Method meth = e1.getClass().getMethod("getException", (Class[])null);
					if (meth!=null) e2 = (Throwable)meth.invoke(e1, (Object[])null);
				} catch (InvocationTargetException ex) {
				} catch (IllegalAccessException ex) {
				} catch (NoSuchMethodException ex) {
				}
			}
			// A cause that points to itself ends the walk rather than looping forever.
			if (e2==e1) e2 = null;
			e1 = e2;
		}
		// With no TransformerException the original is returned; with one but no locator, that one
		// is returned as it is.
		if (te==null) return e;
		if (locator==null) return te;
		StringBuilder buf = new StringBuilder(256);
		buf.append(te.getMessage());
		if (locator.getLineNumber()!=0) buf.append("; Line#: ").append(locator.getLineNumber());
		if (locator.getColumnNumber()!=0) buf.append("; Column#: ").append(locator.getColumnNumber());
		return new TransformerException(buf.toString(), locator, e);
	}
}
