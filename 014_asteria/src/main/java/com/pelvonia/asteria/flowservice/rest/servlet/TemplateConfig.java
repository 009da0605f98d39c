/*
 * Holds a template name, a template type and an output format type, plus optional ordered lists of
 * script and style entries. The shorter constructors default the type to 2 and the format type to
 * 4, which SimpleReceiver maps to text/html.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateConfig {
	private int _type;
	private String _template;
	private int _formatType;
	/**
	 * Both lists stay null until the first add call, and the count, get and list methods treat
	 * null as empty.
	 */
	private ArrayList<String> _styles = null;
	private ArrayList<String> _scripts = null;

	public TemplateConfig(String template) {
		this(2, template, 4);
	}

	public TemplateConfig(int type, String template) {
		this(type, template, 4);
	}

	public TemplateConfig(String template, int formatType) {
		this(2, template, formatType);
	}

	public TemplateConfig(int type, String template, int formatType) {
		_type = type;
		_template = template;
		_formatType = formatType;
	}

	public int getType() {
		return _type;
	}

	public String getTemplate() {
		return _template;
	}

	public int getFormatType() {
		return _formatType;
	}

	public void addScripts(String... scriptArray) {
		if (_scripts == null) {
			_scripts = new ArrayList<String>();
		}
		for (String s : scriptArray)
			_scripts.add(s);
	}

	public int getCountScripts() {
		return _scripts == null ? 0 : _scripts.size();
	}

	/**
	 * Returns null when nothing was added; otherwise i must be a valid index or get throws
	 * IndexOutOfBoundsException.
	 */
	public String getScript(int i) {
		return _scripts == null ? null : _scripts.get(i);
	}

	/**
	 * Returns the live list, so changes made through it affect this config; before any add it is
	 * an immutable empty list.
	 */
	public List<String> scripts() {
		if (_scripts == null) {
			return Collections.emptyList();
		}
		return _scripts;
	}

	public void addStyles(String... styleArray) {
		if (_styles == null) {
			_styles = new ArrayList<String>();
		}
		for (String s : styleArray)
			_styles.add(s);
	}

	public int getCountStyles() {
		return _styles == null ? 0 : _styles.size();
	}

	public String getStyle(int i) {
		return _styles == null ? null : _styles.get(i);
	}

	public List<String> styles() {
		if (_styles == null) {
			return Collections.emptyList();
		}
		return _styles;
	}
}
