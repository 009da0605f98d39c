/*
 * Reads and saves management console settings: HTTPS on or off, session timeout and UI style. Each
 * save action writes the configuration and then calls mc(), which re-reads the configuration and
 * renders the settings page. A style is applied by copying the default style directory into htdocs
 * and then the selected style over it. The list of available styles comes from the first two lines
 * of each style's css/style.css.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCSettingsConf;
import com.pelvonia.asteria.mc.webapi.util.configuration.McIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MCSettingsConfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.McIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.AdminIfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.McSession;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class SettingsController extends ControllerBase {
	private static final String PARAM_HTTPS_ENABLE = "httpsEnable";
	private static final String PARAM_TIMEOUT = "timeout";
	private static final String PARAM_STYLE = "style";
	private static final String STYLE_DEFAULT = "default";

	// Guards copying of style files into the htdocs directory
	private static final Object _lock = new Object();
	private static final Pattern _styleHeaderPattern = Pattern.compile("^\\/\\*(.*)\\*\\/$");

	public SettingsController() {
		store("topMenu", TopMenu.settings);
	}

	/**
	 * Displays the values currently in the configuration, so each save action calls it afterwards
	 * to show what was written.
	 */
	public void mc() throws ConfigurationException, IOException, McException {
		store("firstMenu", SettingsMenu.system);
		store("secondMenu", SystemSettingsMenu.mc);
		store("success", true);
		store("timeout", McSession.getTimeOut());

		McIfx ifx = ConfigurationUtils.getMcIfx();
		McIfxProcess httpsIfxProcess = ifx.getMcIfxProcess("MC-SSL");
		store(PARAM_HTTPS_ENABLE, httpsIfxProcess.getEnable());

		store("styles", getStyles());
		renderForNoCallApiView("/settings/system/mc.vm");
	}

	public void communication() throws ConfigurationException, IOException, McException {
		// A missing or non-"true" parameter, ignoring case, yields false and turns HTTPS off.
		boolean httpsEnable = Boolean.valueOf(getParamString(PARAM_HTTPS_ENABLE));

		McIfx ifx = ConfigurationUtils.getMcIfx();
		McIfxProcess httpsProcess = ifx.getMcIfxProcess("MC-SSL");
		httpsProcess.setEnable(httpsEnable);
		ifx.write();

		FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
		AdminIfxProcess adminSslProcess = flowServiceIfx.getAdminProcess("Admin-SSL");
		// The Admin-SSL process of the flow service configuration gets the same flag, so both
		// configurations agree about HTTPS.
		adminSslProcess.setEnable(httpsEnable);
		flowServiceIfx.write();

		store("savedCommunication", true);
		mc();
	}

	public void timeout() throws ConfigurationException, IOException, McException {
		// A missing or non-numeric parameter throws NumberFormatException before anything is
		// written.
		int timeout = Integer.parseInt(getParamString(PARAM_TIMEOUT));

		McIfx ifx = ConfigurationUtils.getMcIfx();

		McIfxProcess httpdIfxProcess = ifx.getMcIfxProcess("MC-HTTPD");
		// Both the HTTP and the SSL process get the same timeout, so it holds whichever protocol
		// is used.
		httpdIfxProcess.setMcParams("default.session.timeout", timeout);

		McIfxProcess httpsIfxProcess = ifx.getMcIfxProcess("MC-SSL");
		httpsIfxProcess.setMcParams("default.session.timeout", timeout);

		ifx.write();

		// Also updates the running session timeout, so the change takes effect without rereading
		// the configuration.
		McSession.setTimeOut(timeout);
		store("saved", true);
		mc();
	}

	public void style() throws ConfigurationException, IOException, McException {
		String style = getParamString(PARAM_STYLE, STYLE_DEFAULT);

		MCSettingsConf mcSetting = ConfigurationUtils.getMCSettingsConf();
		MCSettingsConfContents mcContents = mcSetting.getContents();

		mcContents.setStyle(style);
		// The style is copied before the configuration is written, so if applyStyle throws, the
		// stored setting stays unchanged.
		applyStyle(style);

		mcSetting.write();
		mc();
	}

	/**
	 * The style name is resolved against the style root, and ConfigurationException 5001 is thrown
	 * when the result does not exist.
	 */
	public static void applyStyle(String style) throws ConfigurationException, IOException {
		Path styleRootPath = Paths.get(PathManager.getMcStylePath());
		Path selectedStylePath = styleRootPath.resolve(style);

		// The selected style must stay inside the style root directory
		if (!selectedStylePath.normalize().startsWith(styleRootPath.normalize()) || !Files.exists(selectedStylePath)) {
			throw new ConfigurationException(5001, selectedStylePath.getFileName());
		}

		File htdocsPath = new File(PathManager.getHtdocsPath());

		synchronized (_lock) {
			// Copying the default style first and the selected one over it keeps default files for
			// anything the selected style lacks. The static lock keeps two requests from
			// interleaving their copies.
			FileUtils.copyDirectory(styleRootPath.resolve(STYLE_DEFAULT).toFile(), htdocsPath);
			FileUtils.copyDirectory(selectedStylePath.toFile(), htdocsPath);
		}
	}

	/**
	 * Lists every directory under the style root except the default style. A style whose header
	 * cannot be read is printed and left out.
	 */
	private List<Style> getStyles() throws ConfigurationException, IOException {
		String selectedStyle = ConfigurationUtils.getMCSettingsConf().getContents().getStyle();

		List<Style> styles = new ArrayList<Style>();
		File[] files = new File(PathManager.getMcStylePath()).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory() && !name.equals(STYLE_DEFAULT);
			}
		});

		for(File file : files) {
			try {
				styles.add(getStyle(file.toPath().resolve("css/style.css"), selectedStyle));
			} catch (ConfigurationException | IOException e) {
				e.printStackTrace();
			}
		}
		return styles;
	}

	/**
	 * The first line of the stylesheet must hold the name and the second the color, each as a
	 * block comment. A style is selected when that header name equals the configured style.
	 */
	public static Style getStyle(Path path, String selectedStyle) throws ConfigurationException, IOException {
		try (Stream<String> stream = Files.lines(path)) {
			Iterator<String> it = stream.iterator();

			String name = getStyleHeaderString(it.next(), path);
			String color = getStyleHeaderString(it.next(), path);
			return new Style(name, color, name.equals(selectedStyle));
		}
	}

	/**
	 * Returns the trimmed inner text; a line that is not a comment, or an empty comment, raises
	 * ConfigurationException 5003.
	 */
	private static String getStyleHeaderString(String line, Path path) throws ConfigurationException {
		Matcher m = _styleHeaderPattern.matcher(line);
		if (m.find()) {
			String s = m.group(1);
			s = s.trim();
			if (s.length() > 0) {
				return s;
			}
		}
		throw new ConfigurationException(5003, path.getFileName());
	}

	/**
	 * Holds one style's name, color and selection flag for the settings view; the values are fixed
	 * at construction.
	 */
	public static class Style {
		private String _name;
		private String _color;
		private boolean _isSelected;

		public Style(String name, String color, boolean isSelected) {
			this._name = name;
			this._color = color;
			this._isSelected = isSelected;
		}

		public String getName() {
			return _name;
		}

		public String getColor() {
			return _color;
		}

		public boolean isSelected() {
			return _isSelected;
		}
	}
}
