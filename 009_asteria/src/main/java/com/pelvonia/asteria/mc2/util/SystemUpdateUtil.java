/*
 * Static helpers that list installed and downloaded adapters, pick downloaded adapters newer than
 * the installed ones, read release version data and check license values. The doUpdate methods
 * only record a request: they write execute and type into boot/bin/updater.properties through
 * UpdaterProps, and isUpdateAdapters reads those two values back.
 */
package com.pelvonia.asteria.mc2.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.monitor.util.releasejson.ReleaseJsonUtil;
import com.pelvonia.asteria.monitor.util.releasejson.VersionJsonInfo;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SystemUpdateUtil {

  private static Gson _gson = new Gson();

  public static List<AdapterCsvInfo> getInstalledAdapters() throws IOException {
    return AdapterCsv.getInstalledAdapters();
  }

  public static List<AdapterCsvInfo> getDownloadedAdapters() throws IOException {
    return AdapterCsv.getDownloadedAdapters();
  }

  /**
   * Starts from installed id-to-build pairs and walks downloaded entries in order, skipping
   * INTERNAL ones and those whose version differs from the product version. An unknown id is
   * always taken; a known id only when isLaterThan reports it later than the recorded build. The
   * recorded build is then replaced with the accepted one, so a second download with the same id
   * is compared against the first accepted entry, and both can end up in the result.
   */
  public static List<AdapterCsvInfo> getDownloadedNewAdapters() throws IOException {

    List<AdapterCsvInfo> result = new ArrayList<>();
    Map<String, String> buildMap = new HashMap<>();

    for (AdapterCsvInfo info : getInstalledAdapters()) {
      buildMap.put(info.getId(), info.getBuild());
    }

    for (AdapterCsvInfo info : getDownloadedAdapters()) {
      if (info.getType() == AdapterCsvInfo.Type.INTERNAL) {
        continue;
      }
      if (!Objects.equals(info.getVersion(), ProductInfo.getVersion())) {
        continue;
      }
      if (buildMap.containsKey(info.getId())) {
        if (info.isLaterThan(buildMap.get(info.getId()))) {
          buildMap.put(info.getId(), info.getBuild());
          result.add(info);
        }
      } else {
        buildMap.put(info.getId(), info.getBuild());
        result.add(info);
      }
    }

    return result;
  }

  public static JsonArray fromJsonListToArray(List<? extends Object> list, Type type) {
    // getAsJsonArray throws IllegalStateException when the tree is not an array, for example for a
    // null list.
    return _gson.toJsonTree(list, type).getAsJsonArray();
  }

  public static List<VersionJsonInfo> readVersionInfo(String currentVersion) throws IOException {
    Path startPath = Paths.get(PathManager.getSystemArchivesPath());
    return ReleaseJsonUtil.getVersionJsons(startPath, currentVersion);
  }

  private static UpdaterProps getUpdaterProperties() throws FileNotFoundException, IOException {
    // Uses the install path's parent, so the file is <parent>/boot/bin/updater.properties, the
    // same boot folder BootstrapProperties derives.
    return new UpdaterProps(new File(PathManager.getInstallPath()).getParentFile());
  }

  public static void doUpdateVersion() throws FileNotFoundException, IOException {
    UpdaterProps props = getUpdaterProperties();
    props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
    props.setType(UpdaterProps.TYPE_VALUE_VERSION);
    props.write();
  }

  public static void doUpdatePatch() throws FileNotFoundException, IOException {
    UpdaterProps props = getUpdaterProperties();
    props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
    props.setType(UpdaterProps.TYPE_VALUE_BUILD);
    props.write();
  }

  public static void doUpdateAdapters() throws FileNotFoundException, IOException {
    UpdaterProps props = getUpdaterProperties();
    props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
    props.setType(UpdaterProps.TYPE_VALUE_BUILD);
    props.write();
  }

  public static boolean isUpdateAdapters() throws FileNotFoundException, IOException {
    UpdaterProps props = getUpdaterProperties();
    // True only if the execute list read from the file holds all and type is build.
    return props.isExecuteUpdate(UpdaterProps.EXECUTE_VALUE_ALL) //
        && props.getType().equals(UpdaterProps.TYPE_VALUE_BUILD);
  }

  public static Map<String, Boolean> checkLicenses(Map<String, Integer> licenseBitMap) {

    Map<String, Boolean> booleanMap = new HashMap<>();
    for (Map.Entry<String, Integer> entry : licenseBitMap.entrySet()) {
      // -1 and -2 count as licensed without calling ALM.check; values must not be null, since
      // these comparisons unbox them.
      if ((entry.getValue() == -1) || (entry.getValue() == -2)) {
        booleanMap.put(entry.getKey(), Boolean.TRUE);
        continue;
      }
      try {
        ALM.check(entry.getValue());
        booleanMap.put(entry.getKey(), Boolean.TRUE);
      } catch (LicenseException e) {
        booleanMap.put(entry.getKey(), Boolean.FALSE);
      }
    }
    return booleanMap;
  }
}
