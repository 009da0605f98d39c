/*
 * Static helpers turn stored values into text and back: secrets through Password, role names as
 * Base64 of UTF-8, attribute values as Base64 of Java serialization. The group, user, role and
 * attribute operations are package-private abstract methods, so any implementation must live in
 * this package, and each reports a missing group or user, or a duplicate name, through its own
 * checked exception.
 */
package com.pelvonia.asteria.security.aac;

/**
 * Storage of groups and the users in them, with their passwords, attributes and roles. AACService
 * calls these methods; MemoryRealm keeps everything in memory and FileRealm in files.
 */
public abstract class IRealm {

    /**
     * Encrypts a secret for storing in a configuration file, the same way passwords are kept.
     */
    public static String encryptString(String s) {
        // A null secret gives null instead of reaching Password.
        if (s == null) {
            return null;
        }
        return Password.encode(s.toCharArray());
    }

    /**
     * Reverses encryptString; null if the text cannot be decrypted.
     */
    public static String decryptString(String s) {
        // Null passes through, mirroring encryptString.
        if (s == null) {
            return null;
        }
        return new Password(s).getOriginalPassword();
    }

    /**
     * Text form of a role name for storing: Base64 of its UTF-8 bytes, so any character survives
     * in an XML attribute.
     */
    static String encodeString(String s) {
        // A null name throws NullPointerException here, as getBytes is called on it.
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Failures surface as RealmException, so callers deal with one exception type for bad stored
     * data.
     */
    static String decodeString(String s) throws RealmException {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so a value wrapped or indented in a file still decodes; any other malformed input
            // throws IllegalArgumentException.
            return new String(java.util.Base64.getMimeDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new RealmException("Invalid encoded string", e);
        }
    }

    /**
     * Text form of an attribute value for storing: the Java-serialized value as Base64.
     */
    static String encodeObject(Object o) throws RealmException {
        try {
            // The value and everything it references must be Serializable, otherwise writeObject
            // throws NotSerializableException, an IOException, which ends up as RealmException.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos)) {
                // The stream is closed before the buffer is read, so the block data
                // ObjectOutputStream still holds is flushed into bos.
                oos.writeObject(o);
            }
            return java.util.Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (java.io.IOException e) {
            throw new RealmException("Cannot store attribute value", e);
        }
    }

    /**
     * decodeObject reverses encodeObject; the class of the stored value must be loadable or
     * ClassNotFoundException becomes RealmException.
     */
    static Object decodeObject(String s) throws RealmException {
        // Trimming drops whitespace a file adds around the text, and the MIME decoder also skips
        // line breaks inside it; a null string throws NullPointerException.
        try (java.io.ObjectInputStream ois = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(s.trim())))) {
            return ois.readObject();
        } catch (java.io.IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new RealmException("Cannot read attribute value", e);
        }
    }

    /**
     * Implementations supply storage setup, the stored version number and start and stop; their
     * order of use is up to the caller.
     */
    abstract void initdb() throws RealmException;

    abstract boolean start() throws RealmException;

    abstract boolean stop() throws RealmException;

    abstract int getVersion();

    abstract void setVersion(int version);

    abstract boolean existUser(String groupname, String username) throws RealmException;

    abstract User getUser(String groupname, String username)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    /**
     * The new user starts out with the given Password; a name already present in the group gives
     * AlreadyExistUserException.
     */
    abstract User createUser(String groupname, String username, Password password)
        throws GroupNotFoundException, AlreadyExistUserException, RealmException;

    abstract void removeUser(String groupname, String username)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    /**
     * Renaming to a name already in the group gives AlreadyExistUserException.
     */
    abstract void changeUsername(String groupname, String username, String newusername)
        throws GroupNotFoundException, UserNotFoundException, AlreadyExistUserException, RealmException;

    abstract void changePassword(String groupname, String username, Password newpassword)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract void setAttribute(String groupname, String username, String key, Object attr)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract void removeAttribute(String groupname, String username, String key)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract void removeRoleAll(String groupname, String username)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract void removeRole(String groupname, String username, String rolename)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract void addRole(String groupname, String username, String rolename)
        throws GroupNotFoundException, UserNotFoundException, RealmException;

    abstract String[] getUserList(String groupname) throws GroupNotFoundException, RealmException;

    abstract boolean existGroup(String groupname) throws RealmException;

    abstract Group getGroup(String groupname) throws GroupNotFoundException, RealmException;

    /**
     * A group has its own Password, just as a user does.
     */
    abstract Group createGroup(String groupname, Password password)
        throws AlreadyExistGroupException, RealmException;

    abstract void removeGroup(String groupname) throws GroupNotFoundException, RealmException;

    abstract void setGroupAttribute(String groupname, String key, Object attr)
        throws GroupNotFoundException, RealmException;

    abstract void removeGroupAttribute(String groupname, String key)
        throws GroupNotFoundException, RealmException;

    abstract void removeGroupRoleAll(String groupname) throws GroupNotFoundException, RealmException;

    abstract void removeGroupRole(String groupname, String rolename)
        throws GroupNotFoundException, RealmException;

    abstract void addGroupRole(String groupname, String rolename)
        throws GroupNotFoundException, RealmException;

    abstract String[] getGroupList(String groupname) throws GroupNotFoundException, RealmException;
}
