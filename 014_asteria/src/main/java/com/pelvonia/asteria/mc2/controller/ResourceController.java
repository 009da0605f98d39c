/*
 * Publishes the UI message resources for the request locale as JavaScript variable declarations,
 * without requiring authentication or the envelope.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.UiResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceController extends ControllerBase {
	@Override
	public boolean isRequireAuthentication() {
		return false;
	}

	public void resource() {
		setNeedsEnvelope(false);

		List<String> resourceStrings = new ArrayList<>();

		Map<String, String> resources = UiResourceManager.getInstance().getResource(getLocale());

		for (String key : resources.keySet()) {
			StringBuilder sb = new StringBuilder();
			// Escapes double quotes so each message fits inside a JavaScript string literal, e.g.
			// say "hi" becomes say \"hi\".
			String message = resources.get(key).replaceAll("\"", "\\\\\"");
			// Each entry becomes a line of the form var key = "message"; for the template to emit
			// as script.
			sb.append("var ").append(key).append(" = \"").append(message).append("\";");
			resourceStrings.add(sb.toString());
		}

		store("resources", resourceStrings);
	}
}
