/*
 * Records which groups of optional file attributes are present, with one boolean per group, so a
 * writer of attribute data can tell which fields of a FileAttributes value to emit. flagsFor
 * derives the flags from an existing FileAttributes by null and emptiness checks, while the public
 * constructor lets a caller set each flag directly. The file type held in FileAttributes has no
 * flag of its own here.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

/**
 * The implementation represents the protocol specific flags, used in a process of FileAttributes creation.
 */
public class FileAttributeFlags {

    public final boolean sizeAttributePresent;
    public final boolean userIdGroupIdAttributesPresent;
    public final boolean permissionsAttributePresent;
    public final boolean accessModificationTimeAttributesPresent;
    public final boolean extendedAttributesPresent;

    /**
     * Two paired fields share one flag, which is set if either member is non-null: a userId with a
     * null groupId still sets userIdGroupIdAttributesPresent, and accessTime alone sets the time
     * flag. extendedData is never null because the FileAttributes constructor asserts it, and an
     * empty map gives false.
     */
    public static FileAttributeFlags flagsFor(FileAttributes attributes) {
        return new FileAttributeFlags(attributes.size != null,
                attributes.userId != null || attributes.groupId != null,
                attributes.permissions != null,
                attributes.accessTime != null || attributes.modificationTime != null,
                !attributes.extendedData.isEmpty()
        );
    }

    public FileAttributeFlags(boolean sizeAttributePresent, boolean userIdGroupIdAttributesPresent, boolean permissionsAttributePresent, boolean accessModificationTimeAttributesPresent, boolean extendedAttributesPresent) {
        this.sizeAttributePresent = sizeAttributePresent;
        this.userIdGroupIdAttributesPresent = userIdGroupIdAttributesPresent;
        this.permissionsAttributePresent = permissionsAttributePresent;
        this.accessModificationTimeAttributesPresent = accessModificationTimeAttributesPresent;
        this.extendedAttributesPresent = extendedAttributesPresent;
    }

    @Override
    public String toString() {
        return "FileAttributesFlags {" +
                "sizeAttributePresent=" + sizeAttributePresent +
                ", userIdGroupIdAttributesPresent=" + userIdGroupIdAttributesPresent +
                ", permissionsAttributePresent=" + permissionsAttributePresent +
                ", accessModificationTimeAttributesPresent=" + accessModificationTimeAttributesPresent +
                ", extendedAttributesPresent=" + extendedAttributesPresent +
                '}';
    }
}
