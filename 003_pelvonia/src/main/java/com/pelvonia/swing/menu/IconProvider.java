/*
 * Supplies icons by name; CommandBarParser asks it for the icon named in an item's icon attribute.
 */
package com.pelvonia.swing.menu;

import javax.swing.Icon;

/**
 * アイコンプロバイダーです。
 */
public interface IconProvider {
	public Icon getIcon(String iconName);
}
