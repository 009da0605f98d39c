/*
 * Converts between the 32-bit attribute flag word and a FileAttributeFlags object of five
 * booleans, one per Mask constant.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributeFlags;

public class FileAttributeFlagsFormat {

	/**
	 * Each boolean is read from its own bit, and bits not named by Mask are ignored.
	 */
	public static FileAttributeFlags parse(int data) {
		return new FileAttributeFlags(
			Mask.SSH_FILEXFER_ATTR_SIZE.presentIn(data),
			Mask.SSH_FILEXFER_ATTR_UIDGID.presentIn(data),
			Mask.SSH_FILEXFER_ATTR_PERMISSIONS.presentIn(data),
			Mask.SSH_FILEXFER_ATTR_ACMODTIME.presentIn(data),
			Mask.SSH_FILEXFER_ATTR_EXTENDED.presentIn(data));
	}

	/**
	 * Starts from zero and ORs in the bit of each true flag; with only size and permissions set
	 * the result is 0x1 | 0x4 = 0x5.
	 */
	public static int format(FileAttributeFlags value) {
		int data = 0;
		data = Mask.SSH_FILEXFER_ATTR_SIZE.set(value.sizeAttributePresent, data);
		data = Mask.SSH_FILEXFER_ATTR_UIDGID.set(value.userIdGroupIdAttributesPresent, data);
		data = Mask.SSH_FILEXFER_ATTR_PERMISSIONS.set(value.permissionsAttributePresent, data);
		data = Mask.SSH_FILEXFER_ATTR_ACMODTIME.set(value.accessModificationTimeAttributesPresent, data);
		data = Mask.SSH_FILEXFER_ATTR_EXTENDED.set(value.extendedAttributesPresent, data);
		return data;
	}

	private FileAttributeFlagsFormat() {
	}

	public enum Mask {

		SSH_FILEXFER_ATTR_SIZE(0x00000001),
		SSH_FILEXFER_ATTR_UIDGID(0x00000002),
		SSH_FILEXFER_ATTR_PERMISSIONS(0x00000004),
		SSH_FILEXFER_ATTR_ACMODTIME(0x00000008),
		/**
		 * This code is the top bit, so an int holding it is negative; presentIn and set still work
		 * because they only mask and OR.
		 */
		SSH_FILEXFER_ATTR_EXTENDED(0x80000000);

		public final int code;

		Mask(int code) {
			this.code = code;
		}

		/**
		 * True only when every bit of the code is set in flags; for these one-bit codes that is
		 * the single bit.
		 */
		public boolean presentIn(int flags) {
			return (flags & code) == code;
		}

		/**
		 * Only ever adds the bit: a false value returns flags unchanged and never clears a bit
		 * already set.
		 */
		public int set(boolean value, int flags) {
			return value ? flags | code : flags;
		}

	}

}
