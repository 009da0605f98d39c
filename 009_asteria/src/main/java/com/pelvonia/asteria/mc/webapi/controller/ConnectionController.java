/*
 * Serves the connection-management REST endpoints: listing, reading, creating, copying, updating
 * and deleting connection entries kept either by the system connection manager or by a user's own
 * manager, plus the endpoints that describe the form metadata, the supported types and whether a
 * type is licensed. Each endpoint validates the type and owner type first, then resolves the
 * target user and a ConnectionManager through ConnectionUtil, and finally writes a SuccessResponse
 * into the shared request context. The OAuth endpoints form a two-step flow. auth builds the
 * authorization URL and registers a state in OauthStateManager. callback later consumes that
 * state, exchanges the returned code for tokens and stores the credential, so it only succeeds
 * after a matching auth call. Entries are passed through processPreSave before every save so that
 * OAuth entries get the target user's credential folder.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.AsteriaInternalConnectionFilter;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverter;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.OauthStateManager;
import com.pelvonia.asteria.mc.webapi.util.logic.ConnectionUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The class-level role applies to the whole controller, and each endpoint also names its own roles
 * through McApiRoleMethod.
 */
@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class ConnectionController extends ControllerBase {
  // static field, constants definition
  private static final int DEPTH_MAX = 100;

  /**
   * The type keys are matched literally against the request "type" parameter in hasLicenseWithType
   * and setConnectionListInfo. A type not named in the license switch, jndi included, falls
   * through to the metadata lookup there.
   */
  private static final String TYPE_RDB = "rdb";
  private static final String TYPE_FTP = "ftp";
  private static final String TYPE_SMTP = "smtp";
  private static final String TYPE_POP3 = "pop3";
  private static final String TYPE_IMAP4 = "imap4";
  private static final String TYPE_AWS = "aws";
  private static final String TYPE_QUEUE = "queue";
  private static final String TYPE_JNDI = "jndi";

  /**
   * Filled with scheme, server name and port taken from the current servlet request. The result is
   * kept with the OAuth state so that callback can send back exactly the redirect URI that auth
   * used, because the token endpoint compares the two.
   */
  private static final String OAUTH_REDIRECT_URL = "%s://%s:%d/mc/connection/callback";

  // method
  @Api(url = "/list", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void list() throws RestException {
    logInfo(1601, true);

    try {
      String type = getParameter("type");
      String userName = getParameter("userName");
      // The value defaults to false, so only the target user's connections are listed unless the
      // caller asks for all users.
      boolean showAllUsers = super.getParameterAsBoolean("showAllUsers", false, false);

      // check user existence (current user if not specified, throw exception if invalid)
      McUser targetUser = super.getValidUser(userName);

      DataMap data = new DataMap();

      // set system connection info
      ConnectionManager systemConnectionManager = ConnectionUtil.getSystemConnectionManager();
      setConnectionListInfo(type, systemConnectionManager, data, "system");

      // set user connection info
      DataMap userMap = new DataMap();
      data.putDataMap("user", userMap);
      // The all-users branch is only taken when no userName is given. In that case targetUser is
      // the current user, and listing every user also requires view-all authority, otherwise error
      // 3000 is raised.
      if (StringUtil.isEmpty(userName) && showAllUsers) {
        // check access authority
        if (!super.canViewAll()) {
          throw new RestException(3000);
        }

        // get user list belonging to the group at no more than the depth 
        AACClient aacClient = super.getAacClient();
        // The user list is requested on behalf of the current AAC user for the target user's
        // group, descending at most DEPTH_MAX levels of subgroups.
        String[] userArray = aacClient.getUserList(super.getCurrentUser().getAacUser(), targetUser.getGroup().getCanonicalName(), DEPTH_MAX);
        for (String user : userArray) {
          ConnectionManager userConnectionManager = ConnectionUtil.getUserConnectionManager(aacClient.getUser(super.getCurrentUser().getAacUser(), user));
          // Each listed user's entries go into userMap under that user's name, so the result has
          // one key per user who owns at least one connection.
          setConnectionListInfo(type, userConnectionManager, userMap, user);
        }
      } else {
        ConnectionManager userConnectionManager = ConnectionUtil.getUserConnectionManager(targetUser);
        // In the single-user case the user's canonical name is the only possible key under "user".
        setConnectionListInfo(type, userConnectionManager, userMap, targetUser.getCanonicalName());
      }

      // The response looks like {"system":{type:[...]},"user":{name:{type:[...]}}}. "system" only
      // appears when some type has system entries, while "user" is always present, though it may
      // be empty.
      super.getContext().setResponseContents(new SuccessResponse(data));

      logInfo(1602, true);
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    } catch (AsteriaClientCommunicationException e) {
      throw new RestException(5101, e);
    } catch (AsteriaClientException e) {
      throw new RestException(5102, e);
    }
  }

  @Api(url = "/show", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void show() throws RestException {
    logInfo(1603, true);

    // check parameter
    String type = getParameter("type", true);
    String connectionName = getParameter("name", true);
    String ownerType = getParameter("ownerType", true);
    String userName = getParameter("userName");

    // check type
    checkTypeValid(type);

    // check owner type
    checkOwnerType(ownerType, false);

    // check user existence (current user if not specified, throw exception if invalid)
    McUser targetUser = super.getValidUser(userName);

    try {
      // get connection entry
      ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);
      ConnectionEntry entry = ConnectionUtil.getConnectionEntry(type, connectionName, connectionManager);

      // return data
      DataMap data = new DataMap();
      // The detail map is keyed by the requested type, for example {"rdb":{...}}.
      data.putDataMap(type, ConnectionUtil.getConnectionConverter(type).convertEntryToDetailMap(entry));
      super.getContext().setResponseContents(new SuccessResponse(data));
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    }

    logInfo(1604, true);
  }

  @Api(url = "/oauth/auth", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void auth() throws RestException {
    logInfo(1621, true);

    // check parameter
    String type = getParameter("type", true);
    String connectionName = getParameter("name", true);
    String ownerType = getParameter("ownerType", true);
    String userName = getParameter("userName");

    // check type
    checkTypeValid(type);

    // check owner type
    checkOwnerType(ownerType, false);

    // check user existence (current user if not specified, throw exception if invalid)
    McUser targetUser = getValidUser(userName);

    try {
      // create connection manager
      ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);

      // get connection entry
      OAuthConnectionEntry entry = (OAuthConnectionEntry) ConnectionUtil.getConnectionEntry(type, connectionName, connectionManager);

      // get redirect url
      String redirectUrl = getRedirectUrl();

      // generate authorization code request url
      AuthorizationCodeRequestUrl codeUrl = new AuthorizationCodeRequestUrl(entry.getOAuthAuthorizationServerUrl(), entry.getOAuthClientId());
      // The scope string is split on single whitespace characters, so "read write" becomes [read,
      // write]. An empty scope sets null, which leaves the scope parameter out of the URL.
      codeUrl.setScopes(StringUtil.isEmpty(entry.getOAuthScope()) ? null : Arrays.asList(entry.getOAuthScope().split("\\s")));
      codeUrl.setResponseTypes(Arrays.asList("code"));
      codeUrl.setRedirectUri(redirectUrl);
      // These two parameters ask the authorization server for offline access and a fresh consent
      // screen, so that the token response carries the refresh token that callback stores.
      codeUrl.set("access_type", "offline");
      codeUrl.set("prompt", "consent");

      // generate state
      String state = OauthStateManager.getInstance().createState(entry, redirectUrl);
      codeUrl.setState(state);

      // return data
      DataMap data = new DataMap();
      // The URL is returned as data instead of being sent as an HTTP redirect, so the client has
      // to open it itself.
      data.putString("authorizationCodeRequestUrl", codeUrl.build());

      getContext().setResponseContents(new SuccessResponse(data));
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    }

    logInfo(1622, true);
  }

  @Api(url = "/oauth/callback", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void callback() throws RestException {
    logInfo(1623, true);

    // check parameter
    String code = getParameter("code", true);

    // get OAuthInfo such as connectionEntry having this state
    OauthStateManager oauthStateManager = OauthStateManager.getInstance();
    // The state parameter is required. A state unknown to the manager yields null and error 2000,
    // and no token request is made.
    OauthStateManager.OauthInfo oauthInfo = oauthStateManager.consumeState(getParameter("state", true));
    if (oauthInfo == null) {
      throw new RestException(2000);
    }

    OAuthConnectionEntry entry = oauthInfo.entry();

    try {
      // exchange "code" for "token"
      // get proxy inforamtion if use proxy
      ProxyInfo proxyInfo = entry.useProxyOAuth() ? FlowEngine.getProxyInfo("https") : null;

      AuthorizationCodeTokenRequest tokenUrl = new AuthorizationCodeTokenRequest(OAuthUtil.getHttpTransport(proxyInfo), new GsonFactory(), new GenericUrl(entry.getOAuthTokenServerUrl()), code);
      tokenUrl.setGrantType("authorization_code");
      // The redirect URI is taken from the stored state rather than rebuilt from this request, so
      // it matches the one in the authorization URL even if this request arrived under a different
      // host or port.
      tokenUrl.setRedirectUri(oauthInfo.redirectUrl());

      // client authentication by Basic Authentication
      tokenUrl.setClientAuthentication(new BasicAuthentication(entry.getOAuthClientId(), entry.getOAuthClientSecret()));
      // An error reply from the token server is thrown by the library as an IOException subtype
      // and ends in error 5000 below.
      TokenResponse tr = tokenUrl.execute();

      // store refresh token
      Credential credential = OAuthUtil.createCredential(entry);
      credential.setAccessToken(tr.getAccessToken());
      credential.setRefreshToken(tr.getRefreshToken());
      // The credential is saved into the folder that processPreSave assigned to the entry when it
      // was stored.
      OAuthUtil.storeCredential(credential, entry.getOAuthCredentialsStoreFolder());

      DataMap data = new DataMap();
      getContext().setResponseContents(new SuccessResponse(data));
    } catch (IOException | ConnectionException e) {
      throw new RestException(5000, e);
    }

    logInfo(1624, true);
  }

  @Api(url = "/create", httpMethod = HttpMethod.POST)
  @McApiRoleMethod(roles = McAccessRole.DEVELOPER)
  public void create() throws RestException {
    try {
      logInfo(1605, true);

      // check request contents
      DataMap requestData = super.getRequestContentsAsDataMap();

      // check parameter
      String ownerType = getParameter("ownerType", true);
      String userName = getParameter("userName");

      // check owner type
      checkOwnerType(ownerType);

      // check user existence (current user if not specified, throw exception if invalid)
      McUser targetUser = super.getValidUser(userName);

      for (String type : requestData.keySet()) {
        // check type
        checkTypeValid(type);

        // create connection manager
        ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);

        // create converter
        ConnectionConverter converter = ConnectionUtil.getConnectionConverter(type);

        // declare DataMap list
        ArrayList<DataMap> dataMaplist = new ArrayList<DataMap>();

        // get DataMapArray
        if (requestData.get(type) instanceof DataMapArray) {
          DataMapArray dataMapArray = (DataMapArray) requestData.get(type);
          dataMaplist.addAll(dataMapArray.getList());
        }
        // set the DataMap of each type directly when no DataMapArray defined. 
        else {
          dataMaplist.add(requestData.getDataMap(type, true));
        }

        // set connection entry that converted by each of data map
        for (DataMap dataMap : dataMaplist) {
          ConnectionEntry connectionEntry = converter.convertDataMapToEntry(dataMap);
          // A name already present for that connection type raises error 2903. Entries saved in
          // earlier iterations stay saved, because each one is stored as soon as it is converted.
          if (connectionManager.exists(connectionEntry.getConnectionType(), connectionEntry.getName())) {
            throw new RestException(2903);
          }
          // The OAuth credential folder must be set before setConnectionEntry so that it is
          // persisted with the entry.
          this.processPreSave(connectionEntry, targetUser);
          connectionManager.setConnectionEntry(connectionEntry);
        }
      }

      DataMap data = new DataMap();
      super.getContext().setResponseContents(new SuccessResponse(data));

      logInfo(1606, true);
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    } catch (IOException e) {
      throw new RestException(5002, e);
    } catch (DataException e) {
      throw new RestException(2102, e);
    } catch (ConnectionException e) {
      throw new RestException(2901, e);
    }
  }

  @Api(url = "/copy", httpMethod = HttpMethod.POST)
  @McApiRoleMethod(roles = McAccessRole.DEVELOPER)
  public void copy() throws RestException {
    try {
      logInfo(1613, true);

      // check parameter
      String type = getParameter("type", true);
      String srcName = getParameter("srcName", true);
      String destName = getParameter("destName", true);
      String ownerType = getParameter("ownerType", true);
      String userName = getParameter("userName");

      // check type
      checkTypeValid(type);

      // check owner type
      checkOwnerType(ownerType);

      // check user existence (current user if not specified, throw exception if invalid)
      McUser targetUser = super.getValidUser(userName);

      // create connection manager
      ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);

      // get source connection entry
      ConnectionEntry srcEntry = ConnectionUtil.getConnectionEntry(type, srcName, connectionManager);
      ConnectionEntry destEntry = null;
      // A RestException from this lookup is read as "the destination does not exist". Any entry it
      // returns means the name is taken.
      try {
        // pass if the destination connection entry does NOT exist
        destEntry = ConnectionUtil.getConnectionEntry(type, destName, connectionManager);
      } catch (RestException e) {
        // the destination connection entry does not exist
      }

      // if the destination entry exists, will throw an exception
      if (destEntry != null) {
        throw new RestException(2903);
      }

      // copy source connection entry to destination connection entry name
      destEntry = (ConnectionEntry) ConnectionManager.getConnectionEntryFactory().newInstance(ConnectionUtil.getConnectionType(type), destName);
      destEntry.assign(srcEntry);
      // The copied entry is given the target user's credential folder, because the folder copied
      // from the source may belong to a different owner.
      this.processPreSave(destEntry, targetUser);
      connectionManager.setConnectionEntry(destEntry);

      // return data
      DataMap data = new DataMap();
      super.getContext().setResponseContents(new SuccessResponse(data));

      logInfo(1614, true);
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    } catch (IOException e) {
      throw new RestException(5002, e);
    } catch (ConnectionException e) {
      throw new RestException(2901, e);
    }
  }

  @Api(url = "/update", httpMethod = HttpMethod.POST)
  @McApiRoleMethod(roles = McAccessRole.DEVELOPER)
  public void update() throws RestException {
    try {
      logInfo(1607, true);

      // check request contents
      DataMap requestData = super.getRequestContentsAsDataMap();

      // check parameter
      String type = getParameter("type", true);
      String connectionName = getParameter("name", true);
      String ownerType = getParameter("ownerType", true);
      String userName = getParameter("userName");

      // check type
      checkTypeValid(type);

      // check owner type
      checkOwnerType(ownerType);

      // check user existence (current user if not specified, throw exception if invalid)
      McUser targetUser = super.getValidUser(userName);

      // create connection manager
      ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);

      // retrieve connection entry
      ConnectionEntry currentEntry = ConnectionUtil.getConnectionEntry(type, connectionName, connectionManager);

      // The body may contain only the key equal to the "type" parameter. For type "rdb", a body of
      // {"rdb":{...}} is applied, while {"ftp":{...}} raises error 2108 with "ftp".
      for (String key : requestData.keySet()) {
        if (key.equals(type)) {
          // call before onChange() to compare with current property
          currentEntry.onChanging();

          // update connection entry
          ConnectionEntry newEntry = ConnectionUtil.getConnectionConverter(type).updateEntryByMap(requestData.getDataMap(key, true), currentEntry);
          this.processPreSave(newEntry, targetUser);
          connectionManager.setConnectionEntry(newEntry);
          currentEntry.onChange();

          // remove old entry if new name is different from old one
          if (!newEntry.getName().equals(currentEntry.getName())) {
            connectionManager.removeConnectionEntry(ConnectionUtil.getConnectionType(type), currentEntry.getName());
            currentEntry.onRemove();
          }
        } else {
          // target type does not match specified one. -> error
          throw new RestException(2108, key);
        }
      }

      DataMap data = new DataMap();
      super.getContext().setResponseContents(new SuccessResponse(data));

      logInfo(1608, true);
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    } catch (IOException e) {
      throw new RestException(5002, e);
    } catch (DataException e) {
      throw new RestException(2102, e);
    } catch (ConnectionException e) {
      throw new RestException(2901, e);
    }
  }

  @Api(url = "/delete", httpMethod = HttpMethod.POST)
  @McApiRoleMethod(roles = McAccessRole.DEVELOPER)
  public void delete() throws RestException {
    try {
      logInfo(1609, true);

      // check parameter
      String type = getParameter("type", true);
      String connectionName = getParameter("name", true);
      String ownerType = getParameter("ownerType", true);
      String userName = getParameter("userName");

      // check type
      checkTypeValid(type);

      // check owner type
      checkOwnerType(ownerType);

      // check user existence (current user if not specified, throw exception if invalid)
      McUser targetUser = super.getValidUser(userName);

      // create connection manager
      ConnectionManager connectionManager = ConnectionUtil.getConnectionManager(ownerType, targetUser);

      // remove connection entry
      ConnectionEntry entry = ConnectionUtil.checkConnectionEntryExist(type, connectionName, connectionManager);
      connectionManager.removeConnectionEntry(ConnectionUtil.getConnectionType(type), connectionName);
      entry.onRemove();

      // return data
      DataMap data = new DataMap();
      super.getContext().setResponseContents(new SuccessResponse(data));

      logInfo(1610, true);
    } catch (ResourceNotFoundException e) {
      throw new RestException(5000, e);
    } catch (IOException e) {
      throw new RestException(5002, e);
    }
  }

  @Api(url = "/form", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void form() throws RestException {
    logInfo(1615, true);

    // check parameter
    String type = getParameter("type", true);

    // check type
    checkTypeValid(type);

    // get metadata
    String lang = getParameter("lang", Const.LANG.en.name());
    ConnectionMetadata metadata = ConnectionUtil.getConnectionMetadata(type, lang);

    // error if metadata does NOT exist
    if (metadata == null) {
      // A type that is supported but has no metadata for the requested language raises error 4017.
      throw new RestException(4017);
    }

    // get metadata to JSON string by Gson
    Gson gson = new Gson();
    // The metadata object is serialized to JSON with Gson and then parsed back with JsonReader, so
    // the response keeps Gson's field names and structure inside a DataMap.
    String json = gson.toJson(metadata);
    DataMap metadataDataMap = new JsonReader().read(json);

    // return data
    DataMap data = new DataMap();
    data.putDataMap(type, metadataDataMap);
    super.getContext().setResponseContents(new SuccessResponse(data));

    logInfo(1616, true);
  }

  @Api(url = "/type/list", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void listConnectinType() throws RestException {
    logInfo(1617, true);

    // check parameter
    String lang = getParameter("lang", Const.LANG.en.name());

    // get type list
    Set<String> types = ConnectionUtil.getSupportedTypes();
    // The response looks like {"types":[{"name":...,"displayName":...}]}, with one element per
    // supported type.
    DataMapArray array = new DataMapArray();
    DataMap data = new DataMap();
    data.putDataArray("types", array);

    // return data
    for (String type : types) {
      DataMap typeDataMap = new DataMap();
      typeDataMap.putString("name", type);

      // get localized display name 
      ConnectionMetadata metadata = ConnectionUtil.getConnectionMetadata(type, lang);
      // When no metadata exists for the requested language, the raw type name is used as the
      // display name.
      typeDataMap.putString("displayName", metadata != null ? metadata.getDisplayName() : type);
      array.add(typeDataMap);
    }

    this.getContext().setResponseContents(new SuccessResponse(data));

    logInfo(1618, true);
  }

  @Api(url = "/haslicense", httpMethod = HttpMethod.GET)
  @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
  public void hasLicense() throws RestException {
    logInfo(1619, true);

    // check parameter
    String type = getParameter("type", true);

    // check type
    checkTypeValid(type);

    // return data
    DataMap data = new DataMap();
    // The result is computed by hasLicenseWithType, so types with no license rule report true.
    data.putBoolean("hasLicense", hasLicenseWithType(type));

    this.getContext().setResponseContents(new SuccessResponse(data));

    logInfo(1620, true);
  }

  // private method
  private void checkTypeValid(String type) throws RestException {
    // Error 2001 carries the offending type value.
    if (!ConnectionUtil.isSupportedType(type)) {
      throw new RestException(2001, type);
    }
  }

  private void checkOwnerType(String ownerType) throws RestException {
    // Callers that modify entries use this overload, which enforces the view-all check for system
    // ownership.
    this.checkOwnerType(ownerType, true);
  }

  private void checkOwnerType(String ownerType, boolean doCheckAccessPrivilege) throws RestException {
    // Owner type must be exactly "system" or "user", compared case-sensitively. Any other value
    // raises error 2001 naming "ownerType".
    if (!ownerType.equals("system") && !ownerType.equals("user")) {
      throw new RestException(2001, "ownerType");
    }
    // Only system ownership combined with the privilege flag needs view-all authority. User-owned
    // entries pass without it.
    if (doCheckAccessPrivilege && ownerType.equals("system")) {
      // check access authority
      if (!super.canViewAll()) {
        throw new RestException(3103);
      }
    }
  }

  /**
   * Adds one array per type with entries under data[mapKey], for example data["system"]["rdb"]. An
   * empty requestParamType means every supported type, and a non-empty one is validated first.
   */
  private void setConnectionListInfo(String requestParamType, ConnectionManager connectionManager, DataMap data, String mapKey) throws RestException {
    // check type(s)
    ArrayList<String> typeList = new ArrayList<String>();
    if (StringUtil.isEmpty(requestParamType)) {
      // set all types list if type does not specify
      typeList.addAll(ConnectionUtil.getSupportedTypes());
    } else {
      // check type
      this.checkTypeValid(requestParamType);

      typeList.add(requestParamType);
    }

    // create map by each type
    for (String type : typeList) {
      // check system rdb
      boolean isSystemRDB = connectionManager instanceof SystemConnectionManager && TYPE_RDB.equals(type);

      // get connection list 
      ConnectionEntry[] entries = connectionManager.getConnectionList(ConnectionUtil.getConnectionType(type));
      // Types without entries add nothing, and mapKey itself is created only once some type has
      // entries, so an owner with no connections is absent from data.
      if (entries.length > 0) {
        // sort entries
        ConnectionUtil.sortConnectionEntries(entries);

        // create nullable data map by mapKey
        if (data.getDataMap(mapKey) == null) {
          data.putDataMap(mapKey, new DataMap());
        }
        DataMap map = data.getDataMap(mapKey);

        ConnectionConverter converter = ConnectionUtil.getConnectionConverter(type);
        for (ConnectionEntry entry : entries) {
          // create nullable data array by type
          if (map.getDataMapArray(type) == null) {
            map.putDataArray(type, new DataMapArray());
          }

          // do not set system rdb warp_metrics, nor asteria_internal without standard or enterprise license, to response
          if (!(isSystemRDB && "warp_metrics".equals(entry.getName())) && !(isSystemRDB && AsteriaInternalConnectionFilter.ASTERIA_INTERNAL.equals(entry.getName()) && !hasLicenseAboveStandard())) {
            map.getDataMapArray(type).add(converter.convertEntryToBasicMap(entry));
          }
        }
      }
    }
  }

  /**
   * The credential folder is derived from the target user's AAC user. create, copy and update all
   * call this before saving, and non-OAuth entries are left unchanged.
   */
  private void processPreSave(ConnectionEntry entry, McUser targetUser) throws IOException {
    if (entry instanceof OAuthConnectionEntry) {
      ((OAuthConnectionEntry) entry).setOAuthCredentialsStoreFolder(targetUser.getAacUser());
    }
  }

  /**
   * A null license name counts as licensed. Otherwise ALM.check signals a missing license by
   * throwing LicenseException, which is turned into false.
   */
  private boolean hasLicense(String license) {
    try {
      if (license != null) {
        ALM.check(license);
      }
      return true;
    } catch (LicenseException e) {
    }
    return false;
  }

  private final boolean hasLicenseAboveCoreplus() {
    // Core-plus tier is satisfied by the core-plus, standard or enterprise plan, so an
    // enterprise-only installation passes.
    return hasLicense("plan-coreplus") || hasLicenseAboveStandard();
  }

  private final boolean hasLicenseAboveStandard() {
    // Standard tier is satisfied by either the standard or the enterprise plan.
    return hasLicense("plan-standard") || hasLicense("plan-enterprise");
  }

  private boolean hasLicenseWithType(String type) throws RestException {
    // rdb, pop3, smtp and ftp need core-plus or higher, imap4 and queue need standard or higher,
    // and aws needs its own license. Every other type uses the required license named in its
    // metadata.
    switch (type) {
      case TYPE_RDB:
      case TYPE_POP3:
      case TYPE_SMTP:
      case TYPE_FTP:
        return hasLicenseAboveCoreplus();
      case TYPE_IMAP4:
      case TYPE_QUEUE:
        return hasLicenseAboveStandard();
      case TYPE_AWS:
        return hasLicense("flowservice-amazon");
      default:
        ConnectionMetadata metadata = ConnectionUtil.getConnectionMetadata(type);
        if (metadata != null) {
          String requiredLicence = metadata.getRequiredLicense();
          if (!StringUtil.isEmpty(requiredLicence)) {
            return hasLicense(requiredLicence);
          }
        }
    }
    // A type without metadata or without a required license is reported as licensed.
    return true;
  }

  private String getRedirectUrl() {
    HttpServletRequest request = super.getContext().getRequest();

    // The result is built from the scheme, server name and port that the servlet container reports
    // for the current request.
    return String.format(OAUTH_REDIRECT_URL, request.getScheme(), request.getServerName(), request.getServerPort());
  }
}
