package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>A class for automatically generating and managing the XCONF file built during backup.</p>
 */
public class BackupInfoXconf
{
    private static final String NODE_MC_BACKUP   = "MCBackup";

    /**
     * Name of the entry looked up inside the backup zip file.
     */
    public static String ENTRY_FILE_NAME  = "backupinfo.xconf";

    public static final String NODE_TIME_STAMP = "TimeStamp"; 
    public static final String NODE_COMMENT   = "Comment";

    
    private File _zipFile = null;
    
    private DOMUtil _domUtil = null;
    private Document _document = null;

    private String _commentValue = null;
    private String _timeStampValue = null;
    
    /**
     * <p>Creates and saves the BackupInfo XCONF file.</p>
     * @param xconfFile The file to store.   
     * @param comment The contents of the element of the backup comment.
     * @param currentTime Contents of the Timestamp element.
     */
    public static void createBackupInfoXconf(File xconfFile, String comment, Date currentTime) throws ConfigurationException
    {
        Document document = createNewBuckupInfoXconfDocument(comment, currentTime);
        write(xconfFile, document);
    }
    
    /**
     * <p>Defines a backupInfo XCONF instance.</p>
     * @param zipFile The file that represents a module resource file within a backup file.
     */
    public BackupInfoXconf(File zipFile) throws ConfigurationException
    {
        _zipFile = zipFile;
        _domUtil = DOMUtil.newInstance();
        // Parsed eagerly. A missing zip file or entry does not throw; both getters then return
        // null.
        parse();
    }
    
    /**
     * Parse xml configuration directly.
     * @throws ConfigurationException Processing exception occurred
     */
    private void parse() throws ConfigurationException
    {
        // read leaves _document null when the zip file or entry is missing, so each step below
        // checks for null.
        read();
        
        if(_document != null)
        {
            Element _rootElement = _document.getDocumentElement();
            
            if(_rootElement != null)
            {
                // Get a comment.
                Element _commentElement = DOMUtil.getChild(_rootElement, NODE_COMMENT);
                // A missing Comment or TimeStamp element leaves its value null.
                if(_commentElement != null)
                {
                    _commentValue = DOMUtil.getChildText(_commentElement);
                }
                
                // Get a TimeStamp.
                Element _timeStampElement = DOMUtil.getChild(_rootElement, NODE_TIME_STAMP);
                if(_timeStampElement != null)
                {
                    _timeStampValue = DOMUtil.getChildText(_timeStampElement);
                }
            }
        }
    }
    
    /**
     * Returns the contents of the comment element.
     * @return String Contents of the comment element
     */
    public String getComment()
    {
        return _commentValue;
    }
    
    /**
     *  Returns the contents of the TimeStamp element.
     * @return String TimeStamp element contents
     */
    public String getTimeStamp()
    {
        return _timeStampValue;
    }

    /**
     * Reads the BackupInfo XCONF entry from the zip file into the document. Does nothing if the zip file does not exist.
     * @throws ConfigurationException Processing exception occurred
     */
    private void read() throws ConfigurationException
    {
        if (_zipFile.exists())
        {
            // Closing the ZipFile also closes the entry stream opened below, so that stream is not
            // closed on its own.
            try (ZipFile zipfile = new ZipFile(_zipFile))
            {
                ZipEntry entry = zipfile.getEntry(ENTRY_FILE_NAME);
                if (entry != null)
                {
                    try
                    {
                        InputStream inputStream = zipfile.getInputStream(entry);
                        _document = _domUtil.parse(inputStream);
                    }
                    catch (ProcessorException e)
                    {
                        // 5003 means the entry exists but its content could not be parsed. The
                        // message names the entry, not the zip.
                        throw new ConfigurationException(
                            5003, 
                            ENTRY_FILE_NAME, e);
                    }
                }
            }
            catch (ZipException e)
            {
                // ZipException is a subclass of IOException. This catch must stay before the
                // IOException one so that a bad zip format reports 5005 rather than 5001.
                throw new ConfigurationException(5005, 
                    _zipFile.getName(), 
                    e);
            }
            catch (IOException e)
            {
                // 5001 covers any other read failure and names the zip file.
                throw new ConfigurationException(5001, 
                    _zipFile.getName(), 
                    e);
            }
        }
    }

    /**
     * Creates and returns a document by setting up a comment and time stamp element in the structure.
     * @param comment Contents of the comment element  
     * @param currentTime Contents of the time stamp element
     * @return Organization-generated document 
     */
    private static Document createNewBuckupInfoXconfDocument(String comment, Date currentTime)
    {
        Document document = DOMUtil.newInstance().createDocument();
        
        // Set the root node.
        Element root = document.createElement(NODE_MC_BACKUP);
        document.appendChild(root);
        
        // Create a comment node.
        Element commentElement = document.createElement(NODE_COMMENT);
        commentElement.setTextContent(comment);
        
        // Create a timestamp node.
        Element timestampElement = document.createElement(NODE_TIME_STAMP);
        // The timestamp is stored as text made by CommonUtils.formatTime. getTimeStamp returns
        // that same text, not a Date.
        timestampElement.setTextContent(CommonUtils.formatTime(currentTime));
        
        // Append children
        root.appendChild(commentElement);
        // Comment comes before TimeStamp in the written file. parse finds both by name, so their
        // order does not affect reading.
        root.appendChild(timestampElement);
        
        return document;
    }
    
    /**
     * Saves the document as a Backupinfo XCONF file.
     * @param file Object representing the Backupinfo XCONF file
     * @param document Document to save to file
     */
    public static void write(File file, Document document) throws ConfigurationException
    {
        try
        {
            DOMUtil.saveToFile(document, file, true);
        }
        catch (IOException e)
        {
            throw new ConfigurationException(5002, 
                file.getName(), 
                e);
        }
    }
}
