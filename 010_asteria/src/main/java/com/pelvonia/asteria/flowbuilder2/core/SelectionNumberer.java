/*
 * Numbers the link lines on the connectors of a single selected object, so the order of links on
 * each connector is visible. It listens to a Selection. When exactly one object and nothing else
 * is selected, it registers as a change listener on that object. It then relabels that object's
 * links on every selection or object change. Before switching objects, it strips the labels from
 * the previous object's links. Label colors for input and output connectors are read from the UI
 * profile, defaulting to white on blue and white on red.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionListener;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.line.LinkLine;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectionNumberer implements SelectionListener, ChangeListener {

    private static final Color IN_FOREGROUND;
    private static final Color IN_BACKGROUND;

    private static final Color OUT_FOREGROUND;
    private static final Color OUT_BACKGROUND;

    static {

        // Colors are read once when the class loads, so later profile changes don't reach them.
        UserProfile profile = UIProfile.getInstance();

        IN_FOREGROUND = ParserUtil.strToColor(profile.getString("Link.number.foreground.in"), Color.WHITE);
        IN_BACKGROUND = ParserUtil.strToColor(profile.getString("Link.number.background.in"), Color.BLUE);

        OUT_FOREGROUND = ParserUtil.strToColor(profile.getString("Link.number.foreground.out"), Color.WHITE);
        OUT_BACKGROUND = ParserUtil.strToColor(profile.getString("Link.number.background.out"), Color.RED);
    }

    /**
     * The object whose links are labelled and on which this instance is registered as a change
     * listener; null when there is none.
     */
    private BaseObject _obj = null;

    public void selectionChanged(SelectionEvent e) {

        Selection sel = e.getSelection();
        BaseObject obj = null;

        // Any mixed or larger selection passes null and clears the numbering. For example, one
        // object plus one link gives size 2.
        if (sel.size() == 1 && sel.getObjectCount() == 1) {
            obj = sel.getObject(0);
        }

        setSelectedObject(obj);
    }

    public void setSelectedObject(BaseObject obj) {

        // Reselecting the same object does nothing, which avoids registering the listener twice.
        if (_obj == obj) return;

        if (_obj != null) {

            _obj.removeChangeListener(this);

            Iterator it = _obj.getConnectors();

            while (it.hasNext()) {

                Connector con = (Connector)it.next();

                for (int i=0; i<con.getLinkCount(); i++) {
                    // Strips labels from every link of the old object's connectors, whether or not
                    // they were numbered.
                    con.getLink(i).getLinkLine().setLabel(null);
                }
            }
        }

        _obj = obj;

        if (_obj != null) {
            _obj.addChangeListener(this);
        }

        update();
    }

    public void stateChanged(ChangeEvent e) {
        update();
    }

    public void update() {

        if (_obj != null) {

            Iterator it = _obj.getConnectors();

            while (it.hasNext()) {

                Connector con = (Connector)it.next();

                if (this.isLabelTarget(con)) {

                    for (int i=0; i<con.getLinkCount(); i++) {

                        Link link = con.getLink(i);

                        // The number comes from the connector's helper index when it has one,
                        // otherwise from the link's position. For example, the link at position 0
                        // with no helper index gets the label "1".
                        int idx = con.getHelperIndexOf(link);
                        if (idx == -1) idx = i;

                        LinkLine line = link.getLinkLine();
                        LinkLine.Label label = new LinkLine.Label(Integer.toString(idx + 1));

                        Color fc = con.isInputConnector() ? IN_FOREGROUND : OUT_FOREGROUND;
                        Color bc = con.isInputConnector() ? IN_BACKGROUND : OUT_BACKGROUND;

                        label.setForeground(fc);
                        label.setBackground(bc);

                        line.setLabel(label);
                    }
                }
                else if (con.getLinkCount() < 2) {

                    for (int i=0; i<con.getLinkCount(); i++) {
                        con.getLink(i).getLinkLine().setLabel(null);
                    }
                }
            }
        }
    }

    private boolean isLabelTarget(Connector con) {

        // Numbering needs at least two links. Input connectors are always numbered; output
        // connectors are numbered only when their owner is not a Function.
        if (con.getLinkCount() < 2) {
            return false;
        }
        else if (con.isInputConnector()) {
            return true;
        }
        else {
            return !(con.getOwnerObject() instanceof Function);
        }
    }
}
