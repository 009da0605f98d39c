/*
 * Static helpers that the code generator hands to Velocity templates as "util". One set of statics
 * holds the SDK settings; collectProfile writes them into a UserProfile and setupProfile reads
 * them back. Path getters turn backslashes into forward slashes. The remaining methods map
 * property type names to and from Value types, turn a stream format bit mask into a symbolic
 * expression, and escape XML. The settings are static, so a fresh instance sees whatever
 * setupProfile or the setters stored last.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

public class SDKUtil {
    /**
     * Text of Java expressions written into generated source, not Value objects.
     */
    private static final String TYPE_BOOLEAN =  "Value.TYPE_BOOLEAN";
    private static final String TYPE_INTEGER =  "Value.TYPE_INTEGER";
    private static final String TYPE_DOUBLE =   "Value.TYPE_DOUBLE";
    private static final String TYPE_DECIMAL =  "Value.TYPE_DECIMAL";
    private static final String TYPE_STRING =   "Value.TYPE_STRING";
    private static final String TYPE_DATETIME = "Value.TYPE_DATETIME";
    private static final String TYPE_BINARY =   "Value.TYPE_BINARY";
    
    /**
     * Shared by all instances; both flags start true and the home path starts null until set.
     */
    private static boolean B_IMPORT = true;
    private static boolean B_TRY = true;
    private static String ASTERIA_HOME = null;

    public static void collectProfile( UserProfile profile )
    {
        profile.set( "SDK.useDefaultImport",B_IMPORT );
        profile.set( "SDK.useTryCatch",B_TRY );
        profile.set( "SDK.asteriaHome", ASTERIA_HOME );
    }
    
    /**
     * Missing flags fall back to true, matching their initial values.
     */
    public static void setupProfile( UserProfile profile )
    {
        B_IMPORT = profile.getBoolean( "SDK.useDefaultImport", true );
        B_TRY = profile.getBoolean( "SDK.useTryCatch", true );
        ASTERIA_HOME = profile.getString( "SDK.asteriaHome" );
    }
    
    public static boolean isUseDefaultImport()
    {
        return B_IMPORT;
    }
    
    public static void setUseDefaultImport( boolean b )
    {
        B_IMPORT = b;
    }
    
    public static boolean isUseTryCatch()
    {
        return B_TRY;
    }
    
    public static void setUseTryCatch( boolean b )
    {
        B_TRY = b;
    }
    
    public static String getAsteriaHome()
    {
        // A null home gives "", and "C:\asteria" gives "C:/asteria".
        if( ASTERIA_HOME == null )
            return "";
        return ASTERIA_HOME.replace( '\\', '/' );
    }
    
    public static void setAsteriaHome( String s )
    {
        ASTERIA_HOME = s;
    }
    
    public static String getDesignerHome()
    {
        String ret = ClientPathManager.getInstallPath();
        return ret.replace( '\\', '/' );
    }
    
    public static String getUserHome()
    {
        String ret = ClientPathManager.getUserRootPath();
        return ret.replace( '\\', '/' );
    }

    /**
     * Only "boolean", "int", "double" and the three date or time names get their own type; every
     * other name, including "choice", "password" and null, maps to the string type.
     */
    public static String propertyTypeToValueType( String s )
    {
        if( "boolean".equals( s ) )
        {
            return TYPE_BOOLEAN;
        }
        else if( "int".equals( s ) )
        {
            return TYPE_INTEGER;
        }
        else if( "double".equals( s ) )
        {
            return TYPE_DOUBLE;
        }
        else if( "datetime".equals( s )
                || "date".equals( s )
                || "time".equals( s ) )
        {
            return TYPE_DATETIME;
        }
        else
            return TYPE_STRING;
    }

    /**
     * A name that strToType does not resolve gives "string"; both integer and decimal give "int",
     * datetime gives "datetime", and any other type, double included, gives "string".
     */
    public static String valueTypeToPropertyType( String s )
    {
        Value.Type t = Value.strToType( s );
        if( t == null )
            return "string";
        if( t == Value.TYPE_BOOLEAN )
        {
            return "boolean";
        }
        else if( t == Value.TYPE_INTEGER
                || t == Value.TYPE_DECIMAL )
        {
            return "int";
        }
        else if( t == Value.TYPE_DATETIME )
        {
            return "datetime";
        }
        else
            return "string";
    }
    
    /**
     * Tests nine flags, 1 through 0x100, and joins the names of the set ones in ascending bit
     * order.
     */
    public static String streamFormatToSymbol( int type )
    {
        // 511 is the sum of all nine flags, so that mask returns the single ALL symbol instead of
        // nine names.
        if( type == 511 )
            return "StreamType.ALL";
        
        ArrayList list = new ArrayList();
        if( ( type & 1 ) == 1 )
        {
            list.add( "BINARY" );
        }
        if( ( type & 2 ) == 2 )
        {
            list.add( "TEXT" );
        }
        if( ( type & 4 ) == 4 )
        {
            list.add( "HTML" );
        }
        if( ( type & 8 ) == 8 )
        {
            list.add( "PARAMETER_LIST" );
        }
        if( ( type & 0x10 ) == 0x10 )
        {
            list.add( "RECORDS" );
        }
        if( ( type & 0x20 ) == 0x20 )
        {
            list.add( "CSV" );
        }
        if( ( type & 0x40 ) == 0x40 )
        {
            list.add( "FIXED_STRING" );
        }
        if( ( type & 0x80 ) == 0x80 )
        {
            list.add( "MIME" );
        }
        if( ( type & 0x100 ) == 0x100 )
        {
            list.add( "XML" );
        }

        // Zero, or a mask with only bits above 0x100 such as 512, matches no flag.
        if( list.size() == 0 )
            return "StreamType.UNKNOWN";
        
        // E.g. 6 (2|4) gives "StreamType.TEXT|StreamType.HTML".
        StringBuffer buf = new StringBuffer();
        for( int i = 0; i < list.size(); i++ )
        {
            if( i != 0 )
                buf.append( "|" );
            buf.append( "StreamType." ).append( list.get( i ) );
        }
        return buf.toString();
    }

    /**
     * Escapes the five XML special characters and returns null for null. Input is taken as raw
     * text, so "&lt;" becomes "&amp;lt;".
     */
    public static String escapeXML(String s)
    {
        if (s == null) return s;

        // Starts at the input length and grows as entities make the text longer.
        StringBuilder buf = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {

            case '<':
                buf.append("&lt;");
                break;

            case '>':
                buf.append("&gt;");
                break;

            case '&':
                buf.append("&amp;");
                break;

            case '"':
                buf.append("&quot;");
                break;

            case '\'':
                buf.append("&apos;");
                break;

            default:
                buf.append(c);
                break;

            }
        }

        return buf.toString();
    }

}
