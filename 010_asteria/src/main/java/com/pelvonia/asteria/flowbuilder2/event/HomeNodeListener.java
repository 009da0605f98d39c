/*
 * Receives HomeNodeEvent notifications for connect, disconnect and refresh; HomeNodeAdapter gives
 * empty versions of all three.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface HomeNodeListener extends EventListener {
	/** 接続 */
	void connected(HomeNodeEvent e);
	
	/** 切断 */
	void disconnected(HomeNodeEvent e);

	/** リフレッシュ */
	void refreshed(HomeNodeEvent e);
}
