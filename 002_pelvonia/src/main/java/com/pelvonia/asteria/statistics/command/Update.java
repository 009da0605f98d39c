/*
 * Writes samples into a database file. Each argument after the file name is a colon-separated time
 * followed by values, converted by ConvertUtil and passed to Database.update in argument order.
 * Each update is echoed with its formatted time and values, and the database is closed in the
 * finally block.
 */
package com.pelvonia.asteria.statistics.command;

import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.statistics.Database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Update {
    public static void main(String[] args) {
        Main.title("Update");
        Database database = null;
        try {
            if (args.length < 2) {
                usage();
                System.exit(1);
            }
            database = Database.open(args[0], true);
            if (database == null) {
                System.out.println("Can not open database: " + args[0]);
                System.exit(-1);
            }
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz");
            for (int j = 1; j < args.length; j++) {
                StringTokenizer stringtokenizer = new StringTokenizer(args[j], ":");
                // An argument without a time and at least one value ends the loop and skips all
                // later arguments; the finally block still closes the database.
                if (stringtokenizer.countTokens() < 2) {
                    return;
                }
                long time = ConvertUtil.convertTime(stringtokenizer.nextToken());
                // Counted after the time token was taken, so "1100000000:5:7" gives an array of 2
                // values.
                double[] da = new double[stringtokenizer.countTokens()];
                for (int k = 0; stringtokenizer.hasMoreTokens(); k++) {
                    da[k] = ConvertUtil.convertValue(stringtokenizer.nextToken());
                }

                database.update(time, da);
                // time is multiplied by 1000 because Date takes milliseconds.
                System.out.println("Update: " + simpledateformat.format(new Date(time * 1000L)));
                System.out.print("      : ");
                for (int i = 0; i < da.length; i++) {
                    if (i != 0) {
                        System.out.print(", ");
                    }
                    System.out.print(Double.toString(da[i]));
                }

                System.out.println();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static void usage() {
        Main.usage("update filename time:value[:value...] [time:value[:value...]...]");
    }
}
