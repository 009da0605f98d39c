/*
 * Stand-in for com.jidesoft.wizard.GraphicWizardPage of the commercial JIDE Components (no
 * registry serves it). A DefaultWizardPage shown by the WizardDialog with the dialog's default
 * graphic at its left.
 */
package com.jidesoft.wizard;

import javax.swing.Icon;

public class GraphicWizardPage extends DefaultWizardPage {
    public GraphicWizardPage(String title) {
        super(title);
    }

    public GraphicWizardPage(String title, String description) {
        super(title, description);
    }

    public GraphicWizardPage(String title, String description, Icon icon) {
        super(title, description, icon);
    }
}
