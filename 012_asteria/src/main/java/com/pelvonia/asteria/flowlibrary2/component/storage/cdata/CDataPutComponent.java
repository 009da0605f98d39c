/*
 * JDBC put component with the flowservice-cdata license string, compiled by a MyCompiler that
 * passes this outer instance to the JDBC put compiler.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCPutComponent;

public abstract class CDataPutComponent extends JDBCPutComponent {
	
	@Override
	public String getLicenseStr() {
		return "flowservice-cdata";
	}
	
	@Override
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}

	private class MyCompiler extends JDBCPutComponent.MyCompiler {
		public MyCompiler() {
			super(CDataPutComponent.this);
		}
	}
}
