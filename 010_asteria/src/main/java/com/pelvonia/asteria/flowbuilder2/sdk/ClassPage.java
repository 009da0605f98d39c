/*
 * Wizard page for the class name, package name and output directory of the generated code.
 * calcEnabled drives NEXT and runs on every edit of the class-name or directory field and on each
 * button setup; merge copies the names into the model and creates the directory when it is
 * missing.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.gui.util.TextHandler;
import com.jidesoft.swing.FolderChooser;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ClassPage extends AbstractPage
{
    private JTextField _txtClassName;
    private JTextField _txtPackageName;
    private JTextField _txtDirectory;

    public ClassPage( String type, MapWrapper msgMap )
    {
        super( msgMap.getString( 11 ),
               type,
               msgMap );

        _txtClassName = new JTextField();
        _txtPackageName = new JTextField();
        _txtDirectory = new JTextField( 20 );

        TextHandler th = new TextHandler()
            {
                public void textChanged( String str )
                {
                    calcEnabled();
                }
            };
        _txtClassName.getDocument().addDocumentListener( th );
        // The package field has no listener because calcEnabled ignores it, so an empty package
        // never blocks NEXT.
        _txtDirectory.getDocument().addDocumentListener( th );
    }

    public void setupWizardButtons()
    {
        super.setupWizardButtons();
        calcEnabled();
    }

    /**
     * Fires 7001 on NEXT only when both the class name and the directory are non-empty; for
     * example class "Foo" with an empty directory fires 7002. Whitespace counts as text, so a
     * field holding only spaces passes.
     */
    private void calcEnabled()
    {
        boolean b = true;

        if( _txtClassName.getText().length() == 0 )
        {
            b = false;
        }

        if( _txtDirectory.getText().length() == 0 )
        {
            b = false;
        }

        if( b )
        {
            fireButtonEvent( 7001, "NEXT" );
        }
        else
        {
            fireButtonEvent( 7002, "NEXT" );
        }
    }

    protected void initContentPane()
    {
        addText( getMessage( 12 ) );
        addComponent( _txtClassName );

        addText( getMessage( 13 ) );
        addComponent( _txtPackageName );

        addText( getMessage( 16 ) );

        JPanel pnlDir = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        pnlDir.setBackground( getBackground() );

        JButton btnRef = new JButton( UI.LABEL_REFERENCE );
        btnRef.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    FolderChooser chooser = new FolderChooser( FileChooserUtil.getCurrentDirectory() );
                    int r = chooser.showOpenDialog( ClassPage.this );

                    if( r != JFileChooser.APPROVE_OPTION )
                    {
                        return;
                    }

                    // Remembers the chosen folder itself as the starting directory for the next
                    // chooser.
                    FileChooserUtil.setCurrentDirectory( chooser.getSelectedFile() );

                    try
                    {
                        File f = chooser.getSelectedFile();

                        // On an IOException from getCanonicalPath the field keeps its old text and
                        // the error goes to a dialog.
                        _txtDirectory.setText( f.getCanonicalPath() );
                    }
                    catch( IOException ex )
                    {
                        MessageDialog.showError( ex );
                    }
                }
            } );

        pnlDir.add( _txtDirectory );
        pnlDir.add( btnRef );

        addComponent( pnlDir );
    }

    public void merge( BaseObjectBuilder model )
    {
        // The names are copied as typed, with no trimming or checks beyond calcEnabled's non-empty
        // rule.
        model.setClassName( _txtClassName.getText() );
        model.setPackageName( _txtPackageName.getText() );

        // A relative path resolves against the process's working directory, and mkdirs also
        // creates missing parent directories.
        File dir = new File( _txtDirectory.getText() );

        if( !dir.exists() )
        {
            dir.mkdirs();
        }

        model.setOutputDirectory( dir );
    }
}
