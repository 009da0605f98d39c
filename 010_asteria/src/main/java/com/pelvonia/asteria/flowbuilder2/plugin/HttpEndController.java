/*
 * Watches an HTTP end component's status-code property and switches the component between its
 * normal and redirect forms when the value moves into or out of the 30x range. Each switch changes
 * the icon and shows or hides the Location property.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;

public class HttpEndController
    implements PropertyChangeListener
{
    private static final String DEFAULT_ICON = "HttpEnd.png";
    private static final String REDIRECT_ICON = "HttpRedirect.png";

    /**
     * True for a string of at least three characters that starts with "30": "302" and "300x" pass,
     * while "30", "200" and null do not.
     */
    private static boolean is30X(String value) {
        return value!=null && value.length()>=3 && value.startsWith("30");
    }

    public void propertyChanging(PropertyChangeEvent e) {
    }

    public void propertyChanged(PropertyChangeEvent e) {
        // 値が変化したか
        boolean bOld = is30X((String)e.getOldValue());
        boolean bNew = is30X((String)e.getNewValue());
        // Nothing changes when both values fall on the same side, for example "301" to "302".
        if( bOld==bNew ) return;

        Component component = (Component)e.getProperty().getOwner();

        // アイコンを変更
        try {
            component.setIcon(bNew ? REDIRECT_ICON : DEFAULT_ICON);
        } catch (PropertyException ex) {
        }

        // Location の表示を切替
        Property locationProp = component.getProperty("Location");
        if( locationProp!=null ) {
            locationProp.setVisible(bNew);
            component.fireStructureChanged();
        }
    }
}
