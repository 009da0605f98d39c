/*
 * Manages function libraries as binders registered under "FuncLib", with typed wrappers over the
 * BinderManager calls and a FunctionLibContext made for each library. Storage is left to
 * subclasses: file paths, loading, deleting, writing, listing and property search are abstract.
 * saveFunctionLib stamps the last modified time only when the library's context is modified, then
 * hands over to doSaveFunctionLib. New library names must pass both the binder check and the
 * library name rule.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public abstract class FunctionLibManager extends BinderManager {
	
	public FunctionLibManager(RootContext root) {
		super(root, "FuncLib");
	}

	public Iterator getActiveFunctionLibs() {
		return getBinders();
	}
	
	public FunctionLib getActiveFunctionLib(String name) {
		return (FunctionLib) super.getBinder(name);
	}
	
	public void addFunctionLib(FunctionLib lib) {
		add(lib);
	}
	
	public void removeFunctionLib(FunctionLib lib) {
		remove(lib);
	}
	
	protected BinderContext createContext(Binder binder) {
		return new FunctionLibContext(
			getRootContext(), (FunctionLib) binder);
	}
	
	public abstract String getFunctionLibFilePath(String name);
	
	public abstract FunctionLib loadFunctionLib(String name) 
		throws IOException, ParseException;
	public abstract void deleteFunctionLib(String name) throws IOException;
	
	/**
	 * Returns null unless a subclass overrides it to load by user and file path.
	 */
	public FunctionLib loadFunctionLib(String user, String filepath) 
		throws IOException, ParseException {
		return null;
	}
	
	
	
	
	public void saveFunctionLib(FunctionLib lib) 
	throws IOException {
		
		// An unmodified library keeps its old time stamp, yet doSaveFunctionLib is still called.
		if (lib.getContext().isModified()) {
			lib.setLastModified(System.currentTimeMillis());	//changs time
		}
		doSaveFunctionLib(lib);
	}
	
	protected abstract void doSaveFunctionLib(FunctionLib lib) 
		throws IOException;
	
	
	
	public abstract FunctionLibListProvider getFunctionLibListProvider();
	
	public abstract List searchProperty(String key, SearchOptionEx soe) 
		throws IOException;
	
	protected void checkBinderName(String name) 
		throws PropertyChangeVetoException {
				
		// The general binder check runs first, then the library name rule, whose failure vetoes
		// with message 2000.
		super.checkBinderName(name);
		
		if (!FunctionLib.isValidFunctionLibName(name)) {
			String msg = BuilderInfo.getInstance().getFormatString(2000, 
				UI.LABEL_FUNCTIONLIB, name); 
			throw new PropertyChangeVetoException(msg);
		}
	}
	
	public Document serialize(Binder b) {
		// A new serializer is made for each call, and the binder is cast, so b must be a
		// FunctionLib.
		FunctionLibSerializer ser = new FunctionLibSerializer();
		return ser.serialize((FunctionLib) b);
	}

	
}
