/*
 * Static file helpers that work through a FileManager: writing a DOM document as indented XML,
 * checking names against a fixed character set, and picking an unused numbered file name.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.io.ByteArrayOutputStreamEx;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.io.IOException;
import java.util.HashSet;

import org.w3c.dom.Document;

/**
 * Utility for file access
 */
public class FileUtil
{
    public static void saveDocument(FileManager fm, Document doc, String filepath) throws IOException
    {
		// The XML is buffered in memory first so its size is known when it is saved; if writing
		// fails the exception propagates and nothing is saved.
		ByteArrayOutputStreamEx bos = new ByteArrayOutputStreamEx();
		OutputStreamByStream os = new OutputStreamByStream(bos);
		try
		{
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		}
		finally
		{
			os.close();
		}
		fm.save(filepath, bos.toInputStream(), bos.size() );
    }
    
    public static boolean isValidFileName(String name)
    {
        if( name == null || name.length() == 0 )
            return false;
        // Only ASCII letters, digits, space and the characters ()-=~_,. are allowed; for example
        // "a/b" is rejected at '/'.
        for(int i=0;i<name.length();i++)
        {
            char c = name.charAt(i);
            if( ('0' <= c && c <= '9') 
                || ('A' <= c && c <= 'Z') 
                || ('a' <= c && c <= 'z') 
                || "()-=~_,. ".indexOf(c) != -1)
            {}
            else
                return false;
        }
        return true;
    }
    
    public static String getUniqueFileName(FileManager fm, String prefix, String ext) throws IOException
    {
        FileInfo[] files = fm.listAll(prefix + "*" + ext);
        if( files == null || files.length == 0)
        {
            return prefix + "1" + ext;
        }
        HashSet set = new HashSet();
        for(int i=0;i<files.length;i++)
            set.add(files[i].getName());
        // Picks the lowest unused index starting at 1: with prefix "Flow", ext ".xml" and
        // Flow1.xml and Flow2.xml existing it returns Flow3.xml; with only Flow2.xml it returns
        // Flow1.xml.
        int idx = 1;
        String ret = prefix + idx++ + ext;
        while(set.contains(ret))
        {
         	ret = prefix + idx++ + ext;
        }
        return ret;
    }
}
