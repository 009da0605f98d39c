package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.UI;

/**
 * コネクションテスト結果のパラメータクラス
 */
public class TestParam extends UI {
}
