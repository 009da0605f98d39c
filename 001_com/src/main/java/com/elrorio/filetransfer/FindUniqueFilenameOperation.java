/*
 * Picks a remote file name that does not appear in the transfer's current name listing. Each
 * candidate is the prefix followed by the hex form of an MD5 digest of a fresh random UUID string.
 * applyTo reads the listing once and draws candidates until one is absent, giving up after
 * MAX_ATTEMPTS. The result is kept in a field and read through filename().
 */
package com.elrorio.filetransfer;

import com.elrorio.crypto.Hash;
import com.elrorio.crypto.MD5;
import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class FindUniqueFilenameOperation implements FileTransferOperation {

    private static final int MAX_ATTEMPTS = 100;

    private final String prefix;
    private String filename;

    public FindUniqueFilenameOperation(String prefix) {
        Parameters.assertNotNull(prefix);
        this.prefix = prefix;
    }

    public String filename() {
        return filename;
    }

    @Override
    public FindUniqueFilenameOperation applyTo(FileTransfer transfer) throws FileTransferException {
        // Cleared first so that a failed call leaves filename() returning null rather than an
        // earlier result.
        filename = null;
        List<String> entries = currentEntriesOf(transfer);
        Hash hash = MD5.defaultHash();
        int attempt = 0;
        String filename;
        do {
            String randomPart = nextRandomPart(hash);
            filename = String.format("%s%s", prefix, randomPart);
        } while (entries.contains(filename) && ++attempt < MAX_ATTEMPTS);
        // attempt rises only when a candidate collides, so it reaches 100 only after 100 colliding
        // names; a unique name on the first try leaves it at 0.
        if (attempt == MAX_ATTEMPTS) {
            throw new FileTransferException("Error finding unique filename.");
        }
        this.filename = filename;
        return this;
    }

    private List<String> currentEntriesOf(FileTransfer transfer) throws FileTransferException {
        Enumeration entries = transfer.getNameListing();
        return Collections.list(entries);
    }

    private String nextRandomPart(Hash hash) {
        UUID uuid = UUID.randomUUID();
        return hashOf(uuid.toString().getBytes(StandardCharsets.US_ASCII), hash);
    }

    private String hashOf(byte[] data, Hash hash) {
        // The same digest object is reused for every attempt, so it is reset before each compute.
        hash.reset();
        byte[] hashData = hash.compute(data);
        return HexFormat.formatData(hashData, "");
    }
}
