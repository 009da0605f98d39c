/*
 * Wizard page for packaging options: whether to build a jar file, its name and version, whether to
 * build right away, and a home directory that is stored through SDKUtil. calcEnabled ties the
 * controls together and runs on each jar-name edit, each toggle of the build-file box and each
 * button setup. merge writes to the model only when the build-file box is checked.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.gui.util.TextHandler;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.swing.FolderChooser;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BuildPage extends AbstractPage
{
    private JCheckBox _chkBuildFile;
    private JTextField _txtJarName;
    private JNumberField _txtVersion;
    private JCheckBox _chkBuildNow;
    private JTextField _txtAsteriaHome;

    public BuildPage( String type, MapWrapper msgMap )
    {
        super( msgMap.getString( 51 ),
               type,
               msgMap );

        _chkBuildFile = new JCheckBox( getMessage( 14 ), true );
        _chkBuildFile.setBackground( getBackground() );
        _txtJarName = new JTextField();
        // Starts at 1.0 and accepts decimal but not negative values.
        _txtVersion = new JNumberField( 1.0 );
        _txtVersion.setAllowDouble( true );
        _txtVersion.setAllowNegative( false );
        TextHandler th = new TextHandler()
        {
            public void textChanged( String str )
            {
                calcEnabled();
            }
        };
        _txtJarName.getDocument().addDocumentListener( th );

        _chkBuildNow = new JCheckBox( getMessage( 53 ), true );
        _chkBuildNow.setBackground( getBackground() );

        // Without ANT_HOME the build-now box starts unchecked and disabled.
        if( !isAntEnabled() )
        {
            _chkBuildNow.setSelected( false );
            _chkBuildNow.setEnabled( false );
        }

        _chkBuildFile.addItemListener( new ItemListener()
            {
                public void itemStateChanged( ItemEvent e )
                {
                    calcEnabled();
                }
            } );

        _txtAsteriaHome = new JTextField( 20 );

        if( SDKUtil.getAsteriaHome() != null )
        {
            _txtAsteriaHome.setText( SDKUtil.getAsteriaHome() );
        }
    }

    /**
     * Reads the environment on each call; any value, even an empty one, counts as set.
     */
    private static boolean isAntEnabled()
    {
        return System.getenv( "ANT_HOME" ) != null;
    }

    public void setupWizardButtons()
    {
        // The base events run first and this page's events after them, and calcEnabled comes last
        // so the final FINISH event matches the current fields.
        super.setupWizardButtons();

        fireButtonEvent( 7001, "BACK" );
        fireButtonEvent( 7000, "NEXT" );
        fireButtonEvent( 6999, "FINISH" );

        fireButtonEvent( 7006, "FINISH" );
        fireButtonEvent( 7007, "FINISH" );

        calcEnabled();
    }

    /**
     * Example: box checked and jar name "" fires 7002 on FINISH; box checked and name "flow" fires
     * 7001; box unchecked fires 7001 whatever the name.
     */
    private void calcEnabled()
    {
        boolean b = _chkBuildFile.isSelected();

        _txtJarName.setEditable( b );
        _txtVersion.setEditable( b );
        // Build-now can only be toggled when a file is built and ANT_HOME is set, and the check
        // below clears it whenever it cannot be toggled, so merge reads false in that case.
        _chkBuildNow.setEnabled( b && isAntEnabled() );

        _txtAsteriaHome.setEnabled( b );

        if( !_chkBuildNow.isEnabled() )
        {
            _chkBuildNow.setSelected( false );
        }

        if( b )
        {
            if( _txtJarName.getText().length() == 0 )
            {
                b = false;
            }
            else
            {
                b = true;
            }
        }
        else
        {
            b = true;
        }

        if( b )
        {
            fireButtonEvent( 7001, "FINISH" );
        }
        else
        {
            fireButtonEvent( 7002, "FINISH" );
        }
    }

    protected void initContentPane()
    {
        addComponent( _chkBuildFile );

        addText( getMessage( 15 ) );
        addComponent( _txtJarName );

        addText( getMessage( 52 ) );
        addComponent( _txtVersion );

        addComponent( _chkBuildNow );

        addText( getMessage( 54 ) );

        JPanel pnlDir = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        pnlDir.setBackground( getBackground() );

        JButton btnRef = new JButton( UI.LABEL_REFERENCE );
        btnRef.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // Starts in the directory last remembered by FileChooserUtil.
                    FolderChooser chooser = new FolderChooser( FileChooserUtil.getCurrentDirectory() );
                    int r = chooser.showOpenDialog( BuildPage.this );

                    if( r != JFileChooser.APPROVE_OPTION )
                    {
                        return;
                    }

                    try
                    {
                        File f = chooser.getSelectedFile();
                        // On an IOException from getCanonicalPath the field is left unchanged and
                        // the error goes to a dialog.
                        _txtAsteriaHome.setText( f.getCanonicalPath() );
                    }
                    catch( IOException ex )
                    {
                        MessageDialog.showError( ex );
                    }
                }
            } );

        pnlDir.add( _txtAsteriaHome );
        pnlDir.add( btnRef );

        addComponent( pnlDir );
    }

    public void merge( BaseObjectBuilder model )
    {
        // When no file is built, the model keeps its earlier jar name, version and build-now flag,
        // and the home directory is not saved.
        if( _chkBuildFile.isSelected() )
        {
            String jarname = _txtJarName.getText();

            // Drops a ".jar" ending in any case, so "Flow.JAR" becomes "Flow" while "flow" is
            // stored unchanged.
            if( jarname.toLowerCase().endsWith( ".jar" ) )
            {
                jarname = jarname.substring( 0, jarname.length() - 4 );
            }

            model.setJarName( jarname );
            model.setVersion( _txtVersion.getText() );
            model.setBuildNow( _chkBuildNow.isSelected() );

            // The home directory goes to SDKUtil, not the model, and is passed on even when the
            // field is empty.
            SDKUtil.setAsteriaHome( _txtAsteriaHome.getText() );
        }
    }
}
