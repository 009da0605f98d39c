/*
 * Converts between the 32-bit attribute-presence word and a FileAttributeFlags object, one bit per
 * optional attribute. parse tests each Mask bit against the word and passes the nine booleans to
 * the constructor in a fixed order. format starts from zero and ORs in the bit of each true field.
 * Bits that no Mask constant names are dropped by parse, so a parse-then-format round trip clears
 * them.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;

import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat.Mask.*;

public class FileAttributeFlagsFormat {

    public static FileAttributeFlags parse(int data) {
        return new FileAttributeFlags(
            SSH_FILEXFER_ATTR_SIZE.presentIn(data),
            SSH_FILEXFER_ATTR_PERMISSIONS.presentIn(data),
            SSH_FILEXFER_ATTR_ACCESSTIME.presentIn(data),
            SSH_FILEXFER_ATTR_CREATETIME.presentIn(data),
            SSH_FILEXFER_ATTR_MODIFYTIME.presentIn(data),
            SSH_FILEXFER_ATTR_ACL.presentIn(data),
            SSH_FILEXFER_ATTR_OWNERGROUP.presentIn(data),
            SSH_FILEXFER_ATTR_SUBSECOND_TIMES.presentIn(data),
            SSH_FILEXFER_ATTR_EXTENDED.presentIn(data)
        );
    }

    public static int format(FileAttributeFlags value) {
        // Starting from zero matters because set only ORs bits in and never clears one. With only
        // size and permissions true, the result is 0x1 | 0x4 = 0x5.
        int data = 0;
        data = SSH_FILEXFER_ATTR_SIZE.set(value.sizeAttributePresent, data);
        data = SSH_FILEXFER_ATTR_PERMISSIONS.set(value.permissionsAttributePresent, data);
        data = SSH_FILEXFER_ATTR_ACCESSTIME.set(value.accessTimeAttributePresent, data);
        data = SSH_FILEXFER_ATTR_CREATETIME.set(value.createTimeAttributePresent, data);
        data = SSH_FILEXFER_ATTR_MODIFYTIME.set(value.modifyTimeAttributePresent, data);
        data = SSH_FILEXFER_ATTR_ACL.set(value.aclAttributePresent, data);
        data = SSH_FILEXFER_ATTR_OWNERGROUP.set(value.ownerGroupAttributesPresent, data);
        data = SSH_FILEXFER_ATTR_SUBSECOND_TIMES.set(value.subsecondTimesPresent, data);
        data = SSH_FILEXFER_ATTR_EXTENDED.set(value.extendedAttributesPresent, data);
        return data;
    }

    private FileAttributeFlagsFormat() {
    }

    public enum Mask {
        SSH_FILEXFER_ATTR_SIZE                  (0x00000001),
        SSH_FILEXFER_ATTR_PERMISSIONS           (0x00000004),
        SSH_FILEXFER_ATTR_ACCESSTIME            (0x00000008),
        SSH_FILEXFER_ATTR_CREATETIME            (0x00000010),
        SSH_FILEXFER_ATTR_MODIFYTIME            (0x00000020),
        SSH_FILEXFER_ATTR_ACL                   (0x00000040),
        SSH_FILEXFER_ATTR_OWNERGROUP            (0x00000080),
        SSH_FILEXFER_ATTR_SUBSECOND_TIMES       (0x00000100),
        /**
         * This code is the sign bit of an int, so the flags word is negative whenever extended
         * data is present. presentIn still works because it compares masked bits instead of
         * testing for a positive value.
         */
        SSH_FILEXFER_ATTR_EXTENDED              (0x80000000);

        public final int code;

        Mask(int code) {
            this.code = code;
        }

        /**
         * True only when every bit of the code is set in flags; each code in this enum has exactly
         * one bit, so this is a single-bit test.
         */
        public boolean presentIn(int flags) {
            return (flags & this.code) == this.code;
        }

        public int set(boolean value, int flags) {
            return value ? flags | this.code : flags;
        }

    }
}
