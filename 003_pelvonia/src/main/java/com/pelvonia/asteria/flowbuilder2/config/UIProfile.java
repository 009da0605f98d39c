/*
 * Gives shared access to a UserProfile built from ui.properties in the client configuration
 * directory, together with the key names used to read colours, formats and sizes from it.
 * getInstance loads the file on first use and caches the profile behind a SoftReference. It loads
 * the file again when the garbage collector has cleared that reference or after clear(). The
 * class's static initializer itself calls getInstance, so loading the class reads the file and
 * fixes TABLE_LINE_COLOR once.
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

public class UIProfile {

	/** ui.propertiesの読み込み */
	private static Properties loadProperties() {
		// A missing file is not an error and yields an empty Properties, so every lookup in the
		// profile falls back to its caller's default.
		Properties props = new Properties();
		File f = new File(ClientPathManager.getConfDir(), "ui.properties");
		if (f.exists()) {
			try {
		        // The stream is closed in the finally block even when load fails. An IOException
		        // is only printed, and whatever was read before the failure is returned.
		        InputStream is = new FileInputStream(f);
		        try {		        	
		        	props.load(is);
		        }
		        finally {
		        	is.close();
		        }
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}
	
	/**
	 * A soft reference lets the garbage collector drop the profile under memory pressure, after
	 * which the next getInstance reads the file again. This declaration must stay above the static
	 * block, because static initializers run in source order and a later null assignment would
	 * discard the profile loaded there.
	 */
	private static SoftReference REF = null;
	
	/**
	 * Synchronized together with clear() so that concurrent callers see one cache state and do not
	 * load the file twice at once.
	 */
	public synchronized static UserProfile getInstance() {
		UserProfile ret = null;
		if (REF != null) {
			// get() returns null once the referent has been collected, which falls through to a
			// reload.
			ret = (UserProfile)REF.get();
			if (ret != null)
				return ret;
		}
		Properties props = loadProperties();
		ret = new UserProfile(props);
		REF = new SoftReference(ret);
		return ret;
	}
	
	public synchronized static void clear() {
		// Forces the next getInstance to reread ui.properties. TABLE_LINE_COLOR keeps the value it
		// received at class initialization.
		REF = null;
	}
	
	/**
	 * カラーのデフォルト
	 */
	public final static Color TABLE_LINE_COLOR;

	/** キー定義 */
	public final static String MAPPER_SHOW_LINES = "Mapper.showLines";
	/**
	 * Key names for reading this profile. Like the other constants, each is a dotted name looked
	 * up in ui.properties.
	 */
	public final static String MAPPER_ALWAYS_SHOW_EXPAND_ICON =
		"Mapper.alwaysShowExpandIcon";
	public final static String MAPPER_LINE_COLOR = "Mapper.lineColor";
	public final static String COMPONENT_CONNECTOR_LENGTH =
		"Component.connectorLength";
	public final static String FUNCTION_CONNECTOR_LENGTH =
		"Function.connectorLength";

	public final static String INSPECTOR_NAME_BACKGROUND_DEFAULT =
		"Inspector.name.background.default";
	public final static String INSPECTOR_NAME_FOREGROUND_DEFAULT =
		"Inspector.name.foreground.default";
	public final static String INSPECTOR_NAME_BACKGROUND_UNKNOWN =
		"Inspector.name.background.unknown";
	public final static String INSPECTOR_NAME_FOREGROUND_UNKNOWN =
		"Inspector.name.foreground.unknown";
	
	public final static String MAPPER_DISABLE_FOREGROUND =
		"Mapper.disable.foreground";
	public final static String MAPPER_DISABLE_BACKGROUND =
		"Mapper.disable.background";
	public final static String MAPPER_OTHER_LAYER_FOREGROUND =
		"Mapper.otherLayer.foreground";
	public final static String MAPPER_OTHER_LAYER_BACKGROUND =
		"Mapper.otherLayer.background";
	public final static String MAPPER_BOLD_FOREGROUND =
		"Mapper.bold.foreground";
	public final static String MAPPER_BOLD_BACKGROUND =
		"Mapper.bold.background";
	public final static String MAPPER_BOLD_LINK_COLOR =
		"Mapper.bold.link.color";
	public final static String MAPPER_BOLD_FUNCTION_BORDER_COLOR =
		"Mapper.bold.function.border.color";
	public final static String MAPPER_UNKNOWN_FOREGROUND =
		"Mapper.unknown.foreground";
	public final static String MAPPER_UNKNOWN_BACKGROUND =
		"Mapper.unknown.background";
	public final static String MAPPER_XML_LABEL_FOREGROUND =
		"Mapper.labeledXML.foreground";
	public final static String MAPPER_XML_LABEL_BACKGROUND =
		"Mapper.labeledXML.background";
	public final static String MAPPER_SEARCH_FOREGROUND =
		"Mapper.search.foreground";
	public final static String MAPPER_SEARCH_BACKGROUND =
		"Mapper.search.background";
	public final static String MAPPER_SEARCH_SELECTED_FOREGROUND =
		"Mapper.search.selected.foreground";
	/**
	 * Its value has to match the key written in ui.properties exactly, spelling included, for the
	 * setting to be found.
	 */
	public final static String MAPPER_SEARCH_SELECTED_BACKGROUND =
		"Mapper.search.seelcted.background";
	
	/** ストリームエディタの名前の色 */
	public final static String STREAM_EDITOR_NAME_BACKGROUND =
		"StreamEditor.name.background";
	/**
	 * Pairs with STREAM_EDITOR_NAME_BACKGROUND under the Javadoc above, giving the text colour for
	 * the same name area.
	 */
	public final static String STREAM_EDITOR_NAME_FOREGROUND =
		"StreamEditor.name.foreground";
	
	public final static String EXVAR_VIEW_TITLE_BACKGROUND =
		"ExVarView.title.background";
	public final static String EXVAR_VIEW_TITLE_FOREGROUND =
		"ExVarView.title.foreground";
	
	/**
	 * ログメッセージペインの色
	 */
	public final static String MESSAGE_INFO_COLOR = "Message.info.color";
	/**
	 * Siblings of MESSAGE_INFO_COLOR, one key per message level.
	 */
	public final static String MESSAGE_WARN_COLOR = "Message.warn.color";
	public final static String MESSAGE_ERROR_COLOR = "Message.error.color";
	
	/** 日時デフォルトフォーマット */
	public final static String DEFAULT_DATETIME_FORMAT =
		"Property.defaultDatetimeFormat";
	/** 日付デフォルトフォーマット */
	public final static String DEFAULT_DATE_FORMAT =
		"Property.defaultDateFormat";
	/** 時間デフォルトフォーマット */
	public final static String DEFAULT_TIME_FORMAT =
		"Property.defaultTimeFormat";
	
	/** 接続番号の色 */
	public final static String LINK_NUMBER_FOREGROUND_IN =
		"Link.number.foreground.in";
	public final static String LINK_NUMBER_BACKGROUND_IN =
		"Link.number.background.in";
	public final static String LINK_NUMBER_FOREGROUND_OUT =
		"Link.number.foreground.out";
	public final static String LINK_NUMBER_BACKGROUND_OUT =
		"Link.number.background.out";
	
	/** 差分表示の色 */
	public final static String DIFF_COLOR_ADD = "Diff.add.color";
	public final static String DIFF_COLOR_DELETE = "Diff.delete.color";
	public final static String DIFF_COLOR_CHANGE = "Diff.change.color";
	public final static String DIFF_COLOR_NO_CHANGE = "Diff.noChange.color";
	
	/** デバッグ関連の色 */
	public final static String DEBUGGER_CURRENT_COMPONENT_BORDER_COLOR = "Debugger.current.component.border.color";
	public final static String DEBUGGER_NEXT_COMPONENT_BORDER_COLOR = "Debugger.next.component.border.color";
	public final static String DEBUGGER_FINISH_COMPONENT_BORDER_COLOR = "Debugger.finish.component.border.color";
	public final static String DEBUGGER_TRAIL_COLOR = "Debugger.trail.color";
	public final static String DEBUGGER_CURRENT_TRAIL_COLOR = "Debugger.current.trail.color";
	public final static String DEBUGGER_LOOP_COUNT_COLOR = "Debugger.loop.count.color";
	
	/**
	 * Three width settings under the "Debugger.line" prefix: initial, step and maximum.
	 */
	public final static String DEBUGGER_LINE_INITIAL_WIDTH = "Debugger.line.initial.width";
	public final static String DEBUGGER_LINE_STEP_WIDTH = "Debugger.line.step.width";
	public final static String DEBUGGER_LINE_MAX_WIDTH = "Debugger.line.max.width";
	
	/** static initializer */
	static {
		// Runs during class initialization, so the first access to any UIProfile member reads
		// ui.properties.
		UserProfile profile = UIProfile.getInstance();
		// Color.lightGray is passed to strToColor as the default. Because the field is final,
		// editing Table.line.color takes effect only after the class is loaded again.
		TABLE_LINE_COLOR =
			ParserUtil.strToColor(
					profile.getString("Table.line.color"), Color.lightGray);
	}
}
