/*
 * Keeps the HTTP, HTTPS, FTP and SFTP proxy records in static fields loaded from an XML resource
 * through ResourceManager. Every getter first calls checkFile, which rereads the resource when its
 * last-modified time is newer than that of the last successful read or write. readFile replaces
 * the record for each recognized child of the ASProxies root. Setters change memory only;
 * writeFile persists the HTTP and HTTPS records with encrypted passwords.
 */
package com.pelvonia.asteria.util.network;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.NullLogger;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProxyManager {

   /**
    * One proxy entry; the no-argument constructor used for the defaults leaves every string null
    * and the port 0.
    */
   public static class ProxyInfo {
      public String proxyHost;
      public int proxyPort;
      public String proxyRealm;
      public String proxyUser;
      public String proxyPassword;
      public String proxyProxyType;

      /**
       * DOM getAttribute yields an empty string for a missing attribute, so absent attributes
       * become "" and a missing port leaves 0. A non-numeric port throws NumberFormatException,
       * which readFile catches and logs.
       */
      private ProxyInfo(Element elem) throws Exception {
         if (elem != null) {
            this.proxyHost = elem.getAttribute("hostname");
            String portStr = elem.getAttribute("port");
            if (portStr != null && portStr.length() > 0)
               this.proxyPort = Integer.parseInt(portStr);

            this.proxyRealm = elem.getAttribute("authRealm");
            this.proxyUser = elem.getAttribute("authUsername");
            this.proxyPassword = elem.getAttribute("authPassword");
            // The password is decrypted with the element name as second argument, and toElement
            // encrypts with the tag it writes under. A record must therefore be read back under
            // the same tag it was written with.
            if (this.proxyPassword != null && this.proxyPassword.length() > 0)
               this.proxyPassword = Encrypt.decryptText(this.proxyPassword, elem.getNodeName());

            this.proxyProxyType = elem.getAttribute("proxyType");
         }
      }

      public ProxyInfo(String proxyHost, int proxyPort, String proxyRealm, String proxyUser, String proxyPassword) {
         this.proxyHost = proxyHost;
         this.proxyPort = proxyPort;
         this.proxyRealm = proxyRealm;
         this.proxyUser = proxyUser;
         this.proxyPassword = proxyPassword;
      }

      private Element toElement(Element parent, String tag) throws Exception {
         Element me = parent.getOwnerDocument().createElement(tag);

         if (proxyHost != null)
            me.setAttribute("hostname", proxyHost);
         // A port of 0 counts as unset and is not written.
         if (proxyPort != 0)
            me.setAttribute("port", Integer.toString(proxyPort));
         if (proxyRealm != null)
            me.setAttribute("authRealm", proxyRealm);
         if (proxyUser != null)
            me.setAttribute("authUsername", proxyUser);
         if (proxyPassword != null)
            me.setAttribute("authPassword", Encrypt.encryptText(proxyPassword, tag));

         return me;
      }

      private ProxyInfo() {}
   }

   private ProxyManager() {
   }

   public synchronized static void init() {
      readFile();
   }

   private static void checkFile() {
      long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
      // timestamp starts at 0 and changes only after a successful read or write. After a failed
      // read, each getter call therefore tries again while the resource's time stays above it.
      if (lastModified > timestamp)
         readFile();
   }

   private static void readFile() {
      try {
         Document doc = ResourceManager.getInstance().getResourceDocument(CONF_RESOURCE_NAME);
         Element root = doc.getDocumentElement();
         // A root other than ASProxies ends the read in the generic catch with a logged warning,
         // before any record is touched.
         if (!root.getNodeName().equals(ROOT_TAG))
            throw new Exception();

         // Records whose element is absent keep their previous value, so removing an element from
         // the resource does not clear a record loaded earlier.
         for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
               if (node.getNodeName().equals(HTTP_PROXY_TAG)) {
                  httpProxy = new ProxyInfo((Element)node);
               } else if (node.getNodeName().equals(HTTPS_PROXY_TAG)) {
                  httpsProxy = new ProxyInfo((Element)node);
               } else if (node.getNodeName().equals(FTP_PROXY_TAG)) {
                  ftpProxy = new ProxyInfo((Element)node);
               } else if (node.getNodeName().equals(SFTP_PROXY_TAG)) {
                  sftpProxy = new ProxyInfo((Element)node);
               }
            }
         }

         timestamp = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
      } catch (ResourceNotFoundException e) {
         // 아무 것도 하지 않는다! 파일이 없는 것은 존재하지 않음으로 처리한다.
      } catch (Exception e) {
         // Warnings go to the logger given to setLogger; with a null logger they are dropped.
         if (logger != null && !(e instanceof FileNotFoundException))
            logger.warn("Could not read proxy configuration: " + e.getMessage());
      }
   }

   private static void writeRecord(Element parent, String tag, ProxyInfo record) throws Exception {
      parent.appendChild(record.toElement(parent, tag));
   }

   /**
    * Only non-null HTTP and HTTPS records are written.
    */
   public synchronized static void writeFile() throws Exception {
      Document doc = DOMUtil.newInstance().createDocument();
      Element root = doc.createElement(ROOT_TAG);

      if (httpProxy != null)
         writeRecord(root, HTTP_PROXY_TAG, httpProxy);
      if (httpsProxy != null)
         writeRecord(root, HTTPS_PROXY_TAG, httpsProxy);

      doc.appendChild(root);

      ResourceManager.getInstance().writeToDeployFile(CONF_RESOURCE_NAME, doc);

      // Recording the new time keeps checkFile from rereading the file just written.
      timestamp = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
   }

   public synchronized static ProxyInfo getHttpProxy() {
      checkFile();
      return httpProxy;
   }

   /**
    * Changes memory only; writeFile must be called to persist. A null here makes getHttpProxy
    * return null until a reread of a resource with an HTTPProxy element replaces it.
    */
   public synchronized static void setHttpProxy(ProxyInfo httpProxy) {
      ProxyManager.httpProxy = httpProxy;
   }

   public synchronized static ProxyInfo getHttpsProxy() {
      checkFile();
      return httpsProxy;
   }

   public synchronized static void setHttpsProxy(ProxyInfo httpsProxy) {
      ProxyManager.httpsProxy = httpsProxy;
   }

   public synchronized static ProxyInfo getFtpProxy() {
      checkFile();
      return ftpProxy;
   }

   public synchronized static ProxyInfo getSftpProxy() {
      checkFile();
      return sftpProxy;
   }

   public synchronized static ILogger getLogger() {
      return logger;
   }

   public synchronized static void setLogger(ILogger logger) {
      ProxyManager.logger = logger;
   }


   private static ILogger  logger = NullLogger.getInstance();

   /**
    * Defaults are empty records rather than null, so getters return a record with a null host
    * until the resource supplies one.
    */
   private static ProxyInfo httpProxy = new ProxyInfo();
   private static ProxyInfo httpsProxy = new ProxyInfo();
   private static ProxyInfo ftpProxy = new ProxyInfo();
   private static ProxyInfo sftpProxy = new ProxyInfo();

   private static final String CONF_RESOURCE_NAME = "FLOW_CONF_ASPROXIES_XCONF";

   private static final String ROOT_TAG = "ASProxies";
   private static final String HTTP_PROXY_TAG = "HTTPProxy";
   private static final String HTTPS_PROXY_TAG = "HTTPSProxy";
   private static final String FTP_PROXY_TAG = "FTPProxy";
   private static final String SFTP_PROXY_TAG = "SFTPProxy";

   private static final String HOSTNAME_ATTR = "hostname";
   private static final String PORT_ATTR = "port";
   private static final String REALM_ATTR = "authRealm";
   private static final String USERNAME_ATTR = "authUsername";
   private static final String PASSWORD_ATTR = "authPassword";

   private static final String PROXY_TYPE_ATTR = "proxyType";

   private static long timestamp = 0;

}
