/*
 * Looks up a localized message by numeric code from the shared TableauResource instance.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowlibrary2.component.tableau.resource.TableauResource;

public class PluginUI implements PluginBase {

    public static String getResource(int code) {
        return TableauResource.getInstance().getMessage(code);
    }
}
