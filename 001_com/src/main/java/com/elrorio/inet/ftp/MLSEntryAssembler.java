/*
 * Converts between MLSEntry objects and the one-line text form of a machine-readable listing
 * entry: a run of "name=value;" facts, one space, then the pathname. storeEntry writes the known
 * facts in a fixed order, then any additional facts, then the space and pathname. restoreEntry
 * reverses this by cutting at the first space, reading each fact name case-insensitively and
 * routing unrecognised facts into the entry's additional-facts map. Dates, types and permissions
 * each have a dedicated encoder and decoder pair. The class has only static constants and no
 * mutable state, so one shared instance, like the static one MLSDParser holds, can be reused.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;
import com.elrorio.util.StringTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility class providing facilities to store and restore <code>MLSEntry</code> instances.
 */
public final class MLSEntryAssembler {
    /**
     * Fact names written verbatim by storeEntry; restoreEntry compares them with equalsIgnoreCase,
     * so "Size" or "SIZE" are read as the size fact too.
     */
    private static final String SIZE_FACT = "size";
    private static final String LAST_MODIFICATION_TIME_FACT = "modify";
    private static final String CREATION_TIME_FACT = "create";
    private static final String TYPE_FACT = "type";
    private static final String UNIQUE_ID_FACT = "unique";
    private static final String PERMISSIONS_FACT = "perm";
    private static final String LANGUAGE_FACT = "language";
    private static final String MEDIA_TYPE_FACT = "media-type";
    private static final String CHARSET_FACT = "charset";
    
    /**
     * One letter per permission flag; storePermissions emits them in this declaration order, while
     * restorePermissions accepts them in any order.
     */
    private static final char FILE_APPENDING = 'a';
    private static final char FILE_CREATION = 'c';
    private static final char DELETION = 'd';
    private static final char DIRECTORY_ENTERING = 'e';
    private static final char RENAMING = 'f';
    private static final char LISTING = 'l';
    private static final char DIRECTORY_CREATION = 'm';
    private static final char DIRECTORY_PURGING = 'p';
    private static final char FILE_READING = 'r';
    private static final char FILE_WRITING = 'w';
    
    /**
     * Only the first space in restored data is treated as the separator, so a pathname containing
     * spaces comes back intact.
     */
    private static final char SP = ' ';
    private static final char EQUAL_SIGN = '=';
    private static final String FACT_SEPARATOR = ";";

    /**
     * Both patterns are applied in UTC. storeDate uses the short one for whole seconds.
     */
    private static final String SHORT_FORMAT = "yyyyMMddHHmmss";
    /**
     * restoreDate tries this pattern before SHORT_FORMAT, because the short pattern would also
     * parse a fractional value by stopping after the seconds, silently losing the milliseconds.
     */
    private static final String PRECISE_FORMAT = "yyyyMMddHHmmss.SSS";
    
    /**
     * Formats the specified <code>MLSEntry</code> as a facts string followed by the pathname.
     * @param entry the entry to store.
     * @return the formatted entry.
     */
    public String storeEntry(MLSEntry entry) {
        Assert.notNull(entry);
        
        StringBuffer buf = new StringBuffer();
        
        if (entry.getSize() != null) {
            appendFact(SIZE_FACT, entry.getSize().toString(), buf);
        }
        
        if (entry.getLastModificationDate() != null) {
            appendFact(LAST_MODIFICATION_TIME_FACT, storeDate(entry.getLastModificationDate()), buf);
        }
        
        if (entry.getCreationDate() != null) {
            appendFact(CREATION_TIME_FACT, storeDate(entry.getCreationDate()), buf);
        }

        if (entry.getType() != null) {
            MLSEntry.Type type = entry.getType();
            
            // The type value is "os=name" when the OS name is non-empty, or just the name; an OS
            // name "sys" and name "link" give "type=sys=link;".
            appendFact(TYPE_FACT, (type.getOsName().length() > 0 ? type.getOsName() + EQUAL_SIGN : "") + 
                    type.getName(), buf);
        }
        
        if (entry.getUniqueId() != null) {
            appendFact(UNIQUE_ID_FACT, entry.getUniqueId(), buf);
        }

        if (entry.getPermissions() != null) {
            MLSEntry.Permissions permissions = entry.getPermissions();
            
            appendFact(PERMISSIONS_FACT, storePermissions(permissions), buf);
        }
        
        if (entry.getLanguage() != null) {
            appendFact(LANGUAGE_FACT, entry.getLanguage(), buf);
        }

        if (entry.getMediaType() != null) {
            appendFact(MEDIA_TYPE_FACT, entry.getMediaType(), buf);
        }
        
        if (entry.getCharset() != null) {
            appendFact(CHARSET_FACT, entry.getCharset(), buf);
        }
        
        // Additional facts follow the known ones in the map's iteration order; a fact whose value
        // is null is skipped rather than written as "name=null".
        appendFacts(entry.getAdditionalFacts(), buf);
        
        // Written after every fact, so the output always has the space restoreEntry requires, even
        // when the entry carries no facts.
        buf.append(SP);
        buf.append(entry.getPathname());

        return buf.toString();
    }
    
    private void appendFact(String factname, String value, StringBuffer buf) {
        buf.append(factname).append(EQUAL_SIGN).append(value).append(FACT_SEPARATOR);
    }

    private void appendFacts(Map facts, StringBuffer buf) {
        Collection keys = facts.keySet();
        Iterator i = keys.iterator();
        
        while (i.hasNext()) {
            String factname = (String)i.next();
            String value = (String)facts.get(factname);
            
            if (value != null) {
                appendFact(factname, value, buf);
            }
        }
    }

    /**
     * Creates a <code>MLSEntry</code> instance using information provided by the specified formatted data.
     * @param data the String with format specified by the "Machine-readable File Information" RFC. 
     * @return the restored entry.
     */
    public MLSEntry restoreEntry(String data) {
        Assert.isValidString(data);
        
        int spIndex = data.indexOf(SP);
    
        // Data without any space has no pathname part and is rejected here.
        Assert.greaterOrEqual(spIndex, 0L, "bad data");
        
        String factsStr = data.substring(0, spIndex);
        String pathname = data.substring(spIndex + 1);
        
        MLSEntry entry = new MLSEntry(pathname);
    
        String[] facts = StringTools.split(factsStr, FACT_SEPARATOR, false);
        
        for (int i = 0; i < facts.length; i++) {
            // Each fact is trimmed, then must contain '=' after at least one character, so an
            // empty fact name fails while an empty value such as "unique=" is kept as "".
            String fact = facts[i].trim();
            
            int equalIndex = fact.indexOf(EQUAL_SIGN);
            
            Assert.greater(equalIndex, 0L, "invalid format");
            
            String factname = fact.substring(0, equalIndex);
            // The value is everything after the first '=', so a type value like "sys=link" keeps
            // its own '=' for restoreType to split.
            String value = fact.substring(equalIndex+1);
            
            if (SIZE_FACT.equalsIgnoreCase(factname)) {
                // A non-numeric size makes the Long constructor throw NumberFormatException out of
                // restoreEntry.
                entry.setSize(new Long(value));
            }
            else if (LAST_MODIFICATION_TIME_FACT.equalsIgnoreCase(factname)) {
                entry.setLastModificationDate(restoreDate(value));
            }
            else if (CREATION_TIME_FACT.equalsIgnoreCase(factname)) {
                entry.setCreationDate(restoreDate(value));
            }
            else if (TYPE_FACT.equalsIgnoreCase(factname)) {
                entry.setType(restoreType(value));
            }
            else if (UNIQUE_ID_FACT.equalsIgnoreCase(factname)) {
                entry.setUniqueId(value);
            }
            else if (PERMISSIONS_FACT.equalsIgnoreCase(factname)) {
                // Lowercased first so that upper-case permission letters match the lower-case
                // constants in restorePermissions.
                entry.setPermissions(restorePermissions(value.toLowerCase()));
            }
            else if (LANGUAGE_FACT.equalsIgnoreCase(factname)) {
                entry.setLanguage(value);
            }
            else if (MEDIA_TYPE_FACT.equalsIgnoreCase(factname)) {
                entry.setMediaType(value);
            }
            else if (CHARSET_FACT.equalsIgnoreCase(factname)) {
                entry.setCharset(value);
            }
            else {
                // Any other name, including an unknown one, is stored as an additional fact and
                // later re-emitted by storeEntry through appendFacts.
                entry.setAdditionalFact(factname, value);
            }
        }
        
        return entry;
    }

    private String storeDate(Date date) {
        // Whole seconds use the short pattern: a time of 2000 ms gives 2000 % 1000 = 0, while 1500
        // ms leaves 500 and takes the precise pattern with ".500" appended.
        DateFormat format = createFormat(date.getTime() % 1000 == 0 ? SHORT_FORMAT : PRECISE_FORMAT);
        
        return format.format(date);
    }
    
    private static DateFormat createFormat(String pattern) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // UTC makes stored and restored values independent of the local zone.
        DateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
    
    private Date restoreDate(String data) {
        try {
            // A value of 14 digits without a fraction fails this pattern at the missing '.', which
            // sends it to the short pattern below.
            return createFormat(PRECISE_FORMAT).parse(data);
        }
        catch (ParseException e) {
            
            try {
                return createFormat(SHORT_FORMAT).parse(data);
            }
            catch (ParseException ex) {
                // Both patterns failed; the IllegalArgumentException leaves restoreEntry
                // unchanged.
                throw new IllegalArgumentException("invalid format");
            }
        }
    }
    
    private MLSEntry.Type restoreType(String value) {
        // Known type names return the shared constants, which lets MLSDParser.isDirectory compare
        // types with ==.
        if (MLSEntry.Type.FILE.getName().equalsIgnoreCase(value)) {
            return MLSEntry.Type.FILE;
        }
        else if (MLSEntry.Type.CURRENT_DIRECTORY.getName().equalsIgnoreCase(value)) {
            return MLSEntry.Type.CURRENT_DIRECTORY;
        }
        else if (MLSEntry.Type.PARENT_DIRECTORY.getName().equalsIgnoreCase(value)) {
            return MLSEntry.Type.PARENT_DIRECTORY;
        }
        else if (MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(value)) {
            return MLSEntry.Type.DIRECTORY;
        }
        
        int equalIndex = value.indexOf(EQUAL_SIGN);
        
        // An unknown type must have the "os=name" form with a non-empty OS part; "sys=link" yields
        // OS name "sys" and name "link", whereas a bare unknown word fails here.
        Assert.greater(equalIndex, 0L, "invalid format");
        
        String osName = value.substring(0, equalIndex);
        String name = value.substring(equalIndex+1);
        
        return new MLSEntry.Type(osName, name);
    }

    private String storePermissions(MLSEntry.Permissions permissions) {
        StringBuffer buf = new StringBuffer();
        
        // Letters are appended in a fixed order, so an entry allowing deletion, reading and
        // writing always stores "drw" regardless of how its flags were set.
        if (permissions.isFileAppendingAllowed()) {
            buf.append(FILE_APPENDING);
        }
        
        if (permissions.isFileCreationAllowed()) {
            buf.append(FILE_CREATION);
        }
        
        if (permissions.isDeletionAllowed()) {
            buf.append(DELETION);
        }
        
        if (permissions.isDirectoryEnteringAllowed()) {
            buf.append(DIRECTORY_ENTERING);
        }
        
        if (permissions.isRenamingAllowed()) {
            buf.append(RENAMING);
        }
        
        if (permissions.isListingAllowed()) {
            buf.append(LISTING);
        }
        
        if (permissions.isDirectoryCreationAllowed()) {
            buf.append(DIRECTORY_CREATION);
        }
        
        if (permissions.isDirectoryPurgingAllowed()) {
            buf.append(DIRECTORY_PURGING);
        }
        
        if (permissions.isFileReadingAllowed()) {
            buf.append(FILE_READING);
        }
        
        if (permissions.isFileWritingAllowed()) {
            buf.append(FILE_WRITING);
        }
        
        return buf.toString();
    }

    private MLSEntry.Permissions restorePermissions(String value) {
        MLSEntry.Permissions permissions = new MLSEntry.Permissions();
        
        int size = value.length();
        
        // Each character switches on at most one flag; letters outside the ten constants are
        // ignored, repeated letters just set the same flag again, and an empty string calls no
        // setter at all.
        for (int i = 0; i < size; i++) {
            char ch = value.charAt(i);
            
            if (FILE_APPENDING == ch) {
                permissions.setFileAppendingAllowed(true);
            }
            else if (FILE_CREATION == ch) {
                permissions.setFileCreationAllowed(true);
            }
            else if (DELETION == ch) {
                permissions.setDeletionAllowed(true);
            }
            else if (DIRECTORY_ENTERING == ch) {
                permissions.setDirectoryEnteringAllowed(true);
            }
            else if (RENAMING == ch) {
                permissions.setRenamingAllowed(true);
            }
            else if (LISTING == ch) {
                permissions.setListingAllowed(true);
            }
            else if (DIRECTORY_CREATION == ch) {
                permissions.setDirectoryCreationAllowed(true);
            }
            else if (DIRECTORY_PURGING == ch) {
                permissions.setDirectoryPurgingAllowed(true);
            }
            else if (FILE_READING == ch) {
                permissions.setFileReadingAllowed(true);
            }
            else if (FILE_WRITING == ch) {
                permissions.setFileWritingAllowed(true);
            }
        }
        
        return permissions;
    }
}
