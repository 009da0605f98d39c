/*
 * Stand-in for com.jidesoft.wizard.AbstractWizardPage of the commercial JIDE Components (no
 * registry serves it). A page of a WizardDialog, built on the open dialog page of JIDE Common
 * Layer. The content is built once, by initContentPane, when the dialog first shows the page.
 * setupWizardButtons runs each time the page is shown, after the dialog's own button defaults, and
 * may change them through fireButtonEvent with the codes below (the event codes of the JIDE release
 * the callers were built against).
 */
package com.jidesoft.wizard;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.jidesoft.dialog.AbstractDialogPage;

public abstract class AbstractWizardPage extends AbstractDialogPage {
    public static final int SHOW_BUTTON = 6999;
    public static final int HIDE_BUTTON = 7000;
    public static final int ENABLE_BUTTON = 7001;
    public static final int DISABLE_BUTTON = 7002;
    public static final int CHANGE_BUTTON_TEXT = 7003;
    public static final int SET_DEFAULT_BUTTON = 7007;
    /** Page event fired each time the dialog shows the page. */
    public static final int PAGE_OPENED = 7099;
    /** Page event fired when Next leaves the page, before the next page is chosen. */
    public static final int PAGE_CLOSED = 7101;

    private WizardDialog _owner;

    protected AbstractWizardPage(String title) {
        super(title);
    }

    protected AbstractWizardPage(String title, String description) {
        super(title, description);
    }

    protected AbstractWizardPage(String title, String description, Icon icon) {
        super(title, description, icon);
    }

    public WizardDialog getOwner() {
        return _owner;
    }

    void setOwner(WizardDialog owner) {
        _owner = owner;
    }

    public void lazyInitialize() {
        setLayout(new BorderLayout());
        add(createContentPane(), BorderLayout.CENTER);
        initContentPane();
    }

    /** The panel the page's items go in. */
    protected abstract JComponent createContentPane();

    /** Adds the page's items; called once, when the page is first shown. */
    protected void initContentPane() {
    }

    /** Changes the dialog's buttons for this page; the dialog's defaults stay unless changed. */
    public void setupWizardButtons() {
    }
}
