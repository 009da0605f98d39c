/*
 * Describes one property of a generated object: its names, type, editor, choice list, default
 * value, required flag, tooltip and mapping. Every String getter maps null to "", and display
 * name, default value and tooltip are XML-escaped when set. setChoiceItem also derives the default
 * from its first line, so a later setDefaultValue replaces that default, while an earlier one is
 * overwritten whenever the choice text has a line. getPropertyClass turns the type string into a
 * property class name.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import java.util.StringTokenizer;

public class PropertyBuilder
{
    private String _name          = "";
    private String _displayName   = "";
    /**
     * The default type "string" makes getPropertyClass return "StringProperty".
     */
    private String _type          = "string";
    private String _editor        = "";
    private String _choiceItem    = "";
    private boolean _bRequired    = false;
    private String _defaultValue  = "";
    private String _tooltip       = "";
    /**
     * The default "both" makes isMappable true.
     */
    private String _mapping       = "both";

    public PropertyBuilder()
    {
    }

    public String getName()
    {
        // Never null, so BaseObjectBuilder.getProperty can call equals on it without a null check.
        return _name == null ? "" : _name;
    }

    public void setName( String name )
    {
        this._name = name;
    }

    public String getDisplayName()
    {
        return _displayName == null ? "" : _displayName;
    }

    public void setDisplayName( String s )
    {
        this._displayName = SDKUtil.escapeXML( s );
    }

    public String getType()
    {
        return _type == null ? "" : _type;
    }

    public void setType( String s )
    {
        this._type = s;
    }

    public String getEditor()
    {
        return _editor == null ? "" : _editor;
    }

    public void setEditor( String s )
    {
        this._editor = s;
    }

    public String getChoiceItem()
    {
        return _choiceItem == null ? "" : _choiceItem;
    }

    /**
     * Null is ignored. The text is escaped, split on CR and LF with empty lines dropped, and
     * joined with "&#xa;". The first line also sets the default value: the part before the first
     * "=", or the whole line if there is none. Example: "a=A", "b=B" gives default "a" and choice
     * "a=A&#xa;b=B". Input with no lines sets the choice to "" and leaves the default unchanged.
     */
    public void setChoiceItem( String s )
    {
        if( s == null )
        {
            return;
        }

        StringTokenizer st = new StringTokenizer( SDKUtil.escapeXML( s ), "\r\n" );
        StringBuffer buf = new StringBuffer();
        boolean bFirst = true;

        while( st.hasMoreTokens() )
        {
            String token = st.nextToken();

            if( bFirst )
            {
                String def = token;
                // Escaping happens before this search, so the "=" is looked for in the escaped
                // text.
                int idx = def.indexOf( "=" );

                if( idx != -1 )
                {
                    def = def.substring( 0, idx );
                    // Stored directly, so the default keeps the escaped form without passing
                    // through setDefaultValue.
                    _defaultValue = def;
                }
                else
                {
                    _defaultValue = token;
                }

                bFirst = false;
            }
            else
            {
                // The separator goes before every line after the first, so there is none at the
                // start or end.
                buf.append( "&#xa;" );
            }

            buf.append( token );
        }

        this._choiceItem = buf.toString();
    }

    public boolean isRequired()
    {
        return _bRequired;
    }

    public void setRequired( boolean b )
    {
        this._bRequired = b;
    }

    public String getDefaultValue()
    {
        return _defaultValue == null ? "" : _defaultValue;
    }

    public void setDefaultValue( String s )
    {
        this._defaultValue = SDKUtil.escapeXML( s );
    }

    public String getTooltip()
    {
        return _tooltip == null ? "" : _tooltip;
    }

    public void setTooltip( String s )
    {
        this._tooltip = SDKUtil.escapeXML( s );
    }

    /**
     * Examples: "int" gives "IntegerProperty", "time" gives "DateProperty", null or "" gives "",
     * and any other value, such as "boolean" or "Int" since matching is case-sensitive, gives
     * "StringProperty".
     */
    public String getPropertyClass()
    {
        if( _type == null || _type.length() == 0 )
        {
            return "";
        }
        else if( "int".equals( _type ) )
        {
            return "IntegerProperty";
        }
        else if( "date".equals( _type ) ||
                 "time".equals( _type ) ||
                 "datetime".equals( _type ) )
        {
            return "DateProperty";
        }
        else if( "remoteFile".equals( _type ) )
        {
            return "FilePathProperty";
        }
        else if( "password".equals( _type ) )
        {
            return "PasswordProperty";
        }
        else
        {
            return "StringProperty";
        }
    }

    public String getMapping()
    {
        return _mapping == null ? "" : _mapping;
    }

    public void setMapping( String s )
    {
        this._mapping = s;
    }

    /**
     * Only "false" makes a property unmappable, so a null mapping still counts as mappable.
     */
    public boolean isMappable()
    {
        return !"false".equals( _mapping );
    }
}
