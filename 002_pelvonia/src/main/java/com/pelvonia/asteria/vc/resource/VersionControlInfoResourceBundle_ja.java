/*
 * Japanese counterpart of the default bundle, picked by its ja suffix when the lookup locale is
 * Japanese; it uses the same decimal-string keys and placeholders.
 */
package com.pelvonia.asteria.vc.resource;

import java.util.ListResourceBundle;

public class VersionControlInfoResourceBundle_ja extends ListResourceBundle {
	/**
	 * Returns the static array directly; keys found here take precedence over the base bundle.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each entry should keep the key and placeholder count of its match in the default bundle,
	 * since a key missing here falls back to the parent bundle's text.
	 */
	final static Object[][] contents = {
		{
			Integer.toString(VersionControlInfo.CHECKOUT),
			"バージョン管理(%1) - チェックアウト : %2"
		},
		{
			Integer.toString(VersionControlInfo.ADD),
			"バージョン管理(%1) - 追加 : %2"
		},
		{
			Integer.toString(VersionControlInfo.CLEANUP),
			"バージョン管理(%1) - クリーンアップ : %2"
		},
		{
			Integer.toString(VersionControlInfo.COMMIT),
			"バージョン管理(%1) - コミット : %2"
		},
		{
			Integer.toString(VersionControlInfo.DELETE),
			"バージョン管理(%1) - 削除 : %2"
		},
		{
			Integer.toString(VersionControlInfo.LOCK),
			"バージョン管理(%1) - ロックを取得 : %2"
		},
		{
			Integer.toString(VersionControlInfo.UNLOCK),
			"バージョン管理(%1) - ロックを解除 : %2"
		},
		{
			Integer.toString(VersionControlInfo.MKDIR),
			"バージョン管理(%1) - フォルダー作成 : %2"
		},
		{
			Integer.toString(VersionControlInfo.MOVE),
			"バージョン管理(%1) - 移動 : %2 -> %3"
		},
		{
			Integer.toString(VersionControlInfo.REPLACE),
			"バージョン管理(%1) - 置換(%2) : %3"
		},
		{
			Integer.toString(VersionControlInfo.RESOLVE),
			"バージョン管理(%1) - 競合解決 : %2"
		},
		{
			Integer.toString(VersionControlInfo.REVERT),
			"バージョン管理(%1) - 元に戻す : %2"
		},
		{
			Integer.toString(VersionControlInfo.UPDATE),
			"バージョン管理(%1) - 更新(%2) : %3"
		},
	};
}
