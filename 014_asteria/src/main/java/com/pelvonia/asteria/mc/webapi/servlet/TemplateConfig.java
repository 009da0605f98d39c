/*
 * Holds a template name with two integer settings, a type and a format type, plus optional lists
 * of script and style entries. The one- and two-argument constructors default the type to 2 and
 * the format type to 4. Both lists stay null until the first add call, so the count, get and list
 * accessors treat null as empty.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateConfig {
	private int _type;
	private String _template;
	private int _formatType;
	private ArrayList<String> _styles = null;
	private ArrayList<String> _scripts = null;
	
	public TemplateConfig(String template) {
		this(2, template, 4);
	}
	public TemplateConfig(int type, String template){
		this(type, template, 4);
	}
	public TemplateConfig(String template, int formatType) {
		this(2, template, formatType);
	}
	public TemplateConfig(int type, String template, int formatType){
		_type = type;
		_template = template;
		_formatType = formatType;
	}
	
	public int getType(){ return _type; }
	public String getTemplate(){ return _template; }
	public int getFormatType(){ return _formatType; }
	/**
	 * Appends the entries in argument order and keeps duplicates; the list is created on the first
	 * call.
	 */
	public void addScripts(String... scriptArray){
		if(_scripts == null){
			_scripts = new ArrayList<String>();
		}
		for(String s : scriptArray){
			_scripts.add(s);
		}
	}
	public int getCountScripts(){ return (_scripts == null) ? 0 : _scripts.size(); }
	/**
	 * Returns null when nothing was ever added, but once the list exists an index out of range
	 * throws from ArrayList.get.
	 */
	public String getScript(int i){ return (_scripts == null) ? null : _scripts.get(i); }
	public List<String> scripts(){
		if(_scripts == null){
			return Collections.emptyList();
		}else{
			// Hands back the internal list itself, so changes made through it alter this config;
			// the empty case is the immutable Collections.emptyList().
			return _scripts;
		}
	}
	
	public void addStyles(String... styleArray){
		if(_styles == null){
			_styles = new ArrayList<String>();
		}
		for(String s : styleArray){
			_styles.add(s);
		}
	}
	public int getCountStyles(){ return (_styles == null) ? 0 : _styles.size(); }
	public String getStyle(int i){ return (_styles == null) ? null : _styles.get(i); }
	public List<String> styles(){
		if(_styles == null){
			return Collections.emptyList();
		}else{
			return _styles;
		}
	}
}
