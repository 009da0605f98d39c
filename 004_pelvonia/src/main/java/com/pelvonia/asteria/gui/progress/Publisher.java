/*
 * Receives progress percentages with optional text, and dialog messages, from a running task.
 */
package com.pelvonia.asteria.gui.progress;

public interface Publisher
{
	void call(int progress);
	void call(int progress, String text);
	void dialogMessage(String str);
}
