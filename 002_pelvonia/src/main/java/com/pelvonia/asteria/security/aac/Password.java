/*
 * Wraps a password string that is kept as given, or, when built from a char array, encoded by one
 * shared Encrypt instance created from a fixed key. getOriginalPassword reverses the encoding
 * through that same instance. Equality and hashing use the stored string, so two objects are equal
 * only when their stored forms match, whichever constructor made them.
 */
package com.pelvonia.asteria.security.aac;

import java.io.Serializable;

/**
 *<ja>
 *
 * 新規のパスワードを作成します。
 * 
 *</ja>
 *<en>
 * 
 * Create a new password.
 * 
 *</en>
 *
 */
public class Password implements Cloneable, Serializable{
	private static final long serialVersionUID = -5629852530079560990L;

	public static final String DIGESTALGORITHM = "MD5";
	
	private String _password;

	private static final char[] KEYWORD = new char[]{
		'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
	};

    /**
     * If the Encrypt constructor throws, this stays null; encode and getOriginalPassword then fail
     * inside their try blocks and return null.
     */
    private static Encrypt _encrypt = null;

    static{
        try{
            _encrypt = new Encrypt(KEYWORD);
        }catch (Exception e){
            _encrypt = null;
        }
    }

    /*************************************************
	 * <ja>コンストラクター</ja>
	 * <en>Constructor</en>
	 * 
	 * @param	password <ja>パスワード</ja><en>password</en>
	 * 
	 *************************************************/
	public Password(String password){
		// The String is stored as it is, unlike the char[] constructor, which encodes.
		_password = password;
	}

    /*************************************************
	 * <ja>コンストラクタ</ja>
	 * <en>Constructor</en>
	 * 
	 * @param	password <ja>パスワード</ja><en>password</en>
	 * 
	 *************************************************/
	public Password(char[] password){
        // Stores the result of encode, which is null when encoding throws.
        _password = encode(password);
	}

	/*************************************************
	 * <ja>パスワードを取得します。</ja>
	 * <en>Get password.</en>
	 * 
	 *************************************************/
	public String getPassword(){
		return _password;
	}

    /*************************************************
	 * <ja>元のパスワードを取得します。</ja>
	 * <en>Get original password.</en>
	 * 
	 *************************************************/
    public String getOriginalPassword(){
        try{
            // Any exception thrown while decoding is caught, and null is returned instead.
            return _encrypt.decryptDecode(_password);
        }catch (Exception e){
            return null;
        }
    }

	/*************************************************
	* @param o 				<ja>比較するパスワード</ja> <en>Password to compare</en>
	* @return 					<ja>比較結果</ja> <en>result of comparison</en>
	*************************************************/
	public boolean equals(Object o){
		if (o instanceof Password){
			Password p = (Password)o;
			
			return p._password.equals(_password);
		}
		else 
			return false;
	}

	/*************************************************
	* @return 					<ja>フィールド値のハッシュ値</ja> <en>The hash value of the field value</en>
	*************************************************/
	public int hashCode(){
		return _password.hashCode();
	}

	public Object clone(){
		try{
			Password password = (Password)super.clone();
			password._password = _password;
			
			return password;
		}catch (CloneNotSupportedException e){
			throw new InternalError(e.toString());
		}
	}

    /**
     * The chars are turned into a String before being passed to the shared Encrypt instance.
     */
    public static String encode(char[] password){
        try{
            return _encrypt.encryptEncode(new String(password));
        }catch (Exception e){
            return null;
        }
    }
}
