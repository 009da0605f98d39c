/*
 * Posts the VersionUpdateInfo as JSON to the update server, which replies with a list of archive
 * links. Each archive is downloaded to the system temp directory, copied into the system archives
 * directory, expanded by AsarUtil and recorded in the adapter CSV as a downloaded update. Link
 * names must resolve inside both directories, and a link is skipped when a matching
 * version/build/name directory already exists. One failed download deletes the files saved in this
 * run and stops the run; after expansion, the saved files are deleted from both directories. The
 * error overrides send error messages to debug output unless error logging was enabled.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.monitor.VersionUpdateInfo;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.monitor.util.json.AdapterLinkInfo;
import com.pelvonia.asteria.monitor.util.json.Release;
import com.pelvonia.asteria.monitor.util.json.UpdateInfo;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * API Client to getting updated information.
 */
public class UpdateClient extends ApiClientBase {
  
  /**
   * Separates the adapter name from the version part in archive file names.
   */
  private static final String ARCHIVE_FILE_NAME_SEPARATOR = "-";
  
  private String _url;
  
  private boolean _showErrorLog = false;
  
  private VersionUpdateInfo _updateInfo = null;
  
  /**
   * Constructor.
   * @param updateServerUrl URL of update server
   * @param enableErrorLog Show error log if update server returns error
   * @param updateInfo Version update information
   */
  public UpdateClient(
      String updateServerUrl, boolean enableErrorLog, VersionUpdateInfo updateInfo) {
    _url = updateServerUrl;
    _showErrorLog = enableErrorLog;
    _updateInfo = updateInfo;
  }
  
  @Override
  protected URL getURL() throws MalformedURLException {
    return new URL(_url);
  }
  
  @Override
  protected void error(String msg) {
    // Both error overloads are logged as errors only when _showErrorLog is set; otherwise they are
    // demoted to debug.
    if (_showErrorLog) {
      super.error(msg);
    } else {
      debug(msg, null);
    }
  }
  
  @Override
  protected void error(String msg, Throwable t) {
    if (_showErrorLog) {
      super.error(msg, t);
    } else {
      debug(msg, t);
    }
  }
  
  @Override
  protected void initExecute() {
    super.initExecute();
    // The body is the JSON form of the VersionUpdateInfo passed to the constructor.
    setRequestBody(_gson.toJson(_updateInfo).getBytes(DEFAULT_CHARSET));
  }
  
  /**
   * Send version information and download the updated archives.
   * @throws IOException API server IO error
   * @throws HttpClientException API server connection error 
   */
  public void execute() throws IOException, HttpClientException {
    HttpResponse res = doExecute(_showErrorLog);
    if (res.getSuccessful()) {
      byte[] body = res.getBody();
      if (body != null) {
        String json = new String(body, DEFAULT_CHARSET);
        debug(json);
        
        UpdateInfo updateInfo = _gson.fromJson(json, UpdateInfo.class);
        Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path archivesDir = getAsarStoredDirectory();

        List<String> savedFileNameList = new ArrayList<>();
        for (AdapterLinkInfo link : updateInfo.links) {
          if (isDebugEnabled()) {
            debug("asar file name: " + link.getFileName());
          }
          // A name such as "../x.asar" normalizes to a path outside the base directory, and "."
          // resolves to the base itself; both are rejected, and the loop moves on to the next
          // link.
          if (!isWithin(tempDir, link.getFileName())
              || !isWithin(archivesDir, link.getFileName())) {
            error("Invalid asar file name: " + link.getFileName());
            continue;
          }
          if (alreadyDownloaded(link.getFileName())) {
            if (isDebugEnabled()) {
              debug("already downloaded : " + link.getFileName());
            }
            continue;
          }
          try {
            // Archives go to the temp directory first. On any failure, every file saved so far in
            // this run is deleted and the method returns before anything is copied or expanded.
            AsarUtil.downloadAndSave(link, tempDir);
            savedFileNameList.add(link.getFileName());
            debug(savedFileNameList.toString());
          } catch (Exception e) {
            error("Failed to download new version asar file: " + link.getFileName());
            error(e.getMessage());
            for (String savedFileName : savedFileNameList) {
              Files.deleteIfExists(tempDir.resolve(savedFileName));
            }
            return;
          }
        }

        try {
          for (String savedFileName : savedFileNameList) {
            // Files.copy without REPLACE_EXISTING throws if the target already exists; the finally
            // block still removes the saved files before the exception propagates.
            Files.copy(
                tempDir.resolve(savedFileName), archivesDir.resolve(savedFileName));
          }
          try {
            List<Release> expandedAsars = AsarUtil.expandAsars();
            AdapterCsv.updateDownloadAdapterCsv(
                expandedAsars, AdapterCsvInfo.Status.DOWNLOADED_UPDATE);
          } catch (Exception e) {
            error(e.getMessage());
          }
        } finally {
          // Removes each saved archive from both directories, so no downloaded archive file
          // remains after the run.
          for (String savedFileName : savedFileNameList) {
            Files.deleteIfExists(tempDir.resolve(savedFileName));
            Files.deleteIfExists(archivesDir.resolve(savedFileName));
          }
        }
          
      } else {
        throw res.getLastException();
      }
    } else {
      error(res.getStatusCode() + res.getStatusLine());
    }
  }
 
  /**
   * True only when fileName resolves strictly below baseDir after normalization; a null name is
   * rejected.
   */
  private static boolean isWithin(Path baseDir, String fileName) {
    if (fileName == null) {
      return false;
    }
    Path base = baseDir.toAbsolutePath().normalize();
    Path resolved = base.resolve(fileName).normalize();
    return !resolved.equals(base) && resolved.startsWith(base);
  }
  
  /**
   * For "ftp-4.2.asar" the parts are name "ftp", version "4" and build "2", and the check is
   * whether <archives>/4/2/ftp exists. A name that does not fit the pattern always counts as not
   * downloaded.
   */
  private boolean alreadyDownloaded(String fileName) {
    AsarInfo asarInfo = parseFileName(fileName);
    return (asarInfo.hasAllValue()) ? 
        Files.exists(Paths.get(getAsarStoredDirectory().toString(), asarInfo._version, 
            asarInfo._build, asarInfo._name)) : false;
  }
  
  private AsarInfo parseFileName(String asarFileName) {
    String asarDirName = null;
    String asarVersion = null;
    String asarBuildNo = null;
    
    // Exactly one hyphen is required; a name with more or none leaves all three parts null.
    String[] names = asarFileName.split(ARCHIVE_FILE_NAME_SEPARATOR);
    if (names.length == 2) {          // adapter name + version information
      asarDirName = names[0];
      String asteriaVersionInfo = names[1];
      
      // Exactly three dot-separated segments are required: version, build and extension. The
      // extension is dropped.
      String[] nos = asteriaVersionInfo.split("\\.");    // version. buildno. extension
      if (nos.length == 3) {
        asarVersion = nos[0];
        asarBuildNo = nos[1];
      }
    }
    
    return new AsarInfo(asarVersion, asarBuildNo, asarDirName);
  }
  
  /**
   * Holds the parsed parts of an archive name; a part stays null when the name does not fit the
   * pattern.
   */
  class AsarInfo {
    String _version;
    String _build;
    String _name;
    
    AsarInfo(String version, String build, String name) {
      _version = version;
      _build = build;
      _name = name;
    }
    
    boolean hasAllValue() {
      // Returns false when any of the three parts is empty according to StringUtil.isEmpty.
      if (StringUtil.isEmpty(_version) || StringUtil.isEmpty(_build)
          || StringUtil.isEmpty(_name)) {
        return false;
      }
      return true;
    }
  }
  
  private Path getAsarStoredDirectory() {
    // The archives path is read from PathManager on each call, not cached.
    return Paths.get(PathManager.getSystemArchivesPath());
  }
}
