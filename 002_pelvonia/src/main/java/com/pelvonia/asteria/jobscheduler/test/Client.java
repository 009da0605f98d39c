/*
 * Command-line test driver for the scheduler REST client. main reads an optional "-auth
 * user:password" prefix, then a URL and an operation name, builds a SchedulerClientRest and
 * dispatches to post, post2, post3, list, remove or exist. The post variants schedule either a
 * REST action aimed at the service's GET testMethod or a Java action naming this class's
 * normalMethod. The constructors and methods here only print markers, so a scheduled Java action
 * that reaches them can be seen on standard output.
 */
package com.pelvonia.asteria.jobscheduler.test;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.jobscheduler.JavaSchedulerAction;
import com.pelvonia.asteria.jobscheduler.RestSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerClientRest;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;

import java.util.StringTokenizer;

public class Client {
    /**
     * Only the String constructor sets this, and both normalMethod overloads print it, so their
     * output shows which constructor built the instance.
     */
    private String _arg = null;
    
    public static void staticMethod() {
        System.out.println(">>> staticMethod <<<");
    }

    public static void staticMethod(String arg) {
        System.out.println(">>> staticMethod: " + arg +" <<<");
    }
    
    public void normalMethod() {
        System.out.println(">>> noramlMethod <<<");
        System.out.println("=== arg: " + _arg);
    }

    public void normalMethod(String arg) {
        System.out.println(">>> noramlMethod: " + arg + " <<<");
        System.out.println("=== arg: " + _arg);
    }
    
    public Client() {
        System.out.println(">>> Client.constructor <<<");
    }
    
    public Client(String arg) {
        System.out.println(">>> Client.constructor: " + arg + " <<<");
        
        _arg = arg;
    }
    
    public static void main(String args[]) {
        try {
             // usage() ends the JVM with status 1, so every usage() call in main acts as an early
             // exit.
             if (args.length < 2) usage();

             String url = null;
             String username = null;
             String password = null;

             int base = 0;
             if (args[0].equals("-auth")) {
                 // At least four arguments are needed here: -auth, the credentials, the url and
                 // the operation.
                 if (args.length < 4) usage();
                 StringTokenizer st = new StringTokenizer(args[1], ":");
                 // StringTokenizer skips empty tokens, so "user:" gives one token and "a:b:c"
                 // gives three. Both reach usage(), which means a password containing a colon is
                 // refused.
                 if (st.countTokens() != 2) usage();
                 username = st.nextToken();
                 password = st.nextToken();
                 base = 2;
             }
             url = args[base];
             
             // username and password stay null when -auth is absent.
             SchedulerClientRest client = new SchedulerClientRest(url, username, password);

             String op = args[base + 1];
             
             if (op.equals("post")) {
                 String start = "";
                 String repeat = "";
                 String lifetime = "";
                 
                 // post needs a start value at index base + 2; repeat and lifetime are optional.
                 if (args.length < base + 3) usage();
                 start = args[base + 2];
                 
                 // If an argument is omitted or given as the literal word null, repeat or lifetime
                 // stays the empty string.
                 if (args.length >= base + 4 && !args[base + 3].equals("null")) repeat = args[base + 3];
                 if (args.length >= base + 5 && !args[base + 4].equals("null")) lifetime = args[base + 4];
                 
                 // The action calls the REST service's GET testMethod handler with a testString
                 // argument, and that handler echoes the string back.
                 RestSchedulerAction action = new RestSchedulerAction("http://localhost:20030/", CallHandlerInterface.ContextType.SCHEDULER, "testMethod", CallHandlerInterface.CallType.GET);
                 action.setTimeout(60 * 1000);
                 action.addArgument("testString", "!!!!!!!!======RestActionCall");
                 
                 System.out.println(client.post(start, repeat, lifetime, action));
                 System.out.println("Done.");
             }
             
             else if (op.equals("post2")) {
                 ScheduleStart start = new ScheduleStart(3);
                 ScheduleRepeat repeat = new ScheduleRepeat(5L);
                 ScheduleLifetime lifetime = new ScheduleLifetime(3L);
                 
                 RestSchedulerAction action = new RestSchedulerAction("http://localhost:20030/", CallHandlerInterface.ContextType.SCHEDULER, "testMethod", CallHandlerInterface.CallType.GET);
                 action.addArgument("testString", "!!!!!!!!======RestActionCall");
                 
                 // "$unknown$" is the same string that the list operation passes to getList.
                 String scheduleId = client.post(new ScheduleInfo("$unknown$", start, repeat, lifetime), action);
                 System.out.println(scheduleId);
                System.out.println("Done.");
             }
            else if (op.equals("post3")) {
                 ScheduleStart start = new ScheduleStart(3);
                 ScheduleRepeat repeat = new ScheduleRepeat(5L);
                 ScheduleLifetime lifetime = new ScheduleLifetime(3L);
                 
                 // Names this Client class and its normalMethod as the code to run, and adds one
                 // class argument and one method argument.
                 JavaSchedulerAction action = new JavaSchedulerAction("com.pelvonia.asteria.jobscheduler.test.Client", "normalMethod", false);
                 action.addClassArgument("class arg222");
                 action.addMethodArgument("method arg111");
                 
                 String scheduleId = client.post(new ScheduleInfo("$unknown$", start, repeat, lifetime), action);
                 System.out.println(scheduleId);
                System.out.println("Done.");
             }
             
             else if (op.equals("list")) {
                 String[] result = client.getList("$unknown$");
                 // If the client returns null, nothing is printed, not even the header.
                 if (result != null) {
                    System.out.println("- Schedule List -");
                    for (int i = 0; i < result.length; i++) System.out.println("\t" + result[i]);
                 }
             }
             else if (op.equals("remove")) {
                 // Exactly one ID must follow the operation, so both missing and extra arguments
                 // end in usage().
                 if (args.length != base + 3) usage();
                 System.out.println(client.remove(args[base + 2]));
                 System.out.println("Done.");
             }
             else if (op.equals("exist")) {
                 if (args.length != base + 3) usage();
                 System.out.println(client.exist(args[base + 2]));
                 System.out.println("Done.");
             }
             else {
                 usage();
             }
         }
         catch (Exception e) {
             // Failures from the REST client are printed here instead of being rethrown, so main
             // still returns normally.
             e.printStackTrace();
         }
    }
    
    /**
     * Prints the supported syntax and exits with status 1, so control never returns to the caller.
     */
    private static void usage() {
        System.out.println("usage: java com.pelvonia.asteria.jobscheduler.test.Client url operation arguments");
        System.out.println(" - operation -");
        System.out.println("   post start [repeat [lifetime]]");
        System.out.println("   list");
        System.out.println("   remove id");
        System.out.println("   exist id");
        System.exit(1);
    }
}
