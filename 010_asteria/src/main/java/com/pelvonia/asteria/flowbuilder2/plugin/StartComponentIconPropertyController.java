/*
 * Reacts to a change of the BeginCheckPoint or BeginTransaction property by choosing one of three
 * icon files for the property's owner, then redraws it when it is a SimpleObject. The checkpoint
 * flag wins over the transaction flag, and when neither is true the normal icon is used. The three
 * protected getters only supply file names, so a subclass can swap icons and keep the selection
 * logic.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;

/**
 * スタートアイコン更新クラス
 *
 */
public class StartComponentIconPropertyController extends SimplePropertyController2 {


    private static final String NORMAL_ICON = "start.png";
    private static final String CHECKPOINT_ICON = "start_CheckPoint.png";
    private static final String TRACSACTION_ICON = "start2.png";

    private static final String CHECKPOINT_PROPERTY_NAME = "BeginCheckPoint";
    private static final String TRACSACTION_PROPERTY_NAME = "BeginTransaction";

    private static final String TRUE_VALUE = "true";

    /**
     * propertyChanged reads icon names only through these three getters and never through the
     * constants.
     */
    protected String getNormalIconName(){
        return NORMAL_ICON;
    }
    
    protected String getCheckPointIconName(){
        return CHECKPOINT_ICON;
    }

    protected String getTransactionIconName(){
        return TRACSACTION_ICON;
    }

    @Override
    public void propertyChanged(PropertyChangeEvent e) {
        Property property = e.getProperty();
        // A property with no owner cannot be looked up by name next to its sibling, so the event
        // is ignored.
        if(property.getOwner()==null) return;
        
        // property名がBeginCheckPointかBeginTransaction以外なら処理しない
        if( !(property.getName().equals(CHECKPOINT_PROPERTY_NAME) || property.getName().equals(TRACSACTION_PROPERTY_NAME)) ){
            return;
        }

        // Both flags are read again from the owner because the icon depends on the pair: setting
        // BeginTransaction to true while BeginCheckPoint is already "true" still gives the
        // checkpoint icon.
        Property PropCheckPoint = getProperty(null,property.getOwner(),CHECKPOINT_PROPERTY_NAME);
        Property PropTransaction = getProperty(null,property.getOwner(),TRACSACTION_PROPERTY_NAME);
        // If either property is missing, the icon is left as it is.
        if( PropCheckPoint==null || PropTransaction==null ) return;
        
        boolean isCheckPoint = false, isTracsaction = false;
        
        // The test ignores case, so "TRUE" or "True" count as true and any other text counts as
        // false.
        if( PropCheckPoint.getValueAsString().toLowerCase().equals(TRUE_VALUE) )
            isCheckPoint = true;
        
        if( PropTransaction.getValueAsString().toLowerCase().equals(TRUE_VALUE) )
            isTracsaction = true;
        
        String filename = getNormalIconName();
        if( isCheckPoint )
            filename = getCheckPointIconName();
        else if( isTracsaction )
            filename = getTransactionIconName();
            
        BaseObject obj = getOwnerObject(e.getProperty());
        
        // アイコンの変更後に再描画してやる
        try{
            // A PropertyException from here is caught and nothing further is done.
            obj.setIcon( filename );
            if( obj instanceof SimpleObject ){
                ((SimpleObject)obj).setupDrawInfo();
            }
        }catch(PropertyException ex){}
    }


  
  
}
