/*
 * Records which optional parts of a FileAttributes value are present, with one boolean per part.
 * flagsFor derives the set from an existing attributes value by testing each field for null. The
 * static shortcuts build sets with a single flag switched on, or with none.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

public class FileAttributeFlags {

    /**
     * Each flag is true when its field is non-null. Owner and group share one flag, which is set
     * if either is present. Extended data counts as present only when the map has entries.
     * Subsecond times are always reported false here, and the type has no flag. For example,
     * attributes built by FileAttributes.attributesFor(long) yield only
     * modifyTimeAttributePresent.
     */
    public static FileAttributeFlags flagsFor(FileAttributes attributes) {
        return new FileAttributeFlags(
                attributes.size != null,
                attributes.permissions != null,
                attributes.accessTime != null,
                attributes.createTime != null,
                attributes.modificationTime != null,
                attributes.acls != null,
                attributes.owner != null || attributes.group != null,
                false,
                !attributes.extendedData.isEmpty()
        );
    }

    /**
     * All nine flags are false.
     */
    public static FileAttributeFlags empty() {
        return new FileAttributeFlags(false, false, false, false, false, false, false, false, false);
    }

    public static FileAttributeFlags size() {
        return new FileAttributeFlags(true, false, false, false, false, false, false, false, false);
    }

    public static FileAttributeFlags permissions() {
        return new FileAttributeFlags(false, true, false, false, false, false, false, false, false);
    }

    /**
     * Only the fifth argument, modifyTimeAttributePresent, is true.
     */
    public static FileAttributeFlags modificationTime() {
        return new FileAttributeFlags(false, false, false, false, true, false, false, false, false);
    }

    public final boolean sizeAttributePresent;
    public final boolean permissionsAttributePresent;
    public final boolean accessTimeAttributePresent;
    public final boolean createTimeAttributePresent;
    public final boolean modifyTimeAttributePresent;
    public final boolean aclAttributePresent;
    public final boolean ownerGroupAttributesPresent;
    public final boolean subsecondTimesPresent;
    public final boolean extendedAttributesPresent;

    /**
     * Nine positional booleans. Every factory above depends on this parameter order, so reordering
     * the parameters changes what each factory means.
     */
    public FileAttributeFlags(
            boolean sizeAttributePresent,
            boolean permissionsAttributePresent,
            boolean accessTimeAttributePresent,
            boolean createTimeAttributePresent,
            boolean modifyTimeAttributePresent,
            boolean aclAttributePresent,
            boolean ownerGroupAttributesPresent,
            boolean subsecondTimesPresent,
            boolean extendedAttributesPresent
    ) {
        this.sizeAttributePresent = sizeAttributePresent;
        this.permissionsAttributePresent = permissionsAttributePresent;
        this.accessTimeAttributePresent = accessTimeAttributePresent;
        this.createTimeAttributePresent = createTimeAttributePresent;
        this.modifyTimeAttributePresent = modifyTimeAttributePresent;
        this.aclAttributePresent = aclAttributePresent;
        this.ownerGroupAttributesPresent = ownerGroupAttributesPresent;
        this.subsecondTimesPresent = subsecondTimesPresent;
        this.extendedAttributesPresent = extendedAttributesPresent;
    }

    public String toString() {
        return "FileAttributeFlags {"
                + "sizeAttributePresent=" + sizeAttributePresent + ", permissionsAttributePresent=" + permissionsAttributePresent
                + ", accessTimeAttributePresent=" + accessTimeAttributePresent + ", createTimeAttributePresent=" + createTimeAttributePresent
                + ", modifyTimeAttributePresent=" + modifyTimeAttributePresent + ", aclAttributePresent=" + aclAttributePresent
                + ", ownerGroupAttributesPresent=" + ownerGroupAttributesPresent + ", subsecondTimesPresent=" + subsecondTimesPresent
                + ", extendedAttributesPresent=" + extendedAttributesPresent
                + '}';
    }
}
