/*
 * Works out the host operating system once, when the class loads, by searching the os.name system
 * property for known substrings, and caches the result in static fields. The is* queries only
 * compare against that cache. For Windows it also parses os.version as a number to separate
 * releases below 5.0 from later ones. For Mac OS it treats names ending in X as the newer line;
 * elsewhere the classic flag stays null, so both the classic and the newer queries return false.
 */
package com.pelvonia.asteria.util;

/**
 * Platform에 관한 정보를 얻을 수 있는 클래스
 *
 */
public final class PlatformInfo {

    
    /**
     * Instances serve as identity tokens: every query compares them by reference with ==, never by
     * name.
     */
    private static class Type {

        private String name_;
        private Type( String name ) {
            name_ = name;
        }
        public String getName() {
            return name_;
        }
    }
    private static final Type WINDOWS  = new Type( "Windows"  );
    private static final Type MACOS    = new Type( "MacOS"    );
    private static final Type LINUX    = new Type( "Linux"    );
    private static final Type SOLARIS  = new Type( "Solaris"  );
    private static final Type OTHER    = new Type( "Other"    );


    private static Type type__;
    /**
     * Three states: TRUE for the older release line, FALSE for the newer one, null when unknown or
     * not applicable.
     */
    private static Boolean isClassic__;
    static {

        String os = System.getProperty( "os.name" );

        if ( -1 != os.indexOf( "Windows" ) ) {
            type__ = WINDOWS;

            if ( -1 != os.indexOf( "Windows CE" ) ) {
                isClassic__ = null;
            }
            else {
                try {
                    String strVer = System.getProperty( "os.version" );
                    Double dVer = Double.valueOf( strVer );
                    // For example, "4.0" gives 4.0 < 5.0, so classic; "5.1" or "10.0" give not
                    // classic.
                    isClassic__ = ( dVer.doubleValue() < 5.0 ) ? ( Boolean.TRUE ) : ( Boolean.FALSE );
                }
                catch ( NumberFormatException nex ) {
                    isClassic__ = null;
                }
            }
        }
        else if ( -1 != os.indexOf( "Mac OS" ) ) {
            type__ = MACOS;
            // "Mac OS X" ends with X, so FALSE. Autoboxing yields the cached Boolean constants,
            // which keeps the == checks below valid.
            isClassic__ = !( os.endsWith( "X" ) );

        }
        else if ( -1 != os.indexOf( "Linux" ) ) {
            type__ = LINUX;
        }

        else if ( -1 != os.indexOf( "Solaris" ) || -1 != os.indexOf( "SunOS" ) ) {
            type__ = SOLARIS;
        }
        else {
            type__ = OTHER;
        }
    }

    /**
     * Reads the property again on each call rather than using the cached detection.
     */
    public static String getOsName() {
        return System.getProperty( "os.name" );
    }

    public static String getOsVersion() {
        return System.getProperty( "os.version" );
    }

    public static boolean isWindows() {
        return WINDOWS == type__;
    }

    public static boolean isClassicWindows() {
        return isWindows() && Boolean.TRUE == isClassic__;
    }

    public static boolean isNewerWindows2000() {
        return isWindows() && Boolean.FALSE == isClassic__;
    }

    public static boolean isMacOS() {
        return MACOS == type__;
    }

    public static boolean isClassicMacOS() {
        return isMacOS() && Boolean.TRUE == isClassic__;
    }

    public static boolean isMacOSX() {
        return isMacOS() && Boolean.FALSE == isClassic__;
    }

    public static boolean isLinux() {
        return LINUX == type__;
    }

    public static boolean isSolaris() {
        return SOLARIS == type__;
    }
    
    /**
     * 생성이 되지 않도록 private에 선언한다.
     *
     */
    private PlatformInfo() {}
    
    
    /**
     * Prints every query result for the running JVM.
     */
    public static void main( String[] args ) {
        System.out.println( "isWindows:" + isWindows() );
        System.out.println( "isClassicWindows:" + isClassicWindows() );
        System.out.println( "isNewerWindows2000:" + isNewerWindows2000() );

        System.out.println( "isMacOS:" + isMacOS() );
        System.out.println( "isClassicMacOS:" + isClassicMacOS() );
        System.out.println( "isMacOSX:" + isMacOSX() );

        System.out.println( "isLinux:" + isLinux() );
        System.out.println( "isSolaris:" + isSolaris() );
    }
}
