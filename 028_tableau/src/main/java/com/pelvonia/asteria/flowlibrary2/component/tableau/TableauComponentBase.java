/*
 * Shares one Hyper process across all Tableau components: the first internalInit call, under a
 * static lock, deletes leftover DataExtract and hyper_db files in the server directory, starts the
 * process and registers two engine finalizers. At engine shutdown those finalizers delete the
 * matching files again and close the process.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.Finalizer;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.iframework.PathManager;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.Telemetry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public abstract class TableauComponentBase extends SimpleComponent {

  private static final String LICENSE_NAME = "flowservice-tableau";

  public String getLicenseStr() {
    return LICENSE_NAME;
  }

  private static boolean _isInit = false;
  private static Object _mutex = new Object();
  public static class LogRemover implements Finalizer {
    public void release() {
      deleteLogFiles();
    }
  }

  public void internalInit() {
    synchronized (_mutex) {
      // The static flag turns later calls from any component instance into no-ops, so only one
      // process and one pair of finalizers exist.
      if (!_isInit) {
        deleteLogFiles();
        _hyperProcess = new HyperProcess(Telemetry.SEND_USAGE_DATA_TO_TABLEAU);
        FlowEngine.addFinalizer(new LogRemover());
        FlowEngine.addFinalizer(new HyperProcessManager());
        _isInit = true;
      }
    }
  }

  private static void deleteLogFiles() {
    File server = new File(PathManager.getServerDirPath());

    // Collect first, then delete, so that IOException from delete can be handled per file
    final List<Path> delList = new ArrayList<Path>();
    // Files.list covers only the direct entries of the server directory, not subdirectories; if
    // listing fails, the trace is printed and whatever was collected is still deleted.
    try (Stream<Path> list = Files.list(server.toPath());) {
      list.filter(path -> Files.isRegularFile(path))
          .forEach(path -> {
            String name = path.getFileName().toString();
            if (name.startsWith("DataExtract") ||
                name.startsWith("hyper_db")
            ) {
              delList.add(path);
            }
          });
    } catch (IOException e) {
      e.printStackTrace();
    }

    for (Path path : delList) {
      try {
        Files.delete(path);
      } catch (IOException e) {
        // A failed delete is reported and the loop goes on with the next path.
        System.out.println("Failed to delete Tableau log file: " + path);
        e.printStackTrace();
      }
    }
  }

  public static class HyperProcessManager implements Finalizer {
    public void release() {
      // Skips closing when the field was never set.
      if (_hyperProcess != null) {
        _hyperProcess.close();
      }
    }
  }

  protected static HyperProcess _hyperProcess;
}
