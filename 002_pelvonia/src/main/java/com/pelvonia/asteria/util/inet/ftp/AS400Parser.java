/*
 * Turns a text directory listing into FtpFile entries: parse reads lines until the stream ends and
 * keeps every non-null result of parseLine. Each kept line is split on whitespace into group,
 * size, date, time and object type, and all remaining tokens are joined back into the name.
 */
package com.pelvonia.asteria.util.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AS400Parser implements FtpFileParser
{
	private static final String FILE_TOKEN = "*STMF";
	private static final String DIRECTORY_TOKEN = "*DIR";
	
	/**
	 * Parses the listing file into individual <code>FtpFile</code> objects and places 
	 * them into a <code>List</code> which is returned.
	 *    
	 * @param in the input stream containing the listing.
	 *     
	 * @return a list of individual <code>FtpFile</code> records.                                           
	 */
	@Override
	public List<FtpFile> parse( final BufferedReader in ) throws IOException
	{
		String line;
		final List<FtpFile> files = new ArrayList<FtpFile>(); 
		
		while( ( line = in.readLine() ) != null )
		{
			final FtpFile file = parseLine( line );
			if( file != null ) 
				files.add( file );
		}
	
		return files;
	}
	
	private FtpFile parseLine( final String line )
	{
		final StringTokenizer tokenizer = new StringTokenizer( line );
		
		// Fewer than six tokens cannot hold the five fixed fields plus a name, so such lines are
		// dropped, blank lines included.
		if( tokenizer.countTokens() < 6 ) return null;
		
		final FtpFile file = new FtpFile( "" , line , this );

		file.setGroup( tokenizer.nextToken() );
		file.setFilesize( tokenizer.nextToken() );
		file.setDate( tokenizer.nextToken() );
		file.setTime( tokenizer.nextToken() );
		
		final String typeElement = tokenizer.nextToken();
		
		// Only the exact type tokens "*STMF" and "*DIR" pass; any other type drops the whole line.
		if( isI5ObjectGroup( typeElement ) ) return null;
		
		file.setDirectory( isDirectory( typeElement ) );
		
		final String fileName = parseFileName( tokenizer );
		file.setFilename( fileName );
		
		return file;
	}
	
	private String parseFileName( final StringTokenizer tokenizer )
	{
		// Tokens are rejoined with single spaces, so tokens "my" and "file.txt" give "my file.txt"
		// and runs of spaces inside a name shrink to one.
		String fileName = "";
		while( tokenizer.hasMoreElements() ) fileName+=" " + tokenizer.nextToken();
		return fileName.trim();
	}
	
	private boolean isDirectory( final String directoryData )
	{
		boolean isDirectory = false;
		// By this point the type is exactly "*DIR" or "*STMF", so "*DIR" yields true and "*STMF"
		// false.
		if( ! directoryData.startsWith( FILE_TOKEN ) ) isDirectory = true;
		
		return isDirectory;
	}
	
	private boolean isI5ObjectGroup( final String typeElement )
	{
		boolean i5ObjectGroup = true;
		if( typeElement.equals( DIRECTORY_TOKEN ) || typeElement.equals( FILE_TOKEN ) ) i5ObjectGroup = false;
		
		return i5ObjectGroup;
	}
}
