/*
 * Reads and writes a file-attribute record: a flags word, a one-byte type, then only the fields
 * whose flag bits are set, in a fixed order that both methods must share. readValue decodes the
 * flags through FileAttributeFlagsFormat and leaves absent fields null. writeValue derives the
 * flags from the value with FileAttributeFlags.flagsFor and emits the fields in the same order.
 * ACLs travel as one length-prefixed byte string parsed from its own in-memory stream, and
 * extended data as a counted list of name/value string pairs. The nested enums map ACL flag and
 * access-mask bits to the booleans of Acl.Flag and Acl.Mask.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.Acl;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.PosixFilePermissionsFormat;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributesCodec.AclFlagMask.*;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributesCodec.AclMask.*;

public class FileAttributesCodec {

    public static FileAttributes readValue(InputStream in) throws IOException {
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
        // Masking with 0xff turns the signed byte into the range 0..255, so a type byte of 0xF0
        // becomes 240 rather than -16.
        int type = ByteCodec.readValue(in) & 0xff;
        // Each field is read only when its flag is set, and the reads must follow the writer's
        // order; swapping any two reads would misalign every later field.
        Long size = flags.sizeAttributePresent ? Uint64Codec.readValue(in) : null;
        // Owner and group share one flag, so both strings are present or both are absent.
        String owner = flags.ownerGroupAttributesPresent ? StringCodec.readUtf8Value(in) : null;
        String group = flags.ownerGroupAttributesPresent ? StringCodec.readUtf8Value(in) : null;
        PosixFilePermissions permissions = flags.permissionsAttributePresent ? PosixFilePermissionsFormat.parse(Uint32Codec.readValue(in)) : null;
        Long accessTime = flags.accessTimeAttributePresent ? Uint64Codec.readValue(in) : null;
        // A sub-second part follows a time only when that time is present. With access time set
        // and create time clear, one nanosecond word follows the access time and none follows the
        // create time.
        Integer accessTimeNanos = flags.accessTimeAttributePresent && flags.subsecondTimesPresent ? Uint32Codec.readValue(in) : null;
        Long createTime = flags.createTimeAttributePresent ? Uint64Codec.readValue(in) : null;
        Integer createTimeNanos = flags.createTimeAttributePresent && flags.subsecondTimesPresent ? Uint32Codec.readValue(in) : null;
        Long modificationTime = flags.modifyTimeAttributePresent ? Uint64Codec.readValue(in) : null;
        Integer modificationTimeNanos = flags.modifyTimeAttributePresent && flags.subsecondTimesPresent ? Uint32Codec.readValue(in) : null;
        // The whole ACL list arrives as one byte string, so its length bounds what the ACL parser
        // can read.
        Acl[] acls = flags.aclAttributePresent ? readAcls(StringCodec.readValue(in)) : null;
        // Absent extended data yields an empty map rather than null, so callers can iterate
        // without a null check.
        Map<String, String> extendedData = flags.extendedAttributesPresent ? readExtendedData(in) : new HashMap<String, String>();
        return new FileAttributes(
            type,
            size,
            owner,
            group,
            permissions,
            accessTime,
            accessTimeNanos,
            createTime,
            createTimeNanos,
            modificationTime,
            modificationTimeNanos,
            acls,
            extendedData
        );
    }

    public static void writeValue(FileAttributes value, OutputStream out) throws IOException {
        // The header word comes from the value itself, and every condition below tests these same
        // flags, so the header always matches the fields that follow.
        FileAttributeFlags flags = FileAttributeFlags.flagsFor(value);
        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(flags), out);
        // The cast keeps only the low 8 bits of type, matching the unsigned byte that readValue
        // decodes.
        ByteCodec.writeValue((byte) (value.type), out);

        if (flags.sizeAttributePresent) {
            Uint64Codec.writeValue(value.size, out);
        }

        if (flags.ownerGroupAttributesPresent) {
            StringCodec.writeUtf8Value(value.owner, out);
            StringCodec.writeUtf8Value(value.group, out);
        }

        if (flags.permissionsAttributePresent) {
            Uint32Codec.writeValue(PosixFilePermissionsFormat.format(value.permissions), out);
        }

        if (flags.accessTimeAttributePresent) {
            Uint64Codec.writeValue(value.accessTime, out);
        }

        if (flags.createTimeAttributePresent) {
            Uint64Codec.writeValue(value.createTime, out);
        }

        if (flags.modifyTimeAttributePresent) {
            Uint64Codec.writeValue(value.modificationTime, out);
        }

        if (flags.aclAttributePresent) {
            // The ACL list is built in a buffer first so that it can be written with its byte
            // length in front.
            StringCodec.writeValue(writeAcls(value.acls), out);
        }

        if (flags.extendedAttributesPresent) {
            writeExtendedData(value.extendedData, out);
        }
    }

    /**
     * Parses a counted ACL list from the ACL byte string, reading each entry in order from an
     * in-memory stream over that string.
     */
    private static Acl[] readAcls(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int size = Uint32Codec.readValue(in);
        // Each ACL takes at least 16 bytes: three uint32 words plus the four-byte length of the
        // who string. A count above data.length / 16 therefore cannot fit; a 40-byte block admits
        // at most 2 ACLs. Rejecting such a count before allocating the array keeps a large count
        // from creating a huge array.
        if (size < 0 || size > data.length / 16) {
            throw new IOException("Invalid ACL count: " + size);
        }
        Acl[] acls = new Acl[size];
        for (int i = 0; i < acls.length; i++) {
            acls[i] = readAcl(in);
        }
        return acls;
    }

    /**
     * Writes the ACL count and then each entry into a fresh buffer, producing the byte layout that
     * readAcls consumes.
     */
    private static byte[] writeAcls(Acl[] acls) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uint32Codec.writeValue(acls.length, out);
        for (Acl acl : acls) {
            writeAcl(acl, out);
        }
        return out.toByteArray();
    }

    /**
     * An ACL entry is a type, a flag word, a mask word and a UTF-8 who string, in that order;
     * writeAcl emits the same sequence.
     */
    private static Acl readAcl(ByteArrayInputStream in) throws IOException {
        int type = Uint32Codec.readValue(in);
        Acl.Flag flag = parseFlag(Uint32Codec.readValue(in));
        Acl.Mask mask = parseMask(Uint32Codec.readValue(in));
        String who = StringCodec.readUtf8Value(in);
        return new Acl(type, flag, mask, who);
    }

    private static void writeAcl(Acl value, ByteArrayOutputStream out) throws IOException {
        Uint32Codec.writeValue(value.type, out);
        Uint32Codec.writeValue(formatFlag(value.flag), out);
        Uint32Codec.writeValue(formatMask(value.mask), out);
        StringCodec.writeUtf8Value(value.who, out);
    }

    /**
     * Bits outside AclFlagMask are ignored, so a parse-then-format round trip loses them.
     */
    private static Acl.Flag parseFlag(int data) {
        return new Acl.Flag(
            ACE4_FILE_INHERIT_ACE.presentIn(data),
            ACE4_DIRECTORY_INHERIT_ACE.presentIn(data),
            ACE4_NO_PROPAGATE_INHERIT_ACE.presentIn(data),
            ACE4_INHERIT_ONLY_ACE.presentIn(data),
            ACE4_SUCCESSFUL_ACCESS_ACE_FLAG.presentIn(data),
            ACE4_FAILED_ACCESS_ACE_FLAG.presentIn(data),
            ACE4_IDENTIFIER_GROUP.presentIn(data)
        );
    }

    private static int formatFlag(Acl.Flag flag) {
        // Starts at zero because set only ORs bits in.
        int data = 0;
        data = ACE4_FILE_INHERIT_ACE.set(flag.fileInheritAce, data);
        data = ACE4_DIRECTORY_INHERIT_ACE.set(flag.directoryInheritAce, data);
        data = ACE4_NO_PROPAGATE_INHERIT_ACE.set(flag.noPropagateInheritAce, data);
        data = ACE4_INHERIT_ONLY_ACE.set(flag.inheritOnlyAce, data);
        data = ACE4_SUCCESSFUL_ACCESS_ACE_FLAG.set(flag.successfulAccessAceFlag, data);
        data = ACE4_FAILED_ACCESS_ACE_FLAG.set(flag.failedAccessAceFlag, data);
        data = ACE4_IDENTIFIER_GROUP.set(flag.identifierGroup, data);
        return data;
    }

    /**
     * Three pairs of masks share a bit: read data with list directory, write data with add file,
     * and append data with add subdirectory. A word with bit 0x1 therefore sets both readData and
     * listDirectory.
     */
    private static Acl.Mask parseMask(int data) {
        return new Acl.Mask(
            ACE4_READ_DATA.presentIn(data),
            ACE4_LIST_DIRECTORY.presentIn(data),
            ACE4_WRITE_DATA.presentIn(data),
            ACE4_ADD_FILE.presentIn(data),
            ACE4_APPEND_DATA.presentIn(data),
            ACE4_ADD_SUBDIRECTORY.presentIn(data),
            ACE4_READ_NAMED_ATTRS.presentIn(data),
            ACE4_WRITE_NAMED_ATTRS.presentIn(data),
            ACE4_EXECUTE.presentIn(data),
            ACE4_DELETE_CHILD.presentIn(data),
            ACE4_READ_ATTRIBUTES.presentIn(data),
            ACE4_WRITE_ATTRIBUTES.presentIn(data),
            ACE4_DELETE.presentIn(data),
            ACE4_READ_ACL.presentIn(data),
            ACE4_WRITE_ACL.presentIn(data),
            ACE4_WRITE_OWNER.presentIn(data),
            ACE4_SYNCHRONIZE.presentIn(data)
        );
    }

    private static int formatMask(Acl.Mask value) {
        // For a shared bit, either field being true sets it: readData false with listDirectory
        // true still yields 0x1.
        int data = 0;
        data = ACE4_READ_DATA.set(value.readData, data);
        data = ACE4_LIST_DIRECTORY.set(value.listDirectory, data);
        data = ACE4_WRITE_DATA.set(value.writeData, data);
        data = ACE4_ADD_FILE.set(value.addFile, data);
        data = ACE4_APPEND_DATA.set(value.appendData, data);
        data = ACE4_ADD_SUBDIRECTORY.set(value.addSubdirectory, data);
        data = ACE4_READ_NAMED_ATTRS.set(value.readNamedAttrs, data);
        data = ACE4_WRITE_NAMED_ATTRS.set(value.writeNamedAttrs, data);
        data = ACE4_EXECUTE.set(value.execute, data);
        data = ACE4_DELETE_CHILD.set(value.deleteChild, data);
        data = ACE4_READ_ATTRIBUTES.set(value.readAttributes, data);
        data = ACE4_WRITE_ATTRIBUTES.set(value.writeAttributes, data);
        data = ACE4_DELETE.set(value.delete, data);
        data = ACE4_READ_ACL.set(value.readAcl, data);
        data = ACE4_WRITE_ACL.set(value.writeAcl, data);
        data = ACE4_WRITE_OWNER.set(value.writeOwner, data);
        data = ACE4_SYNCHRONIZE.set(value.synchronize, data);
        return data;
    }

    /**
     * LinkedHashMap keeps the entries in wire order, and a repeated name keeps the later value. A
     * count of zero or below yields an empty map, because the loop tests count before decrementing
     * it.
     */
    private static Map<String, String> readExtendedData(InputStream in) throws IOException {
        int count = Uint32Codec.readValue(in);
        Map<String, String> extendedData = new LinkedHashMap<String, String>();
        while (count-- > 0) {
            String name = StringCodec.readUtf8Value(in);
            String data = StringCodec.readUtf8Value(in);
            extendedData.put(name, data);
        }
        return extendedData;
    }

    private static void writeExtendedData(Map<String, String> extendedData, OutputStream out) throws IOException {
        // The count is written before the pairs so that readExtendedData knows how many to read.
        // The iteration order of the given map decides the wire order.
        Uint32Codec.writeValue(extendedData.size(), out);
        for (Map.Entry<String, String> entry : extendedData.entrySet()) {
            StringCodec.writeUtf8Value(entry.getKey(), out);
            StringCodec.writeUtf8Value(entry.getValue(), out);
        }
    }

    private FileAttributesCodec() {
    }

    public enum AclFlagMask {
        ACE4_FILE_INHERIT_ACE           (0x00000001),
        ACE4_DIRECTORY_INHERIT_ACE      (0x00000002),
        ACE4_NO_PROPAGATE_INHERIT_ACE   (0x00000004),
        ACE4_INHERIT_ONLY_ACE           (0x00000008),
        ACE4_SUCCESSFUL_ACCESS_ACE_FLAG (0x00000010),
        ACE4_FAILED_ACCESS_ACE_FLAG     (0x00000020),
        ACE4_IDENTIFIER_GROUP           (0x00000040);

        public final int code;

        AclFlagMask(int code) {
            this.code = code;
        }

        public boolean presentIn(int flags) {
            return (flags & this.code) == this.code;
        }

        public int set(boolean value, int flags) {
            return value ? flags | this.code : flags;
        }

    }

    /**
     * Unlike the other enums, some constants here carry the same code, which shapes how parseMask
     * and formatMask behave.
     */
    public enum AclMask {
        ACE4_READ_DATA            (0x00000001),
        ACE4_LIST_DIRECTORY       (0x00000001),
        ACE4_WRITE_DATA           (0x00000002),
        ACE4_ADD_FILE             (0x00000002),
        ACE4_APPEND_DATA          (0x00000004),
        ACE4_ADD_SUBDIRECTORY     (0x00000004),
        ACE4_READ_NAMED_ATTRS     (0x00000008),
        ACE4_WRITE_NAMED_ATTRS    (0x00000010),
        ACE4_EXECUTE              (0x00000020),
        ACE4_DELETE_CHILD         (0x00000040),
        ACE4_READ_ATTRIBUTES      (0x00000080),
        ACE4_WRITE_ATTRIBUTES     (0x00000100),
        ACE4_DELETE               (0x00010000),
        ACE4_READ_ACL             (0x00020000),
        ACE4_WRITE_ACL            (0x00040000),
        ACE4_WRITE_OWNER          (0x00080000),
        ACE4_SYNCHRONIZE          (0x00100000);

        public final int code;

        AclMask(int code) {
            this.code = code;
        }

        /**
         * Requires every bit of the code to be set; each code here has exactly one bit.
         */
        public boolean presentIn(int flags) {
            return (flags & this.code) == this.code;
        }

        public int set(boolean value, int flags) {
            return value ? flags | this.code : flags;
        }

    }
}
