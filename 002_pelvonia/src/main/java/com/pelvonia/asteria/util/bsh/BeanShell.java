/*
 * Wraps a BeanShell interpreter so callers can import classes or packages, bind values to names
 * and evaluate script text, with EvalError rethrown as BeanShellException. Unless a system
 * property disables it, the constructor installs a namespace whose class manager makes resolving
 * System.exit throw SecurityException.
 */
package com.pelvonia.asteria.util.bsh;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.classpath.ClassManagerImpl;

import java.lang.reflect.Method;

public class BeanShell {
	public static String latin1escape(String s) {
		int length = s.length();
		StringBuilder buff = new StringBuilder(length);
		
		for(int i=0; i<length; i++) {
			char c = s.charAt(i);
			if( c < '\u0080' ) {
				buff.append(c);
			} else {		
				buff.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		
		return buff.toString();
	}
	
	public BeanShell() {
		// When the flag is true, the interpreter's default namespace is kept unchanged.
		if( _noCheckSystemExit ) {
			_ns = _interpreter.getNameSpace();
		} else {
			_ns = new NameSpace(new PermissionBshClassManager(), "global");
			_interpreter.setNameSpace(_ns);
		}
	}
	
	public void importClass(String className) {
		_ns.importClass(className);
	}
	
	public void importPackage(String packageName) {
		_ns.importPackage(packageName);
	}
	
	/**
	 * Primitive overloads wrap the value in a bsh Primitive so the script sees a primitive-typed
	 * variable.
	 */
	public void set(String name, long value) throws BeanShellException {
		set(name, new Primitive(value));
	}

	public void set(String name, int value) throws BeanShellException {
		set(name, new Primitive(value));
	}

	public void set(String name, double value) throws BeanShellException {
		set(name, new Primitive(value));
	}

	public void set(String name, float value) throws BeanShellException {
		set(name, new Primitive(value));
	}

	public void set(String name, boolean value) throws BeanShellException {
		set(name, new Primitive(value));
	}

	public void set(String name, Object value) throws BeanShellException {
		try {
			_interpreter.set(name, value);
		} catch(EvalError e) {
			throw new BeanShellException(e);
		}
	}
	
	public Object eval(String statements) throws BeanShellException {
		try {
			return _interpreter.eval(statements);
		} catch(EvalError e) {
			throw new BeanShellException(e);
		}
	}
	
	private Interpreter _interpreter = new Interpreter();
	private NameSpace _ns; 
	/**
	 * Read once at class load and false by default, so the exit check stays on unless the property
	 * is "true".
	 */
	private static boolean _noCheckSystemExit = Boolean.parseBoolean(System.getProperty("asteria.javainterpreter.nocheck.system.exit", "false"));
	
	private class PermissionBshClassManager extends ClassManagerImpl {
		@Override
		@SuppressWarnings("unchecked")
		protected Method getResolvedMethod(Class clas, String methodName, Class[] types, boolean onlyStatic) {
			// Only System.exit is blocked; other methods resolve through the superclass.
			if (System.class.equals(clas) && "exit".equals(methodName)) {
				throw new SecurityException("Permission error:Can not invoke 'System.exit' method.");
			}
			return super.getResolvedMethod(clas, methodName, types, onlyStatic);
		}
	}
}
