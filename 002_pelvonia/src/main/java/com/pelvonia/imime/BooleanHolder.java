package com.pelvonia.imime;

/**
 A wrapping a primitive <b>boolean</b> in order to pass it to a method as a parameter and have the method modify the value.<br>
 */
public class BooleanHolder {
    /**
     Constructor
     @param b value
     */
    public BooleanHolder( boolean b ) { this.b = b; }
    /**
     Public data member
     */
    public boolean b;

}
