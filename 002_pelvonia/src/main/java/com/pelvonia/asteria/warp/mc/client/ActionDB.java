/*
 * Binds SystemDB to the /actiondb path with code 1; the no-argument constructor defaults to format
 * 10.
 */
package com.pelvonia.asteria.warp.mc.client;

public class ActionDB extends SystemDB
{

    public static final String PATH = "/actiondb";

    public ActionDB()
    {
        this(10);
    }

    public ActionDB(int format)
    {
        super(1, PATH, format);
    }

}
