/*
 * Loads the GUI's icons as classpath resources and keeps each loaded one in a shared map keyed by
 * the name it was requested with, so repeated requests return the same ImageIcon. The static icon
 * fields are filled at class load by static blocks that go through getImageIcon. The wizard logo
 * and the icon directory are files under the client's conf folder, resolved on first request.
 * saveToFile streams an image resource out to a file.
 */
package com.pelvonia.asteria.gui.img;

import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconConstants  {
  
    private static final String BASE = "com/pelvonia/asteria/gui/img/" ;

    /**
     * Static initializers run in textual order, so this map must be declared before the static
     * blocks below, which fill the icon constants through getImageIcon.
     */
    private static Map<String, ImageIcon> _map = new HashMap<String, ImageIcon>() ;
    
    private static File _iconDir = null ;

    /**
     * Loaded through the class loader, so the path has no leading slash and is taken from the
     * classpath root.
     */
    public final static ImageIcon UNKNOWN_OBJECT = new ImageIcon(IconConstants.class.getClassLoader().getResource(BASE + "undefinition.png"));
    private static ImageIcon _wizardLogo = null ;
    
    public final static Icon PROJECT_OPEN ;
    public final static Icon PROJECT_CLOSE ;

    public final static Icon FLOW16 ;
    
    public final static Icon FUNCTIONLIB_OPEN ;
    public final static Icon FUNCTIONLIB_CLOSE ;

    public final static Icon FUNCTION16 ;
    
    public final static Icon DIRECTORY_OPEN ;
    public final static Icon DIRECTORY_CLOSE ;
    
    /**
     * The wizards' logo, the user folder's conf/wizard/logo.gif, read when a wizard first asks for
     * it, so after the user folder's setup has copied it (the setup's own dialog loads this class
     * before); null while the file is absent or cannot be loaded.
     */
    public static synchronized ImageIcon getWizardLogo() {
        // A missing or unloadable file leaves the field null, so later calls look for the file
        // again.
        if (_wizardLogo == null) {
            File f = new File(ClientPathManager.getConfDir(), "wizard/logo.gif") ;
            if (f.exists()) {
                try {
                    _wizardLogo = new ImageIcon(f.toURI().toURL()) ;;
                } catch (Exception e) {
                    e.printStackTrace() ;
                }
            }
        }
        return _wizardLogo ;
    }
    
    static {
        PROJECT_OPEN = getImageIcon("project_open.png") ;
        PROJECT_CLOSE = getImageIcon("project_close.png");
    }
    
    static {
        FLOW16 = getImageIcon("flow16.png") ;
    }
    
    static {
        FUNCTIONLIB_OPEN = getImageIcon("funclib_open.png");
        FUNCTIONLIB_CLOSE= getImageIcon("funclib_close.png");

        FUNCTION16 = getImageIcon("func16.png") ;
    }
    
    static  {
        DIRECTORY_OPEN = getImageIcon("folder_open.png") ;
        DIRECTORY_CLOSE = getImageIcon("folder_close.png") ;
    }
    
  
    public static URL getImageURL(String filename) {
      // Class.getResource resolves a name without a leading slash relative to this class's
      // package, so plain names such as "flow16.png" are found beside this class.
      return IconConstants.class.getResource(filename);
    }
    
  	public static File getIconDirectory() {
  	    // Defaults to conf/icons only while no directory was set; setIconDirectory(null) brings
  	    // the default back on the next call.
  	    if (_iconDir == null) {
  	        _iconDir = new File(ClientPathManager.getConfDir(), "icons") ;
  	    }
  	    return _iconDir ;
  	}
  	
  	public static void setIconDirectory(File f) {
  	  _iconDir = f ;
  	}
  	
  	/**
  	 * Returns the icon stored as filename inside the image subdirectory dir.
  	 * 
  	 * @param dir image subdirectory
  	 * @param filename file name
  	 * @return ImageIcon
  	 */
  	public static ImageIcon getImageIcon(String dir, String filename) {
  	    // The leading slash makes Class.getResource treat the name as absolute, e.g. dir "x" and
  	    // filename "a.png" give /com/pelvonia/asteria/gui/img/x/a.png.
  	    return getImageIcon("/" + BASE + dir + "/" + filename) ;
  	}
    
	public static ImageIcon getImageIcon(String filename) {
	    ImageIcon icon = _map.get(filename) ;
	    if (icon != null) return icon ;
	    
	    synchronized(_map) {
	        icon = _map.get(filename) ;
	        if (icon == null) {
	            URL url = getImageURL(filename) ;
	            // A missing resource yields null and is not cached, so each later request looks it
	            // up again.
	            if (url == null) {
	      		  return null ;
	            }
	            icon = new ImageIcon(url) ;
	            _map.put(filename, icon) ;
	        }
	        return icon ;
	    }
	}
	
	/**
	 * Copies the image resource filename into the file f.
	 */
	public static void saveToFile(String filename, File f) throws IOException {
        URL url = getImageURL(filename) ;
        InputStream is = url.openStream() ;
        try {
            FileOutputStream os = new FileOutputStream(f) ;
            try {
                byte[] data = new byte[4096] ;
                // Copies in 4096-byte chunks until read signals end of stream with -1; the nested
                // finally blocks close the output before the input even when a copy step throws.
                int n = is.read(data);
                while(n != -1) {
                    os.write(data, 0, n) ;

                    n = is.read(data) ;
                }
            } finally {
                os.close() ;
            }
        } finally {
            is.close() ;
        }
	}
}
