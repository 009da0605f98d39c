/*
 * Command-line entry point that runs Main with a configuration file, an install path and a data
 * path, and overrides the license check to report success. main installs an instance as Main's
 * _this and can enable console mode. It strips enclosing double quotes from the two paths, calls
 * run, and exits with status 0 once run returns.
 */
package com.pelvonia.asteria.framework;

/***
 * <PRE>
 *
 * initial setup class
 *
 * </PRE>
 *****************************************************************************/

public class MainInitialSetting extends Main
{
    private MainInitialSetting() {}

    public static void main( String[] args )
    {
        _this = new MainInitialSetting(); 

        String confFileName = null;
        String installPath  = null;
        String dataPath     = null;
        int confFileNamePosition = 0;

        if ( args.length < 3 )
        {
            System.err.println( "usage: java com.pelvonia.asteria.framework.Main [-console] configfilename installPath dataPath" );
            return;
        }

        // -console is honoured only when there are at least four arguments; with exactly three,
        // "-console" itself is taken as the config file name.
        if ( args.length >= 4 && args[0].equalsIgnoreCase( "-console" ) )
        {
            _this.setConsoleMode( true );
            confFileNamePosition++;
        }

        confFileName = args[confFileNamePosition];
        installPath  = dequoteString( args[confFileNamePosition+1] );
        dataPath     = dequoteString( args[confFileNamePosition+2] );

        _this.run( confFileName, installPath, dataPath );

        System.exit( 0 );
    }

    protected boolean licenseCheck() { return true; }

    /**
     * Removes one pair of enclosing double quotes, so a path quoted at both ends loses both quote
     * characters. A lone quote character, or a value quoted on only one side, is returned
     * unchanged.
     */
    private static String dequoteString( String quotedString )
    {
        // If there is a quote character at the beginning and end of the string, delete them.

        if (    quotedString.length() >= 2
             && quotedString.charAt( 0 )                      == '"'
             && quotedString.charAt( quotedString.length()-1 ) == '"' )
        {
            return quotedString.substring( 1, quotedString.length()-1 );
        }

        return quotedString;
    }
}
