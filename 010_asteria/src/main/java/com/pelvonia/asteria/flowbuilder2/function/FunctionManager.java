package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;

import java.awt.datatransfer.DataFlavor;

/**
 * ファンクションの各オブジェクトを管理するクラスです。
 */
public class FunctionManager extends BaseObjectManager {
	/**
	 * サブファンクションの名称です。
	 */
	public static final String NAME_SUBFUNCTION = "SubFunction";

	/**
	 * Function機能のSingleton
	 */
	private static FunctionManager INSTANCE;
	
	/**
	 * マネージャを設定します。
	 * @param fm マネージャ
	 */
	public static void setInstance(FunctionManager fm) {
		// There is one shared instance. Until it is set, getInstance returns null, and
		// FunctionParser then builds a read-only substitute function.
		INSTANCE = fm;
	}
	
	/**
	 * マネージャを取得します。
	 * @return マネージャ
	 */
	public static FunctionManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * マネージャを生成します。
	 */
	public FunctionManager() {
		super("Function");
	}

	/**
	 * getDataFlavor => FunctionTransferable.FUNCTION_FLAVOR
	 *
	 * @see com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager#getDataFlavor() 
	 */
	public DataFlavor getDataFlavor() {
		//#UC START# *40CB4E480208* 
		return FunctionTransferable.FUNCTION_FLAVOR;
		//#UC END# *40CB4E480208*
	}

	/**
	 * 指定した名称のメタ情報からFunctionを生成します。
	 * @param name 名称
	 * @return Function。メタ情報が存在しない場合はnull
	 */
	public Function newInstance(String name) {
		//#UC START# *40E1DB0F038F*
		FunctionMetaData meta = (FunctionMetaData)getMetaData(name);
		// An unknown name gives null rather than an exception, so callers must check the result.
		return meta == null ? null : (Function)meta.newInstance();
		//#UC END# *40E1DB0F038F*
	}
}
