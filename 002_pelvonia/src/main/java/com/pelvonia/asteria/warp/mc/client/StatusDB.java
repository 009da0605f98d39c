/*
 * Points a SystemDB command at /statusdb, using format code 10 unless another is given.
 */
package com.pelvonia.asteria.warp.mc.client;

public class StatusDB extends SystemDB {

  public static final String PATH = "/statusdb";

  public StatusDB() {
    this(10);
  }

  public StatusDB(int format) {
    super(1, PATH, format);
  }

}
