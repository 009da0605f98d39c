package com.pelvonia.asteria.generic.pki.store;

import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.generic.pki.config.ResourceManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.pki.KeyStoreManager;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.pki.TypeCA;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * KeyStore 정보를 제공.
 * - SystemStore를 이용하여 KeyStore, Password를 추가/제거/조회할 수 있다.
 */
public class SystemStore
{
	/**
	 * All store passwords, the encrypt flag and the alias lists are kept as attributes of this
	 * group and written on behalf of the initialized user.
	 */
	private final String	ROOT_GROUP									= "/";

	private final String	ASTERIA_SERVER_KEYSTORE_PASSWORD	= "asteria_server_keystore_password";
	private final String	ASTERIA_CLIENT_KEYSTORE_PASSWORD	= "asteria_client_keystore_password";
	private final String	PARTNER_SERVER_CASTORE_PASSWORD	    = "partner_server_castore_password";
	private final String	PARTNER_CLIENT_CASTORE_PASSWORD	    = "partner_client_castore_password";
	private final String	ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD	= "asteria_server_keystore_privatekey_password";
	private final String	ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD	= "asteria_client_keystore_privatekey_password";
	private final String    ATTRIBUTE_PASSWORD_ENCRYPT			= "password_encrypt";

	/**
	 * This is set only by init(Group, User). While it is false, every read returns null or "" and
	 * every write returns false instead of throwing.
	 */
	private boolean			_bRoot										= false;
	private User			_user										= null;
	private Group			_group										= null;

	private String			_strAsteriaServerStorePath					= "";
	private String			_strAsteriaClientStorePath					= "";
	private String			_strPartnerServerCAStorePath				= "";
	private String			_strPartnerClientCAStorePath				= "";

	/**
	 * SystemStore 객체를 생성한다.
	 * 이 객체로 시스템 데이터 경로의 keystore 파일과 루트 그룹에 등록된 password로 접근이 가능하다.
	 */
	public SystemStore()
	{
		_bRoot = false;

		// Paths are fixed at construction. Each one is the system data path, then "keystore", then
		// the file name taken from ResourceManager.
		final String strKeyStoreDir = PathManager.getSystemDataPath() + File.separator + "keystore";
		ResourceManager resourceManager = new ResourceManager();
		
		_strAsteriaServerStorePath = strKeyStoreDir + File.separator + resourceManager.getServerStore();
		_strPartnerServerCAStorePath = strKeyStoreDir + File.separator + resourceManager.getServerCAStore();
		_strAsteriaClientStorePath = strKeyStoreDir + File.separator + resourceManager.getClientStore();
		_strPartnerClientCAStorePath = strKeyStoreDir + File.separator + resourceManager.getClientCAStore();
	}

	/**
	 * SystemStore 객체를 초기화한다.
	 * SystemStore 객체는 이 메소드가 수행되어야만 이후의 메소드 호출이 가능하다.
	 * 
	 * @param strGroupName
	 *            사용자 그룹
	 * @param strUserName
	 *            사용자 ID
	 * @param password
	 *            사용자 Password
	 * @throws AsteriaClientException
	 *             AsteriaClientException
	 * @throws AsteriaClientCommunicationException
	 *             AsteriaClientCommunicationException
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public void init(String strGroupName, final String strUserName, final Password password) throws AsteriaClientException, AsteriaClientCommunicationException, IOException, PKIException
	{
		final AACRestClient aac = new AACRestClient();

		// A failed user or group lookup propagates as an exception and leaves the object
		// uninitialized.
		final User targetUser = aac.getUser(strGroupName, strUserName, password);
		final Group rootGroup = aac.getGroup(targetUser, ROOT_GROUP);
		init(rootGroup, targetUser);
	}

	public void init(final User user) throws AsteriaClientException, AsteriaClientCommunicationException, IOException, PKIException
	{
		final AACRestClient aac = new AACRestClient();

		final Group rootGroup = aac.getGroup(user, ROOT_GROUP);
		init(rootGroup, user);
	}

	/**
	 * The pair is taken as given with no check. This is the only place that enables the other
	 * methods.
	 */
	public void init(final Group rootGroup, final User superUser)
	{
		_user = superUser;
		_group = rootGroup;

		_bRoot = true;
	}

	/**
	 * 회사 Server 공개키, 개인키의 KeyStore를 조회한다.
	 *
	 * @return KeyStore 객체
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public KeyStore getAsteriaServerStore() throws IOException, PKIException
	{
		final String strPassword = getAsteriaServerStorePassword();
		// Null means either no password is stored or init has not run. The keystore file is opened
		// only when a password exists.
		if (strPassword == null)
		{
			return null;
		}

		return getStore(_strAsteriaServerStorePath, strPassword);
	}

	/**
	 * 회사 Client 공개키, 개인키의 KeyStore를 조회한다.
	 *
	 * @return KeyStore 객체
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public KeyStore getAsteriaClientStore() throws IOException, PKIException
	{
		final String strPassword = getAsteriaClientStorePassword();
		if (strPassword == null)
		{
			return null;
		}

		return getStore(_strAsteriaClientStorePath, strPassword);
	}

	/**
	 * 거래처 Server 공개키, 개인키의 KeyStore를 조회한다.
	 *
	 * @return KeyStore 객체
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public KeyStore getPartnerServerCAStore() throws IOException, PKIException
	{
		final String strPassword = getPartnerServerCAStorePassword();
		if (strPassword == null)
		{
			return null;
		}

		return getStore(_strPartnerServerCAStorePath, strPassword);
	}

	/**
	 * 거래처 Client 공개키, 개인키의 KeyStore를 조회한다.
	 *
	 * @return KeyStore 객체
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public KeyStore getPartnerClientCAStore() throws IOException, PKIException
	{
		final String strPassword = getPartnerClientCAStorePassword();
		if (strPassword == null)
		{
			return null;
		}

		return getStore(_strPartnerClientCAStorePath, strPassword);
	}

	/**
	 * KeyStore 객체를 생성하고 반환한다.
	 *
	 * @param strFilePath
	 *            KeyStore 파일 경로
	 * @param strPassword
	 *            KeyStore Password
	 * @return KeyStore 객체
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	private KeyStore getStore(String strFilePath, String strPassword) throws IOException, PKIException
	{
		KeyStore ks = null;
		// Before init the file is never opened and null is returned.
		if (_bRoot)
		{
			// 1. KeyStore 생성
			final File keyStoreFile = new File(strFilePath);
			// A missing file throws FileNotFoundException before the try, so it reaches the caller
			// as an IOException.
			final FileInputStream is = new FileInputStream(keyStoreFile);

			KeyStoreManager ksm = null;

			try
			{
				ksm = new KeyStoreManager(is, strPassword);
			}
			catch (PKIException ex)
			{
				throw ex;
			}
			finally
			{
				// The stream is closed whether or not KeyStoreManager accepts the password.
				is.close();
			}

			ks = ksm.getKeyStoreObject();
		}

		return ks;
	}
	
	public ArrayList<Certificate>  getPartnerClientCAList() throws IOException, PKIException
	{
		// 1.KeyStore 
		final File keyStoreFile = new File(_strPartnerClientCAStorePath);
		TypeCA typeCA = new TypeCA(keyStoreFile);
		
		// This needs init, because the password is null until then. The attribute value is read
		// through getPassword, so it is decrypted when the encrypt flag is set.
		return typeCA.getCACertArrayList(getPartnerClientCAStorePassword());
	}
	
	public ArrayList<Certificate>  getPartnerServerCAList() throws IOException, PKIException
	{
		// 1.KeyStore 
		final File keyStoreFile = new File(_strPartnerServerCAStorePath);
		TypeCA typeCA = new TypeCA(keyStoreFile);
		
		// The same rules apply as in getPartnerClientCAList.
		return typeCA.getCACertArrayList(getPartnerServerCAStorePassword());
	}
	
	/**
	 * 회사 Server Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addServerStorePassword(final String strPassword)
	{
		return addPassword(ASTERIA_SERVER_KEYSTORE_PASSWORD, strPassword, null);
	}

	/**
	 * 회사 Client Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addClientStorePassword(final String strPassword)
	{
		return addPassword(ASTERIA_CLIENT_KEYSTORE_PASSWORD, strPassword, null);
	}

	/**
	 * 거래처 Server Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addServerCAStorePassword(final String strPassword)
	{
		return addPassword(PARTNER_SERVER_CASTORE_PASSWORD, strPassword, null);
	}

	/**
	 * 거래처 Client Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addClientCAStorePassword(final String strPassword)
	{
		return addPassword(PARTNER_CLIENT_CASTORE_PASSWORD, strPassword, null);
	}
	
	/**
	 * 회사 Server  소유자 개인키 Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	@Deprecated
	public boolean addServerStorePrivateKeyPassword(final String strPassword)
	{
		return addPassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, strPassword, null);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	@Deprecated
	public boolean addClientStorePrivateKeyPassword(final String strPassword)
	{
		return addPassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, strPassword, null);
	}
	
	/**
	 * 회사 Server 소유자 개인키 Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addServerStorePrivateKeyPassword(final String strPassword, final String strAliasName)
	{
		return addPassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, strPassword, strAliasName);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Password를 추가한다.
	 *
	 * @param strPassword
	 *            Password
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addClientStorePrivateKeyPassword(final String strPassword, final String strAliasName)
	{
		return addPassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, strPassword, strAliasName);
	}

	/**
	 * Password를 추가한다.
	 *
	 * @param strAttributeName
	 *            그룹의 Attribute Name
	 * @param strPassword
	 *            Password
	 * @return Password 추가 결과(true: 성공, false: 실패)
	 */
	private boolean addPassword(final String strAttributeName, final String strPassword, final String strAliasName)
	{
		if (_bRoot)
		{
			try
			{
				final AACRestClient aac = new AACRestClient();
				
				String strAttr = "";
				if(strAliasName != null)
				{
					// The key is built with the same alias-prefix rule as in getPassword.
					strAttr = strAliasName + strAttributeName;
				}
				else
				{
					strAttr = strAttributeName;
				}

				final String strPassEnc = (String) _group.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);
				// The flag is written to the server before the first encrypted password, so later
				// reads know to decrypt.
				if (strPassEnc == null)
				{
					aac.setGroupAttribute(_user, ROOT_GROUP, ATTRIBUTE_PASSWORD_ENCRYPT, "true");
				}
				
				// This is keyed with the flag's attribute name, and getPassword decrypts with the
				// same string.
				final String strEncryptPassword = Encrypt.encryptText(strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);

				aac.setGroupAttribute(_user, ROOT_GROUP, strAttr, strEncryptPassword);

				return true;
			}
			catch (Exception ex)
			{
				// Any exception, including one from the flag write or the encryption, is reported
				// as false.
				return false;
			}
		}

		return false;
	}

	/**
	 * 회사 Server Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeServerStorePassword()
	{
		return removePassword(ASTERIA_SERVER_KEYSTORE_PASSWORD, null);
	}

	/**
	 * 회사 Client Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeClientStorePassword()
	{
		return removePassword(ASTERIA_CLIENT_KEYSTORE_PASSWORD, null);
	}

	/**
	 * 거래처 Server Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeServerCAStorePassword()
	{
		return removePassword(PARTNER_SERVER_CASTORE_PASSWORD, null);
	}

	/**
	 * 거래처 Client Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeClientCAStorePassword()
	{
		return removePassword(PARTNER_CLIENT_CASTORE_PASSWORD, null);
	}
	
	/**
	 * 회사 Server 소유자 개인키 Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	@Deprecated
	public boolean removeServerStorePrivateKeyPassword()
	{
		return removePassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, null);
	}

	/**
	 * 회사 Client 소유자 개인키 Password를 제거한다.
	 *
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	@Deprecated
	public boolean removeClientStorePrivateKeyPassword()
	{
		return removePassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, null);
	}

	/**
	 * 회사 Server 소유자 개인키 Password를 제거한다.
	 *
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeServerStorePrivateKeyPassword(final String strAliasName)
	{
		return removePassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, strAliasName);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Password를 제거한다.
	 *
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeClientStorePrivateKeyPassword(final String strAliasName)
	{
		return removePassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, strAliasName);
	}
	
	/**
	 * Password를 제거한다.
	 *
	 * @param strAttributeName
	 *            그룹의 Attribute Name
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password 제거 결과(true: 성공, false: 실패)
	 */
	private boolean removePassword(final String strAttributeName, final String strAliasName)
	{
		if (_bRoot)
		{
			try
			{
				final AACRestClient aac = new AACRestClient();
				
				String strAttr = "";
				if(strAliasName != null)
				{
					// The key is built with the same alias-prefix rule as in getPassword, so a
					// password stored under an alias must be removed with that same alias.
					strAttr = strAliasName + strAttributeName;
				}
				else
				{
					strAttr = strAttributeName;
				}

				aac.removeGroupAttribute(_user, ROOT_GROUP, strAttr);

				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}

	/**
	 * 회사 Server Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getAsteriaServerStorePassword() throws IOException, PKIException
	{
		return getPassword(ASTERIA_SERVER_KEYSTORE_PASSWORD, null);
	}

	/**
	 * 회사 Client Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getAsteriaClientStorePassword() throws IOException, PKIException
	{
		return getPassword(ASTERIA_CLIENT_KEYSTORE_PASSWORD, null);
	}

	/**
	 * 거래처 Server Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getPartnerServerCAStorePassword() throws IOException, PKIException
	{
		return getPassword(PARTNER_SERVER_CASTORE_PASSWORD, null);
	}

	/**
	 * 거래처 Client Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getPartnerClientCAStorePassword() throws IOException, PKIException
	{
		return getPassword(PARTNER_CLIENT_CASTORE_PASSWORD, null);
	}
	
	/**
	 * 회사 Server 소유자 개인키 Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	@Deprecated
	public String getAsteriaServerStorePrivateKeyPassword() throws IOException, PKIException
	{
		return getPassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, null);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	@Deprecated
	public String getAsteriaClientStorePrivateKeyPassword() throws IOException, PKIException
	{
		return getPassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, null);
	}
	
	/**
	 * 회사 Server 소유자 개인키 Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getAsteriaServerStorePrivateKeyPassword(final String strAliasName) throws IOException, PKIException
	{
		String targetAlias = strAliasName;
		if(strAliasName == null)
		{
			// With no alias given, the first entry of the alias list is used, so "a,b" selects
			// "a". If the list attribute is absent, the alias stays null and the unprefixed
			// attribute is read.
			final String strAliasNames = (String) _group.getAttribute(ASTERIA_SERVER_ALIASES);
			if(strAliasNames != null)
			{
				String firstAlias = "";
				if(strAliasNames.indexOf(",") == -1)
				{
					firstAlias = strAliasNames;
				}
				else
				{
					firstAlias = strAliasNames.substring(0, strAliasNames.indexOf(","));
				}
				
				targetAlias = firstAlias;
			}
		}
		
		return getPassword(ASTERIA_SERVER_KEYSTORE_PRIVATEKEY_PASSWORD, targetAlias);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Password를 조회한다. 생성은 불가능하다.
	 *
	 * @return Password (null일 경우 없음.)
	 * @throws IOException
	 *             IOException
	 * @throws PKIException
	 *             PKIException
	 */
	public String getAsteriaClientStorePrivateKeyPassword(final String strAliasName) throws IOException, PKIException
	{
		String targetAlias = strAliasName;
		if(strAliasName == null)
		{
			// Same fallback as the server variant: the first entry of the client alias list is
			// used, or the unprefixed attribute if there is no list.
			final String strAliasNames = (String) _group.getAttribute(ASTERIA_CLIENT_ALIASES);
			if(strAliasNames != null)
			{
				String firstAlias = "";
				if(strAliasNames.indexOf(",") == -1)
				{
					firstAlias = strAliasNames;
				}
				else
				{
					firstAlias = strAliasNames.substring(0, strAliasNames.indexOf(","));
				}
				
				targetAlias = firstAlias;
			}
		}
		
		return getPassword(ASTERIA_CLIENT_KEYSTORE_PRIVATEKEY_PASSWORD, targetAlias);
	}

	/**
	 * Password를 조회한다. 생성은 불가능하다.
	 *
	 * @param strAttributeName
	 *            그룹의 Attribute Name (회사 Server / 회사 Client / 거래처 Server / 거래처 Client)
	 * @param strAliasName
	 *            소유자 정보
	 * @return Password (null일 경우 없음.)
	 */
	private String getPassword(final String strAttributeName, final String strAliasName)
	{
		if (_bRoot)
		{
			try
			{
				String strAttr = "";
				if(strAliasName != null)
				{
					// The alias is prepended with no separator. Alias "srv1" with the server
					// private key name gives the attribute
					// "srv1asteria_server_keystore_privatekey_password". addPassword and
					// removePassword build the key the same way, so all three must stay in step.
					strAttr = strAliasName + strAttributeName;
				}
				else
				{
					strAttr = strAttributeName;
				}
				
				// Password 존재여부 확인
				String strPassword = (String) _group.getAttribute(strAttr);
				// The encrypt flag is group-wide. Once it is present, every password read here
				// goes through decryptText, whichever attribute it came from.
				String strPassEnc = (String) _group.getAttribute(ATTRIBUTE_PASSWORD_ENCRYPT);

				if (strPassEnc != null)
				{
					// The decryption key is the flag's attribute name, matching encryptText in
					// addPassword. Changing either one stops stored values from being read back.
					strPassword = Encrypt.decryptText(strPassword, ATTRIBUTE_PASSWORD_ENCRYPT);
				}
				
				return strPassword;
			}
			catch (Exception ex)
			{
				// Any exception yields null, which callers cannot tell apart from a password that
				// was never stored.
				return null;
			}
		}

		return null;
	}
	// SERVER / CLIENT ALIAS
	private final String	ASTERIA_SERVER_ALIASES							= "server_aliases";
	private final String	ASTERIA_CLIENT_ALIASES							= "client_aliases";
	/**
	 * 회사 Server 소유자 개인키 Alias를 추가한다.
	 *
	 * @param strAlias
	 *            소유자 정보
	 * @return Alias 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addServerAliases(final String strAlias)
	{
		return addAliases(strAlias , ASTERIA_SERVER_ALIASES);
	}
	
	/**
	 * 회사 Client 소유자 개인키 Alias를 추가한다.
	 *
	 * @param strAlias
	 *            소유자 정보
	 * @return Alias 추가 결과(true: 성공, false: 실패)
	 */
	public boolean addClientAliases(final String strAlias)
	{
		return addAliases(strAlias , ASTERIA_CLIENT_ALIASES);
	}
	
	/**
	 * 회사 Server / Client 소유자 개인키 Alias를 Group Attributes 추가한다.
	 *
	 * @param strAlias
	 *            소유자 정보
	 * @return Alias 추가 결과(true: 성공, false: 실패)
	 */
	private boolean addAliases(final String strAlias , final String strSide)
	{
		if (_bRoot)
		{
			
			try
			{
				final AACRestClient aac = new AACRestClient();
				
				// 기존 Alias List
				String strAliases = "";

				if(_group.existAttribute(strSide))
				{
					strAliases = (String) _group.getAttribute(strSide);	
				}
				
				// An existing but empty attribute is treated like a missing one, so the new alias
				// becomes the whole list.
				if(!strAliases.equals(""))
				{
					boolean bExist = false;
					String[] aliasList = strAliases.split(",");
					for(int i = 0; i < aliasList.length; i++)
					{
						// The match is exact and case-sensitive. A duplicate is not appended, but
						// the unchanged list is still written back.
						if(strAlias.equals(aliasList[i]))		// 해당 Alias가 기존 Aliases에 있다면
						{
							bExist = true;
							break;
						}
					}
					
					if(!bExist)
					{
						// "a,b" plus "c" gives "a,b,c".
						strAliases = strAliases + "," + strAlias;
					}
				}
				else
				{
					strAliases = strAlias;
				}

				aac.setGroupAttribute(_user, ROOT_GROUP, strSide, strAliases);

				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}
	
	/**
	 * 회사 Server 소유자 개인키 Alias 를 제거한다.
	 *
	 * @return Alias 삭제 결과(true: 성공, false: 실패)
	 */
	public boolean removeServerAliases()
	{
		return removeAliases(ASTERIA_SERVER_ALIASES);
	}
	
	
	/**
	 * 회사 Client 소유자 개인키 Alias 를 제거한다.
	 *
	 * @return Alias 삭제 결과(true: 성공, false: 실패)
	 */
	public boolean removeClientAliases()
	{
		return removeAliases(ASTERIA_CLIENT_ALIASES);
	}
	
	/**
	 * Server / Client Group Attributes 해당 Alias를 제거한다.
	 *
	 * @return Alias 삭제 결과(true: 성공, false: 실패)
	 */
	private boolean removeAliases(final String strSide)
	{
		if (_bRoot)
		{
			try
			{
				final AACRestClient aac = new AACRestClient();
				
				if(_group.existAttribute(strSide))
				{
					aac.removeGroupAttribute(_user, ROOT_GROUP, strSide);
				}

				// This succeeds when the attribute is already absent.
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Server Group Attributes의 해당 Alias를 제거한다.
	 *
	 * @return Alias 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeServerAlias(final String strAlias)
	{
		return removeAlias(strAlias , ASTERIA_SERVER_ALIASES);
	}

	/**
	 * Client Group Attributes의 해당 Alias를 제거한다.
	 *
	 * @return Alias 제거 결과(true: 성공, false: 실패)
	 */
	public boolean removeClientAlias(final String strAlias)
	{
		return removeAlias(strAlias , ASTERIA_CLIENT_ALIASES);
	}
	
	/**
	 * Server / Client Group Attributes의 해당 Alias를 제거한다.
	 *
	 * @param strAlias
	 * 			  삭제 대상 Alias
	 * @return Alias 삭제 결과(true: 성공, false: 실패)
	 */
	private boolean removeAlias(final String strAlias , final String strSide)
	{
		if (_bRoot)
		{
			try
			{
				final AACRestClient aac = new AACRestClient();
				
				// 기존 Alias List
				String strAliases = "";
				// 삭제 결과가 반영될 Alias List
				String strNewAliases = "";
				
				if(_group.existAttribute(strSide))
				{
					strAliases = (String) _group.getAttribute(strSide);	
					// StringTokenizer skips empty tokens, and every occurrence equal to strAlias
					// is dropped. "a,,b,a" without "a" becomes "b".
					StringTokenizer st = new StringTokenizer(strAliases, ",");
					while(st.hasMoreTokens())
					{
						String strTempAlias = st.nextToken();
						if(!strTempAlias.equals(strAlias))
						{
							if(strNewAliases.equals(""))
							{
								strNewAliases = strTempAlias;
							}
							else
							{
								strNewAliases += "," + strTempAlias;
							}
						}
					}
					
					// When the last alias is removed, the attribute is written as "" rather than
					// deleted. addAliases and getAlias both treat "" as an empty list.
					aac.setGroupAttribute(_user, ROOT_GROUP, strSide, strNewAliases);
				}
				

				// This returns true even when the attribute did not exist and nothing was written.
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Server Group Attributes에 있는 Alias를 반환한다.
	 *
	 * @return String 값으로 Server Alias 반환(없을 경우 "")
	 */
	public String getServerAlias()
	{
		return getAlias(ASTERIA_SERVER_ALIASES);
	}
	
	/**
	 * Client Group Attributes에 있는 Alias를 반환한다.
	 *
	 * @return String 값으로 Client Alias 반환(없을 경우 "")
	 */
	public String getClientAlias()
	{
		return getAlias(ASTERIA_CLIENT_ALIASES);
	}
	
	/**
	 * Server / Client Group Attributes에 있는 유효한 Alias를 반환한다.
	 *
	 * @param strSide
	 * 			  Server / Client 구분값
	 * @return Alias
	 */
	private String getAlias(final String strSide)
	{
		if (_bRoot)
		{
			try
			{
				if(!_group.existAttribute(strSide))
				{
					return "";
				}
				
				// AAC에 등록된 Alias
				String strAliases = (String) _group.getAttribute(strSide);
				
				// storeType에 따라 유효한 ALIAS만 check
				return checkAliases(strAliases , strSide);
			}
			catch (Exception ex)
			{
				// The failure is printed and reported as "", the same result as having no aliases.
				ex.printStackTrace();
				return "";
			}
		}

		return "";
	}
	
	/**
	 * Server / Client Group Attributes에 있는 Alias 중 유효한 Alias를 재확인하여 반환한다.
	 * 
	 * @param strAliases
	 * 			  Aliases List
	 * @param strSide
	 * 			  Server / Client 값을 판별.
	 * @return Alias
	 */
	private String checkAliases(final String strAliases, final String strSide) throws Exception
	{
		String strRes = "";

		KeyStore ks = null;
		// Any side other than the server alias attribute is treated as client.
		if(strSide.equals(ASTERIA_SERVER_ALIASES))
		{
			ks = getAsteriaServerStore();
		}else
		{
			ks = getAsteriaClientStore();
		}
		
		// When no keystore password is stored, the store is null. The result is then "" and
		// nothing is pruned.
		if(ks != null)
		{
			StringTokenizer st = new StringTokenizer(strAliases, ",");
			while(st.hasMoreTokens())
			{
				String strTemp = st.nextToken();
				
				// 해당 키의 KeyEntry 유무 확인
				if(ks.isKeyEntry(strTemp))
				{
					// Each kept alias gets a trailing comma. "a,b" with both entries present
					// yields "a,b,", and an empty list yields "".
					strRes = strRes + strTemp+ ",";
				}
				else
				{
					// Reading aliases also prunes them. Any listed alias with no key entry in the
					// matching keystore is removed from the group attribute as a side effect of
					// getServerAlias or getClientAlias.
					removeAlias(strTemp, strSide);
				}
			}
		}
		
		return strRes;
	}
}
