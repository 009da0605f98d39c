/*
 * Plain public-field message record with text appending.
 */
package com.pelvonia.asteria.iframework;

public class XMsgInfo {
    public String source = "" ;
    public String type = "" ;
    public String message = "" ;
    public String description = "" ;
    public int code = 0 ;

    public void addMessage(String _strMessage) {
        // Appending "b" to "a" gives "a , b".
        this.message += " , " + _strMessage ;
    }
}
