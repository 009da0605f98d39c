/*
 * An interactive console for a ScheduleManager. Command lines come from a stack of readers, with
 * standard input at the bottom and any file named on the command line or by "file" pushed on top.
 * Each line is tokenized and dispatched by runCommand. Meanwhile a background thread blocks on the
 * manager's execution queue and prints each item handed to it. runMain loops until quit, exit or
 * an exception, then interrupts that thread and terminates the manager.
 */
package com.pelvonia.asteria.schedule.test;

import com.pelvonia.asteria.schedule.ScheduleExecQueue;
import com.pelvonia.asteria.schedule.ScheduleItem;
import com.pelvonia.asteria.schedule.ScheduleManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Main {
	/**
	 * Runs for the life of the console, blocking on the manager's execution queue and printing
	 * each item it receives. An interrupt ends it, and runMain sends that interrupt on exit.
	 */
	class ScheduleThread extends Thread {
		@Override
		public void run() {
			final ScheduleExecQueue queue = _scman.getExecQueue();
			while(true) {
				try {
					final ScheduleItem item = queue.get();
					System.out.println("<<Scheduled");
					System.out.println(item);
				}
				catch(InterruptedException e) {
					break;
				}
			}
		}
	}
	private ScheduleManager _scman = new ScheduleManager("data");
	private boolean _bexit = false;
	/**
	 * Stack of input sources. Standard input sits at index 0 and each added file goes on the end,
	 * so the most recently added file is read first. When a file ends, input falls back to the
	 * source beneath it.
	 */
	private List<BufferedReader> _inputreader = new LinkedList<BufferedReader>();
	private ScheduleThread _thread = new ScheduleThread();
	
	public Main(final String[] args) {
		_scman.setDebugMode();
		
		_inputreader.add(new BufferedReader(new InputStreamReader(System.in)));
		// Arguments are pushed last to first so that args[0] ends up on top and is read first; for
		// example, args {a, b} gives the stack stdin, b, a.
		for(int i = 0; i < args.length; i++) {
			addFile(args[args.length - 1 - i]);
		}
		_thread.start();
	}
	/**
	 * Opens the file and pushes it as the new top source. On failure it prints the error, returns
	 * false and leaves the stack unchanged; both callers ignore the result.
	 */
	private boolean addFile(final String filename) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(filename));
			_inputreader.add(reader);
			
			return true;
		}
		catch(IOException e) {
			System.out.println("Error: " + e.toString());
		}
		
		return false;
	}
	public void runMain() {
		try {
			BufferedReader reader;
			String commandline;
			
			long commandNumber = 0;
			while(!_bexit) {
				++commandNumber;
				System.out.print(Long.toString(commandNumber) + ") ");
				commandline = null;
				// Pops each source that reaches end of file and retries with the one beneath it
				// until a line arrives. Once standard input also ends, the list is empty, get
				// throws, and the catch below ends the loop.
				while(commandline == null) {
					reader = _inputreader.get(_inputreader.size() - 1);
					commandline = reader.readLine();
					if(commandline == null) {
						_inputreader.remove(_inputreader.size() - 1);
					}
				}
				// Echoes lines read from a file, because typed lines are already visible. The test
				// uses the stack size after any pops.
				if(_inputreader.size() != 1) {
					System.out.println(commandline);
				}
				
				runCommand(commandline);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Interrupting the scheduler thread makes its blocking queue.get throw
		// InterruptedException, which breaks its loop; the manager is then terminated. Both steps
		// run whether the loop ended by quit or by an exception.
		_thread.interrupt();
		_scman.terminate();
	}
	private void runCommand(final String commandline) {
		final StringTokenizer tokenizer = new StringTokenizer(commandline);
		String command;
		
		if(tokenizer.hasMoreTokens()) {
			command = tokenizer.nextToken();
			if(command.equalsIgnoreCase("file")) {
				if(tokenizer.countTokens() >= 1) {
					addFile(tokenizer.nextToken());
				}
				else {
					System.out.println("Error: usage: file filename");
				}
			}
			else if(command.equalsIgnoreCase("post")) {
				if(tokenizer.countTokens() >= 1) {
					// Takes at most three tokens as start, repeat and lifetime. Missing ones stay
					// null and reach createItem as null, and extra tokens are ignored.
					// createItem's IllegalArgumentException is reported below.
					String[] param = new String[3];
					int i = 0;
					while(tokenizer.hasMoreTokens() && i < param.length) {
						param[i] = tokenizer.nextToken();
						++i;
					}
					
					try {
						final ScheduleItem item = _scman.createItem(param[0], param[1], param[2]);
						_scman.putItem(item);
						System.out.println(item.getID());
					}
					catch(IllegalArgumentException e) {
						System.out.println("Error: " + e.toString());
					}
				}
				else {
					System.out.println("Error: usage: post start [repeat [lifetime]]");
				}
			}
			else if(command.equalsIgnoreCase("quit") || command.equalsIgnoreCase("exit")) {
				_bexit = true;
				System.out.println("bye!!");
			}
			else if(command.equalsIgnoreCase("list")) {
				boolean verbose = false;
				while(tokenizer.hasMoreTokens()) {
					String option = tokenizer.nextToken();
					// Any option whose first letter is v or V turns on full item output; other
					// options are ignored. Tokens are never empty, so charAt(0) is always valid.
					if(option.charAt(0) == 'v' || option.charAt(0) == 'V') {
						verbose = true;
					}
				}
				
				final ScheduleItem[] itemlist = _scman.getItemList();
				if(itemlist == null || itemlist.length == 0) {
					System.out.println("(N/A)");
				}
				else {
					for(int i = 0; i < itemlist.length; i++) {
						if(verbose) {
							System.out.println(itemlist[i].toString());
						}
						else {
							System.out.println(Integer.toString(i+1) + ": " + itemlist[i].getID());
						}
					}
				}
			}
			else if(command.equalsIgnoreCase("get")) {
				if(tokenizer.countTokens() >= 1) {
					final String param = tokenizer.nextToken();
					
					final ScheduleItem item = _scman.getItem(param);
					System.out.println(item == null ? "(N/A)" : item.toString());
				}
				else {
					System.out.println("Error: usage: get id");
				}
			}
			else if(command.equalsIgnoreCase("remove")) {
				if(tokenizer.countTokens() >= 1) {
					final String param = tokenizer.nextToken();
					if(_scman.existItem(param)) {
						_scman.removeItem(param);
					}
					else {
						System.out.println("(N/A)");
					}
				}
				else {
					System.out.println("Error: usage: remove id");
				}
			}
			else if(command.equalsIgnoreCase("next")) {
				if(tokenizer.countTokens() >= 1) {
					final String param = tokenizer.nextToken();
					ScheduleItem item = null;
					// Prints (N/A) if the id is unknown or getItem still returns null; otherwise
					// item holds the found item.
					if(!_scman.existItem(param) || (item = _scman.getItem(param)) == null) {
						System.out.println("(N/A)");
					}
					else {
						// Number of upcoming execution times to show. It defaults to 10 and stays
						// 10 when the optional count is zero, negative or not a number.
						int num = 10;
						if(tokenizer.countTokens() >= 1) {
							try {
								int intparam = Integer.parseInt(tokenizer.nextToken());
								if(intparam > 0) {
									num = intparam;
								}
							}
							catch(NumberFormatException e) {
								// NOP
							}
						}
						final Date[] datearray = item.getNextExecDatetime(num);
						for(int i = 0; i < datearray.length; i++) {
							System.out.print(i+1 + ": ");
							dispDatetime(datearray[i]);
						}
						System.out.println("done.");
					}
				}
				else {
					System.out.println("Error: usage: next id");
				}
			}
			else if(command.equalsIgnoreCase("pause")) {
				if(tokenizer.countTokens() >= 1) {
					final String param = tokenizer.nextToken();
					if(_scman.existItem(param)) {
						_scman.pauseItem(param);
					}
					else {
						System.out.println("(N/A)");
					}
				}
				else {
					System.out.println("Error: usage: pause id");
				}
			}
			else if(command.equalsIgnoreCase("resume")) {
				if(tokenizer.countTokens() >= 1) {
					final String param = tokenizer.nextToken();
					if(_scman.existItem(param)) {
						_scman.resumeItem(param);
					}
					else {
						System.out.println("(N/A)");
					}
				}
				else {
					System.out.println("Error: usage: resume id");
				}
			}
			else if(command.equalsIgnoreCase("date")) {
				dispDatetime(new Date());
			}
			else if(command.equalsIgnoreCase("sleep")) {
				if(tokenizer.countTokens() >= 1) {
					try {
						final long seconds = Long.parseLong(tokenizer.nextToken());
						// Converts seconds to milliseconds, so 3 becomes 3000. The scheduler
						// thread keeps printing fired items while the command loop sleeps.
						Thread.sleep(seconds * 1000);
					}
					catch(NumberFormatException e) {
						System.out.println("Error: " + e.toString());
					}
					catch(InterruptedException e) {
						// NOP
					}
				}
				else {
					System.out.println("Error: usage: sleep seconds");
				}
			}
			else if(command.equalsIgnoreCase("help") || command.equals("?")) {
				System.out.println("file filename");
				System.out.println("post start [repeat [lifetime]]");
				System.out.println("list [options]");
				System.out.println("get id");
				System.out.println("remove id");
				System.out.println("next id [num]");
				System.out.println("pause");
				System.out.println("resume");
				System.out.println("date");
				System.out.println("sleep seconds");
				System.out.println("quit");
				System.out.println("help");
			}
			else {
				System.out.println("Unknown command: " + command);
			}
		}
	}
	/**
	 * Prints local and UTC forms of the date on one line, or (N/A) for a null date.
	 */
	private void dispDatetime(final Date date) {
		if(date == null) {
			System.out.println("(N/A)");
			return;
		}
		
		System.out.println(ScheduleItem.getLocalDatetimeString(date) + " " + ScheduleItem.getUTCDatetimeString(date));
	}
	public static void main(String[] args) {
		final Main dcon = new Main(args);
		dcon.runMain();
	}
}
