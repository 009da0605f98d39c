/*
 * Builds a new statistics database file from command-line definitions. The first argument names
 * the file, and each later argument is a "KEY:value" definition split at its first colon: STEP
 * sets the step, START sets the last-update time, DS adds a data source and AR adds an archive.
 * Names that match no branch are skipped. The file is written by database.create() only after
 * every definition has been applied, and the finally block closes the database whether parsing
 * succeeded or not.
 */
package com.pelvonia.asteria.statistics.command;

import com.pelvonia.asteria.statistics.Archive;
import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.statistics.DataSource;
import com.pelvonia.asteria.statistics.Database;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Create {

	/**
	 * Create database.
	 * <pre>
	 *
	 * (ie.) create filename ...
	 *
	 *      STEP:step
	 *      START:time
	 *      DS:name:dstype[:min:max:mrhb]
	 *      AR:cf:steps:rows[:xff]
	 *
	 * </pre>
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		Main.title("Create");

		Database database = null;
		try {
			// At least a file name and one definition are required; otherwise usage is shown and
			// the process exits before any database exists, so the finally block sees null.
			if (args.length < 2) {
				usage();
				System.exit(1);
			}

			database = Database.create(args[0]);

			for (int i = 1; i < args.length; i++) {
				String command = null;
				String param = null;

				// Only the first colon separates key from value, so "DS:cpu:GAUGE" yields command
				// "DS" and param "cpu:GAUGE"; an argument with no colon leaves param null.
				int index = args[i].indexOf(':');
				if (index >= 0) {
					command = args[i].substring(0, index);
					param = args[i].substring(index + 1);
				} else {
					command = args[i];
				}

				if (command.equalsIgnoreCase("STEP")) {
					long step = Long.parseLong(param);
					database.setPDPStep(step);

				} else if (command.equalsIgnoreCase("START")) {
					long start = ConvertUtil.convertTime(param);
					database.setLastUpdate(start);

				} else if (command.equalsIgnoreCase("DS")) {
					// Tokens fill the slots in order until the tokenizer runs out; the
					// NoSuchElementException ends the loop and leaves the remaining slots null,
					// which the checks below read as omitted. StringTokenizer skips empty tokens,
					// so "cpu:GAUGE::100" puts "100" into sa[2], the min slot.
					String[] sa = new String[5];
					try {
						StringTokenizer tokenizer = new StringTokenizer(param, ":");
						for (int j = 0; j < sa.length; j++) {
							sa[j] = tokenizer.nextToken();
						}
					} catch (NoSuchElementException e) {
						/* ignore */
					}

					// FORMAT: DS:<name>:<dstype>[:<min>:<max>:<mrhb>]
					// 	name and dstype are required; min, max and the minimal heartbeat are optional

					if (sa[0] != null && sa[1] != null) {
						// The source is created, then given its optional limits, and only then
						// added to the database.
						DataSource ds = database.createDataSource(sa[0], DataSource.convertType(sa[1]));
						if (sa[2] != null)
							ds.setMin(ConvertUtil.convertValue(sa[2]));
						if (sa[3] != null)
							ds.setMax(ConvertUtil.convertValue(sa[3]));
						if (sa[4] != null)
							ds.setMinHeartbeat(Long.parseLong(sa[4]));

						database.addDataSource(ds);
					} else {
						// The error offset is the argument's index in args, not a character
						// position.
						throw new ParseException("Invalid DS command", i);
					}
				} else if (command.equalsIgnoreCase("AR")) {
					String[] sa = new String[4];
					try {
						StringTokenizer tokenizer = new StringTokenizer(param, ":");
						for (int j = 0; j < sa.length; j++) {
							sa[j] = tokenizer.nextToken();
						}
					} catch (NoSuchElementException e) {
						/* ignore */
					}

					// FORMAT: AR:<cf>:<steps>:<rows>[:<xff>]
					// 	cf, steps and rows are required; xff is optional

					if (sa[0] != null && sa[1] != null && sa[2] != null) {
						// For "AVERAGE:1:600" this gives steps 1 and 600 rows; with no fourth
						// token the overload without xff is used.
						int cf = Archive.convertCF(sa[0]);
						long steps = Long.parseLong(sa[1]);
						long rowcount = Long.parseLong(sa[2]);
						if (sa[3] == null) {
							database.addArchive(cf, steps, rowcount);
						} else {
							double xff = Double.parseDouble(sa[3]);
							database.addArchive(cf, xff, steps, rowcount);
						}
					} else {
						throw new ParseException("Invalid AR command", i);
					}
				}
			}

			System.out.println("Creating " + args[0]);
			database.create();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, on any caught exception, and after a failed create, so the database
			// handle is released in each case.
			if (database != null)
				database.close();
		}
	}

	private static void usage() {
		Main.usage("create filename ...\n\n"
				+ "\tSTEP:step\n"
				+ "\tSTART:time\n"
				+ "\tDS:name:dstype[:min:max:mrhb]\n"
				+ "\tAR:cf:steps:rows[:xff]");
	}
}
