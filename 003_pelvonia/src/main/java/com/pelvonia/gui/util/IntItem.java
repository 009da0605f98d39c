/*
 * Pairs a label with an int value; lists display the label through toString.
 */
package com.pelvonia.gui.util;

public class IntItem {
    public String str;
    public int num;
    
    public IntItem(String s, int n) { str = s; num = n; }
    
    public String toString() { return str;}
}
