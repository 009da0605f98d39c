/*
 * Prints a read-only summary of one database file: its last update time, step and attributes, then
 * each data source with its archives. It is started through Main, which passes the file name as
 * the first argument. The database is opened, read only through getters, and closed in the finally
 * block.
 */
package com.pelvonia.asteria.statistics.command;

import com.pelvonia.asteria.statistics.Archive;
import com.pelvonia.asteria.statistics.DataSource;
import com.pelvonia.asteria.statistics.Database;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Info {
    public static void main(String[] args) {
        Main.title("Info");
        Database database = null;
        try {
            // With no file name it prints usage and exits with status 1, so Database.open is never
            // reached.
            if (args.length < 1) {
                usage();
                System.exit(1);
            }
            database = Database.open(args[0], true);
            if (database == null) {
                System.out.println("Can not open database: " + args[0]);
                System.exit(-1);
            }
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz");
            // getLastUpdate is multiplied by 1000 because Date takes milliseconds, so a stored
            // 1100000000 becomes 1100000000000 ms before formatting. The raw value is printed
            // after it in parentheses.
            System.out.println("Last Update: " + simpledateformat.format(new Date(database.getLastUpdate() * 1000L)) + " ("
                    + database.getLastUpdate() + ")");
            System.out.println("       Step: " + database.getPDPStep());
            if (database.getAttributeSize() > 0) {
                System.out.print("  Attribute: ");
                for (int j = 0; j < database.getAttributeSize(); j++) {
                    if (j != 0) {
                        System.out.print(", ");
                    }
                    System.out.print(database.getAttribute(j));
                }
                System.out.println();
            }
            System.out.println();
            for (int i = 0; i < database.getDataSourceSize(); i++) {
                DataSource datasource = database.getDataSource(i);
                System.out.println("DataSource: " + datasource.getName() + " (" + datasource.getTypeString() + ")");
                for (int k = 0; k < datasource.getArchiveSize(); k++) {
                    Archive archive = datasource.getArchive(k);
                    // Each archive line shows getCFString, then the step count and row count in
                    // parentheses.
                    System.out.println("   Archive: " + archive.getCFString() + " (" + archive.getSteps() + ","
                            + archive.getRowCount() + ")");
                }

                System.out.println();
            }

        } catch (Exception exception) {
            // Errors are printed rather than rethrown, so the process ends normally, and the
            // finally block still closes an opened database.
            exception.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static void usage() {
        Main.usage("info filename");
    }
}
