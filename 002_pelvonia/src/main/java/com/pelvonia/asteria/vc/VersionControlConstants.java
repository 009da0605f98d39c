/*
 * Gathers shared string constants for version control. These are default file patterns, attribute
 * names under one common prefix, bare keys, lock kind values, the type and auth kind values, and a
 * relative key file path. No code runs here; other code matches these exact strings, so changing
 * one changes what it finds.
 */
package com.pelvonia.asteria.vc;

public class VersionControlConstants
{

    /**
     * Patterns are separated by semicolons, so this string holds four globs; '.*' matches any name
     * starting with a dot and '*.xfp2' any name ending in .xfp2.
     */
    public static final String DEFAULT_VC_IGNORE_FILES = ".*;_*;*.xfp2;*.$$$";
    /**
     * Same semicolon-separated glob format as the ignore list, here naming four file extensions.
     */
    public static final String DEFAULT_VC_LOCK_FILES = "*.xfp;*.xmp;*.xvar;*.xsf";

    /**
     * Every ATTR_ constant below is built on this prefix, so ATTR_VC_TYPE reads "asteria.vc.type";
     * changing the prefix renames all of them at once.
     */
    public static final String ATTR_VC_PREFIX = "asteria.vc.";
    public static final String ATTR_USE_VC = ATTR_VC_PREFIX + "useVersionControl";
    public static final String ATTR_VC_TYPE = ATTR_VC_PREFIX + "type";
    public static final String ATTR_VCURL = ATTR_VC_PREFIX + "svn.url";
    public static final String ATTR_VC_USE_PROXY = ATTR_VC_PREFIX + "svn.useProxy";
    public static final String ATTR_VC_AUTH_TYPE = ATTR_VC_PREFIX + "auth.type";
    public static final String ATTR_USERNAME = ATTR_VC_PREFIX + "username";
    public static final String ATTR_PASSWORD = ATTR_VC_PREFIX + "password";
    public static final String ATTR_TOKEN = ATTR_VC_PREFIX + "token";
    public static final String ATTR_SSH_PW = ATTR_VC_PREFIX + "sshpw"; // keep the ssh password
    public static final String ATTR_BRANCH = ATTR_VC_PREFIX + "branch"; // for git
    public static final String ATTR_EMAIL = ATTR_VC_PREFIX + "email"; // for git who needs an email
    public static final String ATTR_IGNORE_PATTERN = ATTR_VC_PREFIX + "ignoreFiles";
    public static final String ATTR_NEEDSLOCK_PATTERN = ATTR_VC_PREFIX+"needsLockFiles";
    public static final String ATTR_HOST_FINGERPRINTS = ATTR_VC_PREFIX + "fingerprints";

    /**
     * Unlike the ATTR_ names, these KEY_ strings carry no prefix and are used exactly as written.
     */
    public static final String KEY_LOCK_KIND = "lockKind";
    public static final String KEY_LOCK_OWNER = "lockOwner";
    public static final String KEY_LOCK_COMMENT = "lockComment";
    public static final String KEY_LOCK_NEEDS = "lockNeeds";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_REMOTE_STATUS = "remoteStatus";
    public static final String KEY_PROPERTIES_STATUS = "propertiesStatus";
    public static final String KEY_DATE = "date";
    public static final String KEY_WORKING_REVISION = "workingRevision";
    public static final String KEY_COMMITTED_REVISION = "committedRevision";
    public static final String KEY_CONFLICT_NEWFILE = "conflictNewFile";
    public static final String KEY_CONFLICT_OLDFILE = "conflictOldFile";
    public static final String KEY_CONFLICT_WORKFILE = "conflictWorkFile";
    public static final String KEY_IGNORE = "ignore";
    public static final String KEY_PROPERTY_NAMES = "propertyNames";
    public static final String KEY_MODIFIED_PROPERTIES_ONLY = "modifiedPropertiesOnly";
    public static final String KEY_UPDATED_PROPERTIES_ONLY = "updatedPropertiesOnly";
    public static final String LOCK_LOCAL = "local";
    public static final String LOCK_REMOTE = "remote";

    /**
     * Only one type value is defined here, and it is compared as the exact upper-case string
     * "GIT".
     */
    public static final String VC_TYPE_GIT = "GIT";

    /**
     * The three auth kind values are short lower-case strings; a match must use this exact case.
     */
    public static final String VC_AUTH_TYPE_PW = "pw";
    public static final String VC_AUTH_TYPE_TOKEN = "token";
    public static final String VC_AUTH_TYPE_SSH = "ssh";

    /**
     * A relative path with a forward slash, so the key file named .sshid sits in a _ssh folder
     * below whatever base directory it is resolved against.
     */
    public static final String FILE_SSH_KEY_NAME = "_ssh/.sshid";

}
