/*
 * Maps integer adapter ids to ExcelUtil subclasses in this package, which are loaded by reflection
 * when the class is initialized, and hands out one adapter instance per thread for each id.
 * getInstance falls back to the EXTEN_XLS entry for an unregistered id. It creates the thread's
 * instance lazily through the no-argument constructor, and returns null when creation fails or the
 * adapter reports isAvailable false.
 */
package com.pelvonia.asteria.excel;

import java.util.HashMap;
import java.util.Map;

public class ExcelUtilProvider {
  public static final int JEXCEL_API_INPUT = 4;
  public static final int POI              = 3;
  public static final int JEXCEL_API       = 2;
  public static final int JNI_WRAPPER      = 1;
  public static final int EXTEN_XLS        = 0;


  private Class _class;
  private ThreadLocal<ExcelUtil> _instance = new ThreadLocal<ExcelUtil>() {
      protected synchronized ExcelUtil initialValue() {
        return null; // ExcelUtils are created on demand.
      }
    };

  private static final Map<Integer, ExcelUtilProvider> _utilMap = new HashMap<Integer, ExcelUtilProvider>();

  static {
    registerExcelUtil(EXTEN_XLS, "ExcelUtilExtenXLS");
    registerExcelUtil(JNI_WRAPPER, "ExcelUtilJNIWrapper");
    registerExcelUtil(JEXCEL_API, "ExcelUtilJExcelApi");
    registerExcelUtil(POI, "ExcelUtilPOI");
    registerExcelUtil(JEXCEL_API_INPUT, "ExcelUtilForInputJExcelApi");
  }

  /**
   * A class that cannot be found is printed and left out of the map. A NoClassDefFoundError, such
   * as one caused by a missing dependency, is dropped silently. Lookups for either id later fall
   * back to EXTEN_XLS.
   */
  private static void registerExcelUtil(int id, String className) {
    try {
      ExcelUtilProvider p = new ExcelUtilProvider(className);
      _utilMap.put(id, p);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoClassDefFoundError e) {
    }
  }

  private ExcelUtilProvider(String className) throws ClassNotFoundException {
    String packageName = ExcelUtilProvider.class.getPackage().getName();
    _class = Class.forName(packageName + '.' + className);
  }

  public static ExcelUtil getInstance(int id) {
    ExcelUtilProvider provider = _utilMap.get(id);
    if (provider == null) {
      provider = _utilMap.get(EXTEN_XLS);
    }

    ExcelUtil instance = null;
    if (provider != null) {
      if ((instance = provider._instance.get()) == null) {
        // Create one if the current thread does not have.
        try {
          instance = (ExcelUtil)provider._class.newInstance();
          provider._instance.set(instance);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // An unavailable adapter stays cached in the thread's slot, so isAvailable is asked again on
    // every call.
    if (instance != null && !instance.isAvailable()) {
      instance = null;
    }
    return instance;
  }
}
