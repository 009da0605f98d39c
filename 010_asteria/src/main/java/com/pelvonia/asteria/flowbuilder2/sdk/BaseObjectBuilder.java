/*
 * Holds the settings for one object to generate: naming and display fields, class and output
 * location, a list of PropertyBuilder items, import and source lines, and jar build options.
 * Display name, category and tooltip are XML-escaped when set, so their getters return escaped
 * text. The protected parseSource splits one code block into leading import lines and the source
 * after them, while setSource and setImport each fill one list with every line of their input.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseObjectBuilder
{
    private String _name                  = "";
    private String _displayName           = "";
    private String _category              = "";
    private File _iconFile                = null;
    private File _outputDir               = null;
    private String _tooltip               = "";
    private String _className             = "";
    private String _packageName           = "";
    private String _editProperty          = "";
    /**
     * Holds PropertyBuilder items in the order added; the import and source lists below hold one
     * String per line, without its line terminator.
     */
    private List _propList                = new ArrayList();
    private List _importList              = new ArrayList();
    private List _sourceList              = new ArrayList();
    /**
     * Stays null until setJarName is called, unlike the string fields above that start as "".
     */
    private String _jarname               = null;
    private String _version               = "";
    private boolean _bBuildNow            = true;

    public String getName()
    {
        return _name;
    }

    public void setName( String name )
    {
        this._name = name;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName( String name )
    {
        this._displayName = SDKUtil.escapeXML( name );
    }

    public String getCategory()
    {
        return _category;
    }

    public void setCategory( String s )
    {
        this._category = SDKUtil.escapeXML( s );
    }

    public File getIconFile()
    {
        return _iconFile;
    }

    public void setIconFile( File f )
    {
        this._iconFile = f;
    }

    public String getIconFileName()
    {
        return _iconFile != null ? _iconFile.getName() : "";
    }

    public String getTooltip()
    {
        return _tooltip;
    }

    public void setTooltip( String s )
    {
        this._tooltip = SDKUtil.escapeXML( s );
    }

    public String getClassName()
    {
        return _className;
    }

    public void setClassName( String s )
    {
        this._className = s;
    }

    public String getPackageName()
    {
        return _packageName;
    }

    public void setPackageName( String s )
    {
        this._packageName = s;
    }

    public String getCanonicalClassName()
    {
        // Joins package and class with a dot only when a package is given, so "a.b" and "Foo" give
        // "a.b.Foo" while an empty or null package gives just "Foo".
        StringBuffer buf = new StringBuffer();

        if( _packageName != null && _packageName.length() > 0 )
        {
            buf.append( _packageName ).append( "." );
        }
        buf.append( _className );

        return buf.toString();
    }

    public File getOutputDirectory()
    {
        return _outputDir;
    }

    public void setOutputDirectory( File f )
    {
        this._outputDir = f;
    }

    public String getEditProperty()
    {
        return _editProperty;
    }

    public void setEditProperty( String s )
    {
        this._editProperty = s;
    }

    /**
     * Returns "" when no edit property is set; otherwise the text comes from format string 1231
     * filled with the matching property's display name, or with the raw property name when no
     * property matches or its display name is empty.
     */
    public String getEditPropertyMenuText()
    {
        if( _editProperty == null || _editProperty.length() == 0 )
        {
            return "";
        }
        else
        {
            String name = _editProperty;
            PropertyBuilder prop = getProperty( name );

            if( prop != null && prop.getDisplayName() != null && prop.getDisplayName().length() > 0 )
            {
                name = prop.getDisplayName();
            }

            return BuilderInfo.getInstance().getFormatString( 1231, name );
        }
    }

    public List getProperties()
    {
        return _propList;
    }

    public void addProperty( PropertyBuilder prop )
    {
         _propList.add( prop );
    }

    public void clearProperties()
    {
         _propList.clear();
    }

    /**
     * Linear search returning the first property whose name equals name, so the earlier of two
     * duplicates wins; null when none matches, including for a null name.
     */
    public PropertyBuilder getProperty( String name )
    {
        for( int i = 0; i < _propList.size(); i++ )
        {
            PropertyBuilder prop = (PropertyBuilder)_propList.get( i );

            if( prop.getName().equals( name ) )
            {
                return prop;
            }
        }

        return null;
    }

    public List getImportList()
    {
        return _importList;
    }


    public List getSourceList()
    {
        return _sourceList;
    }


    public String getJarName()
    {
        return _jarname;
    }

    public void setJarName( String s )
    {
        this._jarname = s;
    }

    public String getVersion()
    {
        return _version;
    }

    public void setVersion( String s )
    {
        this._version = s;
    }

    public boolean isBuildNow()
    {
        return _bBuildNow;
    }

    public void setBuildNow( boolean b )
    {
        this._bBuildNow = b;
    }

    /**
     * For example, lines "import a.B;", "", "import c.D;", "class X {", "", "}" give two import
     * lines and the source lines "class X {", "", "}". A null src returns at once and leaves both
     * lists as they are.
     */
    protected void parseSource( String src )
    {
        if( src == null )
        {
            return;
        }

        _importList.clear();
        _sourceList.clear();

        BufferedReader reader = new BufferedReader( new StringReader( src ) );
        String line;
        boolean bSource = false;

        try
        {
            try
            {
                line = reader.readLine();

                while( line != null )
                {
                    // Once the first source line is seen, every later line goes to the source list
                    // as is, including blank lines and later import lines.
                    if( bSource )
                    {
                        _sourceList.add( line );
                    }
                    else if( !isWhitespace( line ) )
                    {
                        // Only lines starting exactly with "import " count, so an indented import
                        // line ends the import block and starts the source.
                        if( line.startsWith( "import " ) )
                        {
                            _importList.add( line );
                        }
                        else
                        {
                            bSource = true;
                            _sourceList.add( line );
                        }
                    }
                    line = reader.readLine();
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch( IOException e )
        {
            // A read error is printed and parsing stops, leaving the lists with what was read so
            // far.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list's content with every line of src, blank lines included; unlike the
     * protected overload, a null or empty src returns before clearing, so the list keeps its old
     * content.
     */
    private void parseSource( List list, String src )
    {
        if( src == null || src.length() == 0  )
        {
            return;
        }

        list.clear();

        BufferedReader reader = new BufferedReader( new StringReader( src ) );
        String line;

        try
        {
            try
            {
                line = reader.readLine();

                while( line != null )
                {
                    list.add( line );

                    line = reader.readLine();
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public void setSource( String src )
    {
        parseSource( _sourceList, src );
    }

    public void setImport( String src )
    {
        parseSource( _importList, src );
    }

    /**
     * Only spaces and tabs count, and an empty string returns true, so empty lines are skipped
     * before the source starts.
     */
    private static boolean isWhitespace( String s )
    {
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );

            if( c != '\t' && c != ' ' )
            {
                return false;
            }
        }

        return true;
    }
}
