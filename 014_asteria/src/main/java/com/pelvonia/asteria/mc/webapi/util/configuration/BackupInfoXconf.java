/*
 * Reads and writes the small info document stored as "backupinfo.xconf" inside a backup zip. The
 * constructor opens the zip, parses that entry if present, and keeps the text of its Comment and
 * TimeStamp children. A missing zip, entry or child makes the matching getter return null instead
 * of failing. The static methods build a new MCBackup document holding a comment and a formatted
 * time, and save it to a plain file.
 */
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

public class BackupInfoXconf {

	private static final String NODE_MC_BACKUP = "MCBackup";

	public static String ENTRY_FILE_NAME = "backupinfo.xconf";

	public static final String NODE_TIME_STAMP = "TimeStamp";

	public static final String NODE_COMMENT = "Comment";

	private File _zipFile = null;

	private DOMUtil _domUtil = DOMUtil.newInstance();

	private Document _document = null;

	private String _commentValue = null;

	private String _timeStampValue = null;

	public static void createBackupInfoXconf(final File xconfFile, final String comment, final Date currentTime) throws ConfigurationException {
		Document document = createNewBuckupInfoXconfDocument(comment, currentTime);
		write(xconfFile, document);
	}

	public BackupInfoXconf(final File zipFile) throws ConfigurationException {
		_zipFile = zipFile;
		parse();
	}

	private void parse() throws ConfigurationException {
		read();
		if (_document != null) {
			Element _rootElement = _document.getDocumentElement();
			if (_rootElement != null) {

				Element _commentElement = DOMUtil.getChild(_rootElement, NODE_COMMENT);
				if (_commentElement != null) {
					_commentValue = DOMUtil.getChildText(_commentElement);
				}

				Element _timeStampElement = DOMUtil.getChild(_rootElement, NODE_TIME_STAMP);
				if (_timeStampElement != null) {
					_timeStampValue = DOMUtil.getChildText(_timeStampElement);
				}
			}
		}
	}

	public String getComment() {
		return _commentValue;
	}

	public String getTimeStamp() {
		return _timeStampValue;
	}

	private void read() throws ConfigurationException {
		// A zip file that does not exist is not an error; _document simply stays null.
		if (_zipFile.exists()) {
			try (ZipFile zipfile = new ZipFile(_zipFile)) {
				ZipEntry zipEntry = zipfile.getEntry(ENTRY_FILE_NAME);

				if (zipEntry != null) {
					try {
						// The stream is not closed here; closing the ZipFile at the end of the
						// try-with-resources closes it.
						InputStream inputStream = zipfile.getInputStream(zipEntry);
						_document = _domUtil.parse(inputStream);
					} catch (ProcessorException e) {
						// Error codes: 5003 for an entry that fails to parse, 5005 for a file that
						// is not a valid zip, and 5001 for other read errors.
						throw new ConfigurationException(5003, ENTRY_FILE_NAME, e);
					}
				}
			} catch (ZipException e) {
				// ZipException is a subclass of IOException, so it must be caught first to get its
				// own code.
				throw new ConfigurationException(5005, _zipFile.getName(), e);
			} catch (IOException e) {
				throw new ConfigurationException(5001, _zipFile.getName(), e);
			}
		}
	}

	private static Document createNewBuckupInfoXconfDocument(final String comment, final Date currentTime) {
		Document document = DOMUtil.newInstance().createDocument();

		Element root = document.createElement(BackupInfoXconf.NODE_MC_BACKUP);
		document.appendChild(root);

		Element commentElement = document.createElement(NODE_COMMENT);
		commentElement.setTextContent(comment);
		Element timestampElement = document.createElement(NODE_TIME_STAMP);
		timestampElement.setTextContent(CommonUtils.formatTime(currentTime));
		// Comment is appended before TimeStamp; parse() looks children up by name, so their order
		// does not affect reading.
		root.appendChild(commentElement);
		root.appendChild(timestampElement);
		return document;
	}

	public static void write(final File file, final Document document) throws ConfigurationException {
		try {
			DOMUtil.saveToFile(document, file, true);
		} catch (IOException e) {
			// Write failures are reported with code 5002 and the target file's name.
			throw new ConfigurationException(5002, file.getName(), e);
		}
	}
}
