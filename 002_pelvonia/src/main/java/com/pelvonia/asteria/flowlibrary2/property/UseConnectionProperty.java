/*
 * Boolean property that, when linked to a ConnectionProperty, pushes each newly parsed value to it
 * through setUse. The link is set only by setConnectionProperty and is dropped on clone and
 * assign, so a copy stays unlinked until it is set again.
 */
package com.pelvonia.asteria.flowlibrary2.property;

public class UseConnectionProperty extends BooleanProperty
{
    private ConnectionProperty _conProp = null;

    public UseConnectionProperty(String name)
    {
        super(name);
    }

    public UseConnectionProperty(String name, boolean required)
    {
        super(name, required);
    }
    
    public UseConnectionProperty(String name, boolean required, boolean mapable)
    {
        super(name, required, mapable);
    }
    
    public UseConnectionProperty(String name, boolean required, boolean mapable, boolean default_)
    {
        super(name, required, mapable, default_);
    }
    
    public void setConnectionProperty(ConnectionProperty conProp)
    {
        _conProp = conProp;
    }
    
    public void setString(String value)
        throws PropertyException
    {
        super.setString(value);
        
        // Runs only after a successful parse; when the parent throws, the linked property keeps
        // its old setting.
        if(_conProp != null)
        	_conProp.setUse(booleanValue());
    }
    
    @Override
    public Object clone() {
        UseConnectionProperty ret = (UseConnectionProperty)super.clone();
        ret._conProp = null; // 연결된 ConnectionProperty는 복사하지 않는다
        return(ret);
    }

    @Override
    public void assign(Property prop) {
        super.assign(prop);
        this._conProp = null; // 연결된 ConnectionProperty는 복사하지 않는다
    }
    
}
