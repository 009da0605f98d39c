package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectTransferable;

import java.awt.datatransfer.DataFlavor;

/**
 * D&D用DataFlavorを表すクラスです。
 */
public class FunctionTransferable extends BaseObjectTransferable {
	/**
	 * ファンクションのDataFlavorです。
	 */
	public static final DataFlavor FUNCTION_FLAVOR = new DataFlavor("application/x-asteria-flow-function","ASTERIA Flow Function");

	/**
	 * FunctionMetaDataを指定してFunctionTransferableを生成します。
	 * @param meta ファンクションのメタ情報
	 */
	protected FunctionTransferable(FunctionMetaData meta) {
		// Created through FunctionMetaData.getTransferable.
		super(meta);
	}

	/**
	 * getTransferDataFlavors => {FUNCTION_FLAVOR}.
	 * @return DataFlavors
	 */
	public DataFlavor[] getTransferDataFlavors() {
		//#UC START# *40CB48C802F4*
		DataFlavor[] ret = { FUNCTION_FLAVOR};
		// The only flavor offered. It is the same one FunctionManager.getDataFlavor reports.
		return ret;
		//#UC END# *40CB48C802F4*
	}
}
