package com.pelvonia.asteria.security.aac;

/****************************************************
 * <ja>パスワードが正しくない場合に発生する例外です。</ja>
 * <en>This exception renders when the password is not correct. </en>
 ****************************************************/
public class InvalidPasswordException extends ASecurityException{
    private static final long serialVersionUID = 4609959471801407710L;

    public InvalidPasswordException(){
        super("Invalid password");
    }
    
    public String toString(){
        return "InvalidPasswordException{}";
    }
}
