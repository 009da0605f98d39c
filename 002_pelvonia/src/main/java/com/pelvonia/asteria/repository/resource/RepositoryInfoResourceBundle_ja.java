/*
 * Gives Japanese message text for the RepositoryInfo codes; the _ja suffix makes ResourceBundle
 * choose it for Japanese locales ahead of the English base bundle. It defines the same 24 keys as
 * the base bundle, so no lookup under a Japanese locale falls back to the English text.
 */
package com.pelvonia.asteria.repository.resource;

import java.util.ListResourceBundle;

public class RepositoryInfoResourceBundle_ja extends ListResourceBundle
{
	/**
	 * Returns the static array directly, in the same way as the base bundle.
	 */
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Keys are built from the same constants as the base bundle, so a code added to RepositoryInfo
	 * needs an entry here as well, or it shows the English text. The %1 and %2 slots follow the
	 * same positions as in the base text, so the same arguments fill both languages.
	 */
	static final Object[][] contents = {
		{Integer.toString(RepositoryInfo.CREATE_REPOSITORY),"リポジトリが作成されました : %1"},
		{Integer.toString(RepositoryInfo.DESTROY_REPOSITORY),"リポジトリが破棄されました : %1"},
		{Integer.toString(RepositoryInfo.ADD_FILE),"リポジトリにファイルが追加されました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.REMOVE_FILE),"リポジトリからファイルが削除されました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CHECKOUT_FILE),"リポジトリからファイルがチェックアウトされました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CHECKIN_FILE),"リポジトリにファイルがチェックインされました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.CANCEL_CHECKOUT_FILE),"チェックアウトをキャンセルしました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.GET_LATEST),"ファイルを取得しました : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.BACKUP_FILE),"ファイルをバックアップしました : [File=%1][Backup=%2]"},

		{Integer.toString(RepositoryInfo.NOT_IN_REPOSITORY),"リポジトリにファイルが登録されていません : %1"},
		{Integer.toString(RepositoryInfo.FILE_NOT_FOUND),"ファイルが見つかりません : %1"},
		{Integer.toString(RepositoryInfo.FILE_CHECKOUTED),"ファイルは他のユーザーによってチェックアウトされています : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.FILE_NOT_CHECKOUTED),"ファイルはチェックアウトされていません : [File=%1][User=%2]"},
		{Integer.toString(RepositoryInfo.ALREADY_IN_REPOSITORY),"ファイルはすでにリポジトリに登録されています : %1"},
		{Integer.toString(RepositoryInfo.REPOSITORY_IOEXCEPTION),"リポジトリ入出力でIOExceptionが発生しました : %1"},

		{Integer.toString(RepositoryInfo.FAIL_READ_DEFINITION),"定義ファイルの読み込みに失敗しました : %1"},
		{Integer.toString(RepositoryInfo.FAIL_SAVE_DEFINITION),"定義ファイルの保存に失敗しました : %1"},
		{Integer.toString(RepositoryInfo.FAIL_BACKUP),"ファイルのバックアップに失敗しました : [%1] %2"},
		{Integer.toString(RepositoryInfo.NOT_HAVE_MASTER_ROLE),"ユーザーにリポジトリ権限がありません : %1"},
		{Integer.toString(RepositoryInfo.NOT_HAVE_CONNECT_ROLE),"ユーザーにワークグループ接続権限がありません : %1"},
		{Integer.toString(RepositoryInfo.NOT_CONNECT_TO_REPOSITORY),"リポジトリに接続していません"},
		{Integer.toString(RepositoryInfo.WORKGROUP_NOT_EXISTS),"ワークグループが存在しません : %1"},

		{Integer.toString(RepositoryInfo.CANNOT_DELETE_LOCKEDFILE),"他のユーザーーが編集中のため削除できません : %1"},
		{Integer.toString(RepositoryInfo.CANNOT_UPLOAD_FILE),"ファイルを更新できませんでした : %1"},
	};
}
