package com.pelvonia.asteria.log.rss;

import com.pelvonia.log.AppenderSkeleton;
import com.pelvonia.log.Layout;
import com.pelvonia.log.SimpleLayout;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A simple appender that generate a RSS 
 * stream to a file.
 */
public class RssAppender extends AppenderSkeleton {

	private final RssEntryList _entries;
	private final RssGenerator _rssGenerator;
	private String _file;
	private String _encode = "utf-8";
	
    /**
     * Constructor.
     */
	public RssAppender() {
		_entries = new RssEntryList();
		_rssGenerator= new RssGenerator();
	}

	/**
	 * Get the name of the RSS file.  
	 * @return  name of the RSS file.
	 */
	public String getFile() {
		return _file;
	}

	/**
	 * Set the name of the RSS file.   
	 * @param file the name of the RSS file.
	 */	
	public void setFile(String file) {
		_file = file;
	}

	/**
	 * Get the encoding of the RSS content.  
	 * @return encoding of the RSS content.
	 */
	public String getEncoding() {
		return _encode;
	}
	
	/**
	 * Set the encoding of the RSS content. 
	 * @param encode the encoding of the RSS content.
	 */	
	public void setEncoding(String encode) {
		_encode = encode;
		// Kept in step with the generator so the XML declaration names the same charset that
		// encodes the bytes.
		_rssGenerator.setEncoding(encode);
	}
	
	/**
	 * Gets the title of the RSS content.
	 * @return title of the RSS content.
	 */
	public String getTitle() {
		return _rssGenerator.getTitle();
	}

	/**
	 * Sets the title of the RSS content.
	 * @param title title of the RSS content
	 */	
	public void setTitle(String title) {
		_rssGenerator.setTitle(title);
	}
	
	/**
	 * Gets the description of the RSS content.
	 * @return description of the RSS content.
	 */
	public String getDescription() {
		return _rssGenerator.getDescription();
	}

	/**
	 * Sets the description of the RSS content.
	 * @param description description of the RSS content
	 */	
	public void setDescription(String description) {
		_rssGenerator.setDescription(description);
	}

	/**
	 * Gets the link of the RSS content.
	 * @return link of the RSS content.
	 */
	public String getLink() {
		return _rssGenerator.getLink();
	}

	/**
	 * Sets the link of the RSS content.
	 * @param link link of the RSS content
	 */	
	public void setLink(String link) {
		_rssGenerator.setLink(link);
	}
	
	/**
	 * Gets the maximum number of items in the RSS content.
	 * @return maximum number of items in the RSS content.
	 */
	public int getMaxItems() {
		// The item limit lives in the entry list. Setting it below the current count drops the
		// oldest entries at once.
		return _entries.getSize();
	}

	/**
	 * Sets the maximum number of items in the RSS content.
	 * @param maxItems maximum number of items in the RSS content.
	 */	
	public void setMaxItems(int maxItems) {
		_entries.setSize(maxItems);
	}
	
	/**
	 * Gets thr RSS generator used by this appender.
	 * @return RSS generator used by this appender.
	 */
	RssGenerator getGenerator() {
		return _rssGenerator;
	}

	/**
	 * Adds the event to the {@link #_entries} list and regenerates
	 * the RSS file.
	 *
	 * @param event Logging event to be appended.
	 */
	@Override
	protected void append(LoggingEvent event) {
		// Every event rewrites the whole file from the current entries, newest first. The file
		// therefore holds at most getMaxItems events.
		_entries.add(event);
		generateRSS();
	}

	/**
	 * Returns true if this Appender requires a Layout.
	 * @return true
	 */
	@Override
	public boolean requiresLayout() {
		return true;
	}

	/**
	 * Close this appender.  This does nothing, as the RSS file is
	 * written on every appended event.
	 */
	@Override
	public void close() {
	}

	/**
	 * Generate the RSS file.  The RSS file will be written to the file set by 
	 * {@link #setFile(String)} method.
	 */
	public void generateRSS() {
		// Without a file name, events are still collected but nothing is written.
		if (_file == null) {
			return;
		}
		
		try {
			String rss = _rssGenerator.generateRss(_entries.getItems(), getMessageLayout());

			if (rss == null) {
				return;
			}

			// FileOutputStream truncates, so the file is replaced, not appended to.
			FileOutputStream fos= new FileOutputStream(_file);
			fos.write(rss.getBytes(_encode));
			fos.close();
		} 
		catch (IOException e) {
			// An unknown charset in _encode surfaces here as UnsupportedEncodingException. Errors
			// are printed and not thrown to the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the layout used to render the log items.
	 * @return the layout used to render the log items; by default 
	 * {@link SimpleLayout} is returned.
	 */
	private Layout getMessageLayout() {
		Layout layout = getLayout();
		
		// Although requiresLayout returns true, a missing layout falls back to SimpleLayout.
		if (layout == null) {
			layout = new SimpleLayout();
		}
		
		return layout;
	}
}
