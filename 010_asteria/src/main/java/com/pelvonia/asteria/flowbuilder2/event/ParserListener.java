/*
 * Receives parser messages, split by severity into warnings and errors.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

/**
 * 解析用リスナーインタフェース
 */
public interface ParserListener extends EventListener {
	void onWarning(ParserEvent e);
	
	void onError(ParserEvent e);
}
