/*
 * Handles the system settings pages for the management console and the switching of its visual
 * style. A style is a directory under the style path whose css/style.css starts with two comment
 * lines naming the style and its color; getStyles reads those headers for the page and skips the
 * default directory. Applying a style copies the default directory into htdocs and then copies the
 * chosen one over it, and style() saves the choice only after that copy succeeds. The role page
 * needs an enterprise license and falls back to the main settings page otherwise.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCSettingsConf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MCSettingsConfContents;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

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
	private static final String PARAM_STYLE = "style";
	private static final String STYLE_DEFAULT = "default";
	/**
	 * Class-wide lock, so two style changes never interleave their copies into htdocs.
	 */
	private static final Object _lock = new Object();

	public SettingsController() {
		store("topMenu", TopMenu.settings);
	}

	// system -> mc
	public void mc() throws ConfigurationException, IOException {
		store("firstMenu", SettingsMenu.system);
		store("secondMenu", SystemSettingsMenu.mc);
		store("aboveEnterprise", hasLicenseAboveEnterprise());
		store("success", true);

		store("styles", getStyles());

		render("/settings/system/mc/main.vm");
	}

	// system -> mc-roles
	public void mcRole() throws ConfigurationException, IOException, McException {
		if(checkLicense("plan-enterprise")) {
			store("firstMenu", SettingsMenu.system);
			store("secondMenu", SystemSettingsMenu.mcrole);
			store("success", true);
			store("styles", getStyles());

			ApiGet apiGet = new ApiGet("/account/role/list");
			callApi(apiGet, "/settings/system/mc/mainrole.vm");
		} else {
			// Without the license, the request is served as the plain settings page.
			mc();
		}
	}

	// MC -> Style(CSS Setting)
	public void style() throws ConfigurationException, IOException {
		// A missing style parameter selects default.
		String style = getParamString(PARAM_STYLE, STYLE_DEFAULT);
		MCSettingsConf mcSetting = ConfigurationUtils.getMCSettingsConf();
		MCSettingsConfContents mcContents = mcSetting.getContents();
		mcContents.setStyle(style);

		// The style is applied before write, so a style rejected by applyStyle leaves the stored
		// setting unchanged.
		applyStyle(style);

		mcSetting.write();

		mc();
	}

	public static void applyStyle(String style) throws ConfigurationException, IOException {

		// 선택한 스타일의 존재를 체크한다.
		Path styleRootPath = Paths.get(PathManager.getMcStylePath());
		// normalize collapses .. segments, so a name such as ../other resolves outside the root,
		// fails the startsWith test and raises error 5001, the same as a missing style.
		Path selectedStylePath = styleRootPath.resolve(style).normalize();
		if (!selectedStylePath.startsWith(styleRootPath.normalize()) || Files.exists(selectedStylePath) == false) {
			throw new ConfigurationException(5001, selectedStylePath.getFileName());
		}

		// 디폴트 스타일을 먼저 복사하고 선택한 스타일을 그 위로 덮어 씌운다.
		File htdocsPath = new File(PathManager.getHtdocsPath());

		synchronized (_lock) {
			FileUtils.copyDirectory(styleRootPath.resolve(STYLE_DEFAULT).toFile(), htdocsPath);
			FileUtils.copyDirectory(selectedStylePath.toFile(), htdocsPath);
		}
	}

	// VM List Set
	private List<Style> getStyles() throws ConfigurationException, IOException {
		String selectedStyle = ConfigurationUtils.getMCSettingsConf().getContents().getStyle();

		List<Style> styles = new ArrayList<Style>();

		File[] files = new File(PathManager.getMcStylePath()).listFiles(new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
			return dir.isDirectory() && !name.equals(STYLE_DEFAULT);
		    }
		});

		for (File file : files) {
			try {
				// A style whose header cannot be read is printed and left out of the list instead
				// of failing the page.
				styles.add(getStyle(file.toPath().resolve("css/style.css"), selectedStyle));
			} catch (ConfigurationException | IOException e) {
				e.printStackTrace();
			}
		}

		return styles;
	}

	public static Style getStyle(Path path, String selectedStyle) throws ConfigurationException, IOException {
		try (Stream<String> stream = Files.lines(path);) {
			Iterator<String> iterator = stream.iterator();

			// The first line gives the name and the second gives the color; selected is true when
			// the name equals the configured style.
			String name = getStyleHeaderString(iterator.next(), path);
			String color = getStyleHeaderString(iterator.next(), path);
			return new Style(name, color, name.equals(selectedStyle) ? true : false);
		}
	}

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

	private static final Pattern _styleHeaderPattern = Pattern.compile("^\\/\\*(.*)\\*\\/$");

	/**
	 * Read-only view of one style for the settings template.
	 */
	public static class Style {
		private String _name;
		private String _color;
		private boolean _isSelected;

		public Style(String name, String color, boolean isSelected) {
			_name = name;
			_color = color;
			_isSelected = isSelected;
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
