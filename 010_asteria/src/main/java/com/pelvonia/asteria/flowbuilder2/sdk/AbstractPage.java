/*
 * Base for the builder wizard's pages: each keeps a type string and a message map for its texts,
 * and subclasses copy their field values into a BaseObjectBuilder through merge.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.asteria.util.resource.MessageUtil;
import com.jidesoft.wizard.GraphicWizardPage;

public abstract class AbstractPage extends GraphicWizardPage
{
    private MapWrapper _msgMap;
    private String _type;

    public AbstractPage( String title, String type, MapWrapper msgMap )
    {
        super( title );
        _type = type;
        _msgMap = msgMap;
    }

    protected String getMessage( int code )
    {
        // Looks up the text for code and formats it with the page's type as the first argument and
        // null for the other two.
        return MessageUtil.format( _msgMap.getString( code ),
                                   _type,
                                   null,
                                   null );
    }

    protected MapWrapper getMessageMap()
    {
        return _msgMap;
    }

    public abstract void merge( BaseObjectBuilder model );

    public void setupWizardButtons()
    {
        super.setupWizardButtons();

        fireButtonEvent( 6999, "NEXT" );
        fireButtonEvent( 7000, "FINISH" );
        fireButtonEvent( 7001, "BACK" );
    }
}
