/*
 * Wizard page that collects the object's name, display name, icon file, category and tooltip, and
 * merge writes them into the model. The NEXT button follows the name field: the document listener
 * and setupWizardButtons both fire 7002 for an empty name and 7001 otherwise, so the state is
 * right while typing and whenever the page sets up its buttons again.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.gui.util.TextHandler;
import com.jidesoft.wizard.IconMultilinePanel;
import com.jidesoft.wizard.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class BasicPage extends AbstractPage
{
    private JTextField _txtName;
    private JTextField _txtDisplayName;
    private JTextField _txtIconFile;
    private JComboBox _cmbCat;
    private JTextField _txtTooltip;

    public BasicPage( String type, String[] categories, MapWrapper msgMap )
    {
        super( msgMap.getString( 1 ),
               type,
               msgMap );

        _txtName = new JTextField();
        _txtName.getDocument().addDocumentListener( new TextHandler()
            {
                public void textChanged( String str )
                {
                    if( str.length() == 0 )
                    {
                        fireButtonEvent( 7002, "NEXT" );
                    }
                    else
                    {
                        fireButtonEvent( 7001, "NEXT" );
                    }
                }
            } );
        _txtDisplayName = new JTextField();
        _txtIconFile = new JTextField( 20 );
        // Not editable, so only the file chooser fills this field.
        _txtIconFile.setEditable( false );

        _cmbCat = new JComboBox( categories );
        // Editable, so a category the user types that is not in the list is also what
        // getSelectedItem returns in merge.
        _cmbCat.setEditable( true );

        _txtTooltip = new JTextField();
    }

    /**
     * Does not call the base version; the name-based NEXT event comes last so it follows the fixed
     * 7007 event on NEXT fired just before.
     */
    public void setupWizardButtons()
    {
        fireButtonEvent( 7002, "BACK" );
        fireButtonEvent( 7000, "FINISH" );
        fireButtonEvent( 7007, "NEXT" );

        String str = _txtName.getText();

        if( str.length() == 0 )
        {
            fireButtonEvent( 7002, "NEXT" );
        }
        else
        {
            fireButtonEvent( 7001, "NEXT" );
        }
    }

    protected JComponent createDefaultConentPane()
    {
        // Sets the shared "Wizard.gap" style to 10 only while the base class builds the pane, then
        // restores the earlier value so pages built later keep their own gap.
        String key = "Wizard.gap";
        int n = WizardStyle.getInt( key );
        WizardStyle.put( key, new Integer( 10 ) );

        JComponent ret = super.createDefaultConentPane();

        WizardStyle.put( key, new Integer( n ) );

        return ret;
    }

    protected void initContentPane()
    {
        addText( getMessage( 2 ) );
        addComponent( _txtName );

        addText( getMessage( 3 ) );
        addComponent( _txtDisplayName );

        // The icon label starts with a placeholder icon and is updated when a file is chosen.
        IconMultilinePanel lblIcon = new IconMultilinePanel( IconConstants.UNKNOWN_OBJECT, getMessage( 4 ) );
        addComponent( lblIcon );

        JPanel pnlIcon = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        pnlIcon.setBackground( getBackground() );

        JButton btnRef = new JButton( UI.LABEL_REFERENCE );
        btnRef.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    JFileChooser chooser = FileChooserUtil.getInstance();
                    FileFilter filter = new FileFilterImpl( "png files", ".png" );
                    chooser.addChoosableFileFilter( filter );
                    chooser.setFileFilter( filter );
                    int r = chooser.showOpenDialog( BasicPage.this );

                    if( r != JFileChooser.APPROVE_OPTION )
                    {
                        return;
                    }

                    // Remembers the chooser's directory in FileChooserUtil, which ClassPage and
                    // BuildPage use as the starting folder of their folder choosers.
                    FileChooserUtil.setCurrentDirectory( chooser.getCurrentDirectory() );

                    try
                    {
                        File f = chooser.getSelectedFile();

                        // Relies on the panel's first child being a JLabel; anything else throws
                        // ClassCastException here.
                        JLabel l = (JLabel)lblIcon.getComponent( 0 );
                        l.setIcon( new ImageIcon( f.toURL() ) );

                        // If getCanonicalPath throws, the icon above has already changed but the
                        // path field keeps its old text; the error is shown in a dialog.
                        _txtIconFile.setText( f.getCanonicalPath() );
                    }
                    catch( IOException ex )
                    {
                        MessageDialog.showError( ex );
                    }
                }
            } );

        pnlIcon.add( _txtIconFile );
        pnlIcon.add( btnRef );

        addComponent( pnlIcon );

        addText( getMessage( 5 ) );
        addComponent( _cmbCat );

        addText( getMessage( 6 ) );
        addComponent( _txtTooltip );
    }

    public void merge( BaseObjectBuilder model )
    {
        model.setName( _txtName.getText() );
        model.setDisplayName( _txtDisplayName.getText() );

        String iconFilename = _txtIconFile.getText();

        // The icon is set only for a non-empty path to an existing file; otherwise the model keeps
        // whatever icon it had.
        if( iconFilename != null && iconFilename.length() > 0 )
        {
            File f = new File( iconFilename );

            if( f.exists() )
            {
                model.setIconFile( f );
            }
        }

        model.setCategory( (String)_cmbCat.getSelectedItem() );
        model.setTooltip( _txtTooltip.getText() );
    }
}
