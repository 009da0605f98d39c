/*
 * Signals a failed realm operation. The constructors pass a message, a cause or both to
 * ASecurityException, and toString reports both.
 */
package com.pelvonia.asteria.security.aac;

/*************************************************
 * <ja>Realmの動作に失敗した場合に発生する例外です。</ja>
 * <en>This exception occurs when the Realm operation fails. </en>
 *************************************************/
public class RealmException extends ASecurityException{
    private static final long serialVersionUID = 1799279266411683964L;

    public RealmException(){
        super();
    }

    /*************************************************
    * @param msg            <ja>例外の説明</ja>
    *                       <en>Description of the exception</en>
    *************************************************/
    public RealmException(String msg){
        super(msg);
    }
    
    public RealmException(Throwable e){
        super(e);
    }
    
    /*************************************************
    * @param msg            <ja>例外の説明</ja>
    *                       <en>Description of the exception</en>
    * @param e              <ja>原因の例外</ja>
    *                       <en>the cause exception</en>
    *************************************************/
    public RealmException(String msg, Throwable e){
        super(msg, e);
    }

    /**
     * A null message prints as a bare null and any other message in double quotes. The
     * superclass's target exception prints with its own toString, or as null; for example, message
     * "x" with no target gives RealmException{msg="x", targetException=null}.
     */
    public String toString(){
        StringBuilder buff = new StringBuilder(128);
        buff.append("RealmException{msg=");
        if (getMessage() == null){
            buff.append("null");
        }else{
            buff.append("\"").append(getMessage()).append("\"");
        }
        buff.append(", targetException=");
        buff.append(getTargetException()==null?"null":getTargetException().toString());
        buff.append("}");

        return buff.toString();
    }
}
