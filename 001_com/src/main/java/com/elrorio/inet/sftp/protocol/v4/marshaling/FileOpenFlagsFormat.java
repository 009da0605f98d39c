/*
 * Converts between the 32-bit open-flags word and a FileOpenFlags object, one bit per open option.
 * parse tests each Mask bit and passes seven booleans to the constructor in a fixed order. format
 * ORs in the bit of each true field, starting from zero. Bits that no Mask constant names are
 * dropped by parse.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.FileOpenFlags;

import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileOpenFlagsFormat.Mask.*;

public class FileOpenFlagsFormat {

    public static FileOpenFlags parse(int data) {
        return new FileOpenFlags(
            SSH_FXF_READ.presentIn(data),
            SSH_FXF_WRITE.presentIn(data),
            SSH_FXF_APPEND.presentIn(data),
            SSH_FXF_CREAT.presentIn(data),
            SSH_FXF_TRUNC.presentIn(data),
            SSH_FXF_EXCL.presentIn(data),
            SSH_FXF_TEXT.presentIn(data)
        );
    }

    public static int format(FileOpenFlags value) {
        // set never clears bits, so the word must start at zero; with read, write and create true,
        // the result is 0x1 | 0x2 | 0x8 = 0x0B.
        int data = 0;

        data = SSH_FXF_READ.set(value.read, data);
        data = SSH_FXF_WRITE.set(value.write, data);
        data = SSH_FXF_APPEND.set(value.append, data);
        data = SSH_FXF_CREAT.set(value.create, data);
        data = SSH_FXF_TRUNC.set(value.truncate, data);
        data = SSH_FXF_EXCL.set(value.exclusively, data);
        data = SSH_FXF_TEXT.set(value.text, data);

        return data;
    }

    private FileOpenFlagsFormat() {
    }

    public enum Mask {
        SSH_FXF_READ                    (0x00000001),
        SSH_FXF_WRITE                   (0x00000002),
        SSH_FXF_APPEND                  (0x00000004),
        SSH_FXF_CREAT                   (0x00000008),
        SSH_FXF_TRUNC                   (0x00000010),
        SSH_FXF_EXCL                    (0x00000020),
        SSH_FXF_TEXT                    (0x00000040);

        public final int mask;

        Mask(int mask) {
            this.mask = mask;
        }

        /**
         * Each mask has exactly one bit, so this is a plain single-bit test.
         */
        public boolean presentIn(int flags) {
            return (flags & this.mask) == this.mask;
        }

        public int set(boolean value, int data) {
            return value ? data | this.mask : data;
        }

    }
}
