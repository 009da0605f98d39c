/*
 * Adds keyboard shortcuts, size limits and initial focus to a JDialog. show() first fits the
 * window onto the screen through UIUtil and then, if an initial focus component is set, focuses it
 * once the window has opened. The root pane returned by createRootPane clamps each reshape to the
 * dialog's minimum and maximum sizes. It then resizes the dialog to match, using the decoration
 * offset it measured on its first reshape. Enter reaches the default button, and Escape and F1 are
 * bound on the root pane so that they click the cancel and help buttons through ButtonLink.
 */
package com.pelvonia.asteria.usutils.swing;

import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

public class DefaultDialog extends JDialog {

    public DefaultDialog( Frame owner ) {
        super( owner );
    }

    public DefaultDialog( Frame owner, String title ) {
        super( owner, title );
    }

    public DefaultDialog( Frame owner, String title, boolean modal ) {
        super( owner, title, modal );
    }

    public void setIconImage( ImageIcon icon ){
        // A null icon is passed on as a null image.
        this.setIconImage( icon != null ? icon.getImage() : null );
    }

    public void setIconImage( Image image ){
        ((Frame)getParent()).setIconImage( image );
    }

    public void show() {
        UIUtil.windowFitOntoScreen( this );
        if(initialFocusComponent != null)
            addWindowListener( new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    initialFocusComponent.requestFocus();
                }
            } );
        super.show();
    }

    // USE_PREFERRED_SIZE is a sentinel meaning "use the preferred size"
    protected Dimension getMinimumDialogSize() {
        // A null limit is returned as is, and MyRootPane then skips the minimum check.
        if(minimumSize != null && minimumSize == USE_PREFERRED_SIZE)
            return getPreferredSize();
        else
            return minimumSize;
    }

    public void setMinimumDialogSize( Dimension d ) {
        minimumSize = d;
    }

    protected Dimension getMaximumDialogSize() {
        // As with the minimum, a null limit means MyRootPane does no maximum clamping.
        if(maximumSize != null && maximumSize == USE_PREFERRED_SIZE)
            return getPreferredSize();
        else
            return maximumSize;
    }

    public void setMaximumDialogSize( Dimension d ) {
        maximumSize = d;
    }

    /**
     * Walks the component tree depth first, so buttons nested inside panels are also made
     * non-default-capable.
     */
    private void disableDefaults( Container container) {
        Component[] components = container.getComponents();
        if(components != null) {
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof JButton) {
                    ((JButton) components[i]).setDefaultCapable( false );
                }
                if (components[i] instanceof Container) {
                    this.disableDefaults((Container) components[i]);
                }
            }
        }
    }

    public void setDefaultButton(JButton button) {
        if(button != null) {
            // Clearing every button first leaves the given button as the only default-capable one
            // in the dialog.
            this.disableDefaults( this );
            button.setDefaultCapable( true );
            this.getRootPane().setDefaultButton( button );
            // drop Enter from the shared text field keymap so it reaches the default button
            KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            JTextField field = new JTextField();
            Keymap input = field.getKeymap();
            input.removeKeyStrokeBinding(key);
        }
    }

    public void setCancelButton(JButton button) {
        ButtonLink buttonLink = new ButtonLink(button);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work from whichever child has focus, and
        // doClick runs the button's own listeners.
        this.getRootPane().registerKeyboardAction(buttonLink, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public void setHelpButton(JButton button) {
        ButtonLink buttonLink = new ButtonLink(button);
        this.getRootPane().registerKeyboardAction(buttonLink, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    private void centerOnScreen() {
        Rectangle screen=new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
        Dimension fs = getSize();
        // Centres the dialog on the full screen size: for example, a 400x300 dialog on a 1920x1080
        // screen is placed at (760, 390).
        setLocation(screen.x+(screen.width-fs.width)/2,screen.y+(screen.height-fs.height)/2);
    }

    protected JRootPane createRootPane() {
        return new MyRootPane( this );
    }

    // Root pane that keeps the dialog within its minimum and maximum sizes
    class MyRootPane extends JRootPane {
        private DefaultDialog dialog;
        // difference between dialog size and root pane size (decorations)
        private int dx;
        /**
         * Both offsets start at -1, which marks that they have not yet been measured.
         */
        private int dy;

        public MyRootPane( DefaultDialog dlg ) {
            dialog = dlg;
            dx = dy = -1;
        }

        public void reshape(int x,int y,int w,int h) {
            if( !isResizable() )
                super.reshape( x, y, w, h );

            Dimension minimum = dialog.getMinimumDialogSize();
            Dimension maximum = dialog.getMaximumDialogSize();
            Dimension old = dialog.getSize();

            // On the first reshape the offset between dialog and root pane is recorded: for
            // example, a 410x330 dialog with a 400x300 pane gives dx=10 and dy=30.
            if( dx == -1 ) {
                dx = old.width - w;
                dy = old.height - h;
            }

            // Each axis is clamped on its own. With a minimum of 300x200, a request of 250x250
            // becomes 300x250.
            if( minimum != null &&
                (w < minimum.width || h < minimum.height) ) {
                if( w < minimum.width )
                    w = minimum.width;
                if( h < minimum.height )
                    h = minimum.height;
            }
            if( maximum != null &&
                (w > maximum.width || h > maximum.height) ) {
                if( w > maximum.width )
                    w = maximum.width;
                if( h > maximum.height )
                    h = maximum.height;
            }

            super.reshape( x, y, w, h );
            // The dialog follows the clamped pane size plus the recorded offset, for example
            // 300+10 by 250+30.
            dialog.setSize( w + dx, h + dy );
        }

    }

    /**
     * Forwards a key-binding action to a button as a programmatic click, so the key behaves
     * exactly like pressing the button.
     */
    protected class ButtonLink implements ActionListener {
        private JButton button;

        protected ButtonLink(JButton button) {
            this.button = button;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            button.doClick();
        }

    }

    public Component getInitialFocusComponent() {
        return initialFocusComponent;
    }

    public void setInitialFocusComponent( Component component ) {
        initialFocusComponent = component;
    }

    /**
     * When this is null, show() adds no focus listener.
     */
    private Component initialFocusComponent;
    private Dimension minimumSize;
    private Dimension maximumSize;

    /**
     * The getters compare against this by identity, so only this instance means "use preferred
     * size"; a separately created Dimension(-1, -1) is used as a literal limit.
     */
    public final static Dimension USE_PREFERRED_SIZE = new Dimension( -1, -1 );

}
