/*
 * Base Swing panel for one trigger kind's settings. Subclasses load a Trigger into their fields,
 * build a Trigger back from them, and attach to or detach from a TriggerTablePane. The base class
 * holds the controller and an integer mode that callers set and read.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class AbstractTriggerPanel extends JPanel {
	protected TriggerSettingController _ctrl;
    private int _mode;

    public AbstractTriggerPanel(LayoutManager layout) {
        super(layout);
    }

    public void setController(TriggerSettingController ctrl) {
        _ctrl = ctrl;
    }
    public TriggerSettingController getController() {
        return _ctrl;
    }

    public abstract void setTrigger(Trigger trigger);
    public abstract Trigger createTrigger() throws TriggerException;

    public abstract void setup(TriggerTablePane panel);
    public abstract ProjectComponentSet getMainFlowField();
    public abstract void cleanup(TriggerTablePane panel);

    /**
     * Defaults are that setup is allowed and parameter editing is not supported, with nothing to
     * stop; subclasses override these to change that.
     */
    public boolean canSetup() {
        return true;
    }
    public boolean isParamSupported() {
        return false;
    }
    public void stopParamEditing() {
    }

    /**
     * Adds each component of the set to this panel in array order, rather than adding the set as
     * one component.
     */
    protected void add(ProjectComponentSet pcs) {
        Component[] components = pcs.getComponents();
        for (int i = 0; i < components.length; i++) {
            add(components[i]);
        }
    }

    public int getMode() {
        return _mode;
    }
    public void setMode(int mode) {
        _mode = mode;
    }
}
