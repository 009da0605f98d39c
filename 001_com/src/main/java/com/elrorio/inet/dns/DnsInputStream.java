package com.elrorio.inet.dns;

import com.elrorio.inet.dns.record.DnsRecord;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the fields of a DNS message (RFC 1035). The whole message stays reachable, so compressed
 * domain names can follow their pointers back into earlier parts of it; a stream over one
 * record's data ends where that data ends.
 */
public class DnsInputStream extends ByteArrayInputStream {

    private static final int MAX_POINTERS = 64;

    public DnsInputStream(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Reads one byte, 0 to 255.
     */
    public int readByte() throws IOException {
        int value = read();
        if (value == -1) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Reads an unsigned 16-bit value in network order.
     */
    public int readShort() throws IOException {
        return (readByte() << 8) | readByte();
    }

    /**
     * Reads an unsigned 32-bit value in network order.
     */
    public long readInt() throws IOException {
        return ((long) readShort() << 16) | readShort();
    }

    /**
     * Reads a character string: a length byte and that many bytes.
     */
    public String readString() throws IOException {
        int length = readByte();
        return new String(readBytes(length), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public byte[] readBytes(int length) throws IOException {
        if (length > available()) {
            throw new EOFException();
        }
        byte[] data = new byte[length];
        read(data, 0, length);
        return data;
    }

    /**
     * Reads a domain name as dot-separated labels, following compression pointers. The root
     * name reads as "".
     */
    public String readDomainName() throws IOException {
        StringBuilder name = new StringBuilder();
        int position = pos;
        int end = -1;
        int pointers = 0;
        while (true) {
            if (position >= buf.length) {
                throw new EOFException();
            }
            int length = buf[position++] & 0xff;
            if (length == 0) {
                break;
            }
            if ((length & 0xc0) == 0xc0) {
                if (position >= buf.length) {
                    throw new EOFException();
                }
                if (++pointers > MAX_POINTERS) {
                    throw new IOException("Bad domain name compression.");
                }
                int target = ((length & 0x3f) << 8) | (buf[position++] & 0xff);
                if (end == -1) {
                    end = position;
                }
                position = target;
                continue;
            }
            if (position + length > buf.length) {
                throw new EOFException();
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(buf, position, length, java.nio.charset.StandardCharsets.ISO_8859_1));
            position += length;
        }
        pos = end != -1 ? end : position;
        if (pos > count) {
            throw new EOFException();
        }
        return name.toString();
    }

    /**
     * Reads one resource record. Records of a type without a record class are skipped and give
     * null.
     */
    public DnsRecord readRecord() throws IOException {
        String name = readDomainName();
        int type = readShort();
        int recordClass = readShort();
        long ttl = readInt();
        int length = readShort();
        if (length > available()) {
            throw new EOFException();
        }
        int start = pos;
        pos += length;
        Class recordType = Dns.typeName(type);
        if (recordType == null) {
            return null;
        }
        try {
            DnsRecord record = (DnsRecord) recordType.getDeclaredConstructor().newInstance();
            record.init(name, type, recordClass, ttl, new DnsInputStream(buf, start, length));
            return record;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot create record of type " + type + ".", e);
        }
    }
}
