/*
 * Holds what the parser is waiting for as an int code. Each named state is a distinct power of
 * two, so several states can be OR-ed into one code and tested with bit masks.
 */
package com.pelvonia.ipex.parser;

class Wait {
  static final short WAIT_NONE = 0;
  static final short WAIT_XMLDECL = 1;
  static final short WAIT_TEXTDECL = 2;
  static final short WAIT_PI = 4;
  static final short WAIT_COMMENT = 8;
  static final short WAIT_DOCTYPEDECL = 16;
  static final short WAIT_DOCTYPEDECLEND = 32;
  static final short WAIT_ELEMENT = 64;
  static final short WAIT_ELEMENTEND = 128;
  static final short WAIT_MARKUPDECL = 256;
  static final short WAIT_CONDITIONALEND = 512;
  static final short WAIT_WS = 1024;
  static final short WAIT_CHARDATA = 2048;
  static final short WAIT_PE = 4096;
  /**
   * Starts at WAIT_NONE (zero) from the no-argument constructor. The other constructor stores any
   * int unchecked, including combined flags.
   */
  int code;

  Wait() {
    code = WAIT_NONE;
  }

  Wait(int nCode) {
    code = nCode;
  }
}
