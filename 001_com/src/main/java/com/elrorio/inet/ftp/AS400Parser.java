package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>This class parses directory listings in the AS400 format.
 *
 */
public class AS400Parser implements FtpFileParser
{
    private static final String FILE_TOKEN = "*STMF";
    private static final String DIRECTORY_TOKEN = "*DIR";
    
    public AS400Parser()
    {
    }
    
    /**
     * Lines with fewer than six tokens, or with an object type other than *DIR or *STMF, are
     * dropped, so header and blank lines yield nothing.
     */
    public Enumeration parse(BufferedReader in) throws IOException
    {
    	String line;
    	Vector files = new Vector();
    	
        while ((line = in.readLine()) != null)
        {
            FtpFile file = parseLine(line);
            if (file != null)
            {
	            files.add(file);
            }
        }
        return files.elements();
    }
    
    
	/**
	 * Expected layout is group, size, date, time, type, then the name, which may contain spaces.
	 */
	private FtpFile parseLine(String line)
	{
		StringTokenizer tokenizer = new StringTokenizer(line);
		
		int tokenCount = tokenizer.countTokens();
		if (tokenCount < 6)
		{
			return null;
		}
		
		FtpFile file = new FtpFile("", line, this);
		
		file.setGroup(tokenizer.nextToken());
		file.setFilesize(tokenizer.nextToken());
		file.setDate(tokenizer.nextToken());
		file.setTime(tokenizer.nextToken());
		
		String typeElement = tokenizer.nextToken();
		// Lines for other object types are skipped rather than listed.
		if (isI5ObjectGroup(typeElement))
		{
			return null;
		}
		// After the check above only *DIR and *STMF reach here, so *DIR gives a directory.
		file.setDirectory(isDirectory(typeElement));

		String fileName = parseFileName(tokenizer);
		file.setFilename(fileName);
		
		return file;
	}
	
	/**
	 * Joins the remaining tokens with single spaces, so runs of spaces inside a name collapse to
	 * one.
	 */
	private String parseFileName(StringTokenizer tokenizer)
	{
		String fileName = "";
		while (tokenizer.hasMoreElements())
		{
			fileName += " " + tokenizer.nextToken();
		}
		return fileName.trim();
	}
	
	
	private boolean isDirectory(String directoryData)
	{
		boolean isDirectory = false;
		if (!directoryData.startsWith(FILE_TOKEN))
		{
			isDirectory = true;
		}
		return isDirectory;
	}
	
	private boolean isI5ObjectGroup(String typeElement)
	{
		boolean i5ObjectGroup = true;
		if (typeElement.equals(DIRECTORY_TOKEN) || typeElement.equals(FILE_TOKEN))
		{
			i5ObjectGroup = false;
		}
		return i5ObjectGroup;
	}
    
	

    /**
     * Parse the date string for the FtpFile and return the Date object that it
     * represents.  The calling method is responsible for combining date and 
     * time together to create the full date time for a given FtpFile.  This is
     * due to the fact that the date and time may need to be in different formats.
     */
    public Date getFileDate(String date)
    throws ParseException
    {
        Date fileDate = null;

        try
        {
            // Day-first is tried first, so an ambiguous date such as 03/04/21 reads as 3 April.
            // Month-first is used only when day-first parsing throws.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            format.setLenient(false);
            fileDate = format.parse(date);
        }
        catch (ParseException e)
        {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
            fileDate = format.parse(date);
        }

        return fileDate;
    }
    
    /**
     * Parse the combined date and time of the FtpFile and return the Date
     * object that it represents, trying day-first and then month-first order.
     */
    public Date getDateTime(FtpFile file)
    throws ParseException
    {
    	Date fileDate = null;

        try
        {
            // Date and time are joined with one space to fit the pattern, e.g. "25/12/21
            // 13:05:00".
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            format.setLenient(false);
            fileDate = format.parse(file.getDate() + " " + file.getTime());
        }
        catch (ParseException e)
        {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            fileDate = format.parse(file.getDate() + " " + file.getTime());
        }

        return fileDate;
    }
    
}
