/*
 * Registers the SOAP trigger type under the key "soap", together with a SOAPPanel as its editor,
 * its table columns, icons, mnemonic, name prefix and license string. Columns shared with other
 * types reuse the renderer the base class returns for the same label. SOAP-specific columns use
 * anonymous renderers that cast each row object to SOAPTrigger. The license string is looked up by
 * the same type key and falls back to a fixed plan when the lookup fails.
 */
package com.pelvonia.asteria.tm.trigger.soap;

import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.TriggerType;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class SOAPTriggerType extends TriggerType {
    private static final String ICON_FILENAME = "soaptrigger24.png";
    /**
     * Icons are loaded once at class initialization and shared by all instances; the large icon's
     * file name is also exposed through getIconFileName.
     */
    private static final Icon LARGE_ICON = IconConstants.getImageIcon(ICON_FILENAME);
    private static final Icon SMALL_ICON = IconConstants.getImageIcon("soaptrigger16.png");

    /**
     * Key for this trigger type, passed to the base class and used for the license lookup.
     */
    public static final String TYPE = "soap";

    /**
     * Each instance creates its own SOAPPanel; the calls below register the columns in the order
     * shown.
     */
    public SOAPTriggerType() {
        super(TYPE, new SOAPPanel());

        setName(UI.SOAP_TRIGGER_NAME);
        setShortName(UI.SOAP_TRIGGER_SHORTNAME);

        registerColumnRenderer(UI.LABEL_NAME, getColumnRenderer(UI.LABEL_NAME), true);
        // The summary shows the URI in braces followed by the operation name.
        registerColumnRenderer(
                UI.LABEL_SUMMARY,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        // Capacity is the two string lengths plus 3 for the brace pair and the
                        // space; URI urn:x with operation add gives {urn:x} add, which is 11
                        // characters.
                        StringBuffer buf =
                                new StringBuffer(
                                        st.getTargetObjectURI().length()
                                                + st.getOperationName().length()
                                                + 3);
                        buf.append('{')
                                .append(st.getTargetObjectURI())
                                .append("} ")
                                .append(st.getOperationName());
                        return buf.toString();
                    }
                },
                true);
        registerColumnRenderer(
                UI.LABEL_SOAP_TARGETOBJECTURI,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        return st.getTargetObjectURI();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_SOAP_OPERATION,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        return st.getOperationName();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_SOAP_ENDPOINT,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        return st.getEndpoint();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_SOAP_STYLE,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        return st.getStyle();
                    }
                },
                false);
        registerColumnRenderer(
                UI.LABEL_SOAP_USE,
                new ConfigurableColumnInfo.ColumnRenderer() {
                    public Object getColumn(Object t) {
                        SOAPTrigger st = (SOAPTrigger) t;
                        return st.getUse();
                    }
                },
                false);
        registerColumnRenderer(UI.LABEL_FLOW, getColumnRenderer(UI.LABEL_FLOW), true);
        registerColumnRenderer(UI.LABEL_STATUS, getColumnRenderer(UI.LABEL_STATUS), true);
        registerColumnRenderer(UI.LABEL_EXEC_COUNT, getColumnRenderer(UI.LABEL_EXEC_COUNT), true);
        registerColumnRenderer(UI.LABEL_LAST_EXEC, getColumnRenderer(UI.LABEL_LAST_EXEC), true);
        registerColumnRenderer(UI.LABEL_EXEC_MODE, getColumnRenderer(UI.LABEL_EXEC_MODE), true);
        registerColumnRenderer(UI.LABEL_EXEC_USER, getColumnRenderer(UI.LABEL_EXEC_USER), true);
        registerColumnRenderer(UI.LABEL_DESCRIPTION, getColumnRenderer(UI.LABEL_DESCRIPTION), true);
    }

    /**
     * There is nothing to reload for this type.
     */
    public void refresh() {}

    public int getMnemonicKey() {
        return KeyEvent.VK_S;
    }

    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    public Icon getLargeIcon() {
        return LARGE_ICON;
    }

    public String getShortDescription() {
        return UI.TOOLTIP_NEW_SOAP_TRIGGER;
    }

    public String getNamePrefix() {
        return "SOAP";
    }

    public String getIconFileName() {
        return ICON_FILENAME;
    }

    /**
     * Any exception while getting the provider or the string yields plan-standard; this includes a
     * null provider, whose call throws a NullPointerException that the catch also takes.
     */
    public String getLicenseString() {
        try {
            TriggerLicenseProvider provider = getLicenseProvider();
            return provider.getLicenseString(TYPE);
        } catch (Exception e) {
            // ライセンス情報を取得できない場合は standard とする
            return "plan-standard";
        }
    }
}
