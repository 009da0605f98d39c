/*
 * A wizard page that remembers whether it is the first and whether it is the last page of a
 * sequence. When asked to set up its buttons, it fires a fixed series of button events whose codes
 * and button names depend on those two flags.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.jidesoft.wizard.GraphicWizardPage;

public class WizardPage extends GraphicWizardPage
{
    private boolean _bFirst = false;
    private boolean _bLast  = false;

    public WizardPage(String title, String desc, boolean bFirst, boolean bLast)
    {
        super(title, desc);
        _bFirst = bFirst;
        _bLast = bLast;
    }

    public boolean isFirst()
    {
        return _bFirst;
    }

    public boolean isLast()
    {
        return _bLast;
    }

    /**
     * The flags are set only in the constructor, so each page always fires the same sequence. The
     * back-button event is chosen first, then four more events.
     */
    public void setupWizardButtons()
    {
        if(_bFirst) {
            fireButtonEvent(7002, "BACK");
        }else{
            fireButtonEvent(7001, "BACK");
        }

        // On the last page the four events pair the codes with NEXT and FINISH in the reverse way
        // from other pages.
        if(_bLast) {
            fireButtonEvent(7000, "NEXT");
            fireButtonEvent(6999, "FINISH");
            fireButtonEvent(7001, "FINISH");
            fireButtonEvent(7007, "FINISH");
        }else{
            fireButtonEvent(7000, "FINISH");
            fireButtonEvent(6999, "NEXT");
            fireButtonEvent(7001, "NEXT");
            fireButtonEvent(7007, "NEXT");
        }
    }
}
