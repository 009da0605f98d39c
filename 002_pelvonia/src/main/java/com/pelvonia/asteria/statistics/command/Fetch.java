/*
 * Reads consolidated values from an existing database file and prints them as a fixed-width text
 * table. main opens the file named by the first argument, uses the second as the consolidation
 * function, and starts from a window of the last 24 hours ending now, in epoch seconds, with step
 * 1. The remaining "KEY:value" options are applied in the order given. With no DS option, one
 * fetch covers every data source; with DS options, each named source gets its own fetch. The
 * database is closed before printing, and the printFetchData overloads turn the results into a
 * header row plus one line per time step.
 */
package com.pelvonia.asteria.statistics.command;

import com.pelvonia.asteria.statistics.Archive;
import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.statistics.Database;
import com.pelvonia.asteria.statistics.FetchData;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Fetch {
	/**
	 * Fetch consolidate function statistics data.
	 * <pre>
	 * 
	 * (ie.) fetch filename cf ...
	 * 
	 *      START:time
	 *      END:time
	 *      RANGE:range
	 *      STEP:step
	 *      DS:dsname
	 *      TIMEZONE:timezone
	 *        
	 * </pre>
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		Main.title("Fetch");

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

			// Times are epoch seconds; 86400 seconds below is one day back from now.
			long end = System.currentTimeMillis() / 1000L;
			long start = end - 86400; // (= 1 * 24 * 60L * 60L)
			long step = 1;
			String[] dsnames = null;
			TimeZone timezone = TimeZone.getDefault();

			// Options start at index 2 because args[1] holds the consolidation function.
			for (int i = 2; i < args.length; i++) {
				String command = null;
				String param = null;

				int index = args[i].indexOf(':');
				if (index >= 0) {
					command = args[i].substring(0, index);
					param =  args[i].substring(index + 1);
				} else {
					command = args[i];
				}

				// Order matters: TIMEZONE affects only START and END that come after it, and RANGE
				// subtracts from whatever end is current, so "RANGE:x END:y" keeps a start
				// measured from the old end.
				if (command.equalsIgnoreCase("START")) {
					start = ConvertUtil.convertTime(param, timezone);
				} else if (command.equalsIgnoreCase("END")) {
					end = ConvertUtil.convertTime(param, timezone);
				} else if (command.equalsIgnoreCase("RANGE")) {
					start = end - ConvertUtil.convertRange(param);
				} else if (command.equalsIgnoreCase("STEP")) {
					step = Long.parseLong(param);
				} else if (command.equalsIgnoreCase("DS")) {
					// Each DS option grows the array by one copy, keeping the names in argument
					// order; empty names are skipped.
					if (param != null && param.length() > 0) {
						if (dsnames == null) {
							dsnames = new String[1];
							dsnames[0] = param;
						} else {							
							String[] newdsnames = new String[dsnames.length + 1];
							System.arraycopy(dsnames, 0, newdsnames, 0, dsnames.length);
							newdsnames[dsnames.length] = param;	
							dsnames = newdsnames;
						}
					}
				} else if (command.equalsIgnoreCase("TIMEZONE")) {
					timezone = TimeZone.getTimeZone(param);
				}
			}

			if (dsnames == null) {
				FetchData[] fetchdata = database.fetch(Archive.convertCF(args[1]), start, end, step);

				// Column names come from the database's sources in index order, because no names
				// were given.
				dsnames = new String[database.getDataSourceSize()];
				for (int i = 0; i < dsnames.length; i++) {
					dsnames[i] = database.getDataSource(i).getName();
				}

				// Setting the field to null after closing keeps the finally block from closing the
				// database a second time.
				database.close();
				database = null;

				printFetchData(System.out, dsnames, fetchdata, timezone);
			} else {
				FetchData[] fetchdata = new FetchData[dsnames.length];
				for (int i = 0; i < dsnames.length; i++) {
					// One fetch per requested name, so column i of the table is the source named
					// by dsnames[i].
					fetchdata[i] = database.fetch(dsnames[i], Archive.convertCF(args[1]), start, end, step);
				}

				database.close();
				database = null;

				printFetchData(System.out, dsnames, fetchdata, timezone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null)
				database.close();
		}
	}

	/**
	 * Uses the JVM default time zone for the timestamps.
	 */
	public static void printFetchData(OutputStream os, Database database, FetchData[] fetchdata) {
		printFetchData(os, database, fetchdata, TimeZone.getDefault());
	}

	public static void printFetchData(OutputStream os, Database database, FetchData[] fetchdata, TimeZone timezone) {
		// Header names are taken from the database's data sources in index order.
		String[] dsnames = new String[database.getDataSourceSize()];
		for (int i = 0; i < dsnames.length; i++) {
			dsnames[i] = database.getDataSource(i).getName();
		}
		
		printFetchData(os, dsnames, fetchdata, timezone);
	}
	
	/**
	 * Same table as the four-argument form, with timestamps in the default time zone.
	 */
	public static void printFetchData(OutputStream os, String[] dsnames, FetchData[] fetchdata) {
		printFetchData(os, dsnames, fetchdata, TimeZone.getDefault());
	}

	/**
	 * Requires a non-empty fetchdata array, since the first element sets the rows. The header
	 * label is 20 characters wide, matching a 19-character timestamp plus one space, and each name
	 * and value column takes 20 characters plus a space, so header and rows line up.
	 */
	public static void printFetchData(OutputStream os, String[] dsnames, FetchData[] fetchdata, TimeZone timezone) {
		PrintStream ps = new PrintStream(os);
		
		printString(ps, "Data Source         ");
		for (int i = 0; i < dsnames.length; i++) {
			printKeta(ps, dsnames[i], 20);
			printSpace(ps);
		}

		printCR(ps);

		int index = 0;
		// Rows run from start to end inclusive in steps of the first result's step, and every
		// column is read at the same row index; for start 0, end 120 and step 60, rows are printed
		// for 0, 60 and 120 at indexes 0, 1 and 2.
		for (long l = fetchdata[0].getStart(); 
			l <= fetchdata[0].getEnd(); 
			l += fetchdata[0].getStep(), index++) {
			printTime(ps, l, 19, timezone);
			printSpace(ps);
			
			for (int i = 0; i < fetchdata.length; i++) {
				printDouble(ps, fetchdata[i].getValue(index), 20);	
				printSpace(ps);
			}
			
			printCR(ps);
		}
	}

	public static void printFetchData(OutputStream os, FetchData fetchdata) {
		printFetchData(os, fetchdata, TimeZone.getDefault());
	}
	
	/**
	 * Prints one timestamp and one value per step, with no header row.
	 */
	public static void printFetchData(OutputStream os, FetchData fetchdata, TimeZone timezone) {
		PrintStream ps = new PrintStream(os);
		
		int index = 0;
		for (long l = fetchdata.getStart(); 
			l <= fetchdata.getEnd(); 
			l += fetchdata.getStep(), index++) {
			printTime(ps, l, 19, timezone);
			printSpace(ps);
			
			printDouble(ps, fetchdata.getValue(index), 20);
			printSpace(ps);
			
			printCR(ps);
		}
	}
	
	private static void printDouble(PrintStream ps, double v, int keta) {
		printKeta(ps, Double.toString(v), keta);
	}
	
	private static void printTime(PrintStream ps, long v, int keta, TimeZone timezone) {
		// The pattern "yyyy/MM/dd HH:mm:ss" is exactly 19 characters, the width passed in by the
		// callers.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(timezone);
		// Stored times are seconds and Date expects milliseconds, hence the factor of 1000.
		printKeta(ps, format.format(new Date(v * 1000L)), keta);
	} 
	
	private static void printKeta(PrintStream ps, String s, int keta) {
		ps.print(s);
		// Pads with spaces up to keta characters; longer strings are printed whole, which shifts
		// later columns to the right.
		for (int i = s.length(); i < keta; i++) {
			ps.print(" ");
		}
	}
	
	private static void printSpace(PrintStream ps) {
		ps.print(" ");
	}
	
	private static void printString(PrintStream ps, String s) {
		ps.print(s);
	}
	
	private static void printCR(PrintStream ps) {
		ps.println();
	}
	
	private static void usage() {
		Main.usage("fetch filename cf ...\n\n"
				+ "\tSTART:time\n"
				+ "\tEND:time\n"
				+ "\tRANGE:range\n"
				+ "\tSTEP:step\n"
				+ "\tDS:dsname\n"
				+ "\tTIMEZONE:timezone");
	}
}
