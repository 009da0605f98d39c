package com.pelvonia.asteria.gui.util;

/**
 * Utility class to support command line.
 */
public class CommandLineOption {

  private String[] _args;

  /**
   * Constructor.
   *
   * @param args The string parameters for command line
   */
  public CommandLineOption(String[] args) {
    _args = args;
  }

  /**
   * Get the value following the option with the specified name. The name is given
   * without the leading '-'.
   * @param name option name to retrieve
   * @param def value to return if the option is not found
   * @return value of the specified option, or def if the option is not found
   */
  public String getOption(String name, String def) {
    if (_args == null || _args.length == 0) {
      return def;
    }
    name = '-' + name;
    // Stops before the last element, so an option given as the final argument with no value
    // returns def. Matching is exact and case-sensitive.
    for (int i = 0; i < _args.length - 1; i++) {
      if (_args[i].equals(name)) {
        return _args[i + 1];
      }
    }
    return def;
  }

  public String getOption(String name) {
    return getOption(name, null);
  }

  /**
   * Extract the arguments that follow the last option and its value.
   * @return remaining arguments
   */
  public String[] extractOptions() {
    if (_args == null) {
      return null;
    }
    int idx = -1;
    // The last argument starting with '-' is taken as an option with one value. Example:
    // {"-a","1","f1","f2"} gives idx 0, so the result is {"f1","f2"}. A final "-x" counts as a
    // plain argument.
    for (int i = 0; i < _args.length - 1; i++) {
      if (_args[i].startsWith("-")) {
        idx = i;
      }
    }
    if (idx == -1) {
      return _args;
    } else {
      idx += 2;
    }
    if (idx >= _args.length) {
      return new String[0];
    }
    String[] ret = new String[_args.length - idx];
    int pos = 0;
    for (int i = idx; i < _args.length; i++) {
      ret[pos++] = _args[i];
    }
    return ret;
  }
}
