/*
 * Writes to a resource addressed by URL. Each constructor resolves its arguments to a URL, opens a
 * URLConnection with output enabled, and hands that connection's output stream to the OutputStream
 * superclass, passing the charset along when one is given. URI parsing and conversion errors all
 * surface as MalformedURLException.
 */
package com.pelvonia.ipex.stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class OutputStreamByURL extends OutputStream
{
  
  public OutputStreamByURL(String strURL) throws MalformedURLException,
                                                    IOException
  {
    super(openOutput(getUrl(strURL)));
  }
  
  public OutputStreamByURL(String strURL, String strBaseURL)
                                 throws MalformedURLException, IOException
  {
    super(openOutput(getUrl(strBaseURL, strURL)));
  }
  
  public OutputStreamByURL(String strURL, String strBaseURL, String strCharset)
                        throws MalformedURLException,
                               IOException
  {
    super(openOutput(getUrl(strBaseURL, strURL)), strCharset);
  }
  
  public OutputStreamByURL(URL url) throws IOException
  {
    super(openOutput(url));
  }
  
  /**
   * Output must be enabled on the connection before getOutputStream is called.
   */
  private static java.io.OutputStream openOutput(URL url) throws IOException
  {
    URLConnection conn = url.openConnection();
    conn.setDoOutput(true);
    return conn.getOutputStream();
  }
  
  /**
   * Resolves strUrl against contextUrl by URI rules, so a base ending in dir/a.xml with "b.xml"
   * gives dir/b.xml; toURL throws IllegalArgumentException for a result that is not absolute, and
   * that is caught here too.
   */
  private static URL getUrl(String contextUrl, String strUrl) throws MalformedURLException
  {
    try {
      return new URI(contextUrl).resolve(strUrl).toURL();
    } catch (URISyntaxException | IllegalArgumentException e) {
      throw new MalformedURLException(e.toString());
    }
  }
  private static URL getUrl(String strURL) throws MalformedURLException {
    try {
      return new URI(strURL).toURL();
    } catch (URISyntaxException | IllegalArgumentException e) {
      throw new MalformedURLException(e.toString());
    }
  }
}
