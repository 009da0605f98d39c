/*
 * Keystore reader that fetches keystore bytes with an HTTP GET. Unlike FileReader, it opens
 * nothing when built: KeyStoreReader.getInputStream calls initInputStream on first use, which
 * connects and stores the response stream.
 */
package com.pelvonia.asteria.security.cert.reader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpReader extends KeyStoreReader {

  private URL _url = null;

  public HttpReader(String url) throws MalformedURLException {
    try {
      _url = new URI(url).toURL();
    } catch(URISyntaxException|IllegalArgumentException e){
      // URI syntax errors and IllegalArgumentException, such as a relative URI rejected by toURL,
      // are reported as MalformedURLException. A null cause message becomes an empty string.
      throw new MalformedURLException(String.format("URISyntaxException: %s", e.getMessage()!=null?e.getMessage():""));
    }
  }

  public HttpReader(URL url){
    _url = url;
  }

  @Override
  protected void initInputStream() throws CertificateReadException, FileNotFoundException {
    try {
      HttpURLConnection conn = (HttpURLConnection)_url.openConnection();
      conn.setRequestMethod("GET");
      // Requesting the stream sends the request. FileNotFoundException, which HttpURLConnection
      // raises for a not-found response, passes through unchanged, as it does for files. Other I/O
      // errors are wrapped with the URL as parameter.
      setInputStream(conn.getInputStream());
    } catch(FileNotFoundException e){
      throw e;
    } catch(IOException e){
      throw new CertificateReadException(2002, _url.toString(), e);
    }
  }
  public static void main(String[] args) throws Exception {
  }
}
