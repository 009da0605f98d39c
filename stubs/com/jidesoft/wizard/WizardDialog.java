/*
 * Stand-in for com.jidesoft.wizard.WizardDialog of the commercial JIDE Components (no registry
 * serves it). A modal dialog walking through the pages of a PageList with Back, Next, Finish and
 * Cancel. A banner shows the current page's title and description; graphic pages show the default
 * graphic at the left. Before a page's own setupWizardButtons runs, Back is enabled except on the
 * first page, and Next or Finish is shown as the page is last or not. Next first fires PAGE_CLOSED
 * on the page it leaves; a page given to setNextPage (for example by that event's listener) is
 * then shown instead of the following one, once. Finish closes with RESULT_AFFIRMED, Cancel and
 * closing the window with RESULT_CANCELLED.
 */
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonListener;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.dialog.PageList;

/**
 * Puts each page of the list in a card keyed by its index and registers the dialog's button
 * listener on every page, so that button events from a page reach handleButtonEvent. Every page
 * change goes through showPage, which initializes the page, updates the banner and the graphic,
 * fires PAGE_OPENED, resets the buttons to the dialog's defaults and only then lets the page
 * adjust them.
 */
public class WizardDialog extends JDialog implements ButtonNames {
    public static final int RESULT_AFFIRMED = 0;
    public static final int RESULT_CANCELLED = -1;

    private PageList _pageList;
    private int _index = -1;
    private int _dialogResult = RESULT_CANCELLED;
    private Image _defaultGraphic;
    private AbstractDialogPage _nextPage;

    private JLabel _title = new JLabel();
    private JLabel _description = new JLabel();
    private JLabel _graphic = new JLabel();
    private JPanel _cards = new JPanel(new CardLayout());
    private Map<String, JButton> _buttons = new HashMap<String, JButton>();
    private ButtonListener _buttonListener = new ButtonListener() {
        public void buttonEventFired(ButtonEvent e) {
            handleButtonEvent(e);
        }
    };

    public WizardDialog(Frame owner, String title) {
        super(owner, title, true);
        JPanel banner = new JPanel(new BorderLayout(0, 2));
        banner.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        banner.setBackground(java.awt.Color.white);
        _title.setFont(_title.getFont().deriveFont(Font.BOLD));
        banner.add(_title, BorderLayout.NORTH);
        banner.add(_description, BorderLayout.CENTER);
        JPanel north = new JPanel(new BorderLayout());
        north.add(banner, BorderLayout.CENTER);
        north.add(new JSeparator(), BorderLayout.SOUTH);

        _graphic.setVerticalAlignment(SwingConstants.TOP);
        JPanel center = new JPanel(new BorderLayout());
        center.add(_graphic, BorderLayout.WEST);
        center.add(_cards, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        addButton(buttons, BACK, "< Back", new ActionListener() {
            public void actionPerformed(ActionEvent e) { showPage(_index - 1); }
        });
        addButton(buttons, NEXT, "Next >", new ActionListener() {
            public void actionPerformed(ActionEvent e) { next(); }
        });
        addButton(buttons, FINISH, "Finish", new ActionListener() {
            public void actionPerformed(ActionEvent e) { close(RESULT_AFFIRMED); }
        });
        addButton(buttons, CANCEL, "Cancel", new ActionListener() {
            public void actionPerformed(ActionEvent e) { close(RESULT_CANCELLED); }
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JSeparator(), BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                _dialogResult = RESULT_CANCELLED;
            }
        });
    }

    private void addButton(JPanel panel, String name, String text, ActionListener l) {
        JButton b = new JButton(text);
        b.setName(name);
        b.addActionListener(l);
        _buttons.put(name, b);
        panel.add(b);
    }

    private void close(int result) {
        _dialogResult = result;
        setVisible(false);
    }

    public int getDialogResult() {
        return _dialogResult;
    }

    public void setDialogResult(int result) {
        _dialogResult = result;
    }

    public void setDefaultGraphic(Image image) {
        _defaultGraphic = image;
        updateGraphic();
    }

    public Image getDefaultGraphic() {
        return _defaultGraphic;
    }

    public PageList getPageList() {
        return _pageList;
    }

    public void setPageList(PageList list) {
        _pageList = list;
        _cards.removeAll();
        for (int i = 0; i < list.getPageCount(); i++) {
            AbstractDialogPage page = list.getPage(i);
            page.removeButtonListener(_buttonListener);
            page.addButtonListener(_buttonListener);
            if (page instanceof AbstractWizardPage) {
                ((AbstractWizardPage) page).setOwner(this);
            }
            _cards.add(page, String.valueOf(i));
        }
        _index = -1;
        if (list.getPageCount() > 0) {
            showPage(0);
        }
    }

    public AbstractDialogPage getCurrentPage() {
        return _pageList == null || _index < 0 ? null : _pageList.getPage(_index);
    }

    /** The first page of the page list with the given title, or null. */
    public AbstractDialogPage getPageByTitle(String title) {
        for (int i = 0; _pageList != null && i < _pageList.getPageCount(); i++) {
            AbstractDialogPage page = _pageList.getPage(i);
            if (title != null && title.equals(page.getTitle())) {
                return page;
            }
        }
        return null;
    }

    /** The page the next press of Next shows, instead of the one after the current page. */
    public void setNextPage(AbstractDialogPage page) {
        _nextPage = page;
    }

    private void next() {
        AbstractDialogPage page = getCurrentPage();
        _nextPage = null;
        if (page != null) {
            page.firePageEvent(AbstractWizardPage.PAGE_CLOSED);
        }
        int index = _nextPage == null ? -1 : _pageList.getIndexOf(_nextPage);
        _nextPage = null;
        showPage(index >= 0 ? index : _index + 1);
    }

    private void showPage(int index) {
        if (_pageList == null || index < 0 || index >= _pageList.getPageCount()) {
            return;
        }
        _index = index;
        AbstractDialogPage page = _pageList.getPage(index);
        page.initialize();
        _pageList.setCurrentPage(page);
        _title.setText(page.getTitle());
        _description.setText(page.getDescription());
        ((CardLayout) _cards.getLayout()).show(_cards, String.valueOf(index));
        updateGraphic();
        page.firePageEvent(AbstractWizardPage.PAGE_OPENED);

        boolean last = index == _pageList.getPageCount() - 1;
        button(BACK).setEnabled(index > 0);
        button(NEXT).setVisible(!last);
        button(NEXT).setEnabled(!last);
        button(FINISH).setVisible(last);
        button(FINISH).setEnabled(true);
        getRootPane().setDefaultButton(last ? button(FINISH) : button(NEXT));
        if (page instanceof AbstractWizardPage) {
            ((AbstractWizardPage) page).setupWizardButtons();
        }
        page.focusDefaultFocusComponent();
    }

    private void updateGraphic() {
        AbstractDialogPage page = getCurrentPage();
        boolean show = _defaultGraphic != null && page instanceof GraphicWizardPage;
        _graphic.setIcon(show ? new ImageIcon(_defaultGraphic) : null);
        _graphic.setVisible(show);
    }

    private JButton button(String name) {
        return _buttons.get(name);
    }

    /** Applies a page's button event; codes of JIDE Common Layer are taken as well. */
    private void handleButtonEvent(ButtonEvent e) {
        JButton b = button(e.getButtonName());
        if (b == null) {
            return;
        }
        int id = e.getID();
        if (id >= ButtonEvent.BUTTON_EVENT_FIRST && id <= ButtonEvent.BUTTON_EVENT_LAST) {
            id += AbstractWizardPage.SHOW_BUTTON - ButtonEvent.SHOW_BUTTON;
        }
        switch (id) {
        case AbstractWizardPage.SHOW_BUTTON:
            b.setVisible(true);
            break;
        case AbstractWizardPage.HIDE_BUTTON:
            b.setVisible(false);
            break;
        case AbstractWizardPage.ENABLE_BUTTON:
            b.setEnabled(true);
            break;
        case AbstractWizardPage.DISABLE_BUTTON:
            b.setEnabled(false);
            break;
        case AbstractWizardPage.CHANGE_BUTTON_TEXT:
            b.setText(e.getUserObject());
            break;
        case AbstractWizardPage.SET_DEFAULT_BUTTON:
            getRootPane().setDefaultButton(b);
            break;
        default:
            break;
        }
    }
}
