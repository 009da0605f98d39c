/*
 * Describes a Java call for the scheduler to make later, given by a class name, a method name,
 * constructor and method arguments, and a static flag. run loads the class by reflection, builds
 * an instance unless the call is static, then invokes the method with the stored arguments.
 * marshall writes these fields into a JDOM element and unmarshall rebuilds an action from one, so
 * both must use the same child names.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.schedule.IScheduleSerializer;
import com.pelvonia.asteria.schedule.ScheduleSerialize;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class JavaSchedulerAction implements SchedulerAction, IScheduleSerializer {

	private String _className = null;

	private List<Serializable> _classArgs = new ArrayList<Serializable>();

	private String _methodName = null;

	private List<Serializable> _methodArgs = new ArrayList<Serializable>();

	private boolean _isStatic = false;

	/**
	 * Both names are required; a null for either throws IllegalArgumentException before any field
	 * is set.
	 */
	public JavaSchedulerAction(String className, String methodName, boolean isStatic) throws IllegalArgumentException {
			
		if (className == null || methodName == null) {
			throw new IllegalArgumentException();
		}
		_className  = className;
		_methodName = methodName;
		_isStatic   = isStatic;
	}

	public void addClassArgument(Serializable o) {
		_classArgs.add(o);
	}

	public void addMethodArgument(Serializable o) {
		_methodArgs.add(o);
	}

	@Override
	public void run() throws Exception {

		// Throws ClassNotFoundException if the name cannot be loaded, so a bad name fails only
		// when the action runs, not when it is built.
		Class<?> cl = Class.forName(_className);

		Object co = null;
		// For a static call no instance is made and co stays null, which Method.invoke accepts as
		// the target of a static method.
		if (!_isStatic) {
			if (_classArgs != null && _classArgs.size() != 0) {
				Class<?>[]  paramTypes = new Class<?>[_classArgs.size()];
				Object[] params = new Object[_classArgs.size()];
				Iterator<?> it = _classArgs.iterator();
				for(int i=0; i<_classArgs.size(); i++) {
					params[i] = it.next();
					// Parameter types come from each argument's runtime class, so getConstructor
					// needs an exact match: an Integer argument finds a constructor taking
					// Integer, not int or Number. Arguments must be non-null because getClass is
					// called on each.
					paramTypes[i] = params[i].getClass();
				}
				Constructor<?> constructor = cl.getConstructor(paramTypes);

				co = constructor.newInstance(params);
			} else {
				// With no constructor arguments the class needs a no-argument constructor.
				co = cl.getDeclaredConstructor().newInstance();
			}
		}

		Class<?>[] paramTypes = null;
		 Object[] params = null;
		if (_methodArgs != null && _methodArgs.size() != 0) {
			paramTypes = new Class<?>[_methodArgs.size()];
			params = new Object[_methodArgs.size()];
			Iterator<?> it = _methodArgs.iterator();
			for(int i=0; i<_methodArgs.size(); i++) {
				params[i] = it.next();
				paramTypes[i] = params[i].getClass();
			}
		}
		// With no method arguments paramTypes is null, which getMethod treats as an empty list, so
		// this finds a public no-argument method.
		Method method = cl.getMethod(_methodName, paramTypes);

		method.invoke(co, params);
	}

	String getClassName() {
		return _className;
	}

	/**
	 * Returns the stored list itself, so changes made through it change what run passes.
	 */
	List<Serializable> getClassArgs() {
		return _classArgs;
	}

	String getMethodName() {
		return _methodName;
	}

	List<Serializable> getMethodArgs() {
		return _methodArgs;
	}

	void setClassArgs(List<Serializable> args) {
		_classArgs = args;
	}

	void setMethodArgs(List<Serializable> args) {
		_methodArgs = args;
	}
	
	boolean isStatic() {
		return _isStatic;
	}

	@Override
	public void marshall(Element elem) {
		
		ScheduleSerialize.serializeString("className", _className, elem);

		// Empty argument lists write no element at all; unmarshall reads a missing element as no
		// arguments.
		if (_classArgs != null && _classArgs.size() > 0) {
			Element classArgsElem = new Element("classArgs");
			elem.addContent(classArgsElem);
			Iterator<Serializable> it = _classArgs.iterator();
			for (; it.hasNext();) {
				ScheduleSerialize.serializeSerializable("arg", it.next(), classArgsElem);
			}
		}

		ScheduleSerialize.serializeString("methodName", _methodName, elem);

		if (_methodArgs != null && _methodArgs.size() > 0) {
			Element methodArgsElem = new Element("methodArgs");
			elem.addContent(methodArgsElem);
			Iterator<Serializable> it = _methodArgs.iterator();
			for (; it.hasNext();) {
				ScheduleSerialize.serializeSerializable("arg", it.next(), methodArgsElem);
			}
		}
		
		ScheduleSerialize.serializeBoolean("isStatic", _isStatic, elem);
	}

	public static JavaSchedulerAction unmarshall(Element element) throws IllegalArgumentException {
		
		// className, methodName and isStatic must each appear exactly once, else
		// IllegalArgumentException.
		List<Element> nl = element.getChildren("className");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String className = ScheduleSerialize.deserializeString(nl.get(0));
	
		nl = element.getChildren("methodName");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		String methodName = ScheduleSerialize.deserializeString(nl.get(0));
		
		nl = element.getChildren("isStatic");
		if (nl == null || nl.size() != 1) {
			throw new IllegalArgumentException();
		}
		boolean isStatic = ScheduleSerialize.deserializeBoolean(nl.get(0));
		
		JavaSchedulerAction javaAct = new JavaSchedulerAction(className, methodName, isStatic);
		
		// Argument elements are optional; if absent or repeated they are skipped and the list
		// stays empty. Each arg child is added in document order, which keeps the call order.
		nl = element.getChildren("classArgs");
		if (nl != null && nl.size() == 1) {
			Element classArgsElem = nl.get(0);
			
			nl = classArgsElem.getChildren("arg");
			
			for (int i=0; i<nl.size(); i++) {
				Serializable o = ScheduleSerialize.deserializeSerializable(nl.get(i));
				javaAct.addClassArgument(o);
			}
		}
		
		nl = element.getChildren("methodArgs");
		if (nl != null && nl.size() == 1) {
			Element classArgsElem = nl.get(0);
			
			nl = classArgsElem.getChildren("arg");
			
			for (int i=0; i<nl.size(); i++) {
				Serializable o = ScheduleSerialize.deserializeSerializable(nl.get(i));
				javaAct.addMethodArgument(o);
			}
		}

		return javaAct;
	}

	/**
	 * Nothing to release: a reflective call holds no resources between runs.
	 */
	@Override
	public void clean(boolean releaseOnly) throws Exception {
	}
}
