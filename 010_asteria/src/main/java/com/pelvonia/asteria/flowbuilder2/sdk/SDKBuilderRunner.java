/*
 * Adds a menu action to a base object's popup menu that runs a wizard and then generates SDK
 * project files from the result. doAction fills a page list with fixed pages around the subclass's
 * own pages. If the user confirms, it lets every page merge its input into one BaseObjectBuilder
 * and calls process. process writes the Java source and configuration file through Velocity
 * templates and, when a jar name is set, also writes build.xml and may run Ant. Subclasses choose
 * the builder, the palette, the extra pages, the template names and the label.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.palette.PartsTab;
import com.pelvonia.asteria.flowbuilder2.resource.SDKConstants;
import com.pelvonia.asteria.flowbuilder2.util.ResourceLoader;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.velocity.VelocityFactory;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.util.AntRunnerEx;
import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;

public abstract class SDKBuilderRunner extends BaseObjectAdapter {

    /**
     * The object's "MenuCaption" resource serves as both the menu entry's name and the wizard's
     * title.
     */
    public void menuPopup( final BaseObjectMenuEvent e )
    {
        final BaseObject obj = e.getBaseObject();
        final String title = obj.getMetaData().getResource( "MenuCaption" );
        Action a = new AbstractAction(){

            public void actionPerformed( ActionEvent e )
            {
                doAction( obj, title );
            }
        };
        a.putValue( Action.NAME, title );
        
        e.addAction( a );
    }

    /**
     * Supplies the builder that every page fills in and that the templates read as "obj".
     */
    protected abstract BaseObjectBuilder createBuilder( BaseObject obj );
    
    /**
     * Names the palette whose parts tabs become the category choices on the first page.
     */
    protected abstract String getTargetName();
    
    /**
     * Pages placed between the class page and the property page, in array order.
     */
    protected abstract AbstractPage[] createPages( BaseObjectBuilder builder, MapWrapper msgMap );

    /**
     * Template for the configuration file; the output file takes its extension from this name.
     */
    protected abstract String getConfTemplateName( BaseObjectBuilder builder );
 
    protected abstract String getSourceTemplateName( BaseObjectBuilder builder ); 
    
    protected abstract String getLabel();
    
    /**
     * Looks for sdkmsg.xml in SDKConstants' package: "a.b.SDKConstants" keeps "a.b." up to its
     * last dot, turns dots into slashes and gives "a/b/sdkmsg.xml".
     */
    private static InputStream getMsgFileAsInputStream()
    {
        String path = SDKConstants.class.getName();
        int idx = path.lastIndexOf( "." );
        
        path = path.substring( 0, (idx + 1) ).replace( '.', '/' );
        path += "sdkmsg.xml";
        return SDKConstants.class.getClassLoader().getResourceAsStream( path );
    }
    
    private void doAction( BaseObject obj, String title )
    {
        DesignerApp app = (DesignerApp) Application.getInstance();
        ApplicationLocaleController ctl = ApplicationLocaleController.getController();
        String[] target = new String[]{ "SDKConstants" };
        WizardDialog dlg = new WizardDialog( app.getMainFrame(), title );
        dlg.setDefaultGraphic( IconConstants.getWizardLogo().getImage() );
        try
        {
            ClientPathManager.getSDKDir();
            
            ResourceLoader loader = new ResourceLoader( target, ctl.getLocale() );
            MapWrapper msgMap = new MapWrapper( loader.load( SDKBuilderRunner.getMsgFileAsInputStream() ) );
            
            BaseObjectBuilder builder = createBuilder( obj );
            
            // Collects the name of every parts tab of the target palette, in iteration order, for
            // BasicPage.
            List catList = new ArrayList();
            Iterator it = app.getPaletteManager()
                .getPalette( getTargetName() ).getPartsTabs();
            while( it.hasNext() )
            {
                PartsTab tab = (PartsTab) it.next();
                catList.add( tab.getName() );
            }
            
            String[] cats = new String[catList.size()];
            cats = (String[]) catList.toArray( cats );
            
            // Page order: basic, class, subclass pages, properties, source, build.
            PageList model = new PageList();
            model.append( new BasicPage( getLabel(), cats, msgMap ) );
            model.append( new ClassPage( getLabel(), msgMap ) );
            AbstractPage[] pages = createPages( builder, msgMap );
            for( int i = 0; i < pages.length; i++ )
            {
                model.append( pages[i] );
            }
            model.append( new PropertyPage( builder, getLabel(), msgMap ) );
            model.append( new SourcePage( builder, getLabel(), msgMap ) );
            model.append( new BuildPage( getLabel(), msgMap ) );
            
            dlg.setPageList( model );
            dlg.pack();
            dlg.setResizable( true );
            dlg.setLocationRelativeTo( null );
            dlg.setVisible( true );
            
            // On cancel no page merges, so the builder is left as createBuilder returned it.
            if( dlg.getDialogResult() != JOptionPane.OK_OPTION )
                return;
            
            // Every page merges into the same builder, in page-list order, before any file is
            // written.
            for( int i = 0; i < model.getPageCount(); i++ )
            {
                AbstractPage page = (AbstractPage) model.getPage( i );
                page.merge( builder );
            }
            
            process( builder, msgMap );
        }
        catch(IOException e)
        {
            // Failures while loading the messages or building the wizard are shown in an error
            // dialog, and no files are generated.
            MessageDialog.showError(e);
        }
        catch(ProcessorException e)
        {
            MessageDialog.showError(e);
        }
        finally
        {
            // Disposes the wizard on every path, including the early return on cancel.
            dlg.dispose();
        }
    }

    /**
     * Writes the generated files under the builder's output directory, creating the directory
     * first if needed.
     */
    private void process( BaseObjectBuilder builder, MapWrapper msgMap )
    {
        ApplicationLocaleController.getController();
        File sdkDir = ClientPathManager.getSDKDir();
        String sdkPath = ClientPathManager.getSDKPath();

        File dir = builder.getOutputDirectory();
        
        if( dir.exists() == false )
            dir.mkdirs();
        
        // Checked again after mkdirs, so a path that could not be created, or that names a file,
        // ends in the error message in the else branch.
        if( dir.exists() && dir.isDirectory() )
        {
            String strSrc = "src";
            String pkg = builder.getPackageName();
            if( pkg != null && pkg.length() > 0 )
            {
                // Package "com.example.x" gives the source folder "src/com/example/x"; a null or
                // empty package keeps plain "src".
                strSrc += ( "/" + pkg.replace( '.', '/' ) ); 
            }
            File srcDir = new File( dir, strSrc );
            srcDir.mkdirs(); 
            
            try
            {
                File resDir = new File( dir, "resource" );
                resDir.mkdirs();
                
                // The icon is copied into "resource" unless it is already the file at that
                // location.
                if( builder.getIconFile() != null )
                {
                    File iconFile = new File( resDir, builder.getIconFile().getName() );
                    if( builder.getIconFile().equals( iconFile ) == false )
                        FileUtil.copy( builder.getIconFile(), iconFile );
                }
                
                String enc = "utf-8";
                VelocityEngine engine = VelocityFactory.createVelocityEngine( sdkPath );
                VelocityContext vcontext = new VelocityContext();
                // Templates read the builder as "obj" and the helper methods as "util".
                vcontext.put( "obj", builder );
                vcontext.put( "util", new SDKUtil() );
                
                Template srcTemplate = engine.getTemplate( getSourceTemplateName( builder ), enc );
                processVelocity( srcTemplate, vcontext, new File( srcDir, builder.getClassName() + ".java" ) );
                
                String confFilename = getConfTemplateName( builder );
                Template confTemplate = engine.getTemplate( confFilename, enc );
                // The configuration file is named after the class with the template's extension:
                // template "x.xml" and class "MyComp" give "MyComp.xml".
                processVelocity(
                        confTemplate, vcontext, 
                        new File( srcDir, 
                                builder.getClassName() + confFilename.substring( confFilename.lastIndexOf( '.' ) ) ) );
                
                
                // build.xml and the version.xml copy are produced only when a non-empty jar name
                // is set.
                if( ( builder.getJarName() != null ) && ( builder.getJarName().length() > 0 ) )
                {
                    File buildFile = new File( dir, "build.xml" );
                    
                    Template antTemplate = engine.getTemplate( "build.xml", enc );
                    processVelocity( antTemplate, vcontext, buildFile );
                    
                    FileUtil.copy( new File( sdkDir, "version.xml" ), resDir );
                    
                    // Ant runs only when the user asked to build now, and its result dialog
                    // appears only when run returns true.
                    if( builder.isBuildNow() )
                    {
                        AntRunnerEx ant = new AntRunnerEx( buildFile );
                        if( ant.run( null ) )
                            ant.showResultDialog( Application.getInstance().getMainFrame() );
                     }
                }
            }
            catch( Exception e )
            {
                // Any failure stops generation at that step; files written before it stay on disk.
                e.printStackTrace();
                MessageDialog.showError( e.toString() );
            }
        }
        else
        {
            String msg = msgMap.getString( 101 );
            MessageDialog.showError( msg );
        }
    }

    /**
     * Renders one template into f as UTF-8, matching the encoding used to load the templates.
     */
    private void processVelocity( Template template, VelocityContext vcontext, File f )
            throws Exception
    {
        FileOutputStream os = new FileOutputStream( f );
        try
        {
            Writer writer = new OutputStreamWriter( os, "utf-8" );
            try
            {
                template.merge( vcontext, writer );
            }
            finally
            {
                // Closing the writer flushes the rendered text before the stream is closed in the
                // outer finally.
                writer.close();
            }
        }
        catch( MethodInvocationException e )
        {
            // Prints the exception thrown inside the template before rethrowing the original
            // exception to process.
            Throwable t=e.getWrappedThrowable();
            t.printStackTrace();
            throw e;
        }
        finally
        {
            // Runs even when creating the writer fails, so the file handle is always released.
            os.close();
        }
    }
}
