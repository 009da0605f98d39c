/*
 * Static helpers that read external-variable settings from components: the file path from the
 * FilePath property, the ExternalVariablesProperty from a component's additional properties, the
 * ExternalVariables used across the components of a flow, and a display label for a sync status
 * code.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.gui.property.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 外部変数に関連するユーティリティ.
 */
public class ExternalVariablesUtil {

	/**
	 * ファイルパスを取得する.
	 * @param c コンポーネント.
	 * @return ファイルパス.
	 */
	public static String getFilePath(Component c) {
		Property prop = getFilePathProperty(c);
		// Returns null when the component has no such property.
		return (prop != null)? prop.getValueAsString() : null;
	}

	/**
	 * ファイルパス プロパティを取得する.
	 * @param c コンポーネント.
	 * @return ファイルパス プロパティ.
	 */
	public static Property getFilePathProperty(Component c) {
		return c.getProperty("FilePath");
	}

	/**
	 * 外部変数プロパティを取得する.
	 * @param c コンポーネント.
	 * @return 外部変数プロパティ.
	 */
	public static ExternalVariablesProperty getVariablesProperty(Component c) {
		// Only the first ExternalVariablesProperty found is returned; null if there is none.
		for (Iterator it = c.getAdditionalProperties(); it.hasNext(); ) {
			Object o = it.next();
			if (o instanceof ExternalVariablesProperty) {
				return (ExternalVariablesProperty) o;
			}
		}
		return null;
	}

	/**
	 * フローが使用する外部変数の一覧を取得する.
	 * @param flow フロー.
	 * @return 外部変数(ExternalVariables)の一覧.
	 */
	public static List getExternalVariables(Flow flow) {
		// Stays null, not an empty list, when no component holds external variables, so callers
		// must check for null; a variables object referenced by several components is added once
		// per reference.
		List ret = null;
		for (Iterator it = flow.objects(); it.hasNext(); ) {
			Component c = (Component) it.next();
			for (Iterator it2 = c.getAdditionalProperties(); it2.hasNext(); ) {
				Object o = it2.next();
				if (o instanceof ExternalVariablesProperty) {
					ExternalVariables ev = ((ExternalVariablesProperty) o)
							.getVariables();
					if (ev != null) {
						if (ret == null) {
							ret = new ArrayList();
						}
						ret.add(ev);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * ステータス表示名称を取得する.
	 * @param status ステータス.
	 * @return ステータス表示名称.
	 */
	public static String statusToStr(ExternalVariablesStatus status) {
		// Codes 0 to 3 map to synchronized, executable, save required and change required; any
		// other code throws IllegalStateException.
		switch (status.getStatus()) {
		case 0:
			return UI.LABEL_EXVAR_SYNCHRONIZED;
		case 1:
			return UI.LABEL_EXVAR_EXECUTABLE;
		case 2:
			return UI.LABEL_EXVAR_SAVE_REQUIRED;
		case 3:
			return UI.LABEL_EXVAR_CHANGE_REQUIRED;
		default:
			throw new IllegalStateException();
		}
	}
}
