package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of the FtpFileParser interface that parses lines of a <code>MLSD</code> directory listing.
 */
public final class MLSDParser implements FtpFileParser {
    /**
     * The assembler keeps no per-call state, so one instance is shared.
     */
    private static final MLSEntryAssembler ASSEMBLER = new MLSEntryAssembler(); 
    private static final String READING_MASK  = "r--r--r--"; 
    private static final String WRITING_MASK  = "-w--w--w-"; 
    private static final String READ_WRITE_MASK  = "rw-rw-rw-"; 
    private static final String DENIED_MASK  = "---------"; 
    private static final String DATE_FORMAT = "MM/dd/yyyy"; 
    private static final String TIME_FORMAT = "HH:mm:ss"; 
    private static final String DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss"; 

    /**
     * Parses single line from a directory list.
     * @param line the directory listing line to parse.
     * @return the parsed FtpFile object.
    */
    public FtpFile parse(String line) {
    	// restoreEntry splits at the first space. Trimming keeps a leading space from emptying the
    	// facts and keeps trailing blanks out of the pathname.
    	line = line.trim();

    	MLSEntry entry = ASSEMBLER.restoreEntry(line);
    	
        FtpFile file = new FtpFile(entry.getPathname(), line, this);
        
        if (entry.getSize() != null){        	
        	file.setFilesize(entry.getSize().toString());
        }
        
        // Matches RFC 3659 "dir", "cdir" and "pdir", plus any OS-specific type whose name contains
        // "dir".
        if (entry.getType() != null && entry.getType().getName().contains("dir")) {
        	file.setDirectory(true);
        }
        
        if (entry.getPermissions() != null) {
            file.setPermission(getPermissionsString(entry));
        }
        
        if (entry.getLastModificationDate() != null) {
			Date date = entry.getLastModificationDate();
			// Written in the default zone, in the shapes that DATE_TIME_FORMAT parses back once
			// joined with a space.
			file.setDate(new SimpleDateFormat(DATE_FORMAT).format(date));
			file.setTime(new SimpleDateFormat(TIME_FORMAT).format(date));
        }
        
        return file;
    }
    
	/**
	 * Parses all files from a directory list.
	 * @param in the directory listing stream, to parse.
	 * @return An Enumertion of all found as FtpFile objects.
	 */
	public Enumeration parse(BufferedReader in) throws IOException {
	    String line;
	    Vector files = new Vector();
		while ((line = in.readLine()) != null) {
		    // parse(String) does not catch exceptions, so one malformed line aborts the whole
		    // listing.
		    FtpFile file = parse(line);
		    files.add(file);
		}
		return files.elements();
	}
	
	/**
	 * The first char is 'd' for directories and 'c' otherwise, followed by one mask repeated for
	 * all three classes. A directory is readable with enter+list, and writable with enter, mkdir,
	 * create, purge and delete. A file is readable with 'r', and writable with 'w', 'a', 'd' and
	 * 'f'. For example, a file with only "rw" gives "cr--r--r--".
	 */
	private String getPermissionsString(MLSEntry entry) {
        MLSEntry.Permissions permissions = entry.getPermissions();
        
	    StringBuilder buffer = new StringBuilder();
        
        boolean readingAllowed; 
        boolean writingAllowed; 
        
        if (isDirectory(entry)) {
            buffer.append('d');
            
            readingAllowed = permissions.isDirectoryEnteringAllowed() && permissions.isListingAllowed();
            writingAllowed = permissions.isDirectoryEnteringAllowed() && permissions.isDirectoryCreationAllowed() && 
                    permissions.isFileCreationAllowed() && permissions.isDirectoryPurgingAllowed() && permissions.isDeletionAllowed();
        }
        else {
            buffer.append('c');
            
            readingAllowed = permissions.isFileReadingAllowed();
            writingAllowed = permissions.isFileWritingAllowed() && permissions.isFileAppendingAllowed() && 
                permissions.isDeletionAllowed() && permissions.isRenamingAllowed();
        }
        
        if (readingAllowed && writingAllowed) {
            buffer.append(READ_WRITE_MASK);
        }
        else if (readingAllowed) {
            buffer.append(READING_MASK);
        }
        else if (writingAllowed) {
            buffer.append(WRITING_MASK);
        }
        else {
            buffer.append(DENIED_MASK);
        }
        
	    return buffer.toString();
	}

    private boolean isDirectory(MLSEntry entry) {
        MLSEntry.Type type = entry.getType();
        
        return MLSEntry.Type.CURRENT_DIRECTORY == type || MLSEntry.Type.PARENT_DIRECTORY == type ||
                MLSEntry.Type.DIRECTORY == type;
    }
    
    /**
	 * Parses a date returned by the FTPserver.
	 * @param stringDate the date as returned by the server.
	 * @return the parsed date, or null if the date is invalid.
	 */
	public Date getFileDate(String stringDate) {
		// Returns null rather than throwing on a bad date.
		try{
			SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
			return format.parse(stringDate);
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Returns the last modification date of the file.
	 * @param file the FtpFile object.
	 * @return the date last modified, or null if it cannot be parsed.
	 */
	public Date getDateTime(FtpFile file) throws ParseException {
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT).parse(file.getDate() + " " + file.getTime());
		} catch (ParseException e) {
			return null;
		}
	}
}
