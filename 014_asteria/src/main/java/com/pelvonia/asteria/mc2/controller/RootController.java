/*
 * Renders the root page without the envelope.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.servlet.ControllerBase;

public class RootController extends ControllerBase {

	public void index() {
		setNeedsEnvelope(false);
	}
}
