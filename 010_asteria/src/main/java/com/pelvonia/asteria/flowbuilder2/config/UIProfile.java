/*
 * Loads user interface settings from ui.properties in the client configuration directory into a
 * UserProfile, and caches that profile behind a soft reference. When the garbage collector clears
 * the reference, the next getInstance call reads the file again and builds a new profile. The
 * string constants are property keys that other code reads through the profile. The static
 * initializer calls getInstance while the class loads, so TABLE_LINE_COLOR is computed once and
 * keeps that value.
 */
package com.pelvonia.asteria.flowbuilder2.config;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Properties;

/**
 * ユーザーの環境を保持します。
 * 
 */
public class UIProfile {
	/**
	 * Returns an empty Properties when the file does not exist. A read error is only printed, so a
	 * file that is broken or unreadable gives a profile with fewer keys or none, rather than an
	 * exception.
	 */
	private static Properties loadProperties() {
		Properties props = new Properties();
		File f = new File(ClientPathManager.getConfDir(), "ui.properties");
		if (f.exists()) {
			try {
				InputStream is = new FileInputStream(f);

				try {
					props.load(is);
				} finally {
					// Closing in finally releases the stream even when load throws.
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	/**
	 * Null until the first getInstance call. It is read and replaced only inside the synchronized
	 * getInstance, so access is serialized on the class lock.
	 */
	private static SoftReference REF = null;

	public static final String MAPPER_SHOW_LINES = "Mapper.showLines";
	public static final String MAPPER_ALWAYS_SHOW_EXPAND_ICON = "Mapper.alwaysShowExpandIcon";
	public static final String MAPPER_LINE_COLOR = "Mapper.lineColor";
	public static final String COMPONENT_CONNECTOR_LENGTH = "Component.connectorLength";
	public static final String FUNCTION_CONNECTOR_LENGTH = "Function.connectorLength";

	public static final String INSPECTOR_NAME_BACKGROUND_DEFAULT = "Inspector.name.background.default";
	public static final String INSPECTOR_NAME_FOREGROUND_DEFAULT = "Inspector.name.foreground.default";
	public static final String INSPECTOR_NAME_BACKGROUND_UNKNOWN = "Inspector.name.background.unknown";
	public static final String INSPECTOR_NAME_FOREGROUND_UNKNOWN = "Inspector.name.foreground.unknown";

	public static final String MAPPER_DISABLE_FOREGROUND = "Mapper.disable.foreground";
	public static final String MAPPER_DISABLE_BACKGROUND = "Mapper.disable.background";
	public static final String MAPPER_OTHER_LAYER_FOREGROUND = "Mapper.otherLayer.foreground";
	public static final String MAPPER_OTHER_LAYER_BACKGROUND = "Mapper.otherLayer.background";
	public static final String MAPPER_BOLD_FOREGROUND = "Mapper.bold.foreground";
	public static final String MAPPER_BOLD_BACKGROUND = "Mapper.bold.background";
	public static final String MAPPER_UNKNOWN_FOREGROUND = "Mapper.unknown.foreground";
	public static final String MAPPER_UNKNOWN_BACKGROUND = "Mapper.unknown.background";
	public static final String MAPPER_XML_LABEL_FOREGROUND = "Mapper.labeledXML.foreground";
	public static final String MAPPER_XML_LABEL_BACKGROUND = "Mapper.labeledXML.background";

	public static final String STREAM_EDITOR_NAME_BACKGROUND = "StreamEditor.name.background";
	public static final String STREAM_EDITOR_NAME_FOREGROUND = "StreamEditor.name.foreground";

	public static final String EXVAR_VIEW_TITLE_BACKGROUND = "ExVarView.title.background";
	public static final String EXVAR_VIEW_TITLE_FOREGROUND = "ExVarView.title.foreground";

	/**
	 * Assigned once in the static block from the Table.line.color key, with light gray passed to
	 * strToColor as the fallback.
	 */
	public static final Color TABLE_LINE_COLOR;

	public static final String MESSAGE_INFO_COLOR = "Message.info.color";
	public static final String MESSAGE_WARN_COLOR = "Message.warn.color";
	public static final String MESSAGE_ERROR_COLOR = "Message.error.color";

	public static final String DEFAULT_DATETIME_FORMAT = "Property.defaultDatetimeFormat";
	public static final String DEFAULT_DATE_FORMAT = "Property.defaultDateFormat";
	public static final String DEFAULT_TIME_FORMAT = "Property.defaultTimeFormat";

	public static final String LINK_NUMBER_FOREGROUND_IN = "Link.number.foreground.in";
	public static final String LINK_NUMBER_BACKGROUND_IN = "Link.number.background.in";
	public static final String LINK_NUMBER_FOREGROUND_OUT = "Link.number.foreground.out";
	public static final String LINK_NUMBER_BACKGROUND_OUT = "Link.number.background.out";

	public static final String DIFF_COLOR_ADD = "Diff.add.color";
	public static final String DIFF_COLOR_DELETE = "Diff.delete.color";
	public static final String DIFF_COLOR_CHANGE = "Diff.change.color";
	public static final String DIFF_COLOR_NO_CHANGE = "Diff.noChange.color";

	static {
		// This runs during class initialization, so the first use of any member of this class
		// reads ui.properties from disk and fills REF.
		UserProfile profile = getInstance();
		TABLE_LINE_COLOR = ParserUtil.strToColor(profile
				.getString("Table.line.color"), Color.lightGray);
	}

	/**
	 * Both checks are needed: REF is null before the first call, and get returns null once the
	 * referent has been cleared. In either case a fresh profile is built from the file. While any
	 * caller still holds the returned profile it stays reachable, so the cached one is reused.
	 */
	public static synchronized UserProfile getInstance() {
		UserProfile ret = null;
		if (REF != null) {
			ret = (UserProfile) REF.get();
			if (ret != null) {
				return ret;
			}
		}

		Properties props = loadProperties();
		ret = new UserProfile(props);
		// Replaces the old reference, whose referent is gone, with one for the new profile.
		REF = new SoftReference(ret);
		return ret;
	}
}
