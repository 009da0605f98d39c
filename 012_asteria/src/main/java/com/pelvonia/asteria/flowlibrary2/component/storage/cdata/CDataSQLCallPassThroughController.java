/*
 * JDBC SQL pass-through controller subclass that adds no members.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLCallPassThroughController;

public class CDataSQLCallPassThroughController extends JDBCSQLCallPassThroughController {

}
