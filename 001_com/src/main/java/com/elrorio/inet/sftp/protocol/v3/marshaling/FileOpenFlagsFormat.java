/*
 * Converts between the 32-bit open-mode word and a FileOpenFlags object of six booleans, one bit
 * per Mask constant. Bits not named by Mask are dropped on parse.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileOpenFlags;

public class FileOpenFlagsFormat {

	public static FileOpenFlags parse(int data) {
		return new FileOpenFlags(
			Mask.SSH_FXF_READ.presentIn(data),
			Mask.SSH_FXF_WRITE.presentIn(data),
			Mask.SSH_FXF_APPEND.presentIn(data),
			Mask.SSH_FXF_CREAT.presentIn(data),
			Mask.SSH_FXF_TRUNC.presentIn(data),
			Mask.SSH_FXF_EXCL.presentIn(data));
	}

	/**
	 * Starts from zero and ORs in each true flag; read plus create plus truncate gives 0x01 | 0x08
	 * | 0x10 = 0x19.
	 */
	public static int format(FileOpenFlags value) {
		int data = 0;
		data = Mask.SSH_FXF_READ.set(value.read, data);
		data = Mask.SSH_FXF_WRITE.set(value.write, data);
		data = Mask.SSH_FXF_APPEND.set(value.append, data);
		data = Mask.SSH_FXF_CREAT.set(value.create, data);
		data = Mask.SSH_FXF_TRUNC.set(value.truncate, data);
		data = Mask.SSH_FXF_EXCL.set(value.exclusively, data);
		return data;
	}

	private FileOpenFlagsFormat() {
	}

	public enum Mask {

		SSH_FXF_READ(0x00000001),
		SSH_FXF_WRITE(0x00000002),
		SSH_FXF_APPEND(0x00000004),
		SSH_FXF_CREAT(0x00000008),
		SSH_FXF_TRUNC(0x00000010),
		SSH_FXF_EXCL(0x00000020);

		public final int mask;

		Mask(int mask) {
			this.mask = mask;
		}

		/**
		 * True only when every bit of the mask is set in flags.
		 */
		public boolean presentIn(int flags) {
			return (flags & mask) == mask;
		}

		/**
		 * Adds the bit when value is true; false returns data unchanged and never clears a bit.
		 */
		public int set(boolean value, int data) {
			return value ? data | mask : data;
		}

	}

}
