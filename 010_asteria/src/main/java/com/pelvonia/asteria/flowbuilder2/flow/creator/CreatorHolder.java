/*
 * Named group of flow creators whose toString is its name. getCreators returns null until the
 * first addCreator; each add copies the array into one a slot longer, so creators keep insertion
 * order.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

public class CreatorHolder {
	private String _name = null;
    private FlowCreator[] _creators = null;

    public CreatorHolder(String name) {
        _name = name;
    }

    public String getName() { return _name; }

    public String toString() { return getName();  }

    public FlowCreator[] getCreators(){
        return _creators;
    }

    public void addCreator(FlowCreator creator){
        if( _creators == null ){
            _creators = new FlowCreator[1];
            _creators[0] = creator;
        }else{
            FlowCreator[] temp = new FlowCreator[ _creators.length + 1 ];
            System.arraycopy( _creators, 0, temp, 0, _creators.length );
            temp[ temp.length - 1 ] = creator;
            _creators = temp;
        }
    }
}
