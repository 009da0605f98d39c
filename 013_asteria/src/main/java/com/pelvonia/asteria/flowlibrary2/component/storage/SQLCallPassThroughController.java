package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLCallPassThroughController;

/**
 * SQLCallコンポーネントのPassThroughFlow出力コントローラークラス
 */
public class SQLCallPassThroughController extends JDBCSQLCallPassThroughController{

}
