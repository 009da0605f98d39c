/*
 * Holds one machine-readable listing entry: a required pathname, typed facts filled through
 * setters, and a map of any other facts. Type models the "type" fact as an OS name plus a name
 * compared without regard to case, and the entry's isDirectory defers to it. Permissions is a set
 * of independent booleans, one for each allowed action, all false until set. The entry only stores
 * values; whoever reads the listing fills it after construction.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of a machine-readable listing (MLSD/MLST, RFC 3659): the pathname and its facts.
 * Facts the server did not send are null; facts without a dedicated property are kept as
 * additional facts in the order they arrived.
 */
public class MLSEntry {

    private final String pathname;
    private Long size;
    private Date lastModificationDate;
    private Date creationDate;
    private Type type;
    private String uniqueId;
    private Permissions permissions;
    private String language;
    private String mediaType;
    private String charset;
    /**
     * LinkedHashMap keeps fact names in the order they were first put.
     */
    private final Map<String, String> additionalFacts = new LinkedHashMap<String, String>();

    /**
     * Only the pathname is set here, after passing through Assert.notNull; typed facts start null
     * and the additional map starts empty.
     */
    public MLSEntry(String pathname) {
        Assert.notNull(pathname);
        this.pathname = pathname;
    }

    public String getPathname() {
        return pathname;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Null sets the size back to unknown.
     */
    public void setSize(Long value) {
        size = value;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date value) {
        lastModificationDate = value;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date value) {
        creationDate = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type value) {
        type = value;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String value) {
        uniqueId = value;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions value) {
        permissions = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        language = value;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String value) {
        mediaType = value;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String value) {
        charset = value;
    }

    /**
     * Returns the map itself, not a copy, so a caller's put or remove changes this entry.
     */
    public Map<String, String> getAdditionalFacts() {
        return additionalFacts;
    }

    /**
     * A repeated name replaces the earlier value without moving it in that order.
     */
    public void setAdditionalFact(String name, String value) {
        additionalFacts.put(name, value);
    }

    /**
     * True for the "dir", "cdir" and "pdir" types.
     */
    public boolean isDirectory() {
        // False when no type fact was set.
        return type != null && type.isDirectory();
    }

    /**
     * Shows only pathname, size, type and modification date; any that are unset print as null.
     */
    @Override
    public String toString() {
        return "MLSEntry {pathname='" + pathname + '\'' + ", size=" + size + ", type=" + type + ", modify=" + lastModificationDate + '}';
    }

    /**
     * The "type" fact: one of the four standard values, or an OS-specific "os=name" value.
     */
    public static class Type {

        /**
         * The standard types have an empty OS name, which equals and toString rely on to tell them
         * apart from OS-specific values.
         */
        public static final Type FILE = new Type("", "file");
        public static final Type CURRENT_DIRECTORY = new Type("", "cdir");
        public static final Type PARENT_DIRECTORY = new Type("", "pdir");
        public static final Type DIRECTORY = new Type("", "dir");

        private final String osName;
        private final String name;

        /**
         * Both parts go through Assert.notNull, since equals, hashCode and toString call methods
         * on both.
         */
        public Type(String osName, String name) {
            Assert.notNull(osName);
            Assert.notNull(name);
            this.osName = osName;
            this.name = name;
        }

        public String getOsName() {
            return osName;
        }

        public String getName() {
            return name;
        }

        public boolean isDirectory() {
            // Because equals ignores case, a Type built as ("", "DIR") also counts, while ("unix",
            // "dir") does not, since its OS name is not empty.
            return this.equals(DIRECTORY) || this.equals(CURRENT_DIRECTORY) || this.equals(PARENT_DIRECTORY);
        }

        /**
         * OS name and name are both compared without regard to case, so "file" and "FILE" give
         * equal types.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Type)) {
                return false;
            }
            Type t = (Type) o;
            return osName.equalsIgnoreCase(t.osName) && name.equalsIgnoreCase(t.name);
        }

        /**
         * Lowercasing both parts gives equal types such as "Dir" and "dir" the same hash.
         */
        @Override
        public int hashCode() {
            return osName.toLowerCase().hashCode() * 31 + name.toLowerCase().hashCode();
        }

        /**
         * FILE prints as "file"; Type("unix", "slink") prints as "unix=slink".
         */
        @Override
        public String toString() {
            return osName.length() > 0 ? osName + "=" + name : name;
        }
    }

    /**
     * The "perm" fact: what the user may do with the entry.
     */
    public static class Permissions {

        /**
         * All flags start false, so a new Permissions grants nothing until setters mark the
         * allowed actions.
         */
        private boolean fileAppendingAllowed;

        public boolean isFileAppendingAllowed() {
            return fileAppendingAllowed;
        }

        public void setFileAppendingAllowed(boolean value) {
            fileAppendingAllowed = value;
        }

        private boolean fileCreationAllowed;

        public boolean isFileCreationAllowed() {
            return fileCreationAllowed;
        }

        public void setFileCreationAllowed(boolean value) {
            fileCreationAllowed = value;
        }

        private boolean deletionAllowed;

        public boolean isDeletionAllowed() {
            return deletionAllowed;
        }

        public void setDeletionAllowed(boolean value) {
            deletionAllowed = value;
        }

        private boolean directoryEnteringAllowed;

        public boolean isDirectoryEnteringAllowed() {
            return directoryEnteringAllowed;
        }

        public void setDirectoryEnteringAllowed(boolean value) {
            directoryEnteringAllowed = value;
        }

        private boolean renamingAllowed;

        public boolean isRenamingAllowed() {
            return renamingAllowed;
        }

        public void setRenamingAllowed(boolean value) {
            renamingAllowed = value;
        }

        private boolean listingAllowed;

        public boolean isListingAllowed() {
            return listingAllowed;
        }

        public void setListingAllowed(boolean value) {
            listingAllowed = value;
        }

        private boolean directoryCreationAllowed;

        public boolean isDirectoryCreationAllowed() {
            return directoryCreationAllowed;
        }

        public void setDirectoryCreationAllowed(boolean value) {
            directoryCreationAllowed = value;
        }

        private boolean directoryPurgingAllowed;

        public boolean isDirectoryPurgingAllowed() {
            return directoryPurgingAllowed;
        }

        public void setDirectoryPurgingAllowed(boolean value) {
            directoryPurgingAllowed = value;
        }

        private boolean fileReadingAllowed;

        public boolean isFileReadingAllowed() {
            return fileReadingAllowed;
        }

        public void setFileReadingAllowed(boolean value) {
            fileReadingAllowed = value;
        }

        /**
         * Each flag has its own field and accessor pair and none implies another, so setting write
         * permission leaves read permission unchanged.
         */
        private boolean fileWritingAllowed;

        public boolean isFileWritingAllowed() {
            return fileWritingAllowed;
        }

        public void setFileWritingAllowed(boolean value) {
            fileWritingAllowed = value;
        }
    }
}
