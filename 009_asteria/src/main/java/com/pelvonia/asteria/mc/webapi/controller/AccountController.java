package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.asftp.aac.RoleUtil;
import com.pelvonia.asteria.asftp.sftpserver.SshPublicKeyUtil;
import com.pelvonia.asteria.communication.client.AsteriaClientCommunicationException;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.aac.UserEvent;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ExternalContextSettingClient;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.initialsetting.controller.service.NewUserService;
import com.pelvonia.asteria.jobscheduler.RestSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.ErrorStatus;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.security.CertException;
import com.pelvonia.asteria.mc.webapi.security.CertificateHandler;
import com.pelvonia.asteria.mc.webapi.security.CertificateImportInformation;
import com.pelvonia.asteria.mc.webapi.security.CsrImportInformation;
import com.pelvonia.asteria.mc.webapi.security.MyCertificateHandler;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.McVcProjectUpdater;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCAuthorityDefinitionJson;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCMenuRoleJson;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.mc.webapi.util.logic.FileOperationUtil;
import com.pelvonia.asteria.mc.webapi.util.logic.PasswordUtil;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.RoleException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.security.cert.PasswordManager;
import com.pelvonia.asteria.security.cert.UserCertificateManager;
import com.pelvonia.asteria.security.cert.reader.CertificateReadException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Status;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.asteria.vc.git.GitVersionControlException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tools.ant.DirectoryScanner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jgit.api.errors.CheckoutConflictException;

/**
 * User account related controller class.
 * This class provides following APIs:
 * <ul>
 * <li>listDomain</li>
 * <li>createDomain</li>
 * <li>deleteDomain</li>
 * <li>listUser</li>
 * <li>createUser</li>
 * <li>deleteUser</li>
 * <li>getUserRole</li>
 * <li>setUserRole</li>
 * <li>setUserPassword</li>
 * <li>getUserHome</li>
 * <li>setUserHome</li>
 * <li>getDomainAttribute</li>
 * <li>setDomainAttribute</li>
 * <li>getUserAttribute</li>
 * <li>setUserAttribute</li>
 * <li>getDomainRole</li>
 * <li>setDomainRole</li>
 * <li>getFtpPermission</li>
 * <li>setFtpPermission</li>
 * <li>getUserOtherInfo</li>
 * <li>setUserOtherInfo</li>
 * <li>getUserContext</li>
 * <li>setUserContext</li>
 * <li>getVersionSetting</li>
 * <li>setVersionSetting</li>
 * <li>listCertificateForUser</li>
 * <li>showCertificateForUser</li>
 * <li>createCertificateForUser</li>
 * <li>deleteCertificateForUser</li>
 * <li>downloadCsrForUser</li>
 * <li>uploadCsrResponseForUser</li>
 * <li>importCertificateForUser</li>
 * <li>exportCertificateForUser</li>
 * <li>listCaForUser</li>
 * <li>showCaForUser</li>
 * <li>deleteCaForUser</li>
 * <li>importCaForUser</li>
 * <li>listPartnerForUser</li>
 * <li>showPartnerForUser</li>
 * <li>deletePartnerForUser</li>
 * <li>importPartnerForUser</li>
 * <li>getPermissionList</li>
 * <li>listRole</li>
 * <li>createRole</li>
 * <li>deleteRole</li>
 * <li>getRole</li>
 * <li>setRole</li>
 * </ul>
 */
@McApiRoleClass(roles = {McAccessRole.ADMINISTRATOR})
public class AccountController extends CertificateControllerBase {
    // Stored value of asteria.vc.useVersionControl. Readers parse it with
    // CommonUtils.getBooleanByObject.
    private static final String VERSION_CONTROL_TRUE = "true";
    private static final String HOME_DATA_PATH = PathManager.getDataDirPath() + PathManager.separator + "data";

    /**
     * http/https transfer size fig
     */
    private static final int CONST_SIZE_KB = 1024;

    /**
     * export default file
     */
    private static final String DEFAULT_EXPORT_FILE = "trigger.xml";

    // Each segment starts with a letter or '_', followed by letters, digits, '_' or '-'. At least
    // one segment is needed, so "/" alone fails. "/sales/east-1" matches and "/1st" does not.
    private static final String REGEX_DOMAIN_NAME = "(/[a-zA-Z_][a-zA-Z_\\-0-9]*)+";
    // Same alphabet as domains plus '.', with no '/'. "john.doe" matches and "d1/u" does not.
    private static final String REGEX_USER_NAME = "[a-zA-Z_][a-zA-Z_\\-0-9.]*";
    // These are templates, expanded per domain by getFullRoleName.
    public static final List<String> ADMINISTRATOR_ROLE = Collections
            .unmodifiableList(Arrays.asList(new String[] { "**.*" }));
    // The operator template is limited to read-only user and group queries.
    public static final List<String> OPERATOR_ROLE = Collections.unmodifiableList(
            Arrays.asList(new String[] { "**.getUser", "**.existUser", "**.getUserList", "**.getGroup", "**.existGroup",
                    "**.getGroupList" }));
    private static final String ROLE_FTP_ENABLE = "asteria.FtpService.login";
    private static final String ROLE_FTP_UPLOAD_ENABLE = "asteria.FtpService.write";

    // JCA algorithm name, also used as the prefix of the fingerprint string.
    private static final String SFTP_PK_FINGERPRINT_ALG = "SHA256";

    private static final String DEFAULT_DOCUMENT_ROOT = "htdocs";

    /**max Body Size fig*/
    private static final int DEFAULT_MAX_BODY_SIZE = 1024;

    private static final String DEFAULT_EXECUTE_FLOW = "Flow1";

    /**
     * Constructor.
     *
     * @throws RestException When initialization fails
     */
    public AccountController() throws RestException {
    }

    /**
     * Get a domain (user group) list.
     * API: /domain/list<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (optional, start with '/' and end without '/')</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void listDomain() throws RestException {
        logInfo(1501, true);
        McUser currentUser = getCurrentUser();
        String domain = getParameter("domain", currentUser.getGroup().getCanonicalName());
        domain = normalizeDomain(domain);
        AACClient aacClient = getAacClient();
        checkDomainExist(domain, aacClient, currentUser);
        // Format 1 returns {"domain": {"name", "domain": [children]}}. Other formats return nested
        // maps keyed by domain name.
        if (getContext().getFormatType() == 1) {
            getContext().setResponseContents(
                    new SuccessResponse(createDomainListDataMapForResponse(domain, aacClient, currentUser)));
        } else {
            DataMap domainMap = new DataMap();
            domainMap.putDataMap(domain, getDomainMap(domain, aacClient, currentUser));
            DataMap data = new DataMap();
            data.putDataMap("domain", domainMap);
            getContext().setResponseContents(new SuccessResponse(data));
        }
        logInfo(1502, true);
    }

    /**
     * Returns a value that "/" is added to the head<br/>
     * And a value remove to the end
     *
     * @param domain User group
     * @return Domain
     */
    private String normalizeDomain(String domain) {
        // "d1/d2/" becomes "/d1/d2", and "/" stays "/". Null or empty is returned unchanged, so
        // callers must validate it themselves.
        if (!StringUtil.isEmpty(domain)) {
            if (domain.charAt(0) != '/') {
                domain = "/" + domain;
            }
            if (!domain.equals("/") && domain.charAt(domain.length() - 1) == '/') {
                domain = domain.substring(0, domain.length() - 1);
            }
        }
        return domain;
    }

    /**
     * Generate canonical name
     *
     * @param domain User group
     * @param userName User name
     *
     * @return Canonical name
     */
    private String getCanonicalUserName(String domain, String userName) {
        // A leading '/' is dropped, and any name still containing '/' is taken as a full path,
        // ignoring domain. Examples: ("/d1", "u") → "/d1/u"; ("/", "u") → "/u"; (null, "u") →
        // "/u"; (any, "/d1/u/") → "/d1/u". Null or empty names are returned unchanged.
        if (!StringUtil.isEmpty(userName)) {
            if (userName.charAt(0) == '/') {
                userName = userName.substring(1);
            }
            if (userName.contains("/")) {
                userName = "/" + userName;
            } else if (!StringUtil.isEmpty(domain)) {
                userName = domain.equals("/") ? domain + userName : domain + "/" + userName;
            } else {
                userName = "/" + userName;
            }
            if (userName.charAt(userName.length() - 1) == '/') {
                userName = userName.substring(0, userName.length() - 1);
            }
        }
        return userName;
    }

    /**
     * Check existence of the domain
     *
     * @param domain Domain name to check
     * @param aacClient AACClient instance
     * @param currentUser Current user
     *
     * @throws RestException When AACClient fails or domain doesn't exist
     */
    private void checkDomainExist(String domain, AACClient aacClient, McUser currentUser) throws RestException {
        try {
            if (!aacClient.existGroup(currentUser.getAacUser(), domain)) {
                throw new RestException(4010, domain);
            }
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (IllegalArgumentException ex) {
            throw new RestException(5102, ex);
        } catch (RestException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Create a domain (user group).
     * API: /domain/create<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (required, start with '/' and end without '/')</li>
     * <li>password : password or domain (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/create", httpMethod = HttpMethod.POST)
    public void createDomain() throws RestException {
        try {
            String domain = getParameter("domain", true);
            String password = getParameter("password", true);
            domain = normalizeDomain(domain);
            // The pattern is matched after normalisation, so "sales" is accepted as "/sales".
            if (!domain.matches(REGEX_DOMAIN_NAME)) {
                throw new RestException(2001, "domain");
            }

            logInfo(1503, domain, false);
            AACClient aacClient = getAacClient();
            McUser currentUser = getCurrentUser();
            if (aacClient.existGroup(currentUser.getAacUser(), domain)) {
                throw new RestException(2403);
            }
            Group newGroup = aacClient.createGroup(currentUser.getAacUser(), domain, new Password(password.toCharArray()));
            clearCacheAfterPost(aacClient);
            // set response contents
            DataMap data = new DataMap();
            data.putString("domain", newGroup.getCanonicalName());
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1504, domain, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (IllegalArgumentException ex) {
            throw new RestException(5102, ex);
        } catch (RestException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Delete a domain (user group).
     * API: /domain/delete<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (required, start with '/' and end without '/')</li>
     * <li>deleteSubDomains : delete sub domains recursively (optional, default: false)</li>
     * <li>deleteUsers : delete users recursively (optional, default: false)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/delete", httpMethod = HttpMethod.POST)
    public void deleteDomain() throws RestException {
        try {
            String domain = getParameter("domain", true);
            domain = normalizeDomain(domain);
            boolean deleteSubDomains = getParameterAsBoolean("deleteSubDomains", false, false);
            boolean deleteUsers = getParameterAsBoolean("deleteUsers", false, false);

            logInfo(1505, domain, false);
            AACClient aacClient = getAacClient();
            McUser currentUser = getCurrentUser();
            checkDomainExist(domain, aacClient, currentUser);
            String selfDomain = currentUser.getGroup().getCanonicalName();
            // The caller may not delete its own domain. A recursive deletion is also refused when
            // the target name is a prefix of the caller's domain, for example a caller in "/a/b"
            // deleting "/a" with deleteSubDomains.
            if (domain.equals(selfDomain) || (selfDomain.startsWith(domain) && deleteSubDomains)) {
                throw new RestException(2405);
            }

            ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));

            removeDomain(domain, deleteSubDomains, deleteUsers, aacClient, currentUser, contextClient);

            clearCacheAfterPost(aacClient);
            // set response contents
            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1506, domain, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (IllegalArgumentException ex) {
            throw new RestException(5102, ex);
        } catch (RestException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Delete a domain, optionally with its sub-domains and users
     *
     * @param domain Domain to delete
     * @param deleteSubDomains Whether to delete sub-domains
     * @param deleteUsers Whether to delete the users
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @param contextClient ContextSettingClient instance
     * @throws AsteriaClientException When AACClient fails
     * @throws RestException When something occurs in process
     */
    private void removeDomain(String domain, boolean deleteSubDomains, boolean deleteUsers, AACClient aacClient,
            McUser currentUser, ContextSettingClient contextClient) throws RestException, AsteriaClientException {
        // Deletion is depth-first: child domains, then users, then the group itself. It is not
        // atomic. Subdomains and users removed before a later failure stay removed.
        String[] childDomains = aacClient.getGroupList(currentUser.getAacUser(), domain);
        // Without deleteSubDomains, any child domain aborts the deletion. With it, each child
        // recurses with deleteSubDomains forced true and the same deleteUsers flag.
        if (deleteSubDomains && childDomains != null) {
            for (String childDomain : childDomains) {
                removeDomain(childDomain, true, deleteUsers, aacClient, currentUser, contextClient);
            }
        } else if (childDomains != null && childDomains.length > 0) {
            throw new RestException(2404);
        }
        // remove the users of the domain
        String[] users = aacClient.getUserList(currentUser.getAacUser(), domain);
        // Without deleteUsers, a domain that still has users is refused.
        if (deleteUsers && users != null) {
            for (String user : users) {
                String userPath = getCanonicalUserName(domain, user);
                McUser targetUser = getUser(currentUser, aacClient, userPath);

                // Here only the HTTP context and the AAC entry of each user are removed. Triggers,
                // schedules, version-control data, the flow-engine notification and the home
                // directory are left, unlike in deleteUser. The context is looked up through the
                // user object, so it must go before removeUser.
                ContextSetting contextSetting = contextClient.getContext(targetUser.getAacUser());
                if (contextSetting != null) {
                    contextClient.removeContext(contextSetting.getContextPath());
                }
                // remove user from aac
                aacClient.removeUser(currentUser.getAacUser(), userPath);
            }
        } else if (users != null && users.length > 0) {
            throw new RestException(2406);
        }
        aacClient.removeGroup(currentUser.getAacUser(), domain);
    }

    /**
     * Get a user list.
     * API: /user/list<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (optional, start with '/' and end without '/')</li>
     * <li>getRole : get user role details (optional, default: false)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void listUser() throws RestException {
        McUser currentUser = getCurrentUser();
        String domain = getParameter("domain", currentUser.getGroup().getCanonicalName());
        domain = normalizeDomain(domain);

        boolean isGetRole = getParameterAsBoolean("getRole", false, false);

        logInfo(1515, domain, false);
        AACClient aacClient = getAacClient();
        // check domain existence
        checkDomainExist(domain, aacClient, currentUser);
        // set response contents
        getContext().setResponseContents(new SuccessResponse(createUserListDataMapForResponse(domain, aacClient, currentUser, isGetRole)));
        logInfo(1516, domain, false);
    }

    /**
     * Get a user array
     *
     * @param targetDomain Domain to get user array of
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @return User array
     * @throws RestException When AACClient fails
     */
    private DataArray<String> getUserArray(String targetDomain, AACClient aacClient, McUser currentUser)
            throws RestException {
        try {
            String[] users = aacClient.getUserList(currentUser.getAacUser(), targetDomain);
            // Names are sorted in natural String order, which is case-sensitive: "Zed" sorts
            // before "amy".
            if (users.length > 1) {
                Arrays.sort(users);
            }

            DataArray<String> userArray = new StringArray();
            for (String user : users) {
                userArray.add(user);
            }
            return userArray;
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Get a user array
     *
     * @param targetDomain Domain to get user array of
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @return User array
     * @throws RestException When AACClient fails
     */
    private DataArray<DataMap> getUserMapArray(String targetDomain, AACClient aacClient, McUser currentUser)
            throws RestException {
        try {
            String[] users = aacClient.getUserList(currentUser.getAacUser(), targetDomain);
            if (users.length > 1) {
                Arrays.sort(users);
            }
            MCMenuRoleJson roleJson = new MCMenuRoleJson();
            DataArray<DataMap> userArray = new DataMapArray();
            for (String user : users) {
                String userName = getCanonicalUserName(targetDomain, user);
                McUser mcUser = getUser(currentUser, aacClient, userName);
                DataMap roleMap = getRoleMap(mcUser);
                DataMap map = new DataMap();
                map.putString("name", user);
                // Only the first basic role of each user is reported.
                List<String> basicRoles = roleMap.getStringArray("basic").getList();
                if (!basicRoles.isEmpty()) {
                    map.putString("role", basicRoles.get(0));
                }
                boolean isOverride = false;

                // overrideRole is true whenever the custom role attribute exists, whatever its
                // value.
                String customRole = getCustomRole(mcUser);
                if (customRole != null) {
                    isOverride = true;
                }
                map.putBoolean("overrideRole", isOverride);

                boolean visible = getFsmcUserVisible(mcUser);
                map.putBoolean("fsmcUserVisible", visible);
                userArray.add(map);
            }
            return userArray;
        } catch (ConfigurationException e) {
            throw new RestException(5102, e);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Create a user.
     * API: /user/create<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (required, start with '/' and end without '/')</li>
     * <li>userName : user name (required)</li>
     * <li>password : password (required)</li>
     * <li>copySampleFlow : (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/create", httpMethod = HttpMethod.POST)
    public void createUser() throws RestException {
        try {
            String domain = getParameter("domain", true);
            String userName = getParameter("userName", true);
            String password = getParameter("password", true);
            String roleId = getParameter("role", true);
            boolean copySampleFlow = getParameterAsBoolean("copySampleFlow", false, false);
            domain = normalizeDomain(domain);
            // Only the user name is checked against the pattern. The domain only has to exist.
            if (!userName.matches(REGEX_USER_NAME)) {
                throw new RestException(2001, "userName");
            }
            logInfo(1517, domain, userName, false);
            McUser currentUser = getCurrentUser();
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            if (aacClient.existUser(currentUser.getAacUser(), domain, userName)) {
                throw new RestException(2407);
            }
            User newUser = aacClient.createUser(currentUser.getAacUser(), domain, userName, new Password(password.toCharArray()));
            if (newUser == null) {
                throw new RestException(5102);
            }
            List<String> basicList = new ArrayList<>();
            List<String> extensionList = null;
            // A role ID that is not basic is a custom role. The user gets its inherited basic
            // role, "operator" when none can be resolved, and the ID is kept in
            // asteria.user.custom.role.
            if (isBasicRole(roleId)) {
                basicList.add(roleId);
            } else {
                basicList.add(getInheritedRole(roleId));
                extensionList = new ArrayList<>();
                aacClient.setAttribute(currentUser.getAacUser(), domain, userName, "asteria.user.custom.role", roleId);
            }
            // The name is canonicalised only here, because setAttribute above takes the domain and
            // the bare name separately.
            userName = getCanonicalUserName(domain, userName);
            addRoles(userName, currentUser, aacClient, basicList, extensionList);
            clearCacheAfterPost(aacClient);
            if (UserUtil.shouldSetHttpContext()) {
                try {
                    ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));
                    ContextSetting contextSetting = contextClient.getContext(newUser);
                    contextSetting = new ContextSetting(newUser, newUser.getCanonicalName(), DEFAULT_DOCUMENT_ROOT);
                    // 1024 * 1024 = 1048576 bytes. getContextMap reports this value back as 1024.
                    contextSetting.setMaxBodySize(DEFAULT_MAX_BODY_SIZE * CONST_SIZE_KB);
                    contextSetting.setDirectExecuteDefaultFlowName(DEFAULT_EXECUTE_FLOW);
                    contextSetting.setDirectExecute(true);
                    contextSetting.setUseFlow(true);
                    contextClient.setContext(contextSetting);
                    File htdocs = new File(newUser.getHomeDirectory(), DEFAULT_DOCUMENT_ROOT);
                    htdocs.mkdirs();
                } catch (AsteriaClientException e) {
                    throw new RestException(5101, e);
                }
            }

            // Sample flows are copied last. A copy failure leaves the user, roles and context
            // already created.
            if (copySampleFlow) {
                try {
                    NewUserService.copySampleFlow(newUser.getHomeDirectory());
                } catch (IOException e) {
                    throw new RestException(5102, e);
                }
            }
            getContext().setResponseContents(
                    new SuccessResponse(createUserListDataMapForResponse(domain, aacClient, currentUser, false)));
            logInfo(1518, domain, userName, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Delete a user.
     * API: /user/delete<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (required, start with '/' and end without '/')</li>
     * <li>userName : user name (required)</li>
     * <li>deleteHome : delete home directory (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/delete", httpMethod = HttpMethod.POST)
    public void deleteUser() throws RestException {
        try {
            String domain = getParameter("domain", true);
            String userName = getParameter("userName", true);
            boolean deleteHome = getParameterAsBoolean("deleteHome", false, false);

            domain = normalizeDomain(domain);
            userName = getCanonicalUserName(domain, userName);
            logInfo(1519, domain, userName, false);
            McUser currentUser = getCurrentUser();
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            checkUserExist(userName, aacClient, currentUser);
            // A user named "asu" cannot be deleted. The root "/asu" has its own error code, and
            // "asu" in any other domain has another.
            if (userName.equals("/asu")) {
                throw new RestException(2408);
            }
            if (userName.endsWith("/asu")) {
                throw new RestException(2414);
            }
            // checkUserExist lets the caller's own name through without a lookup, so self-deletion
            // is rejected explicitly here.
            if (currentUser.getCanonicalName().equals(userName)) {
                throw new RestException(2409);
            }
            McUser targetUser = getUser(currentUser, aacClient, userName);

            ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));
            // The context is found through the user object, so it has to be removed while the user
            // still exists in AAC.
            ContextSetting contextSetting = contextClient.getContext(targetUser.getAacUser());
            if (contextSetting != null) {
                contextClient.removeContext(contextSetting.getContextPath());
            }

            // notify deleting the user to FlowEngine
            FlowAdminClient flowAdminClient = getFlowAdminClient(currentUser);
            // The flow engine is notified before the user is removed from AAC, using the canonical
            // name, for example "/d1/u".
            flowAdminClient.notifyUserEvent(new UserEvent(targetUser.getCanonicalName(), 2));

            // unschedule the user triggers
            SchedulerClient schedulerClient = new ExternalSchedulerClient();
            // Only REST schedule entries whose target is a flow are removed. Other scheduled
            // actions of the user are kept.
            SchedulerItem[] schedulerItems = schedulerClient.getScheduleList(userName);
            if (schedulerItems.length > 0) {
                for (SchedulerItem item : schedulerItems) {
                    SchedulerAction action = item.getAction();
                    if (action instanceof RestSchedulerAction) {
                        RestSchedulerAction restAction = (RestSchedulerAction) action;
                        if (restAction.getTargetRestContext() == CallHandlerInterface.ContextType.FLOW) {
                            // remove schedule items whose target is a flow
                            schedulerClient.remove(item.getID());
                        }
                    }
                }
            }
            // unregister other triggers of the user
            FlowDeployClient deployClient = getFlowDeployClient();
            // Triggers of these five types are unregistered when the canonical user name equals
            // either the owner or the execute user.
            String[] triggerTypeNames = new String[] { "url", "ftp", "schedule", "pop", "queue" };
            for (String triggerTypeName : triggerTypeNames) {
                Trigger[] triggers = deployClient.getTriggerList(triggerTypeName, true);
                if (triggers.length > 0) {
                    for (Trigger trigger : triggers) {
                        String executeUserName = trigger.getExecuteUserName();
                        String ownerName = trigger.getOwnerName();
                        if (userName.equals(executeUserName) || userName.equals(ownerName)) {
                            deployClient.unregisterTrigger(trigger);
                        }
                    }
                }
            }

            // clean up the version control data of the user
            String homePath = targetUser.getAacUser().getCanonicalHomeDirectory();
            // The home path is captured while the user still exists. It is needed after removeUser
            // for the git cleanup and the optional deletion.
            File homeDir = new File(homePath);

            Boolean allowVersionControll = CommonUtils
                    .getBooleanByObject(targetUser.getAttribute("asteria.vc.useVersionControl"));
            if (allowVersionControll != null && allowVersionControll) {
                String gitUrl = (String) targetUser.getAttribute("asteria.vc.svn.url");
                String gitBranch = (String) targetUser.getAttribute("asteria.vc.branch");
                // This uses the same "url:branch" key format as updateGitLockUriMap, for example
                // "<url>:main". Without a branch it is the URL alone.
                String gitLockUri = gitUrl;
                if (!StringUtil.isEmpty(gitBranch) && !StringUtil.isEmpty(gitUrl)) {
                    gitLockUri = String.format("%s:%s", gitUrl, gitBranch);
                }
                GitManager.deleteUser(homeDir, userName, gitLockUri);
            }

            // remove user from AAC
            aacClient.removeUser(currentUser.getAacUser(), userName);

            // delete the home directory
            if (deleteHome) {
                // The home directory is deleted only after the AAC removal succeeded. Any earlier
                // failure leaves it intact.
                FileUtil.deleteRecursive(homeDir);
            }
            clearCacheAfterPost(aacClient);
            getContext().setResponseContents(
                    new SuccessResponse(createUserListDataMapForResponse(domain, aacClient, currentUser, false)));
            logInfo(1520, domain, userName, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (SchedulerException e) {
            throw new RestException(5101, e);
        } catch (IOException e) {
            throw new RestException(5102, e);
        }
    }

    /**
     * Create DataMap to create a list of users
     *
     * @param domain Domain contains users to get
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @param containUserRole Whether to attach each user's role
     * @return Map of user list
     * @throws RestException When AACClient fails
     */
    private DataMap createUserListDataMapForResponse(String domain, AACClient aacClient, McUser currentUser,
                                                     boolean containUserRole) throws RestException {
        DataMap data = new DataMap();
        // Format 1 returns {"user": [...], "domain": d}. Other formats return {"user": {d:
        // [...]}}.
        if (getContext().getFormatType() == 1) {
            data.putDataArray("user", getUserData(domain, aacClient, currentUser, containUserRole));
            data.putString("domain", domain);
        } else {
            DataMap userMap = new DataMap();
            userMap.putDataArray(domain, getUserData(domain, aacClient, currentUser, containUserRole));
            data.putDataMap("user", userMap);
        }
        return data;
    }

    /**
     * get userData
     * @param domain Domain to get a user data of
     * @param aacClient AACClient
     * @param currentUser current User
     * @param containUserRole Whether to include role details of each user
     * @return User data array
     * @throws RestException AACClient fails
     */
    private DataArray<?> getUserData(String domain, AACClient aacClient, McUser currentUser, boolean containUserRole)
            throws RestException {
        return containUserRole ? getUserMapArray(domain, aacClient, currentUser)
                : getUserArray(domain, aacClient, currentUser);
    }

    /**
     * Create DataMap to create a list of domains
     *
     * @param domain Domain
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @return Map of domain list
     * @throws RestException When AACClient fails
     */
    private DataMap createDomainListDataMapForResponse(String domain, AACClient aacClient, McUser currentUser)
            throws RestException {
        DataMap data = new DataMap();
        DataMap domainMap = new DataMap();
        domainMap.putString("name", domain);
        domainMap.putDataArray("domain", createChildDomainDataMap(domain, aacClient, currentUser));
        data.putDataMap("domain", domainMap);
        return data;
    }

    /**
     * Create child domain DataMap
     *
     * @param domain Domain to get child domains
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @return Child domain's map
     * @throws RestException When creating child domains fail
     */
    private DataMapArray createChildDomainDataMap(String domain, AACClient aacClient, McUser currentUser)
            throws RestException {
        try {
            DataMapArray dataArray = new DataMapArray();
            String[] childs = aacClient.getGroupList(currentUser.getAacUser(), domain);
            if (childs.length > 1) {
                Arrays.sort(childs);
            }
            for (String child : childs) {
                DataMap domainMap = new DataMap();
                domainMap.putString("name", child);
                domainMap.putDataArray("domain", createChildDomainDataMap(child, aacClient, currentUser));
                dataArray.add(domainMap);
            }
            return dataArray;
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Check existence of the user
     *
     * @param userName User name to check
     * @param aacClient AACClient instance
     * @param currentUser Current user
     *
     * @throws RestException
     *             When AACClient fails or user doesn't exist
     */
    private void checkUserExist(String userName, AACClient aacClient, McUser currentUser) throws RestException {
        try {
            // The caller's own name always passes, without an AAC lookup.
            if (!userName.equals(currentUser.getCanonicalName())
                    && !aacClient.existUser(currentUser.getAacUser(), userName)) {
                throw new RestException(4002, "userName");
            }
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Get the user's role.
     * API: /user/role/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/role/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserRole() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1521, userName, false);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        DataMap roleMap = getRoleMap(userName, currentUser, aacClient);

        DataMap data = new DataMap();
        data.putDataMap("role", roleMap);
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(1522, userName, false);
    }

    /**
     * Get DataMap for the role
     *
     * @param roles Role information
     * @return Map generated by role information
     */
    private DataMap getRoleMapFromStringArray(String[] roles) {
        DataArray<String> basicRoleArray = new StringArray();
        DataArray<String> extensionRoleArray = new StringArray();
        for (String role : roles) {
            // Roles known to McAccessRole are reported by their basic name. All others go to
            // extension verbatim.
            if (McAccessRole.hasRole(role)) {
                basicRoleArray.add(McAccessRole.getRoleName(role));
            } else {
                extensionRoleArray.add(role);
            }
        }
        DataMap roleMap = new DataMap();
        roleMap.putDataArray("basic", basicRoleArray);
        roleMap.putDataArray("extension", extensionRoleArray);
        return roleMap;
    }

    /**
     * Set the user's role.
     * API: /user/role/set<br/>
     * parameter:
     * <ul>
     * <li>user : user full name (required)</li>
     * <li>role/basic : role (required) (0-3 array)</li>
     * <li>role/extension : extension role list (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/role/set", httpMethod = HttpMethod.POST)
    public void setUserRole() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            String userName = requestData.getString("user", true);
            DataMap roleMap = requestData.getDataMap("role", true);
            userName = getCanonicalUserName(null, userName);
            logInfo(1523, userName, false);
            McUser currentUser = getCurrentUser();
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            // The last path segment is compared, so "/asu" and "/d1/asu" are both refused.
            int index = userName.lastIndexOf("/");
            if (userName.substring(index + 1).equals("asu")) {
                throw new RestException(3000);
            }

            // Both lists are required keys, but either may be empty.
            List<String> basicList = roleMap.getStringArray("basic", true).getList();
            List<String> extensionList = roleMap.getStringArray("extension", true).getList();

            // All roles are removed first. A failure later in this method leaves the user without
            // roles until a later call succeeds.
            aacClient.removeRoleAll(currentUser.getAacUser(), userName);

            // override : If List of basic role is empty and List of extension role has basic role
            // then copy extension role
            if (basicList.size() == 0) {
                for (int i = 0; i < extensionList.size(); i++) {
                    String exRole = extensionList.get(i);
                    if (isBasicRole(exRole)) {
                        basicList.add(exRole);
                        extensionList.clear();
                        break;
                    }
                }
            }

            // remove the custom.role attribute
            clearCustomRole(userName, currentUser, aacClient);

            // override : If List of basic role is empty,
            // loop all of the names of extension role  and find the role that maps to basic ones

            if (basicList.size() == 0 && extensionList.size() != 0) {
                // If there is still no basic role, custom extension roles are mapped to their
                // inherited basic role and recorded in asteria.user.custom.role. The attribute was
                // cleared just before, so it reflects only this request. An empty inherited role
                // means no mapping was found.
                for (int i = 0; i < extensionList.size(); i++) {
                    String extension = extensionList.get(i);
                    String inheritedRole = getInheritedRole(extension, "");

                    if (inheritedRole != "" && !basicList.contains(inheritedRole)) {
                        basicList.add(inheritedRole);
                        extensionList.remove(extension);
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.user.custom.role", extension);
                    }
                }
            }

            addRoles(userName, currentUser, aacClient, basicList, extensionList);
            clearCacheAfterPost(aacClient);
            DataMap newRoleMap = getRoleMap(userName, currentUser, aacClient);
            DataMap data = new DataMap();
            data.putDataMap("role", newRoleMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1524, userName, false);
        } catch (DataException e) {
            throw new RestException(2102, e);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Determine if role is Basic Role
     * @param role role input
     * @return true is BasicRole
     */
    private boolean isBasicRole(String role) {
        return McAccessRole.isValidRole(role);
    }

    /**
     * Acquire Inheritable Role
     * @param roleId role input
     * @return basic role name, "operator" by default
     */
    private String getInheritedRole(String roleId) {
        return getInheritedRole(roleId, "operator");
    }

    /**
     * Return the basicRole corresponding to the roleID received as an argument.
     *
     * @param roleId role ID
     * @param defaultRole default role name
     * @return String basic role name
     */
    private String getInheritedRole(String roleId, String defaultRole) {
        // Any failure while reading role definitions falls back to the default role. The stack
        // trace is only printed.
        try {
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            return mcRoleJson.getInheritRole(roleId, defaultRole);
        } catch (Exception e) {
            // if failed... return default role name
            e.printStackTrace();
        }
        return defaultRole;
    }

    /**
     * Add user roles
     *
     * @param userName User name to add roles to
     * @param currentUser Current user
     * @param aacClient AACClient instance
     * @param basicList List of basic role
     * @param extensionList List of extension role (may be null)
     * @throws RestException When AACClient fails
     * @throws AsteriaClientCommunicationException When AACClient fails
     * @throws AsteriaClientException When AACClient fails
     */
    private void addRoles(String userName, McUser currentUser, AACClient aacClient, List<String> basicList,
                          List<String> extensionList) throws RestException, AsteriaClientCommunicationException, AsteriaClientException {
        // Template roles are expanded for the target user's domain. For user "/d1/u",
        // ADMINISTRATOR_ROLE becomes "asteria.d1.**.*" and OPERATOR_ROLE entries become, for
        // example, "asteria.d1.**.getUser".
        List<String> administratorRoleList = getAdministratorRoleList(userName);
        List<String> operatorRoleList = getOperatorRoleList(userName);
        List<String> removeDefaultMcRoleList = new ArrayList<>(administratorRoleList);
        removeDefaultMcRoleList.addAll(operatorRoleList);
        for (String role : basicList) {
            McAccessRole mcAccessRole = McAccessRole.getRole(role);
            // An unknown basic role aborts in the middle of the loop. Roles already added for
            // earlier entries stay.
            if (mcAccessRole == null) {
                throw new RestException(2101, "basic");
            }
            aacClient.addRole(currentUser.getAacUser(), userName, mcAccessRole.getAacRoleName());
            // Each basic role first strips all default administrator and operator roles of the
            // domain, then adds those for its own level. With several basic entries, the last one
            // decides the default set and whether ALL is kept.
            for (String removeRole : removeDefaultMcRoleList) {
                aacClient.removeRole(currentUser.getAacUser(), userName, removeRole);
            }
            if (mcAccessRole.equals(McAccessRole.ADMINISTRATOR)) {
                aacClient.addRole(currentUser.getAacUser(), userName, McAccessRole.ALL.getAacRoleName());
                for (String adminRole : administratorRoleList) {
                    aacClient.addRole(currentUser.getAacUser(), userName, adminRole);
                }
            } else {
                aacClient.removeRole(currentUser.getAacUser(), userName, McAccessRole.ALL.getAacRoleName());
                if (mcAccessRole.equals(McAccessRole.OPERATOR)) {
                    for (String operatorRole : operatorRoleList) {
                        aacClient.addRole(currentUser.getAacUser(), userName, operatorRole);
                    }
                }
            }
        }
        if (extensionList != null) {
            for (String role : extensionList) {
                // Extension roles can never grant the domain's default roles or ALL. Those come
                // only from basic roles.
                if (!removeDefaultMcRoleList.contains(role)) {
                    if (!McAccessRole.ALL.getAacRoleName().equals(role)) {
                        aacClient.addRole(currentUser.getAacUser(), userName, role);
                    }
                }
            }
        }
    }

    /**
     * Get a list of role name to give to administrator
     *
     * @param userName User name
     * @return List of role name
     */
    private List<String> getAdministratorRoleList(String userName) {
        return getFullRoleNameList(ADMINISTRATOR_ROLE, userName);
    }

    /**
     * Get a list of role name to give to operator
     *
     * @param userName User name
     * @return List of role name
     */
    private List<String> getOperatorRoleList(String userName) {
        return getFullRoleNameList(OPERATOR_ROLE, userName);
    }

    /**
     * Get a full role name list
     *
     * @param roleList List of role name with template format
     * @param userName User name
     * @return Full role name list
     */
    private List<String> getFullRoleNameList(List<String> roleList, String userName) {
        return roleList.stream().map(role -> getFullRoleName(getDomainName(userName), role))
                .collect(Collectors.toList());
    }

    /**
     * Get domain name from user name
     *
     * @param userName User name
     * @return Domain name
     */
    private String getDomainName(String userName) {
        // The name must contain '/'. "/d1/u" gives "/d1", and "/u" gives "" which becomes "/".
        int index = userName.lastIndexOf("/");
        String domain = userName.substring(0, index);
        if (StringUtil.isEmpty(domain)) {
            domain = "/";
        }
        return domain;
    }

    /**
     * Get a full role name
     *
     * @param domain Domain
     * @param role Role name
     * @return Full role name. (ex: asteria.domain1.*)
     */
    public static String getFullRoleName(String domain, String role) {
        // "/d1/d2" with "**.getUser" gives "asteria.d1.d2.**.getUser". The root "/" becomes "."
        // and gives "asteria.**.getUser", without a doubled dot.
        domain = domain.replaceAll("/", ".");
        StringBuilder buf = new StringBuilder();
        buf.append("asteria").append(domain);
        if (!domain.equals(".")) {
            buf.append(".");
        }
        buf.append(role);
        return buf.toString();
    }

    /**
     * Get role map for user
     *
     * @param userName User name
     * @param currentUser Current user
     * @param aacClient AACClient instance
     * @return Map of role
     * @throws RestException When AACClient fails
     */
    private DataMap getRoleMap(String userName, McUser currentUser, AACClient aacClient) throws RestException {
        return getRoleMap(getUser(currentUser, aacClient, userName));
    }

    /**
     * Get role map for user
     *
     * @param user User
     * @return Map of the user
     * @throws RestException When AACClient fails
     */
    private DataMap getRoleMap(McUser user) throws RestException {
        String[] roles = user.getRolesString();
        DataMap newRoleMap = getRoleMapFromStringArray(roles);
        return newRoleMap;
    }

    private String getCustomRole(McUser user) throws RestException {
        if (user.existAttribute("asteria.user.custom.role")) {
            return (String) user.getAttribute("asteria.user.custom.role");
        } else {
            return null;
        }
    }

    /**
     * Get flag fsmc user visible
     *
     * @param user User for getting information from
     * @return whether the user is visible, default: true
     * @throws RestException When AACClient fails
     */
    private boolean getFsmcUserVisible(McUser user) throws RestException {
        Object attrFsmcUserVisible = user.getAttribute("asteria.fsmc.user.visible");
        if (attrFsmcUserVisible != null) {
            // Only "true", ignoring case, counts as true. An absent attribute also counts as
            // visible.
            return Boolean.valueOf((String) attrFsmcUserVisible);
        } else {
            return true;
        }
    }

    /**
     * Clear user's custom role
     *
     * @param userName User name
     * @param currentUser Current user calling the API
     * @param aacClient AACClient instance
     *
     */
    private void clearCustomRole(String userName, McUser currentUser, AACClient aacClient)
            throws AsteriaClientCommunicationException, AsteriaClientException, RestException {
        McUser user = getUser(currentUser, aacClient, userName);
        if (user.existAttribute("asteria.user.custom.role")) {
            aacClient.removeAttribute(currentUser.getAacUser(), userName, "asteria.user.custom.role");
        }
    }

    /**
     * Set the user's password.
     * API: /user/password/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>password : new password (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/password/set", httpMethod = HttpMethod.POST)
    public void setUserPassword() throws RestException {
        try {
            String userName = getParameter("userName", true);
            String password = getParameter("password", true);
            userName = getCanonicalUserName(null, userName);
            logInfo(1525, userName, false);
            McUser currentUser = getCurrentUser();
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            Password newPassword = new Password(password.toCharArray());
            // AAC is changed first, then the copy kept for ifx. If the second step fails, the AAC
            // password has already changed.
            aacClient.changePassword(currentUser.getAacUser(), userName, newPassword);
            // store password for ifx
            PasswordUtil.setPasswordForIfx(userName, newPassword);
            clearCacheAfterPost(aacClient);
            // set response contents
            DataMap data = new DataMap();
            data.putString("user", userName);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1526, userName, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    private void clearCacheAfterPost(AACClient aacClient) throws RestException {
        // The local AAC cache is cleared first. The flow engine's AAC cache is cleared only when
        // Control.status reports 2 for FlowService. If that second call fails, the local cache is
        // already cleared and the request fails with 5103.
        aacClient.clear();
        if (Control.status("FlowService") == 2) {
            FlowAdminClient client = getFlowAdminClient();
            try {
                client.clearAAC();
            } catch (AsteriaClientException e) {
                throw new RestException(5103, e);
            }
        }
    }

    /**
     * Get the user's home directory.
     * API: /user/home/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/home/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserHome() throws RestException {
        try {
            McUser currentUser = getCurrentUser();
            String userName = getParameter("userName", currentUser.getCanonicalName());
            userName = getCanonicalUserName(null, userName);
            logInfo(1527, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);
            String homeDirectory = targetUser.getCanonicalHomeDirectory();
            Object attrHomeObj = targetUser.getAttribute("__HOMEDIR__");
            String attrHome = (attrHomeObj == null ? "" : (String) attrHomeObj);
            DataMap homeData = new DataMap();
            homeData.putString("user", userName);
            homeData.putString("homeDirectory", homeDirectory);
            homeData.putString("attributeHome", attrHome);
            DataMap data = new DataMap();
            data.putDataMap("home", homeData);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1528, userName, false);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
    }

    /**
     * Get the {@link McUser} of the given user name from AACClient
     *
     * @param currentUser Current user
     * @param aacClient AACClient instance
     * @param targetUserName Name of the user to get
     * @return The user
     * @throws RestException if the search fails
     */
    private McUser getUser(McUser currentUser, AACClient aacClient, String targetUserName) throws RestException {
        try {
            return new McUser(aacClient.getUser(currentUser.getAacUser(), targetUserName));
        } catch (RoleException roe) {
            throw new RestException(5102, roe);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }

    }

    /**
     * Set the user's home directory.
     * API: /user/home/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>home/homeDirectory : new home directory (required, if the value is empty, set null as the value)</li>
     * <li>home/copyFromCurrentHome :
     * copy from current home directory (required)</li>
     * <li>home/deleteFormerHome :
     * delete the former home directory (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/home/set", httpMethod = HttpMethod.POST)
    public void setUserHome() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            // The user name comes from the query parameter, and the home settings from the request
            // body.
            String userName = getParameter("userName", true);
            userName = getCanonicalUserName(null, userName);
            String homeDirectory = requestData.getString("homeDirectory", true);
            boolean copyFromCurrentHome = requestData.getBoolean("copyFromCurrentHome", true);
            boolean deleteFormerHome = requestData.getBoolean("deleteFormerHome", true);
            logInfo(1529, userName, false);
            AACClient aacClient = getAacClient();
            McUser currentUser = getCurrentUser();
            checkUserExist(userName, aacClient, currentUser);
            String oldHomePath = aacClient.getUser(currentUser.getAacUser(), userName).getCanonicalHomeDirectory();
            File oldHome = new File(oldHomePath);
            File newHome = null;
            // "" resets the home to the default. The default path is known only after AAC applies
            // it, so it is set first, checked afterwards, and reverted on conflict.
            if ("".equals(homeDirectory)) {
                // reset the home to default
                aacClient.setHomeDirectory(currentUser.getAacUser(), userName, "");
                clearCacheAfterPost(aacClient);
                String defaultHome = aacClient.getUser(currentUser.getAacUser(), userName).getCanonicalHomeDirectory();
                newHome = new File(defaultHome);
                // A new home equal to the current one is refused in both branches.
                if (oldHome.getCanonicalPath().equals(newHome.getCanonicalPath())) {
                    throw new RestException(2702);
                }
                // A new home at or under the old one is refused when copying or deleting. Copying
                // would copy the tree into itself, and deleting the old home would delete the new
                // one.
                if ((copyFromCurrentHome || deleteFormerHome) && isParent(newHome, oldHome)) {
                    // home must not exist under the user's current home
                    // reset the home back
                    aacClient.setHomeDirectory(currentUser.getAacUser(), userName, oldHomePath);
                    clearCacheAfterPost(aacClient);
                    throw new RestException(2701);
                }
            } else {
                newHome = new File(homeDirectory);
                // Explicit home paths must be absolute.
                if (!newHome.isAbsolute()) {
                    throw new RestException(2412);
                }
                if (oldHome.getCanonicalPath().equals(newHome.getCanonicalPath())) {
                    throw new RestException(2702);
                }
                if ((copyFromCurrentHome || deleteFormerHome) && isParent(newHome, oldHome)) {
                    // home must not exist under the user's current home
                    throw new RestException(2701);
                }
                aacClient.setHomeDirectory(currentUser.getAacUser(), userName, homeDirectory);
            }

            // Copying runs before deleting. The AAC home is already changed at this point, so a
            // copy failure leaves the user pointing at the new path.
            if (copyFromCurrentHome) {
                FileOperationUtil.copyDirectory(oldHome, newHome);
            }
            if (deleteFormerHome) {
                FileUtil.deleteRecursive(oldHome);
            }
            clearCacheAfterPost(aacClient);

            // update home directory in ContextSetting
            try {
                ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));
                ContextSetting contextSetting = contextClient
                        .getContext(aacClient.getUser(currentUser.getAacUser(), userName));
                if (contextSetting != null) {
                    // The document base follows the new home only when the user has an HTTP
                    // context.
                    contextSetting.setDocumentBase(CommonUtils.normalizePath(newHome.getCanonicalPath()));
                    contextClient.setContext(contextSetting);
                }
            } catch (AsteriaClientException e) {
                throw new RestException(5101, e);
            }

            DataMap homeData = new DataMap();
            homeData.putString("user", userName);
            homeData.putString("homeDirectory",
                    aacClient.getUser(currentUser.getAacUser(), userName).getCanonicalHomeDirectory());
            homeData.putString("attributeHome", homeDirectory);
            DataMap data = new DataMap();
            data.putDataMap("home", homeData);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1530, userName, false);
        } catch (IllegalStateException e) {
            throw new RestException(2103, e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (RoleException roe) {
            throw new RestException(5102, roe);
        } catch (IOException e) {
            throw new RestException(5001, e);
        }
    }

    /**
     * If the child home directory involves with parent, true is returned.
     *
     * @param child File of home directory
     * @param parent File of home directory
     * @return True if the new Home is included in the inherited relationship between the current Home
     * @throws IOException Case being failure of getting home
     */
    private boolean isParent(File child, File parent) throws IOException {
        // Returns true when child equals parent or lies under it. "/a/b/c" against "/a/b" is true.
        // "/a" against "/a/b" is false at once on length. "/a/x" against "/a/b" walks up to the
        // root and is false.
        if (child.getCanonicalPath().length() < parent.getCanonicalPath().length()) {
            return false;
        }
        if (child.getCanonicalPath().equals(parent.getCanonicalPath())) {
            return true;
        }
        if (child.getParentFile() != null) {
            return isParent(child.getParentFile(), parent);
        }
        return false;
    }

    /**
     * Get Map of the domain and its child domains
     *
     * @param parent Domain to get a list of child domains
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @return Map of domain list
     * @throws RestException When AACClient fails
     */
    private DataMap getDomainMap(String parent, AACClient aacClient, McUser currentUser) throws RestException {
        try {
            DataMap map = new DataMap();
            // Builds nested maps keyed by canonical child names, with one AAC call per domain.
            String[] childs = aacClient.getGroupList(currentUser.getAacUser(), parent);
            if (childs.length > 1) {
                Arrays.sort(childs);
            }
            for (String child : childs) {
                map.putDataMap(child, getDomainMap(child, aacClient, currentUser));
            }
            return map;
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Get the domain attributes.
     * API: /domain/attribute/get<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (optional, start with '/' and end without '/')</li>
     * <li>attribute : attribute key (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/attribute/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getDomainAttribute() throws RestException {
        try {
            McUser currentUser = getCurrentUser();
            String domain = getParameter("domain", currentUser.getGroup().getCanonicalName());
            domain = normalizeDomain(domain);
            String attributeKey = getParameter("attribute");

            logInfo(1507, domain, false);
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            Group targetDomain = aacClient.getGroup(currentUser.getAacUser(), domain);
            DataMap attributeMap = new DataMap();
            if (StringUtil.isEmpty(attributeKey)) {
                String[] atrributes = targetDomain.getAttributesString();
                // Keys are sorted, and values are returned through toString.
                Arrays.sort(atrributes);
                for (String key : atrributes) {
                    attributeMap.putString(key, targetDomain.getAttribute(key).toString());
                }
            } else {
                if (!targetDomain.existAttribute(attributeKey)) {
                    throw new RestException(4011, "attribute");
                }
                attributeMap.putString(attributeKey, targetDomain.getAttribute(attributeKey).toString());
            }
            DataMap data = new DataMap();
            data.putDataMap("attribute", attributeMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1508, domain, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Set the domain attributes.
     * API: /domain/attribute/set<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name (required, start with '/' and end without '/')</li>
     * <li>attribute(Map) : attribute map (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/attribute/set", httpMethod = HttpMethod.POST)
    public void setDomainAttribute() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            McUser currentUser = getCurrentUser();
            String domain = getParameter("domain", true);
            domain = normalizeDomain(domain);
            DataMap attributeMap = requestData.getDataMap("attribute", true);

            logInfo(1509, domain, false);
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            // This replaces the whole set. Existing keys absent from the request are removed, and
            // an empty map removes every domain attribute.
            for (String key : aacClient.getGroup(currentUser.getAacUser(), domain).getAttributesString()) {
                if (attributeMap.get(key) == null) {
                    aacClient.removeGroupAttribute(currentUser.getAacUser(), domain, key);
                }
            }
            for (String key : attributeMap.keySet()) {
                aacClient.setGroupAttribute(currentUser.getAacUser(), domain, key, attributeMap.get(key));
            }
            clearCacheAfterPost(aacClient);
            // set response contents
            DataMap data = new DataMap();
            data.putDataMap("attribute", attributeMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1510, domain, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get the user attributes.
     * API: /user/attribute/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>attribute : attribute key (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/attribute/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserAttribute() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        String attributeKey = getParameter("attribute");

        logInfo(1531, userName, false);

        // for backward compatibility: update unencrypted passwords
        updateUnencryptedUserCertPasswords(getUserCertificateManager());

        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        McUser targetUser = getUser(currentUser, aacClient, userName);
        DataMap attributeMap = new DataMap();
        if (StringUtil.isEmpty(attributeKey)) {
            String[] atrributes = targetUser.getAttributesString();
            Arrays.sort(atrributes);
            for (String attribute : atrributes) {
                attributeMap.putString(attribute, targetUser.getAttribute(attribute).toString());
            }
        } else {
            if (!targetUser.existAttribute(attributeKey)) {
                throw new RestException(4011, "attribute");
            }
            attributeMap.putString(attributeKey, targetUser.getAttribute(attributeKey).toString());
        }
        DataMap data = new DataMap();
        data.putDataMap("attribute", attributeMap);
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(1532, userName, false);

    }

    /**
     * Set the user attributes.
     * API: /user/attribute/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>attribute(Map) : attribute map (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/attribute/set", httpMethod = HttpMethod.POST)
    public void setUserAttribute() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            McUser currentUser = getCurrentUser();
            String userName = getParameter("userName", true);
            userName = getCanonicalUserName(null, userName);
            DataMap attributeMap = requestData.getDataMap("attribute", true);
            logInfo(1533, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            // This replaces the whole set. Every existing user attribute missing from the map is
            // removed, including ones the caller did not mean to change.
            for (String key : getUser(currentUser, aacClient, userName).getAttributesString()) {
                if (attributeMap.get(key) == null) {
                    aacClient.removeAttribute(currentUser.getAacUser(), userName, key);
                }
            }
            for (String key : attributeMap.keySet()) {
                aacClient.setAttribute(currentUser.getAacUser(), userName, key, attributeMap.get(key));
            }
            clearCacheAfterPost(aacClient);
            // set response contents
            DataMap data = new DataMap();
            data.putDataMap("attribute", attributeMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1534, userName, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get the domain roles.
     * API: /domain/role/get<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/role/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getDomainRole() throws RestException {
        try {
            McUser currentUser = getCurrentUser();
            String domain = getParameter("domain", currentUser.getGroup().getCanonicalName());
            domain = normalizeDomain(domain);
            logInfo(1511, domain, false);
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            Group targetDomain = aacClient.getGroup(currentUser.getAacUser(), domain);
            DataArray<String> roleArray = new StringArray();
            roleArray.add(targetDomain.getRolesString());
            DataMap data = new DataMap();
            data.putDataArray("role", roleArray);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1512, domain, false);

        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        }
    }

    /**
     * Set the domain roles.
     * API: /domain/role/set<br/>
     * parameter:
     * <ul>
     * <li>domain : domain name</li>
     * <li>role(Array) : domain's role array</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/domain/role/set", httpMethod = HttpMethod.POST)
    public void setDomainRole() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            McUser currentUser = getCurrentUser();
            String domain = getParameter("domain", currentUser.getGroup().getCanonicalName());
            domain = normalizeDomain(domain);
            DataArray<String> roleArray = requestData.getStringArray("role", true);

            logInfo(1513, domain, false);
            AACClient aacClient = getAacClient();
            checkDomainExist(domain, aacClient, currentUser);
            aacClient.removeGroupRoleAll(currentUser.getAacUser(), domain);
            for (String role : roleArray.getList()) {
                aacClient.addGroupRole(currentUser.getAacUser(), domain, role);
            }
            clearCacheAfterPost(aacClient);
            // set response contents
            DataArray<String> resultArray = new StringArray();
            resultArray.add(aacClient.getGroup(currentUser.getAacUser(), domain).getRolesString());
            DataMap data = new DataMap();
            data.putDataArray("role", resultArray);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1514, domain, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get FTP(SFTP) Access permission
     * API: /user/ftp/permission/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/ftp/permission/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getFtpPermission() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1535, userName, false);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        McUser targetUser = getUser(currentUser, aacClient, userName);
        DataMap ftpMap = getFtpMap(targetUser);
        DataMap data = new DataMap();
        data.putString("user", userName);
        data.putDataMap("ftp", ftpMap);
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(1536, userName, false);
    }

    /**
     * Get Map for FTP(SFTP) Access permission
     *
     * @param targetUser User for getting FTP Map
     * @return Map for FTP Access permission
     * @throws RestException When the Map is generated abnormally
     */
    private DataMap getFtpMap(McUser targetUser) throws RestException {
        try {
            String[] roles = targetUser.getRolesString();
            DataMap ftpMap = new DataMap();
            ftpMap.putBoolean("allowFtp", RoleUtil.hasFtpLoginRole(roles));
            ftpMap.putBoolean("allowUpload", RoleUtil.hasFtpWriteRole(roles));
            String publicKey = (String) targetUser.getAttribute("asteria.SftpService.pubKey");
            if (!StringUtil.isEmpty(publicKey)) {
                // Adding an already installed provider has no effect, so repeated calls do not
                // stack.
                Security.addProvider(new BouncyCastleProvider());
                MessageDigest digest = MessageDigest.getInstance(SFTP_PK_FINGERPRINT_ALG);
                // SHA-256 over the Base64-decoded stored key. A 32-byte digest gives 44 Base64
                // characters with one '=', so the result reads "SHA256:" plus 44 characters.
                byte[] fingerprint = digest.digest(Base64.getDecoder().decode(publicKey));
                ftpMap.putString("sftpPKFingerprint",
                        String.format("%s:%s", SFTP_PK_FINGERPRINT_ALG, Base64.getEncoder().encodeToString(fingerprint)));
            }
            return ftpMap;
        } catch (NoSuchAlgorithmException e) {
            throw new RestException(5102,
                    new IllegalStateException("could not create fingerprint", e));
        }
    }

    /**
     * set FTP Access permission
     * API: /user/ftp/permission/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>allowFtp : flag to control FTP authority (required)</li>
     * <li>allowUpload : Flag to control the upload of files (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/ftp/permission/set", httpMethod = HttpMethod.POST)
    public void setFtpPermission() throws RestException {
        try {
            String userName = getParameter("userName", true);
            DataMap requestData = getRequestContentsAsDataMap();
            DataMap ftpMap = requestData.getDataMap("ftp", true);
            doSetFtpPermission(userName, ftpMap, null);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * set FTP(SFTP) Access permission (File upload)
     * API: /user/ftp/permission/setFile<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>allowFtp : flag to control FTP authority</li>
     * <li>allowUpload : flag to control FTP authority</li>
     * <li>sftpPublicKey : file to upload (required)</li>
     * </ul>
     * 
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/ftp/permission/setFile", httpMethod = HttpMethod.POST)
    public void setFtpPermissionFile() throws RestException {
        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();
            String userName = uploadManager.getString("userName", true);
            // convert the uploaded file request into the request that can be handled with
            // setFtpPermission
            DataMap ftpMap = new DataMap();
            // Multipart checkboxes: presence means true and the value is ignored, so an absent
            // field turns the permission off.
            ftpMap.putBoolean("allowFtp", uploadManager.getString("allowFtp", false) != null);
            ftpMap.putBoolean("allowUpload", uploadManager.getString("allowUpload", false) != null);
            File publicKeyFile = uploadManager.getUploadFile("sftpPublicKey", false);
            byte[] publicKey = FileUtil.readFile(publicKeyFile);
            doSetFtpPermission(userName, ftpMap, publicKey);
        } catch (IOException e) {
            throw new RestException(5001, e);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * FTP(SFTP)Access permission share logic method
     *
     * @param userName User to modify FTP access permission of
     * @param ftpSetting FTP access permission application
     * @param publicKey If the key file is null, delete the key attribute, and add the key otherwise.
     * @throws RestException When something occurs in process
     */
    private void doSetFtpPermission(String userName, DataMap ftpSetting, byte[] publicKey) throws RestException {
        try {
            McUser currentUser = getCurrentUser();
            userName = getCanonicalUserName(null, userName);
            logInfo(1537, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);
            // set permission
            String[] roles = targetUser.getRolesString();
            // FTP
            boolean allowFtp = ftpSetting.getBoolean("allowFtp", true);
            // Roles are added or removed only when the requested value differs from the current
            // one.
            if (allowFtp != RoleUtil.hasFtpLoginRole(roles)) {
                if (allowFtp) {
                    aacClient.addRole(currentUser.getAacUser(), userName, ROLE_FTP_ENABLE);
                } else {
                    aacClient.removeRole(currentUser.getAacUser(), userName, ROLE_FTP_ENABLE);
                }
            }
            // UPLOAD
            boolean allowUpload = ftpSetting.getBoolean("allowUpload", true);
            if (allowUpload != RoleUtil.hasFtpWriteRole(roles)) {
                if (allowUpload) {
                    aacClient.addRole(currentUser.getAacUser(), userName, ROLE_FTP_UPLOAD_ENABLE);
                } else {
                    aacClient.removeRole(currentUser.getAacUser(), userName, ROLE_FTP_UPLOAD_ENABLE);
                }
            }

            // SFTP public key (no file -> null)
            if (publicKey == null) {
                // A null key removes the stored SFTP key. setFtpPermission always passes null, so
                // the JSON endpoint also clears any stored key.
                aacClient.removeAttribute(currentUser.getAacUser(), userName, "asteria.SftpService.pubKey");
            } else {
                byte[] encodedPublicKey;

                try {
                    // The uploaded SSH public key is parsed and stored as Base64 of its
                    // getEncoded() bytes. getFtpMap fingerprints exactly these bytes. An
                    // unparsable key is rejected with 2103 after the role changes above were
                    // already applied.
                    PublicKey parsedKey = SshPublicKeyUtil.parseSshPublicKey(publicKey);
                    encodedPublicKey = parsedKey.getEncoded();
                } catch (IOException | GeneralSecurityException e) {
                    throw new RestException(2103, e);
                }
                String base64EncodedPublicKey = Base64.getEncoder().encodeToString(encodedPublicKey);
                aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.SftpService.pubKey",
                        base64EncodedPublicKey);
            }

            clearCacheAfterPost(aacClient);
            // The user is read again after the cache clear, so the response shows the stored
            // state.
            targetUser = getUser(currentUser, aacClient, userName);

            DataMap ftpMap = getFtpMap(targetUser);

            // set response contents
            DataMap data = new DataMap();
            data.putString("user", userName);
            data.putDataMap("ftp", ftpMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1538, userName, false);
        } catch (IllegalStateException e) {
            throw new RestException(2103, e);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get Auxiliary information
     * API: /user/other/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/other/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserOtherInfo() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1547, userName, false);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        McUser targetUser = getUser(currentUser, aacClient, userName);
        DataMap otherInfoMap = getOtherInfoMap(targetUser);
        DataMap data = new DataMap();
        data.putString("user", userName);
        data.putDataMap("other", otherInfoMap);
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(1548, userName, false);
    }

    /**
     * Auxiliary information map
     *
     * @param targetUser User to configure information on
     * @return Other information map
     */
    private DataMap getOtherInfoMap(McUser targetUser) {
        DataMap otherInfoMap = new DataMap();

        // flow trigger export file name
        String export = (String) targetUser.getAttribute("asteria.flowengine.triggerExport");

        // makeExportFileWhenUpdate is derived from whether the export attribute exists.
        if (StringUtil.isEmpty(export)) {
            otherInfoMap.putBoolean("makeExportFileWhenUpdate", false);
        } else {
            otherInfoMap.putBoolean("makeExportFileWhenUpdate", true);
            otherInfoMap.putString("exportFileName", export);
        }

        // designer read only flag
        otherInfoMap.putBoolean("designerReadOnly", CommonUtils.getBooleanByString(
                (String) targetUser.getAttribute("asteria.flowengine.designerReadOnly")));

        return otherInfoMap;
    }

    /**
     * Perform each user's Auxiliary information Settings
     * API: /user/other/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>other/makeExportFileWhenUpdate : (optional)</li>
     * <li>other/exportFileName : (optional)</li>
     * <li>other/designerReadOnly : (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/other/set", httpMethod = HttpMethod.POST)
    public void setUserOtherInfo() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            McUser currentUser = getCurrentUser();
            String userName = getParameter("userName", true);
            userName = getCanonicalUserName(null, userName);
            DataMap otherInfoMap = requestData.getDataMap("other", true);
            logInfo(1549, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);

            // A null flag leaves that setting unchanged.
            Boolean doExport = otherInfoMap.getBoolean("makeExportFileWhenUpdate");
            if (doExport != null) {
                String currentExport = (String) targetUser
                        .getAttribute("asteria.flowengine.triggerExport");
                if (doExport) {
                    // The default name is "trigger.xml". The attribute is written only when it
                    // differs from the stored value.
                    String exportFileName = otherInfoMap.getString("exportFileName", DEFAULT_EXPORT_FILE);
                    if (currentExport == null || !exportFileName.equals(currentExport)) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName,
                                "asteria.flowengine.triggerExport", exportFileName);
                    }
                } else {
                    if (currentExport != null) {
                        aacClient.removeAttribute(currentUser.getAacUser(), userName,
                                "asteria.flowengine.triggerExport");
                    }
                }
            }
            Boolean isReadOnly = otherInfoMap.getBoolean("designerReadOnly");
            if (isReadOnly != null) {
                boolean currentReadOnly = CommonUtils.getBooleanByString((String) targetUser
                        .getAttribute("asteria.flowengine.designerReadOnly"));
                if (isReadOnly != currentReadOnly) {
                    // False removes the attribute instead of storing "false". Readers treat
                    // absence as false.
                    if (isReadOnly) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName,
                                "asteria.flowengine.designerReadOnly", Boolean.TRUE.toString());
                    } else {
                        aacClient.removeAttribute(currentUser.getAacUser(), userName,
                                "asteria.flowengine.designerReadOnly");
                    }
                }
            }
            clearCacheAfterPost(aacClient);
            targetUser = getUser(currentUser, aacClient, userName);
            otherInfoMap = getOtherInfoMap(targetUser);

            // set response contents
            DataMap data = new DataMap();
            data.putString("user", userName);
            data.putDataMap("other", otherInfoMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1550, userName, false);
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get the user-specific http-context information
     * API: /user/context/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/context/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserContext() throws RestException {
        try {
            McUser currentUser = getCurrentUser();
            String userName = getParameter("userName", currentUser.getCanonicalName());
            userName = getCanonicalUserName(null, userName);
            logInfo(1539, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);
            ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));
            ContextSetting contextSetting = contextClient.getContext(targetUser.getAacUser());
            DataMap contextMap = getContextMap(contextSetting);
            DataMap data = new DataMap();
            data.putString("user", userName);
            data.putDataMap("context", contextMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1540, userName, false);
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        }
    }

    /**
     * Create a context map
     *
     * @param contextSetting Context setting of the user (null if http is not allowed)
     * @return Context map
     */
    private DataMap getContextMap(ContextSetting contextSetting) {
        DataMap map = new DataMap();
        if (contextSetting == null) {
            map.putBoolean("allowHttp", false);
        } else {
            map.putBoolean("allowHttp", true);
            map.putString("contextPath", contextSetting.getContextPath());
            map.putBoolean("basicAuthentication", contextSetting.isAuthorization());
            map.putString("documentRoot", contextSetting.getDocumentRoot());
            map.putString("welcomePage", contextSetting.getWelcomePage());
            map.putBoolean("listing", contextSetting.isListing());
            map.putString("includes", contextSetting.getIncludes());
            map.putString("excludes", contextSetting.getExcludes());
            // Bytes to KB by integer division: 1048576 gives 1024, and 1500 gives 1.
            map.putNumber("maxBodySize", contextSetting.getMaxBodySize() / CONST_SIZE_KB);
            map.putBoolean("runFlowDirectly", contextSetting.allowDirectExecute());
            map.putBoolean("autoRegister", contextSetting.allowAutoRegister());
            map.putString("defaultFlow", contextSetting.getDirectExecuteDefaultFlowName());
        }
        return map;
    }

    /**
     * Perform the per-user http-context Settings
     * API: /user/context/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>context/allowHttp : context allowed Http flag (required)</li>
     * <li>context/contextPath : context contextPath path</li>
     * <li>context/basicAuthentication : context basicAuthentication flag</li>
     * <li>context/documentRoot : context documentRoot path</li>
     * <li>context/welcomePage : context welcomePage path</li>
     * <li>context/listing : context directory browsing process</li>
     * <li>context/includes : context includes Setting</li>
     * <li>context/excludes : context excludes Setting</li>
     * <li>context/maxBodySize : context maxBodySize Setting</li>
     * <li>context/runFlowDirectly : Run Flow immediately</li>
     * <li>context/autoRegister : automatic flag of flow registration</li>
     * <li>context/defaultFlow : default FlowName</li>
     * </ul>
     *
     * @throws RestException if an exception occurs in the process
     */
    @Api(url = "/user/context/set", httpMethod = HttpMethod.POST)
    public void setUserContext() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            McUser currentUser = getCurrentUser();
            String userName = getParameter("userName", true);
            userName = getCanonicalUserName(null, userName);
            DataMap contextMap = requestData.getDataMap("context", true);
            logInfo(1541, userName, false);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);
            ContextSettingClient contextClient = new ExternalContextSettingClient(getClient(currentUser));
            ContextSetting contextSetting = contextClient.getContext(targetUser.getAacUser());
            // set context-setting
            if (!contextMap.getBoolean("allowHttp", true)) {
                if (contextSetting != null) {
                    contextClient.removeContext(contextSetting.getContextPath());
                }
            } else {
                String contextPath = contextMap.getString("contextPath", true);
                // A new or changed path must not already belong to another context. The comparison
                // uses the trimmed requested path.
                if (contextSetting == null || !contextSetting.getContextPath().equals(contextPath.trim())) {
                    ContextSetting targetContext = contextClient.getContext(contextPath);
                    if (targetContext != null) {
                        throw new RestException(2410);
                    }
                    // Rename: every field is copied to a setting under the new path, and the old
                    // path is removed before setContext below.
                    if (contextSetting != null) {
                        ContextSetting oldSetting = contextSetting;

                        contextSetting = new ContextSetting(targetUser.getAacUser(), contextPath,
                                oldSetting.getDocumentRoot());
                        contextSetting.setAuthorization(oldSetting.isAuthorization());
                        contextSetting.setWelcomePage(oldSetting.getWelcomePage());
                        contextSetting.setListing(oldSetting.isListing());
                        contextSetting.setIncludes(oldSetting.getIncludes());
                        contextSetting.setExcludes(oldSetting.getExcludes());
                        contextSetting.setMaxBodySize(oldSetting.getMaxBodySize());
                        contextSetting.setAutoRegister(oldSetting.allowAutoRegister());
                        contextSetting.setDirectExecuteDefaultFlowName(oldSetting.getDirectExecuteDefaultFlowName());
                        contextSetting.setDirectExecute(oldSetting.allowDirectExecute());
                        contextSetting.setUseFlow(oldSetting.isUseFlow());
                        contextClient.removeContext(oldSetting.getContextPath());
                    } else {
                        // First-time defaults match createUser's document root, body size and
                        // default flow. Direct execution and flow use keep ContextSetting's own
                        // defaults.
                        contextSetting = new ContextSetting(targetUser.getAacUser(), contextPath, DEFAULT_DOCUMENT_ROOT);
                        contextSetting.setMaxBodySize(DEFAULT_MAX_BODY_SIZE * CONST_SIZE_KB);
                        contextSetting.setDirectExecuteDefaultFlowName(DEFAULT_EXECUTE_FLOW);
                    }
                }
                // Each field overrides the stored value only when its key is present.
                if (contextMap.getString("documentRoot") != null) {
                    contextSetting.setDoccumentRoot(contextMap.getString("documentRoot"));
                }
                if (contextMap.getBoolean("basicAuthentication") != null) {
                    contextSetting.setAuthorization(contextMap.getBoolean("basicAuthentication"));
                }
                if (contextMap.getString("welcomePage") != null) {
                    contextSetting.setWelcomePage(contextMap.getString("welcomePage"));
                }
                if (contextMap.getBoolean("listing") != null) {
                    contextSetting.setListing(contextMap.getBoolean("listing"));
                }
                if (contextMap.getString("includes") != null) {
                    contextSetting.setIncludes(contextMap.getString("includes"));
                }
                if (contextMap.getString("excludes") != null) {
                    contextSetting.setExcludes(contextMap.getString("excludes"));
                }
                if (contextMap.getNumber("maxBodySize") != null) {
                    // KB to bytes, for example 2048 gives 2097152. intValue drops any fraction.
                    contextSetting.setMaxBodySize(contextMap.getNumber("maxBodySize").intValue() * CONST_SIZE_KB);
                }
                if (contextMap.getBoolean("runFlowDirectly") != null) {
                    contextSetting.setDirectExecute(contextMap.getBoolean("runFlowDirectly"));
                }
                if (contextMap.getBoolean("autoRegister") != null) {
                    contextSetting.setAutoRegister(contextMap.getBoolean("autoRegister"));
                }
                if (contextMap.getString("defaultFlow") != null) {
                    contextSetting.setDirectExecuteDefaultFlowName(contextMap.getString("defaultFlow"));
                }
                contextClient.setContext(contextSetting);
            }

            // The setting is reloaded and read back, so the response shows what was actually
            // stored.
            contextClient.reloadSetting();
            contextSetting = contextClient.getContext(targetUser.getAacUser());
            contextMap = getContextMap(contextSetting);
            // set response contents
            DataMap data = new DataMap();
            data.putString("user", userName);
            data.putDataMap("context", contextMap);
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1542, userName, false);
        } catch (AsteriaClientException e) {
            throw new RestException(5101, e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Get a Fingerprint of user
     * API: /user/version/fingerprints/get<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/fingerprints/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getUserVersionFingerprints() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1583, userName, false);
        manageUserVersionFingerprints(currentUser, userName, null);
        logInfo(1584, userName, false);
    }

    /**
     * Add fingerprint to User using GIT-Whitelisting
     * API: /user/version/fingerprints/add<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/fingerprints/add", httpMethod = HttpMethod.POST)
    public void addUserVersionFingerprints() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1585, userName, false);
        manageUserVersionFingerprints(currentUser, userName, true);
        logInfo(1586, userName, false);
    }

    /**
     * Remove Fingerprint from whitelist (User Attribute)
     * API: /user/version/fingerprints/delete<br/>
     * parameter:
     * <ul>
     * <li>userName : user name</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/fingerprints/delete", httpMethod = HttpMethod.POST)
    public void deleteUserVersionFingerprints() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1587, userName, false);
        manageUserVersionFingerprints(currentUser, userName, false);
        logInfo(1588, userName, false);
    }

    /**
     * Manage user attribute asteria.vc.fingerprints
     * @param currentUser : current user instance having permission to do this operation
     * @param userName : name of the user to change configuration of
     * @param add : execution flag
     * <ul>
     * <li>false → remove fingerprint from list</li>
     * <li>true → add fingerprint to list</li>
     * <li>null → get the whitelist as is</li>
     * </ul>
     * @throws RestException catch all exception which can arise
     */
    private void manageUserVersionFingerprints(McUser currentUser, String userName, Boolean add) throws RestException {
        try {
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            McUser targetUser = getUser(currentUser, aacClient, userName);

            // 1. get list of whitelisted fingerprints
            //
            String fingerprintsAttr = (String) targetUser.getAttribute("asteria.vc.fingerprints");
            List<String> fingerprintList = new ArrayList<>();
            // The attribute is ';'-separated, for example "a;b" gives [a, b].
            if (!StringUtil.isEmpty(fingerprintsAttr)) {
                fingerprintList.addAll(Arrays.asList(fingerprintsAttr.split(";")));
            }

            if (add != null) {
                // read the request content for add/remove operations
                //
                DataMap requestData = getRequestContentsAsDataMap();
                String fingerprintChange = requestData.getString("fingerprint", true);
                // Add does not check for duplicates. Remove drops only the first equal entry, and
                // an absent entry is a no-op.
                if (add) {
                    // add fingerprint to list
                    //
                    fingerprintList.add(fingerprintChange);
                } else {
                    // remove fingerprint from list
                    //
                    fingerprintList.remove(fingerprintChange);
                }
                // An empty list is stored as "" rather than removed. getVersionControlManager
                // reads that as no fingerprints.
                fingerprintsAttr = String.join(";", fingerprintList);
                aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.fingerprints", fingerprintsAttr);
            }
            // The cache is cleared also for the plain read (add null).
            clearCacheAfterPost(aacClient);

            // set response contents
            DataMap data = new DataMap();
            StringArray fingerprints = new StringArray();
            for (String fingerprint : fingerprintList) {
                fingerprints.add(fingerprint);
            }

            data.putDataArray("fingerprint", fingerprints);
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (AsteriaClientCommunicationException ace) {
            throw new RestException(5101, ace);
        } catch (AsteriaClientException ae) {
            throw new RestException(5102, ae);
        } catch (DataException e) {
            throw new RestException(5102, e);
        }

    }

    /**
     * Get Version control Setting of user
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/setting/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getVersionSetting() throws RestException {
        McUser currentUser = getCurrentUser();
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        logInfo(1543, userName, false);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        McUser targetUser = getUser(currentUser, aacClient, userName);

        DataMap versionSettingMap = getVersionSettingMap(targetUser);
        DataMap data = new DataMap();
        data.putString("user", userName);
        data.putDataMap("versionSetting", versionSettingMap);
        getContext().setResponseContents(new SuccessResponse(data));
        logInfo(1544, userName, false);
    }

    /**
     * Get version Setting Map
     *
     * @param targetUser User to get Setting for
     * @return Version Setting
     */
    private DataMap getVersionSettingMap(McUser targetUser) {

        // get versionSetting
        DataMap map = new DataMap();

        Boolean allowVersionControll = CommonUtils
                .getBooleanByObject(targetUser.getAttribute("asteria.vc.useVersionControl"));

        // Credentials, SSH key and passphrase are never part of the response.
        if (allowVersionControll != null && allowVersionControll) {
            map.putBoolean("allowVersionControl", true);

            map.putString("vcType", (String) targetUser.getAttribute("asteria.vc.type"));
            map.putString("vcUrl", (String) targetUser.getAttribute("asteria.vc.svn.url"));
            map.putString("vcAuthentication", (String) targetUser.getAttribute("asteria.vc.auth.type"));

            map.putString("userName", (String) targetUser.getAttribute("asteria.vc.username"));
            // password is not returned...

            // ssh key is not returned..

            // ssh key passwords is not returned..

            map.putString("vcEmail", (String) targetUser.getAttribute("asteria.vc.email"));
            map.putString("vcBranch", (String) targetUser.getAttribute("asteria.vc.branch"));
            map.putString("ignoreFilePatterns", (String) targetUser.getAttribute("asteria.vc.ignoreFiles"));
            map.putString("lockFilePatterns", (String) targetUser.getAttribute("asteria.vc.needsLockFiles"));
            map.putBoolean("useProxy",
                    CommonUtils.getBooleanByObject(targetUser.getAttribute("asteria.vc.svn.useProxy")));
        } else {
            // Version control is forbidden.
            map.putBoolean("allowVersionControl", false);
        }
        return map;
    }

    /**
     * Perform Version Setting configuration
     * API: /user/version/setting/set<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>versionSetting/allowVersionControl : permission about Version Control (required)</li>
     * <li>versionSetting/vcType : Version Control Type (option)</li>
     * <li>versionSetting/vcUrl : Version Control URL (option)</li>
     * <li>versionSetting/vcAuthentication : Authentication type of Version Control (option)</li>
     * <li>versionSetting/userName : Version Control user name (option)</li>
     * <li>versionSetting/password : Version Control password (option)</li>
     * <li>versionSetting/vcSshKey : Version Control ssh keyfile (ssh key for optional authentication)</li>
     * <li>versionSetting/vcPassphrase : Version Control password(only ssh authentication, password for optional key)</li>
     * <li>versionSetting/vcEmail : Version Control Email (option)</li>
     * <li>versionSetting/vcBranch : Version Control Branch name (option)</li>
     * <li>versionSetting/ignoreFilePatterns : Ignore file by Version Control (option)</li>
     * <li>versionSetting/lockFilePatterns : Lock file by Version Control (option)</li>
     * <li>versionSetting/makeRepository : Create a repository</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/setting/set", httpMethod = HttpMethod.POST)
    public void setVersionSetting() throws RestException {
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            String userName = getParameter("userName", true);
            DataMap versionSetting = requestData.getDataMap("versionSetting", true);
            doSetVersionSetting(userName, versionSetting, null);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
    }

    /**
     * Perform Version Setting configuration (File upload)
     * API: /user/version/setting/setFile<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (required)</li>
     * <li>allowVersionControl : permission about Version Control (required)</li>
     * <li>vcType : Version Control Type (option)</li>
     * <li>vcUrl : Version Control URL (option)</li>
     * <li>vcAuthentication : Authentication type of Version Control (option)</li>
     * <li>vcSshKey : Version Control ssh keyfile (ssh key for optional authentication)</li>
     * <li>vcPassphrase : Version Control password(only ssh authentication, password for optional key)</li>
     * <li>vcEmail : Version Control Email (option)</li>
     * <li>vcBranch : Version Control Branch name (option)</li>
     * <li>ignoreFilePatterns : Ignore file by Version Control (option)</li>
     * <li>lockFilePatterns : Lock file by Version Control (option)</li>
     * <li>makeRepository : Create a repository</li>
     * <li>useProxy : Use the proxy setting (option)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/version/setting/setFile", httpMethod = HttpMethod.POST)
    public void setVersionSettingFile() throws RestException {
        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();
            String userName = uploadManager.getString("userName", true);
            // convert the uploaded file request into the request that can be handled with
            // doSetVersionSetting
            DataMap versionSetting = new DataMap();
            // Multipart checkboxes: presence means true.
            versionSetting.putBoolean("allowVersionControl",
                    uploadManager.getString("allowVersionControl", false) != null);
            versionSetting.putString("vcType", uploadManager.getString("vcType", false));
            versionSetting.putString("vcUrl", uploadManager.getString("vcUrl", false));
            versionSetting.putString("vcAuthentication", uploadManager.getString("vcAuthentication", false));
            // The key file is optional here. doSetVersionSetting requires it only for ssh
            // authentication.
            File uploadFile = uploadManager.getUploadFile("vcSshKey", false);
            versionSetting.putString("vcPassphrase", uploadManager.getString("vcPassphrase", false));
            versionSetting.putString("vcBranch", uploadManager.getString("vcBranch", false));
            versionSetting.putString("vcEmail", uploadManager.getString("vcEmail", false));
            versionSetting.putString("ignoreFilePatterns", uploadManager.getString("ignoreFilePatterns", false));
            versionSetting.putString("lockFilePatterns", uploadManager.getString("lockFilePatterns", false));
            versionSetting.putBoolean("makeRepository", uploadManager.getString("makeRepository", false) != null);
            versionSetting.putBoolean("useProxy", uploadManager.getString("useProxy", false) != null);
            doSetVersionSetting(userName, versionSetting, uploadFile);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * Perform Version Setting change logic
     *
     * @param userName User to change Version Setting of
     * @param versionSetting Version Setting map to change into
     * @param uploadFile Version Control ssh keyfile (null if not needed)
     * @throws RestException When something occurs in process
     */
    private void doSetVersionSetting(String userName, DataMap versionSetting, File uploadFile) throws RestException {
        McUser currentUser = getCurrentUser();
        userName = getCanonicalUserName(null, userName);
        logInfo(1545, userName, false);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);

        // if the new setting fails, version control is disabled again.
        File homeDir = null;
        String formerUrl = null;
        String formerVcType = null;
        String formerBranch = null;
        String newUrl = null;
        // The type is fixed to GIT. updateGitLockUriMap acts only for GIT, and
        // getVersionControlManager always builds a GitManager.
        String vcType = "GIT";
        String branchName = null;
        // temp keyfile variable used in case of ssh-auth, deleted when the request ends
        File tmpSshFile = null;
        try {
            // targetUser is the snapshot taken before any attribute is written. The former* values
            // read from it below are therefore the settings before this request.
            McUser targetUser = getUser(currentUser, aacClient, userName);
            try {
                Boolean allowVersionControll = versionSetting.getBoolean("allowVersionControl");
                if (allowVersionControll == null) {
                    allowVersionControll = Boolean.FALSE;
                }
                // The flag is written before anything is validated. The catch at the end of the
                // method removes it again if any later step fails.
                if (allowVersionControll) {
                    aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.useVersionControl",
                            VERSION_CONTROL_TRUE);
                } else {
                    // disable version control
                    aacClient.removeAttribute(currentUser.getAacUser(), userName, "asteria.vc.useVersionControl");
                    // remove the list of fingerprint attributes, to have a clean status
                    //
                    aacClient.removeAttribute(currentUser.getAacUser(), userName, "asteria.vc.fingerprints");
                }
                formerUrl = (String) targetUser.getAttribute("asteria.vc.svn.url");
                formerVcType = (String) targetUser.getAttribute("asteria.vc.type");
                formerBranch = (String) targetUser.getAttribute("asteria.vc.branch");

                homeDir = new File(targetUser.getCanonicalHomeDirectory());
                // Authentication defaults to "pw". Both "pw" and "token" require userName. "pw"
                // also requires password, and "token" requires vcToken. A missing required key
                // raises DataException, which becomes 2102.
                String authType = versionSetting.getString("vcAuthentication", "pw");

                if (allowVersionControll) {
                    if (vcType != null) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.type", vcType);
                    }
                    // The older "svnUrl" key is the fallback when vcUrl is absent. An empty URL,
                    // or one equal to the stored URL, leaves the attribute untouched.
                    newUrl = versionSetting.getString("vcUrl");
                    if (newUrl == null) {
                        newUrl = versionSetting.getString("svnUrl");
                    }
                    if (!StringUtil.isEmpty(newUrl) && !newUrl.equals(formerUrl)) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.svn.url", newUrl);
                    }

                    // Set authentication method
                    aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.auth.type", authType);

                    // set user-credentials to attribute
                    if ("pw".equals(authType) || "token".equals(authType)) {
                        // store username and password or token
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.username",
                                versionSetting.getString("userName", true));

                        if ("pw".equals(authType)) {
                            aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.password",
                                    com.pelvonia.asteria.flowengine2.vc.PasswordUtil
                                            .encrypt(versionSetting.getString("password", true)));
                        } else {
                            // token is stored in separate attribute
                            //
                            aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.token",
                                    com.pelvonia.asteria.flowengine2.vc.PasswordUtil
                                            .encrypt(versionSetting.getString("vcToken", true)));
                        }
                    } else if ("ssh".equals(authType)) {
                        // ssh authentication needs an uploaded key file. The JSON endpoint always
                        // passes null here, so only the multipart endpoint can select ssh.
                        if (uploadFile == null) {
                            throw new DataException(ErrorStatus.getMessage(2102,
                                    "vcSshKey"));
                        }

                        // place the ssh file at $HOME/_ssh/.sshid
                        File userSshKeyFile = new File(homeDir, "_ssh/.sshid");
                        File parent = userSshKeyFile.getParentFile();

                        // $HOME/_ssh is created on demand. If creating it fails, the request fails
                        // before any key file is written.
                        if (parent != null && !parent.exists()) {
                            if (!parent.mkdirs()) {
                                throw new RestException(5102,
                                        new IOException("Can't create directory for ssh key file."));
                            }
                        }

                        // The key is written twice: to the persistent $HOME/_ssh/.sshid, and to a
                        // temp file that is handed to the authenticator and deleted in the finally
                        // block below. The temp name ends with the uploaded file's name.
                        tmpSshFile = File.createTempFile("asteria", "." + uploadFile.getName());
                        try (
                                OutputStream os1 = new BufferedOutputStream(new FileOutputStream(userSshKeyFile));
                                OutputStream os2 = new BufferedOutputStream(new FileOutputStream(tmpSshFile))) {
                            Files.copy(uploadFile.toPath(), os1);
                            Files.copy(uploadFile.toPath(), os2);
                        }

                        String passphrase = versionSetting.getString("vcPassphrase");
                        // The passphrase is optional. Without one, any passphrase stored earlier
                        // stays as it is.
                        if (passphrase != null) {
                            aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.sshpw",
                                    com.pelvonia.asteria.flowengine2.vc.PasswordUtil.encrypt(passphrase));
                        }
                    }

                    // Optional settings below are written only when present in the request. Absent
                    // keys keep their stored values.
                    if (versionSetting.getString("vcBranch") != null) {
                        // setting Branch name
                        branchName = versionSetting.getString("vcBranch");
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.branch", branchName);
                    }

                    // setting e-mail address attribute
                    if (versionSetting.getString("vcEmail") != null) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.email",
                                versionSetting.getString("vcEmail"));
                    }
                    // setting ignore file patterns attribute
                    if (versionSetting.getString("ignoreFilePatterns") != null) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.ignoreFiles",
                                versionSetting.getString("ignoreFilePatterns"));
                    }
                    // setting lock/unlock file patterns attribute
                    if (versionSetting.getString("lockFilePatterns") != null) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.needsLockFiles",
                                versionSetting.getString("lockFilePatterns"));
                    }

                    // setting whether to use proxy setting or not
                    if (versionSetting.getBoolean("useProxy") != null) {
                        aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.svn.useProxy",
                                versionSetting.getBoolean("useProxy").toString());
                    }
                } else {
                    // Version control is forbidden.
                    clearVersionControlAttributes(aacClient, currentUser.getAacUser(), targetUser);

                    // Update file in case the version-control is deprecated.
                    updateGitLockUriMap(allowVersionControll, false, userName, homeDir, formerVcType, null, formerUrl,
                            null, formerBranch, null);
                }

                // clean-up ssh key-file, if the auth method is not SSH
                if (!allowVersionControll || !"ssh".equals(authType)) {
                    // The persistent key is deleted whenever version control is switched off or
                    // the authentication is not ssh. Switching from ssh to password therefore
                    // discards the stored key.
                    File userSshKeyFile = new File(homeDir, "_ssh/.sshid");
                    if (userSshKeyFile.exists()) {
                        // delete the existing file
                        userSshKeyFile.delete();
                    }
                }

                // clear cache
                clearCacheAfterPost(aacClient);

                // initialize the version control manager
                targetUser = getUser(currentUser, aacClient, userName);

                // vman is non-null exactly when version control is allowed. The finally block
                // releases it, and deletes the temp key, on every path.
                VersionControlManager vman = allowVersionControll ? getVersionControlManager(targetUser, tmpSshFile)
                        : null;

                CommandResult result = null;
                try {
                    versionSetting.getBoolean("makeRepository");
                    // remove old repository directories when the url has changed.
                    if (!StringUtil.isEmpty(formerUrl) && !formerUrl.equals(newUrl)) {
                        // Glob all .svn/.git directories from home
                        // → delete the glob result
                        DirectoryScanner ds = new DirectoryScanner();
                        ds.setBasedir(homeDir);
                        // Ant patterns without "**" match only directly under the base directory.
                        // So only $HOME/.svn and $HOME/.git are removed, never nested ones.
                        ds.setIncludes(new String[] { ".svn", ".git" });
                        ds.scan();
                        String[] files = ds.getIncludedDirectories();

                        // remove only .git or .svn directories
                        for (int i = 0; i < files.length; i++) {
                            FileUtil.deleteRecursive(new File(homeDir, files[i]));
                        }
                    }
                    if (allowVersionControll) {
                        try {
                            String resultBranchName = null;

                            boolean retry = true;
                            // Retry loop. A checkout conflict deletes $HOME/.git and sets retry.
                            // The next pass then finds no .git/refs and takes the init branch,
                            // which never sets retry. So the loop runs at most twice.
                            while (retry) {
                                retry = false;
                                // A repository is recognised by $HOME/.svn or $HOME/.git/refs. A
                                // .git directory without refs counts as no repository, and
                                // InitRepository is forced over it.
                                if (!new File(homeDir, ".svn").exists() && !new File(homeDir, ".git/refs").exists()) {
                                    InitRepository command = new InitRepository();
                                    command.setForce(true);
                                    result = command.issueCommand(vman);

                                    if (result.getList() != null && result.getList().size() > 0) {
                                        resultBranchName = (String) result.getList().get(0);
                                    }
                                } else {
                                    // With a null branch, checkout is always attempted. With a
                                    // named branch, checkout runs only when it differs from the
                                    // branch stored before this request.
                                    if (branchName == null || !branchName.equals(formerBranch)) {
                                        // Try to perform checkout only if branchName has been changed
                                        //
                                        try {
                                            CheckoutBranch co = new CheckoutBranch(branchName);
                                            CommandResult res = vman.checkoutBranch(co);

                                            if (res.getList() != null && res.getList().size() > 0) {
                                                resultBranchName = (String) res.getList().get(0);
                                            }
                                        } catch (VersionControlException e) {
                                            // Only a CheckoutConflictException cause triggers the
                                            // wipe-and-retry. Any other version-control error ends
                                            // with 2420. The manager is released before its .git
                                            // directory is deleted, and a new one is built from
                                            // the same user and key file.
                                            if (e.getCause() instanceof CheckoutConflictException) {
                                                // if we encounter a checkout conflict, we can remove the problematic
                                                // branch configuration information and try again
                                                //
                                                vman.release();
                                                // Glob all .git directories from home
                                                // → delete the glob result
                                                DirectoryScanner ds = new DirectoryScanner();
                                                ds.setBasedir(homeDir);
                                                ds.setIncludes(new String[] { ".git" });
                                                ds.scan();
                                                String[] files = ds.getIncludedDirectories();

                                                // remove .git directories
                                                for (int i = 0; i < files.length; i++) {
                                                    FileUtil.deleteRecursive(new File(homeDir, files[i]));
                                                }
                                                retry = true;
                                                vman = allowVersionControll ? getVersionControlManager(targetUser, tmpSshFile)
                                                        : null;
                                                continue;
                                            } else {
                                                throw new RestException(2420, e);
                                            }
                                        }
                                    }

                                    // Status with authentication check runs after every checkout
                                    // attempt on an existing repository. This makes wrong
                                    // credentials fail here even when the branch is unchanged.
                                    Status command = new Status();
                                    command.setVerifyAuthentication(true);
                                    result = command.issueCommand(vman);
                                }
                            }
                            // The branch reported by init or checkout wins over the requested one.
                            // For example, a request without vcBranch whose init reports "master"
                            // stores "master" as asteria.vc.branch. A new AAC client is fetched
                            // because the cache was cleared earlier in this method.
                            if (resultBranchName != null && !resultBranchName.equals(branchName)) {
                                branchName = resultBranchName;
                                aacClient = getAacClient();
                                aacClient.setAttribute(currentUser.getAacUser(), userName, "asteria.vc.branch",
                                        branchName);
                                clearCacheAfterPost(aacClient);
                            }

                            String emailAddress = (String) targetUser.getAttribute("asteria.vc.email");
                            vman.setUserDetails(targetUser.getName(), emailAddress);
                        } catch (GitVersionControlException e) {
                            // convert git errors depending on the authentication type
                            int errorCode = getGitErrorCode(e.getErrorType(), authType);
                            if (errorCode > 0) {
                                // if a reasonable error-code exists, convert to RestException
                                throw new RestException(errorCode, e);
                            } else {
                                // otherwise return general error
                                throw new RestException(5108, e);
                            }

                        } catch (VersionControlException ie) {
                            throw new RestException(5108, ie);
                        }

                        // The lock map is updated only after repository setup succeeded. It uses
                        // the branch name that may have been replaced by the one the repository
                        // reported.
                        updateGitLockUriMap(allowVersionControll, false, userName, homeDir, formerVcType, vcType, formerUrl, newUrl,
                                formerBranch, branchName);
                    }
                } finally {
                    if (vman != null) {
                        vman.release();
                    }
                }

                DataMap versionSettingMap = getVersionSettingMap(targetUser);

                // set response contents
                DataMap data = new DataMap();
                data.putString("user", userName);
                // The revision is present only when a repository command ran. When version control
                // is disabled, the response has no revision.
                if (result != null) {
                    data.putString("revision", result.getRevision());
                }
                data.putDataMap("versionSetting", versionSettingMap);

                getContext().setResponseContents(new SuccessResponse(data));
                logInfo(1546, userName, false);
            } catch (AsteriaClientCommunicationException ace) {
                throw new RestException(5101, ace);
            } catch (AsteriaClientException ae) {
                throw new RestException(5102, ae);
            } catch (DataException e) {
                throw new RestException(2102, e);
            } catch (VersionControlException e) {
                throw new RestException(5108, e);
            } catch (ConfigurationException e) {
                throw new RestException(5102, e);
            } catch (DataParseException e) {
                throw new RestException(5102, e);
            } catch (IOException e) {
                throw new RestException(5102, e);
            }
        } catch (RestException e) {
            // Every failure in the block above reaches this handler as a RestException, because
            // the inner catches convert the other exceptions first. The rollback removes only the
            // useVersionControl flag. The other asteria.vc.* attributes written earlier in this
            // request stay in place. Errors raised inside the rollback are only logged, so the
            // exception rethrown below is always the original one.
            try {
                aacClient = getAacClient();
                aacClient.removeAttribute(currentUser.getAacUser(), userName, "asteria.vc.useVersionControl");
                clearCacheAfterPost(aacClient);

                // update file in any case when the vc-configuration could not be changed,
                // so in case of exception the system still cleans up invalid lock-file registration.
                updateGitLockUriMap(false, true, userName, homeDir, formerVcType, vcType, formerUrl, newUrl, formerBranch,
                        branchName);
            } catch (IllegalArgumentException | AsteriaClientException |
                    VersionControlException illegalArgumentException) {
                // log the error... Ignore exception, which cannot be resolved.
                //
                getLogger().error(illegalArgumentException.getMessage());
            }

            throw e;
        } finally {
            if (tmpSshFile != null) {
                tmpSshFile.delete();
            }
        }
    }

    /**
     * Remove all version control attributes of the user
     * @param aacClient aacClient used for operation
     * @param master Master credentials which will perform the operations
     * @param user the user to remove the attributes of
     * @throws AsteriaClientException throw Exception when invalid
     * @throws AsteriaClientCommunicationException catch all of AsteriaClientException from AAC-CLIENT
     */
    private void clearVersionControlAttributes(AACClient aacClient, User master, McUser user)
            throws AsteriaClientException, AsteriaClientCommunicationException {
        // This removes every attribute whose key starts with "asteria.vc.", including fingerprints
        // and encrypted credentials. It uses the key list of the given user snapshot, so keys
        // added after that snapshot was read are not seen.
        String[] allKeys = user.getAttributesString();
        String userName = user.getCanonicalName();

        for (String key : allKeys) {
            if (key.startsWith("asteria.vc.")) {
                aacClient.removeAttribute(master, userName, key);
            }
        }
    }

    /**
     * Update the git lock URI map of the user.
     *
     * @param allowVersionControll バージョン管理を有効にするかどうか
     * @param exception 例外状態で呼び出しているかどうか
     * @param userName 処理対象のユーザ名
     * @param homeDir ユーザのホームディレクトリパス
     * @param formerVcType 元々のバージョン管理システムタイプ
     * @param vcType バージョン管理システムタイプ
     * @param formerUrl 元々のバージョン管理システムURL
     * @param newUrl バージョン管理システムURL
     * @param formerBranch 元々のバージョン管理システムブランチ
     * @param branchName バージョン管理システムブランチ
     * @throws VersionControlException バージョン管理システムロックファイル更新時の例外
     */
    private void updateGitLockUriMap(Boolean allowVersionControll, boolean exception, String userName, File homeDir,
                                     String formerVcType, String vcType, String formerUrl, String newUrl, String formerBranch, String branchName) throws VersionControlException {
        // only for git
        if ((formerVcType != null && formerVcType.equals("GIT"))
                || (vcType != null && vcType.equals("GIT"))) {
            // Create URI for base repository
            String formerLockUri = formerUrl;
            // The lock key is "url:branch", for example "<url>:main". With no branch or no URL it
            // is the URL alone, which may be null. deleteUser builds the same key, so both formats
            // must stay identical.
            if (!StringUtil.isEmpty(formerBranch) && !StringUtil.isEmpty(formerUrl)) {
                formerLockUri = String.format("%s:%s", formerUrl, formerBranch);
            }

            // determine new URI to be put
            String newLockUri = newUrl;
            if (!StringUtil.isEmpty(branchName) && !StringUtil.isEmpty(newUrl)) {
                newLockUri = String.format("%s:%s", newUrl, branchName);
            }

            // In exception mode, updateRepoMap is called only when the request computed a lock key
            // different from the former one. It receives the former key and null as the new key.
            // In normal mode it always receives both keys.
            if (exception && !StringUtil.isEmpty(newLockUri)) {
                if (!newLockUri.equals(formerLockUri)) {
                    // error in web-api after git stuff, URL has been registered
                    // .. restore old URL
                    //
                    GitManager.updateRepoMap(allowVersionControll, userName, formerLockUri, null, homeDir);
                }
            } else {
                // update git-file in any case and remove orphaned
                GitManager.updateRepoMap(allowVersionControll, userName, formerLockUri, newLockUri, homeDir);
            }
        }
    }

    /**
     * Convert Git errors to code
     *
     * @param errorType Git error type
     * @param authType 認証タイプ
     * @return convertCode
     */
    private int getGitErrorCode(GitVersionControlException.ErrorType errorType, String authType) {
        // Only two error types have specific codes, and each is chosen by authentication type.
        // Every other type returns -1, which makes the caller fall back to 5108.
        switch (errorType) {
        case URL_AUTH_MISMATCH:
            if ("ssh".equals(authType)) {
                return 2418;
            }
            return 2419;

        case INVALID_AUTH_DETAILS:
            if ("ssh".equals(authType)) {
                return 2417;
            } else if ("token".equals(authType)) {
                return 2416;
            } else {
                return 2415;
            }

        default:
            // don't return any error code, if no matching error could be found
            return -1;
        }
    }

    /**
     * Generate the VersionControlManager based on the information of the user's Version Control
     * @param targetUser : user to get 'VersionControlManager'
     * @param tmpSshFile User's temporary ssh key file (null if not used)
     * @return User's VersionControlManager
     * @throws RestException When something occurs in process
     */
    private VersionControlManager getVersionControlManager(McUser targetUser, File tmpSshFile)
            throws VersionControlException, IOException, RestException, ConfigurationException, DataParseException {
        String type = (String) targetUser.getAttribute("asteria.vc.type");

        String url = (String) targetUser.getAttribute("asteria.vc.svn.url");
        String username = (String) targetUser.getAttribute("asteria.vc.username");
        String password = (String) targetUser.getAttribute("asteria.vc.password");
        String useProxy = (String) targetUser.getAttribute("asteria.vc.svn.useProxy");
        String branch = (String) targetUser.getAttribute("asteria.vc.branch");
        // The password attribute is decrypted for every authentication type. With token
        // authentication the token attribute replaces it below.
        password = com.pelvonia.asteria.flowengine2.vc.PasswordUtil.decrypt(password);
        File homeDir = new File(targetUser.getCanonicalHomeDirectory());

        VersionControlManager manager = null;

        String authType = (String) targetUser.getAttribute("asteria.vc.auth.type");

        GitManager.GitAuthenticator authenticator;
        if ("token".equals(authType)) {
            password = (String) targetUser.getAttribute("asteria.vc.token");
            password = com.pelvonia.asteria.flowengine2.vc.PasswordUtil.decrypt(password);
            authenticator = new GitManager.GitAuthenticator(username, password);
        } else if ("ssh".equals(authType)) {
            String passphrase = (String) targetUser.getAttribute("asteria.vc.sshpw");
            passphrase = com.pelvonia.asteria.flowengine2.vc.PasswordUtil.decrypt(passphrase);
            // fingerprint whitelist
            String fingerprints = (String) targetUser.getAttribute("asteria.vc.fingerprints");
            String[] fingerprintsArray;
            // Fingerprints are stored ';'-separated. An empty or missing attribute gives an empty
            // whitelist.
            if (StringUtil.isEmpty(fingerprints)) {
                fingerprintsArray = new String[0];
            } else {
                fingerprintsArray = fingerprints.split(";");
            }

            // tmpSshFile is non-null only when doSetVersionSetting has just written an uploaded
            // key. With ssh authentication that upload is required.
            authenticator = new GitManager.GitAuthenticator(tmpSshFile, passphrase, fingerprintsArray);

        } else {
            authenticator = new GitManager.GitAuthenticator(username, password);
        }

        GitManager gManager = new GitManager(url, targetUser.getAacUser(), branch, homeDir, authenticator);

        // Boolean.valueOf is true only for "true", ignoring case. An absent attribute means no
        // proxy.
        if (Boolean.valueOf(useProxy)) {
            // Set FlowEngine2 Proxy-Server information
            ProxyXconfContents conf = ConfigurationUtils.getProxyInfo(url);
            gManager.setProxy(conf.getServerName(), conf.getPort(), conf.getUserName(), conf.getPassword());
        }

        gManager.setIgnorePatterns((String) targetUser.getAttribute("asteria.vc.ignoreFiles"));
        gManager.setNeedsLockPatterns((String) targetUser.getAttribute("asteria.vc.needsLockFiles"));
        gManager.setVcProjectUpdater(new McVcProjectUpdater(getFlowAdminClient(targetUser), getLogger()));

        manager = gManager;

        return manager;
    }

    /**
     * Get a list of user certificates.
     * API: /user/certificate/alias/list<br/>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/alias/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void listCertificateForUser() throws RestException {
        logInfo(1551, false);

        UserCertificateManager manager = getUserCertificateManager();
        List<String> aliasList = manager.getAliasList();

        // sort aliases by name
        Collections.sort(aliasList);

        DataArray<String> aliasArray = new StringArray();
        for (String alias : aliasList) {
            // An alias whose keystore file is missing is skipped. Any other read error fails the
            // whole listing.
            try {
                // find certificate by alias name
                manager.getKeyStore(alias);
            } catch (FileNotFoundException e) {
                // when certificate is not found, skip and process next alias
                continue;
            } catch (CertificateReadException e) {
                throw new RestException(5102, e);
            }
            aliasArray.add(alias);
        }

        // set response contents
        DataMap data = new DataMap();
        data.putDataArray("alias", aliasArray);
        getContext().setResponseContents(new SuccessResponse(data));

        logInfo(1552, false);
    }

    /**
     * backward compatibility: Update password of the already exist certificate in case the password has not been encrypted
     * @param manager aac-client to read cert-password
     * @throws RestException by invalid alias name or password
     */
    private void updateUnencryptedUserCertPasswords(UserCertificateManager manager) throws RestException {
        // backward compatibility: Update password of existing certificate in case the password has not been encrypted
        if (!manager.getPasswordManager().isPasswordEncrypted() && manager.getAliasList().size() > 0) {
            // get password manager to read all
            //
            PasswordManager passwordManager = manager.getPasswordManager();

            // Buffer existing password
            //
            Map<String, char[]> passwordMap = new HashMap<>();
            Map<String, char[]> privateKeyPasswordMap = new HashMap<>();

            // All passwords are read before any is rewritten, so no read meets storage that is
            // half converted.
            for (String alias : manager.getAliasList()) {
                passwordMap.put(alias, passwordManager.getKeyStorePassword(alias));
                privateKeyPasswordMap.put(alias, passwordManager.getPrivateKeyPassword(alias));
            }

            // Re-persist password (will then be stored in encrypted format)
            //
            for (String alias : manager.getAliasList()) {
                // The force flag rewrites each password, which stores it in encrypted form.
                try {
                    // force store the password
                    //
                    passwordManager.setKeyStorePassword(alias, passwordMap.get(alias), true);
                    passwordManager.setPrivateKeyPassword(alias, privateKeyPasswordMap.get(alias), true);
                } catch (CertificateException e) {
                    throw new RestException(5102, e);
                }
            }

            clearCacheAfterPost(getAacClient());
        }
    }

    /**
     * Show user certificate's information.
     * API: /user/certificate/show<br/>
     * parameter:
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/show", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void showCertificateForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1553, alias, false);

        showCertificate(getUserCertificateManager(), alias);

        logInfo(1554, alias, false);
    }

    /**
     * Create user certificate.
     * API: /user/certificate/create<br/>
     * parameter:
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/create", httpMethod = HttpMethod.POST)
    public void createCertificateForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1555, alias, false);

        createCertificate(getUserCertificateManager(), alias, null, false);
        clearCacheAfterPost(getAacClient());

        logInfo(1556, alias, false);
    }

    /**
     * Delete user certificate.
     * API: /user/certificate/delete<br/>
     * parameter:
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/delete", httpMethod = HttpMethod.POST)
    public void deleteCertificateForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1557, alias, false);

        deleteCertificate(getUserCertificateManager(), alias, null, false);
        clearCacheAfterPost(getAacClient());

        logInfo(1558, alias, false);
    }

    /**
     * Download user certificate csr (Certificate Signing Request).
     * API: /user/certificate/csr/download<br/>
     * parameter:
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/csr/download", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void downloadCsrForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1561, alias, false);

        downloadCsr(getUserCertificateManager(), alias);

        logInfo(1562, alias, false);
    }

    /**
     * Import user's certificate, which is signed by user's CA.
     * API: /user/certificate/import<br/>
     * parameter:
     * <ul>
     * <li>certFile(File) : keystore filepath to import (required)</li>
     * <li>filePassword : password of keystore to import (required)</li>
     * <li>alias : alias (optional)</li>
     * <li>password : storepass (required)</li>
     * <li>privateKeyPassword : keypass (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/import", httpMethod = HttpMethod.POST)
    public void importCertificateForUser() throws RestException {

        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();
            String userName = uploadManager.getString("userName", false);
            String alias = uploadManager.getString("alias", false);
            String filePassword = uploadManager.getString("filePassword", true);
            String password = uploadManager.getString("password", true);
            String privateKeyPassword = uploadManager.getString("privateKeyPassword", true);

            // The store password and the key password both need at least 6 characters.
            if (password.length() < 6) {
                throw new RestException(2107, "password", 6);
            }
            if (privateKeyPassword.length() < 6) {
                throw new RestException(2107, "privateKeyPassword", 6);
            }

            logInfo(1563, alias, false);

            CertificateManager manager = getUserCertificateManager(userName);
            CertificateHandler handler = new MyCertificateHandler(manager);
            File uploadFile = uploadManager.getUploadFile("certFile", true);
            // delete the old certificate and csr for the imported alias

            handler.deleteCertificate(alias, password);
            handler.deleteCsr(alias);

            // The old certificate and CSR for the alias were removed just above. If this import
            // fails, the alias is left empty. The alias may be null.
            CertificateImportInformation info = new CertificateImportInformation(uploadFile, filePassword, alias, password, null, privateKeyPassword);
            handler.importCertificate(info);
            clearCacheAfterPost(getAacClient());
            // The uploaded file is kept in the keystore directory only after a successful import.
            storeUploadedFileToKeyStoreDir(uploadFile, manager);
            DataMap data = new DataMap();
            data.putDataMap("certificate", getCertInfoMap(handler, alias));
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1564, alias, false);
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * Upload user's csr response (certificate which is signed by general CA).
     * API: /user/certificate/csr/response/upload<br/>
     * parameter:
     * <ul>
     * <li>userName : user name (optional)</li>
     * <li>alias : alias (optional)</li>
     * <li>password : storepass (required)</li>
     * <li>privateKeyPassword : keypass (required)</li>
     * <li>certFile(File) : certificate file to upload (required)</li>
     * <li>chainFile(File) : chain file to upload (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/csr/response/upload", httpMethod = HttpMethod.POST)
    public void uploadCsrResponseForUser() throws RestException {
        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();

            String userName = uploadManager.getString("userName", false);
            String alias = uploadManager.getString("alias", false);
            String password = uploadManager.getString("password", true);
            String privateKeyPassword = uploadManager.getString("privateKeyPassword", true);
            File certFile = uploadManager.getUploadFile("certFile", true);
            File chainFile = uploadManager.getUploadFile("chainFile", false);

            logInfo(1559, alias, false);

            CertificateManager manager = getUserCertificateManager(userName);
            CertificateHandler handler = new MyCertificateHandler(manager);
            // Passwords are checked against the existing alias before the response is imported.
            checkPasswords(handler, alias, password, privateKeyPassword);
            CsrImportInformation info = new CsrImportInformation(alias, certFile, chainFile, password, privateKeyPassword);
            handler.importCsrResponse(info);
            clearCacheAfterPost(getAacClient());

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1560, alias, false);
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * The exported/downloaded PFX file's password will be the same as the keypass of the Certificate alias.
     * API: /user/certificate/export<br/>
     * パラメータ:
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/export", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void exportCertificateForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1565, alias, false);
        exportCertificate(getUserCertificateManager(), alias);
        logInfo(1566, alias, false);
    }

    /**
     * Get a list of user's Certificate Authority (CA).
     * API: /user/certificate/ca/list<br/>
     * parameters : none
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/ca/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void listCaForUser() throws RestException {
        logInfo(1567, false);
        listCa(getUserCertificateManager());
        logInfo(1568, false);
    }

    /**
     * Show user's Certificate Authority (CA) information.
     * API: /user/certificate/ca/show<br/>
     * parameters :
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/ca/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void showCaForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1569, alias, false);
        showCa(getUserCertificateManager(), alias);
        logInfo(1570, alias, false);
    }

    /**
     * Delete user's Certificate Authority (CA).
     * API: /user/certificate/ca/delete<br/>
     * parameters :
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/ca/delete", httpMethod = HttpMethod.POST)
    public void deleteCaForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1571, alias, false);
        deleteCa(getUserCertificateManager(), alias);
        logInfo(1572, alias, false);
    }

    /**
     * Import user's Certificate Authority (CA).
     * API: /user/certificate/ca/import<br/>
     * parameters :
     * <ul>
     * <li>caFile(File) : file to import (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/ca/import", httpMethod = HttpMethod.POST)
    public void importCaForUser() throws RestException {
        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();
            String userName = uploadManager.getString("userName", false);
            CertificateManager manager = getUserCertificateManager(userName);
            CertificateHandler handler = new MyCertificateHandler(manager);
            logInfo(1573, false);
            File caFile = uploadManager.getUploadFile("caFile", true);
            String alias = handler.importCa(caFile, true);
            storeUploadedFileToKeyStoreDir(caFile, manager);
            DataMap data = new DataMap();
            data.putDataArray("certificate", getCaArray(handler.getCaMap()));
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1574, alias, false);
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * Get a list of user's certificate partner.
     * API: /user/certificate/partner/list<br/>
     * parameters : none
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/partner/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void listPartnerForUser() throws RestException {
        logInfo(1575, false);
        listPartner(getUserCertificateManager());
        logInfo(1576, false);
    }

    /**
     * Show user's certificate partner information.
     * API: /user/certificate/partner/show<br/>
     * parameters :
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/partner/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.OPERATOR})
    public void showPartnerForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1577, alias, false);
        showPartner(getUserCertificateManager(), alias);
        logInfo(1578, alias, false);
    }

    /**
     * Delete user's certificate partner.
     * API: /user/certificate/partner/delete<br/>
     * parameters :
     * <ul>
     * <li>alias : alias (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/partner/delete", httpMethod = HttpMethod.POST)
    public void deletePartnerForUser() throws RestException {
        String alias = getParameter("alias", true);
        logInfo(1579, alias, false);
        deletePartner(getUserCertificateManager(), alias);
        logInfo(1580, alias, false);
    }

    /**
     * Import user's certificate partner.
     * API: /user/certificate/partner/import<br/>
     * パラメータ:
     * <ul>
     * <li>caFile(File) : file to import (required)</li>
     * <li>alias : alias to import (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/user/certificate/partner/import", httpMethod = HttpMethod.POST)
    public void importPartnerForUser() throws RestException {
        logInfo(1581, false);
        UploadManager uploadManager = new UploadManager(getContext().getRequest(),
                new File(PathManager.getDataDirPath()), true, true);
        try {
            uploadManager.initialize();
            String userName = uploadManager.getString("userName", false);
            String alias = uploadManager.getString("alias", false);
            CertificateManager manager = getUserCertificateManager(userName);
            CertificateHandler handler = new MyCertificateHandler(manager);
            File caFile = uploadManager.getUploadFile("caFile", true);
            handler.importPartner(caFile, true, alias);
            storeUploadedFileToKeyStoreDir(caFile, manager);
            DataMap data = new DataMap();
            data.putDataArray("certificate", getCaArray(handler.getPartnerMap()));
            getContext().setResponseContents(new SuccessResponse(data));
            logInfo(1582, alias, false);
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        } finally {
            uploadManager.terminate();
        }
    }

    /**
     * Pull out and show a partner list.
     *
     * @param manager CertificateManager instance (it may be AdminCertificateManager or UserCertificateManager)
     * @throws RestException When something occurs in process
     */
    protected void listPartner(CertificateManager manager) throws RestException {
        try {
            CertificateHandler handler = new MyCertificateHandler(manager);
            DataMap data = new DataMap();
            data.putDataArray("certificate", getCaArray(handler.getPartnerMap()));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        }
    }

    /**
     * Get a partner information and show.
     *
     * @param manager CertificateManager instance (it may be AdminCertificateManager or UserCertificateManager)
     * @param alias Alias to show partner information
     * @throws RestException When something occurs in process
     */
    protected void showPartner(CertificateManager manager, String alias) throws RestException {
        try {
            CertificateHandler handler = new MyCertificateHandler(manager);
            if (!handler.hasPartner(alias)) {
                throw new RestException(4013);
            }
            DataMap data = new DataMap();
            DataMap partnerMap = getCertInfoMap(handler.getPartner(alias));
            data.putDataMap("certificate", partnerMap);
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        }
    }

    /**
     * Delete a partner.
     *
     * @param manager CertificateManager instance (it may be AdminCertificateManager or UserCertificateManager)
     * @param alias Alias to delete
     * @throws RestException When something occurs in process
     */
    protected void deletePartner(CertificateManager manager, String alias) throws RestException {
        try {
            CertificateHandler handler = new MyCertificateHandler(manager);
            if (!handler.hasPartner(alias)) {
                throw new RestException(4013);
            }
            handler.deletePartner(alias);
            DataMap data = new DataMap();
            data.putDataArray("certificate", getCaArray(handler.getPartnerMap()));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        } catch (CertException e) {
            throw new RestException(e);
        }
    }

    /**
     * Get a user certificate manager used for operation of API.
     *
     * @return UserCertificateManager
     * @throws RestException When something occurs in process
     */
    private UserCertificateManager getUserCertificateManager() throws RestException {
        McUser currentUser = getCurrentUser();
        // The target is taken from the request's userName parameter, defaulting to the caller.
        String userName = getParameter("userName", currentUser.getCanonicalName());
        userName = getCanonicalUserName(null, userName);
        AACClient aacClient = getAacClient();
        checkUserExist(userName, aacClient, currentUser);
        McUser targetUser = getUser(currentUser, aacClient, userName);
        return new UserCertificateManager(targetUser.getAacUser(), currentUser.getAacUser());
    }

    private UserCertificateManager getUserCertificateManager(String userName) throws RestException {

        McUser currentUser = getCurrentUser();
        McUser targetUser;
        // An empty userName means the caller, with no lookup.
        if (!StringUtil.isEmpty(userName)) {
            userName = getCanonicalUserName(null, userName);
            AACClient aacClient = getAacClient();
            checkUserExist(userName, aacClient, currentUser);
            targetUser = getUser(currentUser, aacClient, userName);
        } else {
            targetUser = currentUser;
        }
        return new UserCertificateManager(targetUser.getAacUser(), currentUser.getAacUser());
    }

    // Get a temporary folder for files uploaded by user.
    private File getTempFolderForUpload() {
        // The folder is "<data dir>/data/temp", created on demand.
        File tempDirectory = new File(HOME_DATA_PATH, "temp");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        return tempDirectory;
    }

    /**
     * Get role permission list.
     * API: /role/permission/list
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/permission/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getPermissionList() throws RestException {
        logInfo(3200, true);
        try {
            MCAuthorityDefinitionJson mcAuthorityDefinitionJson = new MCAuthorityDefinitionJson();
            DataMap data = new DataMap();
            for (List<String> authData : mcAuthorityDefinitionJson.getAuthDataList(getLocale().getLanguage())) {
                StringArray oneArray = new StringArray();
                // Each entry needs at least three elements: the key, then two values.
                oneArray.add(authData.get(1));
                oneArray.add(authData.get(2));
                data.putDataArray(authData.get(0), oneArray);
            }
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        }
        logInfo(3201, true);
    }

    /**
     * Get role list.
     * API: /role/list
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void listRole() throws RestException {
        logInfo(1589, true);

        try {
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            DataMap data = new DataMap();

            DataArray<DataMap> roleMap = new DataMapArray();

            List<Map<String, String>> allRoles = mcRoleJson.getAllRoleNames();
            for (Map<String, String> role : allRoles) {
                DataMap oneRole = new DataMap();
                role.keySet().forEach(name -> {
                    oneRole.putString(name, role.get(name));
                });
                roleMap.add(oneRole);
            }
            data.putDataArray("role", roleMap);

            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        }
        logInfo(1590, true);
    }

    /**
     * Create a role.
     * API: /role/create<br/>
     * parameter:
     * <ul>
     * <li>data(Map) : role data (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/create", httpMethod = HttpMethod.POST)
    public void createRole() throws RestException {
        logInfo(1591, true);

        try {
            DataMap requestData = getRequestContentsAsDataMap();

            DataMap dataMap = requestData.getDataMap("data", true);
            String name = dataMap.getString("name", true);
            String description = dataMap.getString("description", false);
            String inherit = dataMap.getString("inherit", true);
            DataMap permissionMap = dataMap.getDataMap("permission", false);
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            // The role is persisted only by write(). Without it the change stays in memory.
            mcRoleJson.addRole(name, description, inherit, permissionMap);
            mcRoleJson.write();
            DataMap data = new DataMap();
            data.putString("name", name);
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
        logInfo(1592, true);
    }

    /**
     * Delete a role.
     * API: /role/delete<br/>
     * parameter:
     * <ul>
     * <li>name : role name (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/delete", httpMethod = HttpMethod.POST)
    public void deleteRole() throws RestException {
        logInfo(1593, true);
        try {
            String name = getParameter("name", true);
            AACClient aacClient = getAacClient();
            McUser currentUser = getCurrentUser();
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            String roleId = mcRoleJson.getRoleId(name);

            DataMap domainMap = new DataMap();
            // The whole domain tree is walked from the root, with one AAC user lookup per user.
            // The cost grows with the total number of users.
            domainMap.putDataMap("/", getDomainMap("/", aacClient, currentUser));
            if (isRoleAssigned(domainMap, aacClient, currentUser, roleId)) {
                throw new RestException(2438, name);
            }

            mcRoleJson.removeRole(name);
            mcRoleJson.write();
            DataMap data = new DataMap();
            data.putString("name", name);
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        }
        logInfo(1594, true);
    }

    /**
     * Check if user has roleID
     *
     * @param dataMap domain map
     * @param aacClient AACClient instance
     * @param currentUser Current user
     * @param roleID Role ID
     * @return Boolean : true - roleID found
     * @throws RestException When AACClient fails
     */
    private boolean isRoleAssigned(DataMap dataMap, AACClient aacClient, McUser currentUser, String roleID)
            throws RestException {
        for (String key : dataMap.keySet()) {
            String domainName = key;
            DataArray<String> users = getUserArray(domainName, aacClient, currentUser);

            for (String userName : users.getList()) {
                // The separator is appended once: "/" stays "/", and "/d1" becomes "/d1/", giving
                // "/d1/u".
                domainName += (domainName.endsWith("/") ? "" : "/");
                McUser targetUser = getUser(currentUser, aacClient, domainName + userName);
                Object attribute = targetUser.getAttribute("asteria.user.custom.role");
                // A role counts as assigned only through asteria.user.custom.role. Roles granted
                // directly through AAC are not checked.
                if (attribute != null && attribute.equals(roleID)) {
                    return true;
                }
            }
            // The recursion follows the nested map built by getDomainMap, whose keys are canonical
            // child domain names.
            if (isRoleAssigned(dataMap.getDataMap(key), aacClient, currentUser, roleID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy a role.
     * API: /role/copy<br/>
     * parameter:
     * <ul>
     * <li>name: role name (required)</li>
     * <li>newName: new role name (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/copy", httpMethod = HttpMethod.POST)
    public void copyRole() throws RestException {
        logInfo(4000, true);
        try {
            String name = getParameter("name", true);
            if (StringUtil.isEmpty(name)) {
                throw new RestException(2001, "name");
            }

            String newName = getParameter("newName", true);
            if (StringUtil.isEmpty(newName)) {
                throw new RestException(2001, "newName");
            }

            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            DataMap motoData = mcRoleJson.getMCRoleData(name, false);
            if (motoData == null) {
                throw new RestException(2431, name);
            }
            String description = motoData.getString("description", false);
            String inherit = motoData.getString("inherit", true);
            DataMap permissionMap = motoData.getDataMap("permission", false);
            MCMenuRoleJson roleJsonDataToStore = new MCMenuRoleJson();
            roleJsonDataToStore.addRole(newName, description, inherit, permissionMap);
            roleJsonDataToStore.write();

            DataMap data = new DataMap();
            data.putString("name", newName);
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
        logInfo(4001, true);
    }

    /**
     * Get a role.
     * API: /role/get<br/>
     * parameter:
     * <ul>
     * <li>name : role name (required)</li>
     * <li>select : get all inherited data or not (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getRole() throws RestException {
        logInfo(1595, true);
        String name = getParameter("name", true);
        if (StringUtil.isEmpty(name)) {
            throw new RestException(2001, "name");
        }
        // Only "all" and "self" are accepted, with "self" as the default.
        String select = getParameter("select", "self", Arrays.asList(new String[] { "all", "self" }), false);

        try {
            boolean withInherit = "all".equals(select);
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            DataMap data = mcRoleJson.getMCRoleData(name, withInherit);

            if (data == null) {
                throw new RestException(2431, name);
            }

            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        }
        logInfo(1596, true);
    }

    /**
     * Edit a role.
     * API: /role/set<br/>
     * parameter:
     * <ul>
     * <li>data(Map) : role map (required)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/set", httpMethod = HttpMethod.POST)
    public void setRole() throws RestException {
        logInfo(1597, true);
        try {
            DataMap requestData = getRequestContentsAsDataMap();
            DataMap dataMap = requestData.getDataMap("data", true);
            String name = dataMap.getString("name", true);
            String oldName = dataMap.getString("oldName", false);
            String description = dataMap.getString("description", false);
            DataMap permissionMap = dataMap.getDataMap("permission", false);
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            mcRoleJson.updateRole(name, oldName, description, permissionMap);
            mcRoleJson.write();
            DataMap data = new DataMap();
            data.putString("name", (name != null ? name : name));
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataException e) {
            throw new RestException(2102, e);
        }
        logInfo(1598, true);
    }

    /**
     * import a role.
     * API: /role/import<br/>
     * Parameter:
     * <ul>
     * <li>roleFile: New role file (for import)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/import", httpMethod = HttpMethod.POST)
    public void importRole() throws RestException {
        logInfo(4004, false);

        UploadManager uploadManager = new UploadManager(getContext().getRequest(), getTempFolderForUpload(), true, true);
        try {
            uploadManager.initialize();
            File uploadFile = uploadManager.getUploadFile("roleFile", true);
            // readAllLines decodes UTF-8, and joining with "\n" normalises line endings and drops
            // a final newline.
            List<String> lines = Files.readAllLines(uploadFile.toPath());
            String jsonContent = lines.stream().collect(Collectors.joining("\n"));
            JSONObject json = new JSONObject(jsonContent);
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            mcRoleJson.addRole(json);
            mcRoleJson.write();

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (JSONException e) {
            throw new RestException(2435, e);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IOException e) {
            throw new RestException(2436, e);
        } finally {
            uploadManager.terminate();
        }
        logInfo(4005, false);
    }

    /**
     * export a role.
     * API: /role/export<br/>
     * parameter:
     * <ul>
     * <li>name : role name (required)</li>
     * <li>select : get all inherited data or not (optional)</li>
     * </ul>
     *
     * @throws RestException When something occurs in process
     */
    @Api(url = "/role/export", httpMethod = HttpMethod.POST)
    public void exportRole() throws RestException {
        logInfo(4002, false);

        String name = getParameter("name", true);
        if (StringUtil.isEmpty(name)) {
            throw new RestException(2001, "name");
        }
        String select = getParameter("select", "self", Arrays.asList(new String[] { "all", "self" }), false);

        try {
            boolean withInherit = "all".equals(select);
            MCMenuRoleJson mcRoleJson = new MCMenuRoleJson();
            JSONObject json = mcRoleJson.getMCRoleJsonData(name);

            if (json == null) {
                throw new RestException(2431, name);
            }

            InputStream inputStream = new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
            // The length is the UTF-8 byte count, not the character count; for example "é" counts
            // as 2.
            FileContents contents = new FileContents(inputStream,
                    json.toString().getBytes(StandardCharsets.UTF_8).length, "role.json", "application/json");
            contents.setHeader("Content-Disposition", "attachment; filename=role.json");
            getContext().setResponseContents(contents);
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (IOException e) {
            throw new RestException(2437, e);
        }
        logInfo(4003, false);
    }

}
