/*
 * Reads and writes an SFTP file attribute block: a flag word, then only the fields the flags mark
 * present, in a fixed order. Both directions go through FileAttributeFlagsFormat, and readValue
 * must consume fields in exactly the order writeValue emits them, or every later field in the
 * stream is misread.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.file.PosixFilePermissions;
import com.elrorio.util.file.PosixFilePermissionsFormat;
import com.elrorio.util.file.UnixFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileAttributesCodec {

	public static FileAttributes readValue(InputStream in) throws IOException {
		// The flags decide which fields follow, so they must be read first; a field with its flag
		// clear takes no bytes and becomes null here.
		FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
		Long size = flags.sizeAttributePresent ? Uint64Codec.readValue(in) : null;
		Integer uid = flags.userIdGroupIdAttributesPresent ? Uint32Codec.readValue(in) : null;
		Integer gid = flags.userIdGroupIdAttributesPresent ? Uint32Codec.readValue(in) : null;
		// With no permissions word on the wire the type falls back to REGULAR, while permissions
		// stay null.
		UnixFileType fileType = UnixFileType.REGULAR;
		PosixFilePermissions permissions = null;
		if (flags.permissionsAttributePresent) {
			// A single uint32 carries both the file type and the permission bits, so both parsers
			// read the same value.
			int data = Uint32Codec.readValue(in);
			fileType = UnixFileType.parse(data);
			permissions = PosixFilePermissionsFormat.parse(data);
		}
		Integer atime = flags.accessModificationTimeAttributesPresent ? Uint32Codec.readValue(in) : null;
		Integer mtime = flags.accessModificationTimeAttributesPresent ? Uint32Codec.readValue(in) : null;
		// With no extended flag the result still gets an empty map rather than null.
		Map<String, String> extendedData = flags.extendedAttributesPresent ? readExtendedData(in) : new HashMap<>();
		return new FileAttributes(size, uid, gid, fileType, permissions, atime, mtime, extendedData);
	}

	public static void writeValue(FileAttributes value, OutputStream out) throws IOException {
		// The flag word comes from FileAttributeFlags.flagsFor and is written first; each block
		// below is gated by the same flags, matching readValue's order.
		FileAttributeFlags flags = FileAttributeFlags.flagsFor(value);
		Uint32Codec.writeValue(FileAttributeFlagsFormat.format(flags), out);
		if (flags.sizeAttributePresent) {
			Uint64Codec.writeValue(value.size, out);
		}
		if (flags.userIdGroupIdAttributesPresent) {
			// A null id is written as 0, because once the flag is set both uint32 slots must be
			// present.
			Uint32Codec.writeValue(value.userId != null ? value.userId : 0, out);
			Uint32Codec.writeValue(value.groupId != null ? value.groupId : 0, out);
		}
		if (flags.permissionsAttributePresent) {
			int data = PosixFilePermissionsFormat.format(value.permissions);
			// The permission bits are formatted first and the file type is then folded into that
			// word; with a null type only the permission bits are written.
			if (value.fileType != null) {
				data = value.fileType.format(data);
			}
			Uint32Codec.writeValue(data, out);
		}
		if (flags.accessModificationTimeAttributesPresent) {
			Uint32Codec.writeValue(value.accessTime != null ? value.accessTime : 0, out);
			Uint32Codec.writeValue(value.modificationTime != null ? value.modificationTime : 0, out);
		}
		if (flags.extendedAttributesPresent) {
			writeExtendedData(value.extendedData, out);
		}
	}

	/**
	 * Reads a uint32 count and then that many UTF-8 name and value pairs; a LinkedHashMap keeps
	 * wire order, and a repeated name keeps its last value.
	 */
	private static Map<String, String> readExtendedData(InputStream in) throws IOException {
		int count = Uint32Codec.readValue(in);
		Map<String, String> extendedData = new LinkedHashMap<>();
		while (count-- > 0) {
			String name = StringCodec.readUtf8Value(in);
			String data = StringCodec.readUtf8Value(in);
			extendedData.put(name, data);
		}
		return extendedData;
	}

	private static void writeExtendedData(Map<String, String> extendedData, OutputStream out) throws IOException {
		// The count is the map's size, followed by each key and value in the map's iteration
		// order.
		Uint32Codec.writeValue(extendedData.size(), out);
		for (Map.Entry<String, String> entry : extendedData.entrySet()) {
			StringCodec.writeUtf8Value(entry.getKey(), out);
			StringCodec.writeUtf8Value(entry.getValue(), out);
		}
	}

	private FileAttributesCodec() {
	}

}
