/*
 * Prints a flow's execution result to the console. When the result holds exceptions, only their
 * stack traces are printed; otherwise a non-null return value goes to standard error and the
 * stream's text to standard output.
 */
package com.pelvonia.asteria.pitman.execute;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

/**
 * 処理結果オブジェクトを処理するためのハンドラ。
 */
public class ConsoleHandler implements ExecuteResultHandler {
    /**
     * 処理結果オブジェクトをコンソールに出力する。
     * @param result 処理結果を含むオブジェクト。
     */
    public void process(ExecuteResult result) {
        if (result.getExceptionCount() > 0) {
            for (int i=0; i<result.getExceptionCount(); ++i)
                result.getException(i).printStackTrace();
        } else {
            String rv = result.getReturnValue();
            if (rv != null)
                System.err.println(rv);

            StreamDataObject stream = result.getStream();
            try {
                // A failure to convert the stream is printed as a stack trace.
                System.out.println(stream.strValue());
            } catch (StreamException e) {
                e.printStackTrace();
            }
        }
    }
}
