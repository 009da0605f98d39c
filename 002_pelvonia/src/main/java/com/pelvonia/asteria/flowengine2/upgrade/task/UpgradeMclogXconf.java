/*
 * Makes sure the installation's mclog.xconf has an org.apache category on the DAILY appender,
 * treating the file as plain UTF-8 text lines rather than XML. read loads every line into _lines
 * except one exactly equal to the closing logconf tag. add appends the category line when needed,
 * then restores the closing tag as the last line, and write replaces the file with _lines. The
 * steps share _lines and must run in that order; an exception in any step is printed and stops the
 * rest.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.jdom2.JDOMException;

public class UpgradeMclogXconf extends UpgradeTask {
	/**
	 * The written line has a two-space indent and fatal priority, while the check uses the shorter
	 * text below, so an existing category with any priority counts as present.
	 */
	private static final String CATEGORY_APACHE_LINE = "  <category name=\"org.apache\" appender=\"DAILY\" priority=\"fatal\"/>";
	private static final String CATEGORY_APACHE_LINE_FOR_DECISION = "<category name=\"org.apache\" appender=\"DAILY\"";
	private static final String TAIL_LINE = "</logconf>";
	
	private File _xconf = null;
	private List<String> _lines = new ArrayList<>();
	
	public UpgradeMclogXconf(String installPath) {
		super(installPath);
	}
	
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			read();
			add();
			write();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void read() throws IOException, JDOMException {
		_xconf = new File (_installPath + "/conf/mclog.xconf");
		try (BufferedReader br = Files.newBufferedReader(Paths.get(_xconf.toURI()),
				StandardCharsets.UTF_8)) {
			// Only a line exactly equal to the tail, with no surrounding spaces, is removed here,
			// so that add can put it back after the new category.
			_lines = br.lines().filter(l -> !l.equals(TAIL_LINE)).collect(Collectors.toList());
		}
	}
	
	private void write() throws IOException{
		Path path  = _xconf.toPath();
		// WRITE and TRUNCATE_EXISTING are given, so the old content is cleared before the lines
		// are written. Lines end with the platform separator.
		Files.write(path, _lines, StandardCharsets.UTF_8, 	StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}
	
	private void add() {
		// Add the org.apache category only if it doesn't exist yet
		if (!contains(CATEGORY_APACHE_LINE_FOR_DECISION)) {
			_lines.add(CATEGORY_APACHE_LINE);
		}
		_lines.add(TAIL_LINE);
	}
	
	private boolean contains(String str) {
		// Substring match over each line in order; the first hit returns true.
		for (String line : _lines) {
			if (line.contains(str)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the task against a fixed Windows install path through the inherited execute.
	 */
	public static void main(String[] args) throws IOException {
		UpgradeMclogXconf u = new UpgradeMclogXconf("C:\\Program Files\\asteriawarp\\flow");
		u.execute();
	}
}
