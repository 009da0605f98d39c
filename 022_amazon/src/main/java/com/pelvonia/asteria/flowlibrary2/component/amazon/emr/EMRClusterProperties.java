/*
 * Has no fields; its constructor takes a boolean and keeps nothing.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

/**
 * EMRクラスタ情報を示すバリューオブジェクト
 *
 */
public class EMRClusterProperties {

	public EMRClusterProperties(boolean mustUseCluster) {
	}
	
}
