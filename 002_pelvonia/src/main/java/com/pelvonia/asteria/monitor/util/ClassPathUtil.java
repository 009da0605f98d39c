/*
 * Rewrites the value after the first -classpath or -cp token, turning ; into : unless the OS name
 * starts with Windows.
 */
package com.pelvonia.asteria.monitor.util;

import com.pelvonia.asteria.util.StringUtil;

public class ClassPathUtil {

  private static final String OPTION_CLASSPATH = "-classpath";
  private static final String OPTION_CP = "-cp";

  private ClassPathUtil() {
  }

  public static String convertClassPath(String optionString) {
    if (StringUtil.isEmpty(optionString)) {
      return optionString;
    }

    // option이 없으면 그냥 반환한다.
    if (optionString.indexOf(OPTION_CLASSPATH) == -1 && optionString.indexOf(OPTION_CP) == -1) {
      return optionString;
    }

    String[] options = optionString.split("\\s");
    for (int i = 0; i < options.length; i++) {
      // -classpath 또는 -cp 옵션인지 확인한다.
      if (OPTION_CLASSPATH.equals(options[i]) || OPTION_CP.equals(options[i])) {
        String classPathString = options[i + 1];
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
          // Windows에서는 ;, Linux에서는 :로 구분자가 설정되므로, windows가 아니라면 모두 ;을 :으로 변경한다.
          break;
        }

        // E.g. "-cp a.jar;b.jar Main" becomes "-cp a.jar:b.jar Main".
        options[i + 1] = classPathString.replaceAll(";", ":");
        break;
      }
    }

    // Tabs and newlines from the split come back as single spaces.
    return String.join(" ", options);
  }

}
