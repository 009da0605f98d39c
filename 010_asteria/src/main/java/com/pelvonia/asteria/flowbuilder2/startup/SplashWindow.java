/*
 * Undecorated window that shows a splash image, sized to the image and centred on the screen. The
 * no-argument constructor looks for splash.jpg in the client resource directory and falls back to
 * the copy bundled beside this class, so the installed file takes priority over the packaged one.
 */
package com.pelvonia.asteria.flowbuilder2.startup;

import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

public class SplashWindow extends JWindow
{
	private static final String SPLASH_FILENAME = "splash.jpg";
	
	public SplashWindow ( Image image )
	{
		this ( new ImageIcon ( image ) );
	}
	public SplashWindow ( )
	{
		this ( getSplashImageIcon ( ) );
	}
	public SplashWindow ( ImageIcon splashImage )
	{
		JLabel splashLabel = new JLabel ( splashImage );
    	getContentPane ( ).add ( splashLabel, BorderLayout.CENTER );
    	pack ( );
    	
        setLocationRelativeTo ( null );
	}
	
	private static ImageIcon getSplashImageIcon ( )
	{
		File f = new File ( ClientPathManager.getResPath ( ),
		                    SplashWindow.SPLASH_FILENAME );
		// The resource-directory file wins whenever it exists; only otherwise is the
		// class-relative resource used.
		if ( f.exists ( ) )
		{
			return new ImageIcon ( f.getAbsolutePath ( ) );
		}
		
		return new ImageIcon ( SplashWindow.class.getResource ( SPLASH_FILENAME ) );
	}
}
