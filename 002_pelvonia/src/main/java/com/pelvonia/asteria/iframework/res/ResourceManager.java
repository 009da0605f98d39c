/*
 * A single shared ResourceManager resolves named resources, by reference ID or by file name,
 * through a ResourceCSV registry to ResourceFile entries. It reads them as streams, DOM documents
 * or Velocity templates, and writes XML, properties or text back to their deploy files. Reads try
 * the deployed file under the data directory first, then the archive copy; locale-specific
 * candidates come before locale-free ones. Every deploy path is computed at call time from
 * _dataDir, so a resetDataDir call affects all later lookups. The by-file-name variants fall back
 * to fixed subdirectories of the data directory when the registry has no entry.
 */
package com.pelvonia.asteria.iframework.res;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.monitor.MailSendInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * リソースファイルを格納しているディレクトリを管理する.<br>
 */
public class ResourceManager {

    /**
     * The XML file encoding.
     */
    private static final String RESOURCE_DEFAULT_ENCODING = "UTF-8";

    /**
     * サードパーティ用のamxファイルの出力先サブディレクトリ.<br>
     * その他のファイルの出力先サブディレクトリ.<br>
     */
    private static final String THIRD_PARTY_AMX_FILE_PATH = "system/conf/amx/";
    /**
     * Prefix used by addFilePathBySuffix for every file name that does not end in ".amx", so
     * "a.xconf" maps to "system/conf/a.xconf" under the data directory.
     */
    private static final String THIRD_PARTY_CONF_FILE_PATH = "system/conf/";

    /**
     * Holder class: the JVM initialises it on first access, so the single instance is built
     * exactly once, on the first getInstance or resetDataDir call.
     */
    private static class OneInstance {
      static final ResourceManager _instance =
        new ResourceManager(new File(PathManager.getDataDirPath()));

      /**
       * Only the data directory field is swapped on the existing instance; _resourceCsv is not
       * rebuilt, so registry lookups are unchanged after a reset.
       */
      static void resetDataDir(File dataDir) {
        _instance._dataDir = dataDir;
      }
    }

    /**
     * Built once by the holder with the PathManager data directory; the registry is loaded here
     * and never again.
     */
    private ResourceManager(File dataDir) {
      _dataDir = dataDir;
      readCSV();
    }

    /**
     * Root for all deploy files; most methods read it through getDataDir, while the by-file-name
     * fallbacks read it directly.
     */
    private File _dataDir;

    /**
     * Registry used to map reference IDs and file names to ResourceFile entries; a null result
     * from it becomes ResourceNotFoundException.
     */
    private ResourceCSV _resourceCsv;

    private void readCSV() {
      _resourceCsv = new ResourceCSV();
    }

    /**
     * {@link ResourceManager}のインスタンスを返す.<br>
     *
     * @return {@link ResourceManager}のインスタンス
     */
    public static ResourceManager getInstance() {
      // Referencing OneInstance here is what triggers its lazy initialisation.
      return OneInstance._instance;
    }

    /**
     * {@link ResourceManager}のインスタンス内にあるデータディレクトリを再設定する.<br>
     *
     * 本メソッドは再設定されたデータディレクトリを持つ{@link ResourceManager}のインスタンスを返すが<br>
     * インスタンス自体を変更するものではないことに注意.<br>
     *
     * @param dataDir
     *        {@link ResourceManager}のデータディレクトリ
     * @return データディレクトリ再設定後の{@link ResourceManager}のインスタンス
     */
    public static ResourceManager resetDataDir(File dataDir) {
        // Triggers holder initialisation first if needed, so the constructor runs with the
        // PathManager directory, which is then overwritten.
        OneInstance.resetDataDir(dataDir);
        return getInstance();
    }

    /**
     * データディレクトリを返す.<br>
     *
     * @return データディレクトリ
     */
    public File getDataDir() {
        return _dataDir;
    }

    /**
     * Each call returns a new AmxManager bound to this shared instance.
     */
    public AmxManager getAmxManager() {
        return new AmxManager(this);
    }

    /**
     * A deploy-file time of 0 means the file is absent or null, so only then is the archive entry
     * time read; a failure there leaves the result at 0.
     */
    public long getLastModified(ResourceFile resourceFile) {
      long lastModified = 0;

      File file = getDeployFile(resourceFile);
      lastModified = getLastModified(file);
      if (lastModified == 0) {
        try {
          lastModified = getLastModifiedArchiveFile(resourceFile);
        } catch (ResourceException ex) {
          // アーカイブファイル無しで且つデプロイファイル無しなので0が返る
        }
      }
      return lastModified;
    }
    
    private long getLastModifiedArchiveFile(ResourceFile resourceFile) throws ResourceException {
      return getLastModifiedFromResourceFile(resourceFile);
    }

    /**
     * Passes a null locale, so the locale-free deploy file is resolved.
     */
    public File getDeployFile(ResourceFile resourceFile) {
      return getDeployFile(resourceFile, null);
    }
    
    public File getDeployFile(ResourceFile resourceFile, Locale locale) {
      return resourceFile.getDeployFile(getDataDir(), locale);
    }

    /**
     * Uses the locale-free stream; getDocument closes it after parsing.
     */
    public Document getResourceDocument(ResourceFile resourceFile, EntityResolver resolver,
      boolean expandEntityReference)
      throws ResourceNotFoundException, ResourceException {

        return getDocument(getResourceStream(resourceFile), resolver, expandEntityReference);
    }

    /**
     * Public entry to the private ResourceFile stream lookup; the caller owns the returned stream
     * and must close it.
     */
    public InputStream getResourceStrem(ResourceFile resourceFile, Locale locale)
    throws ResourceNotFoundException{
      return getResourceStream(resourceFile, locale);
    }

    public InputStream getResourceStrem(ResourceFile resourceFile)
    throws ResourceNotFoundException{
      return getResourceStrem(resourceFile, null);
    }

    /**
     * Parent directories are created before saving; an IOException from the save is wrapped in
     * ResourceException.
     */
    public void writeToDeployFile(ResourceFile resourceFile, Document document)
    throws ResourceException {
        File deployFile = getDeployFile(resourceFile);
        createDeployFileDirs(deployFile);
        try {
            DOMUtil.saveToFile(document, deployFile, true);
        } catch (IOException toIgnore) {
            throw new ResourceException(toIgnore);
        }
    }
  
    /**
     * FileOutputStream truncates any existing file, and try-with-resources closes it even when
     * store fails.
     */
    public void writeToDeployFile(ResourceFile resourceFile, Properties properties, String comments)
    throws ResourceException {
        File deployFile = getDeployFile(resourceFile);
        createDeployFileDirs(deployFile);
      try (FileOutputStream stream = new FileOutputStream(deployFile);) {
        properties.store(stream, comments);
      } catch (IOException ex) {
        throw new ResourceException(ex);
      }
    }

    /**
     * 対象となるハンドラーやリソースの変更日を取得する.<br>
     * <br>
     * <ol>
     * <li>指定されたハンドラーやリソースのデプロイされたファイルの変更日を取得する。</li>
     * <li>存在しない場合はアーカイブファイルの変更日を取得する。</li>
     * <li>どれも存在しない場合は0を返す。</li>
     * </ol>
     *
     * @param reference
     *        ハンドラーなどのID
     * @return 変更日
     */
    public long getLastModified(String reference) {

        // Same deploy-then-archive order as the ResourceFile overload, but the entry is looked up
        // by reference first; the outer catch turns a failed lookup into 0.
        long lastModified = 0;
        try {
            File f = getDeployFile(reference);
            lastModified = getLastModified(f);
            if (lastModified == 0) {
                try {
                    lastModified = getLastModifiedArchiveFile(reference);
                } catch (ResourceException ex) {
                    // アーカイブファイル無しで且つデプロイファイル無しなので0が返る
                }
            }
        } catch (ResourceException ex) {
            // リソースが見つからない場合は0を返す
        }
        return lastModified;
    }

    /**
     * 対象となるハンドラーやリソースの変更日を取得する(products用).<br>
     *
     * <p><b> &lt;処理仕様&gt; </b></p>
     * <ol>
     * <li>指定されたハンドラ・リソースのデプロイされたファイルの変更日を取得する.</li>
     * <li>存在しない場合は、アーカイブファイルの変更日を取得する.</li>
     * <li>どれも存在しない場合は 0を返す.</li>
     * </ol>
     *
     * @param fileName
     *        ファイル名
     * @return 変更日
     */
    public long getLastModifiedByFileName(String fileName) {
      // Identical to getLastModified(String) except that the registry is searched by file name.
      long lastModified = 0L;
      try {
        File file = getDeployFileByFileName(fileName);
        lastModified = getLastModified(file);
        if (lastModified == 0L) {
          try {
            lastModified = getLastModifiedArchiveFileByFileName(fileName);
          } catch (ResourceException ex) {
            // アーカイブファイル無しで且つデプロイファイル無しなので0が返る
          }
        }
      } catch (ResourceException ex) {
        // リソースが見つからない場合は0のまま
      }
      return lastModified;
    }

    /**
     * Returns 0 for a null or missing file; callers treat 0 as meaning no deploy file.
     */
    private long getLastModified(File f) {
      if ((f != null) && f.exists()) {
        return f.lastModified();
      }
      return 0;
    }

    /**
     * getLastModifiedで使用するユーティリティ.<br>
     *
     * @param reference
     *        ハンドラーなどのID
     */
    private long getLastModifiedArchiveFile(String reference)
    throws ResourceNotFoundException, ResourceException {

      // Throws ResourceNotFoundException for an unregistered reference before any archive is
      // touched.
      ResourceFile resourceFile = getResourceFile(reference);
      return getLastModifiedFromResourceFile(resourceFile);
      }

    /**
     * {@link #getLastModifiedByFileName(String fileName)}で使用するユーティリティ.<br>
     *
     * @param fileName
     *        ファイル名(products用)
     * @return ZipEntryから取得した変更日（long値）
     */
    private long getLastModifiedArchiveFileByFileName(String fileName)
    throws ResourceNotFoundException, ResourceException {
      
      ResourceFile resourceFile = getResourceFileByFileName(fileName);
      return getLastModifiedFromResourceFile(resourceFile);
    }

    /**
     * Only URLs containing "!" are handled. The text between "jar:file:" and "!" is opened as the
     * archive, and the text after "!/" is the entry name. Example: "jar:file:/x/r.jar!/a/b.amx"
     * gives archive "/x/r.jar" and entry "a/b.amx". A null URL, or one without "!" after position
     * 0, throws ResourceException.
     */
    private long getLastModifiedFromResourceFile(ResourceFile resourceFile)
    throws ResourceException {
      // A null locale is passed, so the archive lookup never uses a locale-specific entry.
      URL url = resourceFile.getArchiveUrl(null);
      if (url == null) {
        throw new ResourceException("resource not exist.");
      }

      String urlString = url.toString();
      int position = urlString.indexOf("!");

      if (position > 0) {
        // Assumes the URL starts with exactly "jar:file:" (9 characters); that prefix is cut off
        // without being checked.
        String jarfile = urlString.substring("jar:file:".length(), position);
        // Skips the two characters "!/", so "…jar!/a/b.amx" yields "a/b.amx".
        String path = urlString.substring(position + "!".length() + "/".length());

        // A literal "+" is escaped before decoding because URLDecoder turns "+" into a space:
        // "/x/a+b.jar" becomes "/x/a%2Bb.jar" and decodes back to "/x/a+b.jar", while "%20" still
        // decodes to a space.
        try (ZipFile zip = new ZipFile(URLDecoder.decode(jarfile.replace("+", "%2B"), "UTF-8"));){
          ZipEntry entry = zip.getEntry(path);
          // The entry's stored modification time, converted to epoch milliseconds to match
          // File.lastModified in the callers.
          return entry.getLastModifiedTime().toMillis();
        } catch (IOException ex) {
          throw new ResourceException(ex);
        }
      } else {
        throw new ResourceException(urlString);
      }
    }

  /**
   * Turns a null registry result into ResourceNotFoundException carrying the reference as its
   * message.
   */
  private ResourceFile getResourceFile(String reference) throws ResourceNotFoundException {

    ResourceFile resourceFile = _resourceCsv.getFromName(reference);

    if (resourceFile == null) {
      throw new ResourceNotFoundException(reference);
    }

    return resourceFile;
  }

  /**
   * Same contract as getResourceFile, but keyed by file name.
   */
  private ResourceFile getResourceFileByFileName(String fileName)
  throws ResourceNotFoundException {
    ResourceFile resourceFile = _resourceCsv.getFromFileName(fileName);

    if (resourceFile == null) {
      throw new ResourceNotFoundException(fileName);
    }

    return resourceFile;
  }

    /**
     * Returns only the last path element of the deploy file, not its directories.
     */
    public String getDeployFileName(String reference) throws ResourceNotFoundException {
      return getDeployFile(reference).getName();
    }

    /**
     * For an unregistered reference, the reference itself is returned, so the result is never null
     * here.
     */
    public String getDeployFileNameForExceptionMessage(String reference) {
      try {
        return this.getDeployFileName(reference);
      }catch (ResourceNotFoundException e) {
        //例外メッセージ用のデプロイファイルファイル名取得なのでID名を返す
        return reference;
      }
    }

    /**
     * Uses the one-argument ResourceFile.getDeployFile, so no locale is involved.
     */
    public File getDeployFile(String reference) throws ResourceNotFoundException {
      ResourceFile resourceFile = getResourceFile(reference);
      File deployFile = resourceFile.getDeployFile(getDataDir());

      return deployFile;
      }

    /**
     * ファイル名からデプロイファイルを取得する.
     *
     * @param fileName
     *        ファイル名(products用)
     * @return デプロイファイル
     * @throws ResourceNotFoundException
     *         リソースが見つからない場合
     */
    public File getDeployFileByFileName(String fileName)
    throws ResourceNotFoundException {
      // Unlike getDeployFileByFileName's callers, this throws rather than falling back to the
      // third-party paths.
      ResourceFile resourceFile = getResourceFileByFileName(fileName);
      File deployFile = resourceFile.getDeployFile(getDataDir());

      return deployFile;
    }

    /**
     * 対象となるハンドラーやリソースのInputStreamを取得する.<br>
     *
     * @param reference
     *        ハンドラーなどのID
     * @param locale
     *        ロケール
     * @return デプロイ済ファイルのInputStream
     * (無い場合はアーカイブファイルのInputStreamを返す)
     * @throws ResourceNotFoundException
     *         リソースが見つからない場合
     */
    public InputStream getResourceStream(String reference, Locale locale)
        throws ResourceNotFoundException {

      // Looks up the registry entry, then applies the deploy/archive and locale fallback of the
      // private overload.
      ResourceFile resourceFile = getResourceFile(reference);
      return getResourceStream(resourceFile, locale);
    }

    public InputStream getResourceStream(String reference)
        throws ResourceNotFoundException {

      // With a null locale, the private overload makes only its two locale-free attempts.
      return getResourceStream(reference, null);
    }

    /**
     * 対象となるハンドラー・リソースのInputStreamを取得する(products用).<br>
     *
     * 処理仕様.<br>
     * 1. 指定されたハンドラー・リソースの1つのファイルのInputStreamを取得する.<br>
     * 2. ハンドラー等に対応するファイルが見つからない場合は,
     * データディレクトリ配下に配置されたファイルを取得する.<br>
     *
     *
     * @param fileName
     *        ファイル名
     * @return 1つのInputStream
     * @throws ResourceNotFoundException
     *         処理失敗時
     */
    public InputStream getResourceStreamByFileName(String fileName) throws ResourceNotFoundException {
      return getResourceStreamByFileName(fileName, null);
    }

    /**
     * If the lookup or stream fails with ResourceException, the file is opened directly under the
     * data directory: "x.amx" resolves to system/conf/amx/x.amx and "y.xconf" to
     * system/conf/y.xconf.
     */
    public InputStream getResourceStreamByFileName(String fileName, Locale locale)
    throws ResourceNotFoundException {

      try {
        ResourceFile resourceFile = getResourceFileByFileName(fileName);
        return getResourceStream( resourceFile, locale);
      } catch (ResourceException ex) {
        File file = new File(_dataDir, addFilePathBySuffix(fileName));
        try {
          return new FileInputStream(file);
        } catch (FileNotFoundException ex2) {
          throw new ResourceNotFoundException(ex2);
        }
      }
    }

    /**
     * The suffix test is case-sensitive, so "X.AMX" goes to the general conf directory.
     */
    private String addFilePathBySuffix(String fileName) {
      if (fileName.endsWith(ResourceFileSuffix.AMX.getValue())) {
        return THIRD_PARTY_AMX_FILE_PATH + fileName;
      } else {
        return THIRD_PARTY_CONF_FILE_PATH + fileName;
      }
    }

    private InputStream getResourceStream(ResourceFile resourceFile)
    throws ResourceNotFoundException {
      return getResourceStream(resourceFile, null );
    }

    /**
     * ResourceFileを使用して指定したロケールのリソースストリームを取得する.<br>
     * <br>
     * 取得したいロケールを指定してリソースストリームを<br>
     * 取得するためのオーバーロードメソッド.<br>
     *
     * @param resourceFile
     *        リソースファイル
     * @param locale
     *        リソース取得ロケール
     * @return 対象ファイルのストリーム
     * @throws ResourceNotFoundException
     *         処理失敗時
     */
    private InputStream getResourceStream(ResourceFile resourceFile, Locale locale)
    throws ResourceNotFoundException {
      // Lookup order: deploy file for the locale, archive for the locale, then, only when a locale
      // was given, the locale-free deploy file and archive; with locale ja and only a default
      // deploy file present, the third step returns it.
      InputStream is = resourceFile.getDeployFileStream(getDataDir(), locale);
      if (is == null) {
        is = resourceFile.getArchiveFileStream(locale);
        if ((is == null) && (locale != null) ) {
          is = resourceFile.getDeployFileStream(getDataDir(), null);
          if (is == null) {
            is = resourceFile.getArchiveFileStream(null);
          }
        }
      }

      // Reached only when every attempted candidate returned null; the message is the resource's
      // file name.
      if (is == null) {
          throw new ResourceNotFoundException(resourceFile.getFileName());
      }
      return is;
    }

    /**
     * 対象となるハンドラーやリソースのDocumentを取得する.<br>
     *
     * @param fileName
     *        ファイル名
     * @return Document
     */
    public Document getResourceDocumentByFileName(String fileName) throws ResourceNotFoundException, ResourceException {
      // Passes no resolver and disables entity-reference expansion.
      return getResourceDocumentByFileName(fileName, null, false);
    }

    public Document getResourceDocumentByFileName(String fileName, EntityResolver resolver, boolean expandEntityReference)
    throws ResourceNotFoundException, ResourceException {

      // The locale is null, so the data-directory fallback still applies; getDocument closes the
      // stream.
      InputStream is = getResourceStreamByFileName(fileName, null);

      return getDocument(is, resolver, expandEntityReference);
    }

    public Document getResourceDocument(String reference)
    throws ResourceNotFoundException, ResourceException {

      // Defaults to no resolver and no entity-reference expansion.
      return getResourceDocument(reference, null, false);
    }

    /**
     * 対象となるハンドラーやリソースのDocumentを取得する.<br>
     *
     * @param reference
     *        ハンドラーなどのID
     * @param resolver
     *        XML取得に使用するEntityResolver
     * @param expandEntityReference
     *        ENTITY_REFERENCE_NODEを展開して返すかどうか。
     *        trueの場合、ENTITY_REFERENCE_NODEを展開して返す。
     *        falseの場合、ENTITY_REFERENCE_NODEを展開せずに返す。
     * @return Document
     */
    public Document getResourceDocument(String reference, EntityResolver resolver,
        boolean expandEntityReference)
        throws ResourceNotFoundException, ResourceException {

      // Uses the locale-free lookup order; the stream is closed inside getDocument.
      InputStream is = getResourceStream(reference, null);
      return getDocument(is, resolver, expandEntityReference);
      }

    /**
     * InputStream からDocument取得
     *
     * @param is
     *        InputStream
     * @param resolver
     *        XML取得に使用するEntityResolver
     * @param expandEntityReference
     *        ENTITY_REFERENCE_NODEを展開して返すかどうか。
     *        trueの場合、ENTITY_REFERENCE_NODEを展開して返す。
     *        falseの場合、ENTITY_REFERENCE_NODEを展開せずに返す。
     * @return 該当Document
     */
    private Document getDocument(InputStream is, EntityResolver resolver, boolean expandEntityReference)
        throws ResourceException {
      // The input stream is always closed in finally, even after a parse failure; if close fails,
      // its ResourceException replaces any exception from the parse.
      Document document;
      try {
        DOMUtil domUtil = DOMUtil.newInstance();
        // The resolver is set only when given, so otherwise DOMUtil's own default resolution
        // applies.
        if (resolver != null) {
          domUtil.setEntityResolver(resolver);
        }
        domUtil.setExpandEntityReferences(expandEntityReference);
        document = domUtil.parse(is);
      } catch (IOException | ProcessorException toIgnore) {
        throw new ResourceException(toIgnore);
      } finally {
        try {
          is.close();
        } catch (IOException toIgnore) {
          throw new ResourceException(toIgnore);
        }
      }

      return document;
      }

    /**
     * 対象となるメール情報テンプレートのTemplateを取得する.<br>
     *
     * @param msinfo
     *        メール送信情報
     * @param velocityEngine
     *        VelocityEngine
     * @return Template
     */
    public Template getVelocityTemplate(MailSendInfo msinfo,
    VelocityEngine velocityEngine) throws ResourceNotFoundException {
        // Takes the template reference and encoding from the mail send info.
        return getVelocityTemplate(
            msinfo.getTemplate(),
            msinfo.getTemplateEncoding(),
            velocityEngine);
    }

    /**
     * Tries four paths in order: deploy and archive for the JVM default locale, then deploy and
     * archive without a locale; the first that Velocity loads is returned.
     */
    public Template getVelocityTemplate(String templateName, String templateEncoding,
    VelocityEngine velocityEngine) throws ResourceNotFoundException{
      Template template = null;

      // The template name is a registry reference, so an unregistered name throws here before
      // Velocity is asked.
      ResourceFile resourceFile = getResourceFile(templateName);
      String templatePath = null;
      templatePath = resourceFile.getDeployPath(Locale.getDefault());
      template = getVelocityTemplate(velocityEngine, templatePath, templateEncoding);
      if ( template != null ){
        return template;
      }
      templatePath = resourceFile.getArchivePath(Locale.getDefault());
      template = getVelocityTemplate(velocityEngine, templatePath, templateEncoding);
      if ( template != null ){
        return template;
      }
      templatePath = resourceFile.getDeployPath(null);
      template = getVelocityTemplate(velocityEngine, templatePath, templateEncoding);
      if ( template != null ){
        return template;
      }
      templatePath = resourceFile.getArchivePath(null);
      template = getVelocityTemplate(velocityEngine, templatePath, templateEncoding);
      if ( template != null ){
        return template;
      }

      // テンプレートが見つからなければ例外
      throw new ResourceNotFoundException(templateName);
    }


    /**
     * Any exception from Velocity becomes null, so a template that fails to parse is treated like
     * a missing one and the next candidate is tried.
     */
    private Template getVelocityTemplate(VelocityEngine velocityEngine, String templatePath,
    String encoding){

      try {
        Template template = velocityEngine.getTemplate(templatePath, encoding);
        return template;
      } catch (Exception ex) {
        return null;
      }

    }

    /**
     * 対象となる情報をファイルに出力する.<br>
     *
     * XMLファイル出力の際は格納するファイルの保存領域を作成する.
     *
     * @param reference
     *        ハンドラーなどのID
     * @param document
     *        XML
     */
    public void writeToDeployFile(String reference, Document document)
    throws ResourceNotFoundException, ResourceException {
        // Unlike the by-file-name writers, an unregistered reference throws instead of falling
        // back to a default path.
        File deployFile = getDeployFile(reference);
        createDeployFileDirs(deployFile);
        try {
            DOMUtil.saveToFile(document, deployFile, true);
        } catch (IOException toIgnore) {
            throw new ResourceException(toIgnore);
        }
    }

    /**
     * (products用)対象となる情報をファイルに出力する.<br>
     *
     * (リソースが登録されている場合はそのデプロイファイルに出力し,
     *  登録されていない場合はデータディレクトリ配下に出力する.)
     *
     * @param fileName
     *        filename
     * @param document
     *        XML
     */
    public void writeToDeployFileByFileName(String fileName, Document document) throws ResourceException {
      // A registered file name writes to its deploy file; otherwise the target is the suffix-based
      // path under the data directory.
      File deployFile;
      try {
        deployFile = getDeployFileByFileName(fileName);
      } catch (ResourceNotFoundException ex) {
        deployFile = new File(_dataDir, addFilePathBySuffix(fileName));
      }
      createDeployFileDirs(deployFile);
      try {
        DOMUtil.saveToFile(document, deployFile, true);
      } catch (IOException toIgnore) {
        throw new ResourceException(toIgnore);
      }
    }

    /**
     * (products用)対象となる情報を指定ファイル名でファイルに出力する.<br>
     * @param fileName
     *          ファイル名
     * @param properties
     *          プロパティ
     * @param comments
     *          コメント
     * @throws ResourceException
     *          出力失敗時
     */
    public void writeToDeployFileByFileName(String fileName, Properties properties, String comments)
    throws ResourceException {
      // Same target choice as the Document writer; an existing file is truncated before the
      // properties are stored.
      File deployFile;
      try {
        deployFile = getDeployFileByFileName(fileName);
      } catch (ResourceNotFoundException ex) {
        deployFile = new File(_dataDir, addFilePathBySuffix(fileName));
      }
      createDeployFileDirs(deployFile);
      try (FileOutputStream stream = new FileOutputStream(deployFile);) {
        properties.store(stream, comments);
      } catch (IOException toIgnore) {
        throw new ResourceException(toIgnore);
      }
    }

    /**
     * (products用)文字列データをUTF-8で指定ファイル名のファイルに出力する.<br>
     *
     * @param fileName
     *          ファイル名
     * @param data
     *          出力するデータ
     */
    public void writeToDeployFileByFileName(String fileName, String data) throws ResourceException {

      // Same target choice; the string is encoded as UTF-8 bytes and replaces the file's contents.
      File deployFile;
      try {
        deployFile = getDeployFileByFileName(fileName);
      } catch (ResourceNotFoundException ex) {
        deployFile = new File(_dataDir, addFilePathBySuffix(fileName));
      }
      createDeployFileDirs(deployFile);
      try(FileOutputStream stream = new FileOutputStream(deployFile);) {
        stream.write(data.getBytes("UTF-8"));
      } catch (IOException toIgnore) {
        throw new ResourceException(toIgnore);
      }
    }

    /**
     * properties形式でXMLファイルに出力する.<br>
     *
     * @param reference
     *          ハンドラーなどのID
     * @param properties
     *          プロパティ
     * @param comments
     *          コメント
     * @param encoding
     *          エンコード(nullの場合はUTF-8)
     */
    public void writeXmlToDeployFile(String reference, Properties properties,
    String comments, String encoding ) 
    throws ResourceNotFoundException, ResourceException {

      // Target resolution and directory creation happen before the stream opens, so a lookup
      // failure leaves the file untouched.
      File deployFile = getDeployFile(reference);
      createDeployFileDirs(deployFile);
      try (FileOutputStream stream = new FileOutputStream(deployFile);) {
        // A null encoding becomes UTF-8 before storeToXML writes the XML properties format.
        if (encoding == null) {
          encoding = RESOURCE_DEFAULT_ENCODING;
        }
        properties.storeToXML(stream, comments, encoding);
      } catch (IOException toIgnore) {
        throw new ResourceException(toIgnore);
      }
    }

    /**
     * 対象となる情報を出力するファイルの保存領域を作成する.<br>
     *
     *
     * <p><b> &lt;処理仕様&gt; </b></p>
     * <ol>
     * <li>対象となるファイルが存在する場合は、保存領域を作成せずに処理返る.</li>
     * <li>対象となるファイルの親ディレクトリが存在しない場合は、保存領域を作成する.</li>
     * <li>保存領域が作成できなかった場合は例外をスローする.</li>
     * </ol>
     *
     * @param deployFile
     *          出力先ファイル
     * @throws ResourceException
     *          保存領域の作成失敗時
     */
    private void createDeployFileDirs(File deployFile) throws ResourceException {

      // Does nothing when the file already exists; a false result from mkdirs becomes
      // ResourceException with the absolute path.
      if (deployFile.exists() == false) {
        File dir = deployFile.getParentFile();
        if (dir.exists() == false) {
          if (!dir.mkdirs()) {
            throw new ResourceException("Failed to create directories for a deploy file : "
                + deployFile.getAbsolutePath());
          }
        }
      }
    }

    /**
     * リソースファイルのサフィックス.
     *
     */
    enum ResourceFileSuffix {
      /**
       * The value strings are matched against file names by addFilePathBySuffix and passed to the
       * registry by getFileList.
       */
      AMX(".amx"),
      IFX(".ifx"),
      XCONF(".xconf"),
      XMSG(".xmsg"),
      SOAP(".soap");

      private String _value;

      private ResourceFileSuffix(String suffix) {
        _value = suffix;
      }

      public String getValue() {
        return _value;
      }
    }

    /**
     * サフィックス指定のタイプに該当するファイルリストを取得する.
     *
     * @param suffix
     *          リソースファイルのタイプ(サフィックス)
     * @return リソースファイルのリスト
     */
    public List<ResourceFile> getFileList(ResourceFileSuffix suffix) {
      // Delegates to the registry with the suffix string, for example ".amx" for AMX.
      return _resourceCsv.getResourceList(suffix.getValue());
    }

}
