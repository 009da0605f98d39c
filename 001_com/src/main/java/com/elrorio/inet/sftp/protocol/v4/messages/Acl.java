/*
 * Holds one access control entry: a numeric type code, a set of inheritance and audit flags, an
 * access mask of permission bits and the principal it names. Flag and Mask are immutable holders
 * of named booleans, each built in one constructor call, and their toString output nests inside
 * the entry's text. The type stays an int, so codes outside AceType can still be held; the AceType
 * constructor only unwraps the enum's code.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.util.Parameters;

public class Acl {

    /**
     * Raw type code. Values 0 to 3 match AceType; any other value is kept as given and printed as
     * a number.
     */
    public final int type;
    public final Flag flag;
    public final Mask mask;
    /**
     * Principal named by the entry, required to be non-null.
     */
    public final String who;

    /**
     * flag, mask and who are each passed to Parameters.assertNotNull before being stored. type is
     * not checked, so any int is accepted.
     */
    public Acl(int type, Flag flag, Mask mask, String who) {
        this.type = type;
        Parameters.assertNotNull(flag);
        this.flag = flag;
        Parameters.assertNotNull(mask);
        this.mask = mask;
        Parameters.assertNotNull(who);
        this.who = who;
    }

    /**
     * Converts the enum to its code, so passing ACE4_ACCESS_DENIED_ACE_TYPE stores type 1.
     */
    public Acl(AceType type, Flag flag, Mask mask, String who) {
        this(type.code, flag, mask, who);
    }

    /**
     * Prints type as its number, not as an AceType name, and puts who in single quotes.
     */
    public String toString() {
        return new StringBuilder()
                .append("Acl {")
                .append("type=").append(type)
                .append(", flag=").append(flag)
                .append(", mask=").append(mask)
                .append(", who='").append(who).append('\'')
                .append('}')
                .toString();
    }

    /**
     * Seven booleans that describe how the entry is inherited by files and directories and which
     * accesses it reports. Each is set through the constructor and cannot change later.
     */
    public static class Flag {

        public final boolean fileInheritAce;
        public final boolean directoryInheritAce;
        public final boolean noPropagateInheritAce;
        public final boolean inheritOnlyAce;
        public final boolean successfulAccessAceFlag;
        public final boolean failedAccessAceFlag;
        public final boolean identifierGroup;

        /**
         * The arguments are positional booleans, so their order must match the field order
         * exactly; swapping two of them still compiles.
         */
        public Flag(
                boolean fileInheritAce,
                boolean directoryInheritAce,
                boolean noPropagateInheritAce,
                boolean inheritOnlyAce,
                boolean successfulAccessAceFlag,
                boolean failedAccessAceFlag,
                boolean identifierGroup
        ) {
            this.fileInheritAce = fileInheritAce;
            this.directoryInheritAce = directoryInheritAce;
            this.noPropagateInheritAce = noPropagateInheritAce;
            this.inheritOnlyAce = inheritOnlyAce;
            this.successfulAccessAceFlag = successfulAccessAceFlag;
            this.failedAccessAceFlag = failedAccessAceFlag;
            this.identifierGroup = identifierGroup;
        }

        public String toString() {
            return "Flag {" + "fileInheritAce=" + fileInheritAce + ", directoryInheritAce=" + directoryInheritAce + ", noPropagateInheritAce=" + noPropagateInheritAce + ", inheritOnlyAce=" + inheritOnlyAce + ", successfulAccessAceFlag=" + successfulAccessAceFlag + ", failedAccessAceFlag=" + failedAccessAceFlag + ", identifierGroup=" + identifierGroup + '}';
        }
    }


    /**
     * Seventeen permission booleans, from reading data through synchronize, fixed at construction.
     */
    public static class Mask {

        public final boolean readData;
        public final boolean listDirectory;
        public final boolean writeData;
        public final boolean addFile;
        public final boolean appendData;
        public final boolean addSubdirectory;
        public final boolean readNamedAttrs;
        public final boolean writeNamedAttrs;
        public final boolean execute;
        public final boolean deleteChild;
        public final boolean readAttributes;
        public final boolean writeAttributes;
        public final boolean delete;
        public final boolean readAcl;
        public final boolean writeAcl;
        public final boolean writeOwner;
        public final boolean synchronize;

        /**
         * All seventeen parameters are booleans of the same type, so a caller that lists them out
         * of order grants the wrong rights with no error. Keep the parameter order aligned with
         * the fields.
         */
        public Mask(
                boolean readData,
                boolean listDirectory,
                boolean writeData,
                boolean addFile,
                boolean appendData,
                boolean addSubdirectory,
                boolean readNamedAttrs,
                boolean writeNamedAttrs,
                boolean execute,
                boolean deleteChild,
                boolean readAttributes,
                boolean writeAttributes,
                boolean delete,
                boolean readAcl,
                boolean writeAcl,
                boolean writeOwner,
                boolean synchronize
        ) {
            this.readData = readData;
            this.listDirectory = listDirectory;
            this.writeData = writeData;
            this.addFile = addFile;
            this.appendData = appendData;
            this.addSubdirectory = addSubdirectory;
            this.readNamedAttrs = readNamedAttrs;
            this.writeNamedAttrs = writeNamedAttrs;
            this.execute = execute;
            this.deleteChild = deleteChild;
            this.readAttributes = readAttributes;
            this.writeAttributes = writeAttributes;
            this.delete = delete;
            this.readAcl = readAcl;
            this.writeAcl = writeAcl;
            this.writeOwner = writeOwner;
            this.synchronize = synchronize;
        }

        /**
         * Lists all seventeen bits in field order.
         */
        public String toString() {
            return "Mask {"
                    + "readData=" + readData + ", listDirectory=" + listDirectory + ", writeData=" + writeData
                    + ", addFile=" + addFile + ", appendData=" + appendData + ", addSubdirectory=" + addSubdirectory
                    + ", readNamedAttrs=" + readNamedAttrs + ", writeNamedAttrs=" + writeNamedAttrs + ", execute=" + execute
                    + ", deleteChild=" + deleteChild + ", readAttributes=" + readAttributes + ", writeAttributes=" + writeAttributes
                    + ", delete=" + delete + ", readAcl=" + readAcl + ", writeAcl=" + writeAcl + ", writeOwner=" + writeOwner
                    + ", synchronize=" + synchronize
                    + '}';
        }
    }

}
