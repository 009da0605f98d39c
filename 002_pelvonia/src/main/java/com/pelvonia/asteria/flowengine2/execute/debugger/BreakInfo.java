package com.pelvonia.asteria.flowengine2.execute.debugger;

import java.io.Serializable;

/**
 * ブレークポイントとウォッチの親クラス 
 */
public abstract class BreakInfo implements Serializable {
	
	/**
	* コンストラクタ
	* @param id そのタイプのブレークポイントやウォッチを区別するIDを
	* 				適切に設計すること。
	* 　　　			（ブレークポイントではフローエンジンで一意にユニークなFlowIDの各項目、
	*				   ウォッチではユニークな名前など）。
	*/
	public BreakInfo(String id)
	{
		_id = id;
	}

	/**
	 * IDの取得 
	 * @return id
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * 有効か無効かの取得 
	 * @return 有効ならtrue
	 */
	public boolean isEnabled()
	{
		return _bEnabled;
	}
	
	/**
	 * 有効・無効の設定
	 * @param b	有効にするならtrue, 無効にするならfalse
	 */
	public void setEnabled(boolean b)
	{
		_bEnabled = b;
	}

	/**
	 * The id is fixed at construction and has no setter. Subclasses prefix it with their kind, so
	 * a watch and a breakpoint can share a name without sharing an id.
	 */
	private String	_id;
	/**
	 * New entries start enabled.
	 */
	private boolean	_bEnabled = true;

	static final long serialVersionUID = 4729077111164719948L;

}
