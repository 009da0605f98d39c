/*
 * Runs one flow from a project file on the command line. It sets up logging, reads the file path,
 * flow name and options, and starts the client flow engine with an optional properties file. It
 * then compiles the parsed project as the engine's super user and executes the named flow on the
 * calling thread, with ConsoleHandler printing the result. The work info carries the -p parameters
 * and, with -i, a stream built from standard input; the finally block terminates the engine after
 * the run or a failure.
 */
package com.pelvonia.asteria.pitman;

import com.pelvonia.asteria.flowengine2.ClientEngine;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.pitman.execute.ConsoleHandler;
import com.pelvonia.asteria.pitman.execute.WorkerThread;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * フローを実行するためのコンソールアプリケーション。
 */
public class ConsoleApp {

    /**
     * フローを実行するためのコンソールアプリケーション。
     * <p>指定したflowファイルを読み込んで指定したフローを実行する。オプション
     * 引数“-i”が指定されていた場合、標準入力から与えられたデータを処理する。</p>
     * @param args flowファイル、フロー名 [-conf:CONFPATH] [-i] [-p:PARAM=VALUE]
     */
    public static void main(String[] args) {
        long t = System.currentTimeMillis();

        // Both the flow file and the flow name are required; with fewer arguments only the usage
        // line is printed and nothing is initialized.
        if (args.length < 2) {
            printUsage();
            return;
        }

        // Builds one UUID on a separate thread that runs alongside logging and engine startup; the
        // instance is discarded and the thread is never joined.
        Thread t1 = new Thread() {
          public void run() {
            new UUID();
          }
        };
        t1.start();

        try {
            Logger.initialize("Pitman");
            // Without conf/logsetting.xconf in the working folder, the copy shipped in the jar is used.
            if (new File("conf/logsetting.xconf").exists())
                AConfigurator.configure("conf/logsetting.xconf");
            else
                AConfigurator.configure(ConsoleApp.class.getResource("conf/logsetting.xconf"));
        } catch (LogException e) {
            // A logging setup failure ends the program before the engine is initialized.
            e.printStackTrace();
            return;
        }

        String filename = args[0];
        String flowname = args[1];

        String confFile = null;
        boolean bIn = false;
        VariableList params = null;
        for (int i=2; i<args.length; ++i) {
            String s = args[i];
            if (s.equals("-i"))
                bIn = true;
            if (s.startsWith("-conf:")) {
                confFile = s.substring("-conf:".length());
            } else if (s.startsWith("-p:")) {
                s = s.substring("-p:".length());
                // The name ends at the first '=', so "-p:a=b=c" gives parameter a the value "b=c";
                // an argument without '=' is dropped, and params stays null when no -p: option is
                // valid.
                int idx = s.indexOf('=');
                if (idx != -1) {
                    if (params == null)
                        params = new VariableList();
                    params.putValue(s.substring(0, idx), new Value(s.substring(idx+1)));
                }
            }
        }

        Properties engineParam = new Properties();
        // Without -conf:, or when the file cannot be read, the engine is started from an empty
        // Properties object and the read error is not reported.
        if (confFile != null) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(confFile));
                try {
                    engineParam.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        try {
            FlowEngine.init(new ClientEngine(engineParam));
        } catch (Throwable e) {
            // Term is still called after a failed init, then the trace is printed and the program
            // stops.
            FlowEngine.term();
            e.printStackTrace();
            return;
        }
        System.out.println("Engine initialize: "+(System.currentTimeMillis()-t));

        try {
            User user = FlowEngine.getSuperUser();

            File f = new File(filename);

            AACClient aac = FlowEngine.getAACClient();
            // The super user's home directory becomes the canonical folder holding the flow file;
            // getAbsoluteFile lets a bare name such as "a.xml" resolve against the working folder
            // instead of having no parent.
            aac.setHomeDirectory(user, user.getCanonicalName(), f.getAbsoluteFile().getParentFile().getCanonicalPath());

            Document doc = DOMUtil.newInstance().parse(f);
            // Backslashes become slashes, so "proj\\a.xml" is stored as "proj/a.xml" on the root
            // element before compiling.
            doc.getDocumentElement().setAttribute("filename", filename.replace('\\', '/'));

            Project project = new ProjectCompiler().compile(doc, user);

            FlowEngine.getProjectManager().regist(project);

            Flow flow = project.getFlow(flowname);
            if (flow == null) {
                System.err.println("Flow not found: "+project.getName()+"."+flowname);
            } else {
                FlowWorkInfo info = new FlowWorkInfo();
                info.setFlow(flow);
                info.setParam(params);
                if (bIn)
                    info.setStream(createStream(flow));

                WorkerThread wt = new WorkerThread(info, new ConsoleHandler());
                // run is called directly rather than start, so the flow executes and its result is
                // printed on this thread before the finally block terminates the engine.
                wt.run();
            }

        } catch (AACException e) {
            e.printStackTrace();
            return;
        } catch (EngineException e) {
            e.printStackTrace();
            return;
        } catch (ProcessorException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (StreamException e) {
            e.printStackTrace();
            return;
        } finally {
            FlowEngine.term();
        }
    }

    /**
     * Reads standard input to end of stream in 4 KB chunks, keeping every byte in memory. It then
     * wraps the bytes with the start component's stream factory, or as a text stream when there is
     * none, and closes System.in even on failure.
     */
    private static StreamDataObject createStream(Flow flow) throws IOException, StreamException {
        BufferedInputStream is = new BufferedInputStream(System.in);
        byte[] buf = new byte[4*1024];

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            for (int n = is.read(buf); n != -1; n = is.read(buf)) {
                os.write(buf, 0, n);
            }

            StreamFactory factory = flow.getStartComponent().getStreamFactory();
            if (factory == null)
                return new StreamDataText(os.toByteArray());
            else
                return factory.create(os.toByteArray());
        } finally {
            is.close();
        }
    }

    private static void printUsage() {
        System.err.println("pitman PROJECT-FILENAME FLOWNAME [-p:PARAM=VALUE]*");
    }
}
