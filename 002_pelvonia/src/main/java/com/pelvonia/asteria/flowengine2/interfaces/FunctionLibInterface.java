/*
 * Exposes session-scoped operations on function library files kept in the session user's home
 * directory: listing and describing them, fetching and test-running a compiled composite function,
 * and compiling library XML sent by the client. Each public method resolves the session through
 * getSession before its try block, so errors from that lookup reach the caller unwrapped. Inside
 * the try, IOException, ProcessorException or MapperException is rethrown as is where the method
 * declares it, and any other Throwable is logged and wrapped in a CommunicationException carrying
 * its toString. getFunctionLibInfo and compile pass the client path through resolveHomeFile, which
 * rejects paths that resolve outside the home directory.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.DOMErrorHandler;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibCompiler;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibHandler;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXParseBreakException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.tools.ant.DirectoryScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * function library接口，提供client访问function library的各种功能
 */
public class FunctionLibInterface extends FlowClientInterface {

    /**
     * 返回function library的基本信息
     * @param sessionid       session id
     * @param bFuncNames   true => 返回functions name列表
     * @return function library信息列表
     * @throws CommunicationException
     * @throws EngineException
     * @throws IOException
     */
    public static FunctionLibInfo[] getFunctionLibList(String sessionid, boolean bFuncNames
    	) throws CommunicationException, EngineException, IOException {
    	
    	debug(EVENT_SESSION, 203, "getFunctionLibList");
    	
    	FlowSession session = getSession(sessionid);
    	try {
        	User user = session.getUser();
    		
            // Library files are found by scanning the home directory at any depth for *.xmp with
            // case-sensitive matching, so a file named X.XMP is not listed.
            File home = new File(user.getHomeDirectory());
            DirectoryScanner ds = new DirectoryScanner();
            ds.setBasedir(user.getHomeDirectory());
            ds.setCaseSensitive(true);
            ds.setIncludes(new String[]{"**/*.xmp"});
            ds.scan();
            String[] files = ds.getIncludedFiles();
            // No matching files gives an empty array, never null.
            if (files == null || files.length == 0) return new FunctionLibInfo[0];

    		SAXUtil sax = SAXUtil.newInstance();
			FunctionLibInfo[] ret = new FunctionLibInfo[files.length];
    		int idx = 0;
    		for (int i=0; i<files.length; i++) {
    			// Scanner paths use the platform separator; they are normalised to '/', so
    			// sub\a.xmp is reported as sub/a.xmp.
    			String filepath = files[i].replace('\\', '/');
    			   
    			// A fresh XMLReader and handler for each file keep one file's parse state out of
    			// the next one.
    			XMLReader reader = sax.newXMLReader();
    			FunctionLibHandler h = new FunctionLibHandler(filepath, bFuncNames);
    			reader.setContentHandler(h);
    			// The file is opened outside the inner try, so a file that cannot be opened sends
    			// IOException to the outer catch and aborts the whole listing.
    			InputStream is = new BufferedInputStream(
    					new FileInputStream(new File(home, filepath)));
    			try {
    			    // A SAXParseBreakException counts as a normal end of parsing. Other SAX or I/O
    			    // errors are logged, and the handler's info is still read below.
    			    reader.parse(new InputSource(is));
    			} catch (SAXParseBreakException e) {
    				// skip
    			} catch (SAXException e) {
    			    log.error(e);
    			} catch (IOException e) {
    			    log.error(e);
    			} finally {
    				is.close();
    			}
    			
    			FunctionLibInfo info = h.getFunctionLibInfo();
    			// Files whose handler produced no info are skipped, and idx counts only the kept
    			// entries.
    			if (info != null) ret[idx++] = info;
    		}
    		// Trims the array to the kept entries. Example: 5 files of which 3 yield library info
    		// give idx 3 and a 3-element result.
    		if (idx < files.length) {
    			FunctionLibInfo[] temp = new FunctionLibInfo[idx];
    			System.arraycopy(ret, 0, temp, 0, temp.length);
    			ret = temp;
    		}
    		
    		return ret;
    	} catch (IOException e) {
    		log.error(e.getMessage());
    		log.debug(e);
    		throw e;
    	} catch (Throwable t) {
    		log.error(t);
    		throw new CommunicationException(t.toString());
    	}
    }
    
    
    /**
     * 返回function library的基本信息
     * @param sessionid       session id
     * @param filepath     function library文件路径
     * @return function library信息
     * @throws CommunicationException
     * @throws EngineException
     * @throws IOException
     */
	public static FunctionLibInfo getFunctionLibInfo(String sessionid,
			String filepath) throws CommunicationException, EngineException, IOException {
    	
		debug(EVENT_SESSION, 203, "getFunctionLibInfo");
    	
    	FlowSession session = getSession(sessionid);
    	try {
        	User user = session.getUser();

        	// The path is checked against the home directory before any file is opened; a path
        	// that leads outside it fails with IOException.
        	File f = resolveHomeFile(user.getHomeDirectory(), filepath);
           	
           	XMLReader reader = SAXUtil.newInstance().newXMLReader();
           	// Function names are always collected here, unlike the list call, where bFuncNames
           	// decides.
           	FunctionLibHandler h = new FunctionLibHandler(filepath, true);
           	reader.setContentHandler(h);
           	InputStream is = new BufferedInputStream(new FileInputStream(f));
           	
           	try {
               	reader.parse(new InputSource(is));
           	} catch (SAXParseBreakException e) {
           		// skip
           	} catch (SAXException e) {
           		log.error(e);
           	} catch (IOException e) {
           		log.error(e);
           	} finally {
           		is.close();
           	}
    		
           	// May be null if the handler gathered no library info.
           	return h.getFunctionLibInfo();
    	} catch (IOException e) {
    		log.error(e.getMessage());
    		log.debug(e);
    		throw e;
    	} catch (Throwable t) {
    		log.error(t);
    		throw new CommunicationException(t.toString());
    	}
    }
    

	/**
	 * 返回compiled composite function
	 * @param sessionid       session id
	 * @param filepath     function library 文件路径
	 * @param name      composite function名字
	 * @return composite function
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static CompositeFunction getFunction(String sessionid,
			String filepath, String name) throws CommunicationException, EngineException {
    	
		debug(EVENT_SESSION, 203, "getFunction");
    	
    	FlowSession session = getSession(sessionid);
    	try {
        	User user = session.getUser();

           	FunctionLibManager flm = FlowEngine.getFunctionLibManager();
           	
           	// Delegates to the engine-wide FunctionLibManager for the session user; test treats a
           	// null result as meaning the function was not found.
           	return flm.getFunction(user, null, filepath, name);
    	} catch (Throwable t) {
    		log.error(t);
    		throw new CommunicationException(t.toString());
    	}
    }

	
	/**
	 * function library 编译
	 * @param sessionid				session id
	 * @param filepath			function library文件路径
	 * @param data				function library 数据
	 * @return					返回编译处理的格式化结果
	 * @throws CommunicationException	通信异常
	 * @throws EngineException			编译、处理请求异常
	 * @throws IOException    读取XML data异常
	 * @throws ProcessorException  XML data异常
	 */
	public static String compile(String sessionid, String filepath, String data
			) throws CommunicationException, EngineException, IOException, ProcessorException {
        debug(EVENT_SESSION, 203, "compile");
        
        FlowSession session = getSession(sessionid);
        try {
            User user = session.getUser();
            Document ret = null;
            
            DOMUtil dom = DOMUtil.newInstance();
            Reader reader = new StringReader(data);
			try {
				Document doc = dom.parse(reader);

				String baseDir = null;
				// baseDir is everything before the last '/'. For example, lib/math/f.xmp gives
				// lib/math, and a bare file name leaves baseDir null.
				int idx = filepath.lastIndexOf('/');
				if (idx != -1) baseDir = filepath.substring(0, idx);
				FunctionLibCompiler flc = new FunctionLibCompiler(user, baseDir);
				DOMErrorHandler h = new DOMErrorHandler(filepath);
				// Compile messages are collected by this handler into a DOM document, which
				// becomes the returned text.
				flc.setErrorHandler(h);
				try {
					flc.compile(doc, resolveHomeFile(user.getHomeDirectory(), filepath), null);
					ret = h.getDocument();
				} catch (CompileException e) {
					// A CompileException still returns the handler's collected messages, with the
					// exception message added as an Error element, instead of failing the call.
					ret = h.getDocument();
					Element el = ret.createElement("Error");
					DOMUtil.setChildText(el, e.getMessage());
					ret.appendChild(el);
				} finally {
					// The engine-wide manager is cleared after every compile attempt, whether the
					// attempt succeeded or threw.
					FlowEngine.getFunctionLibManager().clear();
				}
			} finally {
				reader.close();
			}

            return DOMUtil.getAsString(ret, false);
        } catch (IOException e) {
            log.error(e.getMessage());
            log.debug(e);
            throw e;
        } catch (ProcessorException e) {
        	log.error(e.getMessage());
            log.debug(e);
            throw e;
        } catch (Throwable t) {
            log.error(t);
            throw new CommunicationException(t.toString());
        }
	}

	
	/**
	 * 返回home目录下的function library文件
	 * @param home		home目录
	 * @param filepath	function library文件路径
	 * @return			function library文件
	 * @throws IOException	文件不在home目录下
	 */
	private static File resolveHomeFile(String home, String filepath) throws IOException {
		// Canonical forms resolve '..' segments so that the containment check compares real
		// locations rather than spellings.
		File base = new File(home, "").getCanonicalFile();
		File f = new File(home, filepath);
		// Walks up the parents of the target's canonical path; reaching the canonical home means
		// the file lies inside it. Example: home /h with filepath ../x gives /x and then /,
		// neither of which equals /h, so the method throws.
		for (File p = f.getCanonicalFile(); p != null; p = p.getParentFile()) {
			// Returns the non-canonical File built from home and filepath, not the canonical one
			// used for the check.
			if (p.equals(base)) return f;
		}
		throw new IOException(filepath);
	}

	/**
	 * 测试调用composite function(client function library 调试用)
	 * @param sessionid		session id
	 * @param filepath		function library 文件路径
	 * @param funcname		函数的名字
	 * @param in			输入参数值列表
	 * @return				返回函数执行的结果值列表
	 */
	public static Value[] test(String sessionid, String filepath, String funcname, Value[] in
			) throws CommunicationException, EngineException, IOException, ProcessorException, MapperException {
		debug(EVENT_SESSION, 203, "test");
		
		CompositeFunction func = null;
		// Errors from the lookup arrive already wrapped as CommunicationException by getFunction.
		func = getFunction(sessionid, filepath, funcname);
		// A missing function becomes CompileException 2207 with the message [filepath]funcname. It
		// is thrown before the try, so it is not wrapped.
		if (func == null)
			throw new CompileException(2207, "[" + filepath + "]" + funcname);
		
		try {
			// Runs on a clone, so init, mapping and execution state is set on the copy rather than
			// on the object getFunction returned.
			func = (CompositeFunction)func.clone();
			// The steps must run in this order: init, then beginMapping, then execute with the
			// input values, then read the output values.
			func.init(null, null);
			func.beginMapping();

			func.execute(null, in);
			
			return func.getOutputValues();
		} catch (MapperException e) {
			log.error(e.getMessage());
			log.debug(e);
			throw e;
		} catch (Throwable t) {
			log.error(t);
			throw new CommunicationException(t.toString());
		}
	}
}
