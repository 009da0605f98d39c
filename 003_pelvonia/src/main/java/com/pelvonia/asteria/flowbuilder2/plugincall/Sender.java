/*
 * Base class for callers of a plugin. createRequest builds a PluginRequest for the context's
 * component name, with the method name in "method.name". send passes that request to
 * PluginUtil.pluginCall and returns its response. The context is fixed at construction.
 */
package com.pelvonia.asteria.flowbuilder2.plugincall;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.io.IOException;

/**
 * プラグインャ`ルのコ`ルバックを行う基底器
 */
public abstract class Sender {

	protected Context _context = null;

/**
 * コンテキストを指定して{@linkplain Sender}クラスをイニシャライズする。
 * @param context コンテキスト
 */
	public Sender(Context context){
		_context = context;
	}

	protected final PluginResponse send(PluginRequest request) throws IOException{
		return PluginUtil.pluginCall(request);
	}

	protected final PluginRequest createRequest(String method){
		PluginRequest request = new PluginRequest(_context.getComponentName());
		request.setParamString("method.name",method);
		return request;
	}

	protected final Context getContext(){
		return _context;
	}

}
