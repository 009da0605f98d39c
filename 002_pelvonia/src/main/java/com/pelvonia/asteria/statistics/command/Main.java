/*
 * Dispatches a command-line subcommand. The first argument names a class in this package whose
 * static main(String[]) is found by reflection and called with the remaining arguments. Info and
 * Update use title and usage from here for their banners and usage lines.
 */
package com.pelvonia.asteria.statistics.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Main {
    public static void main(String[] args) {
        if (args.length < 1 || args[0].length() < 1) {
            usage("command [options...]");
            System.exit(-1);
        }
        // The first letter is uppercased and the rest lowercased, so "info", "INFO" and "iNfo" all
        // load the class Info.
        char[] carray = args[0].toCharArray();
        carray[0] = Character.toUpperCase(carray[0]);
        for (int i = 1; i < carray.length; i++) {
            carray[i] = Character.toLowerCase(carray[i]);
        }
        String classname = "com.pelvonia.asteria.statistics.command." + new String(carray);
        Class<?> commandclass = null;
        try {
            commandclass = Class.forName(classname);
        } catch (Exception e) {
            System.out.println("Unknown command: " + args[0]);
            System.exit(-1);
        }
        Class<?>[] params = {String[].class};
        Method method = null;
        try {
            method = commandclass.getMethod("main", params);
        } catch (Exception e) {
            System.out.println("Unknown command method: " + args[0]);
            System.exit(-1);
        }
        try {
            // Drops the command name, so a call with only a command passes an empty array.
            String[] tmpargs = new String[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                tmpargs[i - 1] = args[i];
            }
            // Wrapping tmpargs in an Object array passes it as the single String[] parameter
            // instead of spreading it as separate varargs.
            method.invoke(null, new Object[]{tmpargs});
        } catch (InvocationTargetException e) {
            // An exception thrown inside the command is printed without exiting, unlike a
            // reflection failure below, which exits with -1.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error command invoke: " + args[0]);
            System.exit(-1);
        }
    }

    protected static void title(String s) {
        System.out.print("ASTERIA Statistics Controller");
        if (s != null) {
            System.out.print("(" + s + ")");
        }
        System.out.println(" 1.0");
        System.out.println("Copyright (C) 2004 Sample Software Ltd.");
        System.out.println("All rights reserved.");
        System.out.println();
    }

    protected static void usage(String s) {
        System.out.println("usage: com.pelvonia.asteria.statistics.command.Main " + s);
    }
}
