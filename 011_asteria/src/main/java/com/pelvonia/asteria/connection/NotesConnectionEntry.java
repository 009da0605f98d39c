/*
 * Holds Notes connection settings read from the entry's properties in doInit: type, ID file, user
 * name, password and server name. A missing type defaults to IDFile, and every other missing value
 * becomes an empty string, so after doInit no getter returns null. isSupportProperty accepts these
 * five keys for property type 1, in addition to whatever the parent accepts.
 */
package com.pelvonia.asteria.connection;

/***********************************************************************
 * Notes repository接続情報
 * 
 * Notesリポジトリへの接続情報を扱います。
 * 
 * 接続方法はローカル接続(IDFile)、リモート接続(DIIOP)が指定できます。
 * 認証にはIDファイルとパスワードを利用します。
 *
 ***********************************************************************/
public class NotesConnectionEntry extends ConnectionEntry {
	public static final String PROP_TYPE = "type";
	public static final String PROP_IDFILE = "idfile";
	public static final String PROP_USERNAME = "username";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_SERVER = "server";
	
	private String type;
	private String idFile;
	private String userName;
	private String password;
	private String serverName;
	
	/**
	 * Passed to the parent constructor as this entry's connection type name.
	 */
	public static final String TYPE = "NotesConnection";
	static final long serialVersionUID = -85252932145801355L;
	
	/**
	 * デフォルトコンストラクタ
	 *
	 * 引数の無いコンストラクタです。
	 */
	public NotesConnectionEntry() {
	}
	
	/**
	 * コンストラクタ
	 * @param name 接続名
	 */
	public NotesConnectionEntry(String name) {
		super(TYPE, name);
	}

	/**
	 * 接続情報を初期化する
	 */
	protected void doInit() throws ConnectionException {
		this.type = getValue(PROP_TYPE);
		// Only null is defaulted; any other value, such as "foo", is kept, and
		// NotesConnection.test then returns a failed result for it.
		if (type == null)
			type = NotesConnection.TYPE_IDFILE;
		this.idFile = getValue(PROP_IDFILE);
		if (this.idFile == null)
			this.idFile = "";
		this.userName = getValue(PROP_USERNAME);
		if (this.userName == null)
			this.userName = "";
		this.password = getValue(PROP_PASSWORD);
		if (this.password == null)
			this.password = "";
		this.serverName = getValue(PROP_SERVER);
		if (this.serverName == null)
			this.serverName = "";
	}

	/**
	 * ID Fileを取得
	 * @return ID File
	 */
	public String getIdFile() {
		return idFile;
	}

	/**
	 * パスワードを取得
	 * @return パスワード
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * サーバ名を取得
	 * @return サーバ名
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * 接続タイプを取得
	 * @return 接続タイプ
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * ユーザ名を取得
	 * @return ユーザ名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * The parent is asked first. The five Notes keys count only when type is 1, and any other type
	 * returns false here.
	 */
	protected boolean isSupportProperty(String name, int type) {
		if (super.isSupportProperty(name, type))
			return true;
		
		if (type != 1) {
			return false;
		} else {
			if (PROP_TYPE.equals(name))
				return true;
			else if (PROP_IDFILE.equals(name))
				return true;
			else if (PROP_USERNAME.equals(name))
				return true;
			else if (PROP_PASSWORD.equals(name))
				return true;
			else if (PROP_SERVER.equals(name))
				return true;
			else
				return false;
		}
	}
}
