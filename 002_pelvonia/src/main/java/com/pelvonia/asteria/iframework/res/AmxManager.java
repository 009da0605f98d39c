/*
 * Builds the sorted list of amx definitions. It first adds the amx resources registered with the
 * ResourceManager whose archive entry can be opened. It then adds any .amx files found in the
 * deploy directory that are not already present. When no amx resources are registered, the list is
 * empty and the directory is not scanned.
 */
package com.pelvonia.asteria.iframework.res;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmxManager
{
  private ResourceManager _resourceManager = null;

  /**
   * Constructor.
   * 
   * @param resourceManager ResourceManager.
   */
  AmxManager(ResourceManager resourceManager)
  {
    _resourceManager = resourceManager;
  }

  /**
   * Inner class show current log file.
   */
  class Logger
  {
    public String getFileName()
    {
      return null;
    }
  }

  /**
   * get the list of amx files.
   * 
   * @return
   */
  public List<Amx> getList()
  {
    /**
     * copy to deploy directory list.
     */
    List<Amx> amxList = new ArrayList<Amx>();

    Map<String, Amx> amxTempMap = new HashMap<String, Amx>();

    /**
     * list the amx files registered as resources.
     */
    List<ResourceFile> resources = _resourceManager
      .getFileList(ResourceManager.ResourceFileSuffix.AMX);

    if (resources.size() > 0)
    {
      for (ResourceFile resourceLine : resources)
      {
        // The archive stream is opened only to show that the entry exists. It is closed at once,
        // and a failure to close is ignored.
        InputStream is = resourceLine.getArchiveFileStream(null);
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
          }

          // Entries are keyed by file name, so a later resource with the same file name replaces
          // the earlier one.
          amxTempMap.put(resourceLine.getFileName(), new Amx(resourceLine));
        }
      }

      // deployed as amx file list.
      File deployFile = resources.get(0).getDeployFile(
        _resourceManager.getDataDir());
      // The directory to scan is the parent of the first resource's deploy file only, so deployed
      // files elsewhere are not listed.
      File amxDirectory = deployFile.getParentFile();

      File[] amxDeployedFileList = amxDirectory.listFiles(new FileFilter() {
        public boolean accept(File pathname)
        {
          if (pathname.getName().endsWith(
            ResourceManager.ResourceFileSuffix.AMX.getValue()))
            return true;

          return false;
        }
      });

      // listFiles returns null when the path is not a directory or cannot be read, and then no
      // deployed files are added.
      if (amxDeployedFileList != null)
      {
        for (File f : amxDeployedFileList)
        {
          // Registered resources win. If both the archive and the directory hold x.amx, the Amx
          // built from the ResourceFile is kept.
          if (!amxTempMap.containsKey(f.getName()))
            amxTempMap.put(f.getName(), new Amx(f));
        }
      }
    }

    amxList.addAll(amxTempMap.values());

    // HashMap order is unspecified, so the list is sorted by deploy file name to give a stable
    // order.
    Collections.sort(amxList, new Comparator<Amx>() {
      public int compare(Amx amx1, Amx amx2)
      {
        return amx1.getDeployFileName().compareTo(amx2.getDeployFileName());
      }
    });

    return amxList;
  }
}
