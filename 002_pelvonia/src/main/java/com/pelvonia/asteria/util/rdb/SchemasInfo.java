/*
 * Records which SQL operations a JDBC database allows schema-qualified names in, packed into one
 * int with a distinct power-of-two bit per operation. The metadata constructor asks
 * DatabaseMetaData once per operation, while the int constructor rebuilds an instance from a mask
 * such as getInformation returns; each supports method tests one bit.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * RDBMSのスキーマサポート情報を表すクラスです。
 * 
 */
public class SchemasInfo
{
	/** データ操作でのスキーマ利用対応の情報 */
	public static final int SCHEMAS_DATA_MANIPULATION = 1;

	/** インデックス定義でのスキーマ利用対応の情報 */
	public static final int SCHEMAS_INDEX_DEFINITIONS = 2;

	/** 権限定義でのスキーマ利用対応の情報 */
	public static final int SCHEMAS_PRIVILEGE_DEFINITIONS = 4;

	/** ストアドプロシージャ呼び出しでのスキーマ利用対応の情報 */
	public static final int SCHEMAS_PROCEDURE_CALLS = 8;

	/** テーブル定義でのスキーマ利用対応の情報 */
	public static final int SCHEMAS_TABLE_DEFINITIONS = 16;

	/**
	 * Zero means no operation allows schemas; for example 1|16 = 17 marks data manipulation and
	 * table definitions only.
	 */
	private int _information = 0;

	/**
	 * スキーマに関する情報
	 * @param meta
	 * @throws SQLException
	 */
	public SchemasInfo(DatabaseMetaData meta) throws SQLException {
		int info = 0;

		// Any SQLException from these metadata calls propagates and ends construction.
		if (meta.supportsSchemasInDataManipulation()) {
			info |= SCHEMAS_DATA_MANIPULATION;
		}

		if (meta.supportsSchemasInIndexDefinitions()) {
			info |= SCHEMAS_INDEX_DEFINITIONS;
		}

		if (meta.supportsSchemasInPrivilegeDefinitions()) {
			info |= SCHEMAS_PRIVILEGE_DEFINITIONS;
		}

		if (meta.supportsSchemasInProcedureCalls()) {
			info |= SCHEMAS_PROCEDURE_CALLS;
		}

		if (meta.supportsSchemasInTableDefinitions()) {
			info |= SCHEMAS_TABLE_DEFINITIONS;
		}

		_information = info;
	}

	/**
	 * The mask is not checked, so unknown bits are kept by getInformation but read by no supports
	 * method.
	 */
	public SchemasInfo(int information) {
		_information = information;
	}

	/**
	 * 内部的に保持しているビットフラグ情報を返します。
	 * @return ビットフラグ情報
	 */
	public int getInformation() {
		return _information;
	}

	/**
	 * データ操作でスキーマが利用可能か調べます。
	 * @return trueなら利用可能、falseなら利用不可
	 */
	public boolean supportsInManipulation() {
		// With 17, this gives 17&1 = 1, true, while the index check gives 17&2 = 0, false.
		return (_information & SCHEMAS_DATA_MANIPULATION) != 0;
	}

	/**
	 * インデックス定義でスキーマが利用可能か調べます。
	 * @return trueなら利用可能、falseなら利用不可
	 */
	public boolean supportsInIndexDefinitions() {
		return (_information & SCHEMAS_INDEX_DEFINITIONS) != 0;
	}

	/**
	 * 権限定義でスキーマが利用可能か調べます。
	 * @return trueなら利用可能、falseなら利用不可
	 */
	public boolean supportsInPrivilegeDefinitions() {
		return (_information & SCHEMAS_PRIVILEGE_DEFINITIONS) != 0;
	}

	/**
	 * ストアドプロシージャ呼び出しでスキーマが利用可能か調べます。
	 * @return trueなら利用可能、falseなら利用不可
	 */
	public boolean supportsInProcedureCalls() {
		return (_information & SCHEMAS_PROCEDURE_CALLS) != 0;
	}

	/**
	 * テーブル定義でスキーマが利用可能か調べます。
	 * @return trueなら利用可能、falseなら利用不可
	 */
	public boolean supportsInTableDefinitions() {
		return (_information & SCHEMAS_TABLE_DEFINITIONS) != 0;
	}
}
