/*
 * A temporary EndResponseComponent that the handlers build with a fixed stream, which it returns
 * as its input instead of reading one. Two setters write its inherited ExceptionReturn and
 * ReturnValue properties.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowlibrary2.component.control.EndResponseComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.ExceptionReturnProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * 実行が途中で終了するEndResponseComponentの特殊クラス。
 * 	Ignore等、内部Exceptionハンドリングによる途中終了専用
 * IgnoreThrough,IgnoreReturnWithStreamで利用
 */
class TempEndResponseComponent extends EndResponseComponent	{

	private StreamDataObject		_is;
	
	public TempEndResponseComponent(String handlerName, StreamDataObject is)		{
		super(handlerName);
		_is = is;
	}
	public boolean isTemporary()	{	return true;	}
	
	//コンストラクタで渡されたストリームを入力ストリームとして返す
	protected StreamDataObject getInputStream()	{	return _is;	}
	
	public void setExceptionReturn(String s)	throws PropertyException	{
		// The cast assumes the inherited property of this name is an ExceptionReturnProperty;
		// setString is declared to throw PropertyException, and this method passes it on.
		ExceptionReturnProperty	erp = (ExceptionReturnProperty)getProperty("ExceptionReturn");
		erp.setString(s);
	}

	public void setReturnValue(String s)	{
		// Unlike setExceptionReturn, this writes through setValue and declares no checked
		// exception.
		StringProperty	rvp = (StringProperty)getProperty("ReturnValue");
		rvp.setValue(s);
	}

}
