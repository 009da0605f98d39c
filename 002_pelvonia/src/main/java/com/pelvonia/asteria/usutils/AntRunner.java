package com.pelvonia.asteria.usutils;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs ANT build script
 */
public class AntRunner {
    /**
     * Runs Ant script using Ant API.
     * 
     * @param buildFile File object of the Ant script
     * @param target Name of target. Null if you want to execute default target
     * @param props Key and value of user inputted parameters
     * @param buildListener Listener for Ant build. Can be null.
     * @param output The output stream (used by DefaultLogger) for normal information. Can be null.
     * @param error The output stream (used by DefaultLogger) for error information. Can be null.
     * @param logLevel The log level for DefaultLogger.
     * @throws org.apache.tools.ant.BuildException exception from the ant project
     */
    public static void runAnt(File buildFile, String target, Map<String, String> props, BuildListener buildListener, PrintStream output, PrintStream error, int logLevel) throws BuildException      {
        // init() loads Ant's built-in tasks and types, so it must run before the build file is
        // parsed.
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        
        // Applied after parsing; Ant user properties cannot be overwritten by property tasks run
        // in the target.
        if (props != null) {
            Iterator<String> keyIter = props.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String value = props.get(key);
                project.setUserProperty(key, value);
            }
        } // if

        // Null means the default target named in the build file.
        if (target == null) {
            target = project.getDefaultTarget();
        } // if
        
        //process normal and error output
        if (output != null && error != null) {
            // The logger is added only when both streams are given; with just one, nothing is
            // logged through it.
            DefaultLogger defaultLogger = new DefaultLogger();
            defaultLogger.setOutputPrintStream(output);
            defaultLogger.setErrorPrintStream(error);
            // Levels follow Project.MSG_*: 0 error, 1 warn, 2 info, 3 verbose, 4 debug.
            defaultLogger.setMessageOutputLevel(logLevel);
            project.addBuildListener(defaultLogger);
        }// if
        
        if (buildListener != null) {
            project.addBuildListener(buildListener);
        } // if
        
        // Runs the target and its dependencies; any BuildException reaches the caller unhandled.
        project.executeTarget(target);
        
    } // runAnt(...)

    /**
     * Runs Ant script using Ant API. Uses default log level (2)
     * 
     * @param buildFile File object of the Ant script
     * @param target Name of target. Null if you want to execute default target
     * @param props Key and value of user inputted parameters
     * @param buildListener Listener for Ant build. Can be null.
     * @param output The output stream (used by DefaultLogger) for normal information. Can be null.
     * @param error The output stream (used by DefaultLogger) for error information. Can be null.
     * @throws org.apache.tools.ant.BuildException exception from the ant project
     */
    public static void runAnt(File buildFile, String target, Map<String, String> props, BuildListener buildListener, PrintStream output, PrintStream error) throws BuildException      {
        // 2 is Project.MSG_INFO.
        runAnt(buildFile, target, props, buildListener, output, error, 2);
    } // runAnt(...)

    /**
     * Runs Ant script using Ant API. Does not output log information.
     * @param buildFile File object of the Ant script
     * @param target Name of target. Null if you want to execute default target
     * @throws org.apache.tools.ant.BuildException exception from the ant project
     */
    public static void runAnt(File buildFile, String target) throws BuildException {
        // Null streams mean no DefaultLogger is added, so level 0 is never used.
        runAnt(buildFile, target, null, null, null, null, 0);
    } // runAnt(...)

    /**
     * Main method for test.
     * args[0] is build file name.
     * args[1] is target name.
     */
    public static void main(String[] args) {
        int i = 0;
        String target = null;
        try {
            
            // A missing args[0] throws here and is only printed, like any build failure.
            File f = new File(args[i]);
            // Arguments after the second are ignored.
            if (args.length > 1) {
                i++;
                target = args[i];
            } // if
            runAnt(f, target, null, null, System.out, System.err, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // main(...)
} // AntRunner
