/*
 * Manages a key store file of CA certificates, named by the single File field, through
 * KeyStoreManager. Each public operation opens that file, builds a fresh KeyStoreManager from the
 * stream and the store password, and then reads or changes entries, so nothing but the File is
 * kept between calls. The import and delete methods write the whole store back to the same file.
 * The reading methods return null, false or 0 when the file cannot be read. Any IOException is
 * rethrown as PKIException with code "1017", the key Res lists for a key store file IOException.
 */
package com.pelvonia.asteria.pki;

import com.pelvonia.asteria.util.uuid.UUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class TypeCA {

	/**
	 * The store file, set once by the constructor. It may not exist yet, because importCA creates
	 * it on the first save.
	 */
	private File fCAStore = null;
	
    public static final int iTYPE_X509 = 1;
    
    public static final int iTYPE_PKCS7 = 2;

	public TypeCA(File _fCert) {
		super();
		fCAStore = _fCert;
	}

	/**
	 * 証明書情報を取得する
	 * @param _strPassword パスワード
	 * @param _strAlias エイリアス名
	 * @return 証明書情報 (取得できなかった場合 null)
	 * @exception PKIException 入出力エラー
	 */
	public CertificateInformation getCACertInfo(String _strPassword, String _strAlias) throws PKIException {
		
		CertificateInformation certinfo = null;
		// If the file is missing or unreadable, the store is never opened and the caller gets
		// null.
		if (fCAStore.canRead()) {
			try {
			    KeyStoreManager ksm = null;
			    FileInputStream fis = new FileInputStream(fCAStore);
		   		ksm = new KeyStoreManager(fis, _strPassword);
	   			// The result can be null when nothing is found for the alias, as the Javadoc
	   			// states.
	   			certinfo = ksm.getCertificateInformation(_strAlias);
			    fis.close();
			} catch (IOException io) {
				throw new PKIException("1017", io.getMessage());
			}
		}
		return certinfo;
	}
	
	
    /**
     * CA証明書を取得する
     * @param _strPassword パスワード
     * @param _strAlias エイリアス名
     * @return 証明書
     * @exception PKIException 入出力エラー
     */
    public Certificate getCACertificate(String _strPassword, String _strAlias) throws PKIException {
        
        Certificate cert = null;
        if (fCAStore.canRead()) {
            try {
                KeyStoreManager ksm = null;
                FileInputStream fis = new FileInputStream(fCAStore);
                ksm = new KeyStoreManager(fis, _strPassword);
                cert = ksm.getCertificate(_strAlias);
                fis.close();
            } catch (IOException io) {
                throw new PKIException("1017", io.getMessage());
            }
        }
        return cert;
    }

    /**
     * ストアファイルが存在するかを返す。
     * @return boolean 存在する場合 true
     */
	public boolean exist() {
		return fCAStore.exists();
	}

	/**
	 * Loads the store again through getCACertList and scans every alias with a case-sensitive
	 * equals, stopping at the first match. For example, with aliases "a" and "b", asking for "B"
	 * returns false. An unreadable file gives a null enumeration, which also returns false.
	 */
	public boolean existAlias(String _strPassword, String _strAliasName) throws PKIException {
		boolean status = false;
		Enumeration<String> aliases = getCACertList(_strPassword);
		if (aliases != null) {
			while (aliases.hasMoreElements()) {
				String strAliasName = aliases.nextElement();
				if (strAliasName.equals(_strAliasName)) {
					status = true;
					break;
				}
			}
		}
		return status;
	}
	
	/**
	 * 全ての証明書のエイリアスのリストを取得する
	 * @param _strPassword パスワード
	 * @return 全てのエイリアス (取得できなかった場合 null)
	 * @exception PKIException 入出力エラー
	 */
	public Enumeration<String> getCACertList(String _strPassword) throws PKIException {
		Enumeration<String> aliases = null;
		if (fCAStore.canRead()) {
			try {
				KeyStoreManager ksm = null;
			    FileInputStream fis = new FileInputStream(fCAStore);
		   		ksm = new KeyStoreManager(fis, _strPassword);
			    // The aliases are taken from the loaded manager before the stream is closed.
			    aliases = ksm.aliases();
			    fis.close();
			} catch (IOException io) {
				throw new PKIException("1017", io.getMessage());
			}
		}
		return aliases;		
	}
	
	/**
	 * 全ての証明書のリストを取得する
	 * @param _strPassword パスワード
	 * @return 全ての証明書 (取得できなかった場合 null)
	 * @exception PKIException 入出力エラー
	 */
	public ArrayList<Certificate> getCACertArrayList(String _strPassword) throws PKIException {
		ArrayList<Certificate> aliases = null;
		if (fCAStore.canRead()) {
			try {
				KeyStoreManager ksm = null;
			    FileInputStream fis = new FileInputStream(fCAStore);
		   		ksm = new KeyStoreManager(fis, _strPassword);
			    // Despite the variable name, the list holds the store's certificates, not alias
			    // strings.
			    aliases = ksm.aliasesCertificateList();
			    fis.close();
			} catch (IOException io) {
				throw new PKIException("1017", io.getMessage());
			}
		}
		return aliases;		
	}
	
	/**
	 * CA証明書をインポートする
	 * @param _Fnew 新規に登録するCA証明書のファイル
	 * @param _strFilePassword 新規に登録するCA証明書のエントリーパスワード（証明書の種類による）
	 * @param _strPassword ストアファイルのパスワード
	 * @exception PKIException 入出力エラー
	 * @remark エイリアス名にはUUIDがふられる
	 */
	public String importCA(File _Fnew, String _strFilePassword, String _strPassword) throws PKIException {
		// The alias is the string form of a new UUID, so the caller does not choose it. The
		// generated alias is returned to the caller.
		String strUUID = getUUID();
		return importCA(_Fnew, _strFilePassword, _strPassword, strUUID);
	}	

	/**
	 * CA証明書をインポートする
	 * @param _Fnew 新規に登録するCA証明書のファイル
	 * @param _strFilePassword 新規に登録するCA証明書のエントリーパスワード（証明書の種類による）
	 * @param _strPassword ストアファイルのパスワード
	 * @param _strAliasName エイリアス名
	 * @exception PKIException 入出力エラー
	 * @remark エイリアス名がふられる　_strAliasName
	 */
	public String importCA(File _Fnew, String _strFilePassword, String _strPassword, String _strAliasName) throws PKIException {
		try {
		    KeyStoreManager ksm = null;
		    String aliasname = _strAliasName;
		    // インポート先のストアファイルがある場合
		    if (fCAStore.canRead()) {
			    FileInputStream fis = new FileInputStream(fCAStore);
			    ksm = new KeyStoreManager(fis, _strPassword);
			    fis.close();
		    } else {
		    	// With no readable store file, the manager is built without a stream or password,
		    	// and the file is created by the write below.
		    	ksm = new KeyStoreManager(null, null);
		    }
		        		    
		    // 指定されたファイルをインポートする
			FileInputStream fisnew = new FileInputStream(_Fnew);
			// The source file is opened with its own password (_strFilePassword), which is
			// separate from the password of the CA store.
			ksm.setCertificateFromKeyStore(fisnew, aliasname, _strFilePassword);
			fisnew.close();
		    
		    // インポートしたデータを保存する
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    // The store is serialized to memory first because opening a FileOutputStream empties
		    // the file. If store throws here, the existing file has not yet been opened for
		    // writing and keeps its old contents.
		    ksm.store(bout, _strPassword);
	        FileOutputStream out = new FileOutputStream(fCAStore);
		    out.write(bout.toByteArray());
		    out.close();
		    // The alias is returned exactly as passed in, so callers of the UUID overload learn
		    // the generated name.
		    return aliasname;
		} catch (IOException io) {
			throw new PKIException("1017", io.getMessage());
		}
	}	
	
	
    /**
     * CA証明書をインポートする
     * @param _Fnew 新規に登録するCA証明書のファイル
     * @param _bAll ファイルの種類(false:X509 true:PKCS7)
     * @param _strPassword ストアファイルのパスワード
     * @exception PKIException 入出力エラー
     * @remark エイリアス名にはUUIDがふられる
     */
    public String importCA(File _Fnew, boolean _bAll, String _strPassword) throws PKIException {
        String strUUID = getUUID();
        return importCA(_Fnew, _bAll, _strPassword, strUUID);
    }   

    /**
     * CA証明書をインポートする
     * @param _Fnew 新規に登録するCA証明書のファイル
     * @param _bAll ファイルの種類(false:X509 true:PKCS7)
     * @param _strPassword ストアファイルのパスワード
     * @param _strAliasName エイリアス名
     * @exception PKIException 入出力エラー
     * @remark エイリアス名がふられる　_strAliasName
     */
    public String importCA(File _Fnew, boolean _bAll, String _strPassword, String _strAliasName) throws PKIException {
    
        try {
            KeyStoreManager ksm = null;
            // インポート先のストアファイルがある場合
            if (fCAStore.canRead()) {
                FileInputStream fis = new FileInputStream(fCAStore);
                ksm = new KeyStoreManager(fis, _strPassword);
                fis.close();
            } else {
                ksm = new KeyStoreManager(null, null);
            }

            // 指定されたファイルをインポートする
            ksm.setCertificate(_Fnew, _strAliasName, _bAll);

            // インポートしたデータを保存する
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ksm.store(bout, _strPassword);
            FileOutputStream out = new FileOutputStream(fCAStore);
            out.write(bout.toByteArray());
            out.close();

        } catch (IOException io) {
            throw new PKIException("1017", io.getMessage());
        }
        // The alias is returned only after the save has succeeded. An IOException before this
        // point surfaces as PKIException instead.
        return _strAliasName;
    }   
	
	/**
	 * CA証明書を削除する
	 * @param _strPassword ストアファイルのパスワード
	 * @param _strAlias 削除するCA証明書のエイリアス名
	 * @exception PKIException 入出力エラー
	 */
	public void deleteCA(String _strPassword, String _strAlias) throws PKIException {
		// With an unreadable file, deletion silently does nothing and raises no error.
		if (fCAStore.canRead()) {
			try {
			    KeyStoreManager ksm = null;
			    FileInputStream fis = new FileInputStream(fCAStore);
		   		ksm = new KeyStoreManager(fis, _strPassword);
			    fis.close();
		   		
		   		ksm.removeCertificate(_strAlias);
		   		
		   		// Opening the stream empties the file, and store then writes the remaining entries
		   		// into it directly with the same store password.
		   		FileOutputStream out = new FileOutputStream(fCAStore);
		   		ksm.store(out, _strPassword);
		   		out.close();
			} catch (IOException io) {
				throw new PKIException("1017", io.getMessage());
			}
		}
	}

	/**
	 * 格納されているCA証明書の個数をかえす
	 * @param _strPassword ストアファイルのパスワード
	 * @return CA証明書の数 (取得できなかった場合 0)
	 * @exception PKIException 入出力エラー
	 */
	public int CASize(String _strPassword) throws PKIException {
		// A missing or unreadable file yields 0, so the result does not tell an absent store from
		// an empty one.
		int iLen = 0;
		if (fCAStore.canRead()) {
			try {
			    KeyStoreManager ksm = null;
			    FileInputStream fis = new FileInputStream(fCAStore);
		   		ksm = new KeyStoreManager(fis, _strPassword);
		   		fis.close();
		   		iLen = ksm.size();
			} catch (IOException io) {
				throw new PKIException("1017", io.getMessage());
			}
		}
		return iLen;		
	}
	
	/**
	 * Returns the toString of a new instance of the project's UUID class. This is the default
	 * alias used by both importCA overloads that take no alias.
	 */
	private String getUUID() {
		UUID uuid = new UUID();
		String strUUID = uuid.toString();
		return strUUID;
	}
}
