/*
 * Runs an external program as a flow step and turns what it writes to standard output into the
 * component's output stream, or forwards the input stream unchanged. execute builds an ExeCall
 * from the properties, starts it on a separate ExeThread and waits up to Timeout seconds, killing
 * the process when that time runs out. While execute waits, _thread holds the calling thread, so
 * cancel, called from another thread, can interrupt the wait. The finally block clears _thread
 * again on every exit.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EncodingProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.io.ExeCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * EXEコール
 * 
 */
public class ExeCallComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "ExeCall";

	/** 実行失敗 */
	private static final String FAIL_EXE_CALL = "1";

	/** エラーメッセージを返した */
	private static final String RETURN_ERROR_MESSAGE = "2";

	/** ファイルパスが存在しない */
	private static final String FILEPATH_NOT_FOUND = "3";

	/** EXEコールがタイムアウトしました。{0} */
	private static final String EXE_CALL_TIMEOUT = "4";

	public String getComponentName() {
		return "EXE";
	}

	public String getLicenseStr() {
		return "plan-standard";
	}

	private StringProperty _filepath = new StringProperty("FilePath", true, true);
	private StringProperty _argument = new StringProperty("Argument", false, true);
	private StringProperty _directory = new StringProperty("Directory", false, true);
	private BooleanProperty _stdin = new BooleanProperty("STDIN", false, true, true);
	/**
	 * Timeout is in seconds with a default of 10. execute multiplies it by 1000 for Thread.join,
	 * so 10 waits 10000 ms, and 0 makes join wait without limit.
	 */
	private IntegerProperty _timeout = new IntegerProperty("Timeout", true, true, 10L);
	private BooleanProperty _passStream = new BooleanProperty("PassStream", false, true, false);
	private EncodingProperty _outputEncoding = new EncodingProperty("OutputEncoding",
			true, false, "(Platform)");
	private IntegerProperty _returnCode = new IntegerProperty("ReturnCode", false, true);
	private BooleanProperty _stderrCheck = new BooleanProperty("StderrCheck", false, true, true);

	/**
	 * The thread currently inside execute, or null when none is; cancel reads it from another
	 * thread.
	 */
	private Thread _thread = null;

	public ExeCallComponent() {
		super();

		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(511);

		registProperty(_filepath);
		registProperty(_argument);
		registProperty(_directory);
		registProperty(_stdin);
		registProperty(_timeout);
		registProperty(_passStream);
		registProperty(_outputEncoding);
		registProperty(_returnCode);
		registProperty(_stderrCheck);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// An empty FilePath fails with FILEPATH_NOT_FOUND before any process is built.
		if (_filepath.strValue().length() == 0) {
			throw new ComponentException(getMessage(FILEPATH_NOT_FOUND));
		}

		ExeCall ec = new ExeCall(_filepath.strValue());
		if (!_argument.isNull()) {
			ec.addArgument(_argument.strValue());
		} // end if


		// A relative Directory is resolved against the project owner's home directory, so "work"
		// becomes home + File.separator + "work". An unset Directory uses the home directory
		// itself.
		if (!_directory.isNull()) {
			File f = new File(_directory.strValue());
			if (f.isAbsolute()) {
				ec.setDirectory(_directory.strValue());
			} else {
				ec.setDirectory(context.getProjectOwner().getHomeDirectory() + File.separator + _directory.strValue());
			}
		} else {
			ec.setDirectory(context.getProjectOwner().getHomeDirectory());
		}

		// With STDIN on, the whole input stream is read into memory and fed to the program as its
		// standard input.
		if (_stdin.booleanValue()) {
			StreamDataObject is = getInputConnector().getStream();
			ec.setInput(new ByteArrayInputStream(is.byteValue()));
		} // end if

		// Standard output is collected only when PassStream will not discard it, and standard
		// error only when StderrCheck will inspect it.
		ec.setReadStdOut(!_passStream.booleanValue());
		ec.setReadStdErr(_stderrCheck.booleanValue());

		ExeThread thread = new ExeThread(ec);
		try {
			_thread = Thread.currentThread();
			thread.start();
			thread.join(_timeout.intValue() * 1000);
			// If the thread is still alive after join, the timeout has elapsed; the process is
			// killed before the failure is reported, so it does not outlive the step.
			if (thread.isAlive()) {
				ec.kill();
				throw new ComponentException(
						getMessage(EXE_CALL_TIMEOUT, _filepath.strValue()));
			} // end if

			// An IOException thrown inside ExeThread.run is stored there and rethrown here on the
			// calling thread. The IOException handler below then turns it into FAIL_EXE_CALL.
			if (thread.getException() != null) {
				throw thread.getException();
			} // end if

			// ReturnCode is set before the stderr check, so it holds the exit value even when that
			// check fails the step.
			_returnCode.setValue(thread.getReturnValue());

			if (_stderrCheck.booleanValue()) {
				byte[] err = ec.getError();
				// Any non-empty standard error output fails the step whatever the exit value was,
				// and the error text is decoded through getString.
				if (err != null && err.length > 0) {
					throw new ComponentException(
							getMessage(RETURN_ERROR_MESSAGE, getString(err)));
				} // end if
			} // end if

			if (_passStream.booleanValue()) {
				passStream();
			} else {
				byte[] out = ec.getOutput();

				StreamFactory factory = getOutputConnector().getStreamFactory();
				StreamDataObject os = null;
				// The output factory's type picks the conversion: in the first group the raw bytes
				// go in as they are, in the second the bytes are first decoded with
				// OutputEncoding, and any other type is rejected.
				switch (factory.getType()) {
				case 1:
				case 8:
				case 16:
				case 64:
				case 128:
				case 256:
					os = factory.create(out);
					break;
				case 2:
				case 4:
				case 32:
					os = ((StreamFactoryText) factory).create(getString(out));
					break;
				default:
					throw new IllegalStateException();
				} // end switch
				
				setOutputStream(os);
			} // end if

			return true;
		} catch (InterruptedException e) {
			ec.kill();
			context.error(e);
			throw new ComponentException(e);
		} catch (IOException e) {
			context.error(e);
			throw new ComponentException(getMessage(FAIL_EXE_CALL, e.getMessage()));
		} finally {
			// Runs on every exit path, including timeout and cancel. Clearing _thread makes a
			// later cancel return false.
			ec.term();
			_thread = null;
		} // end try~finally
	}

	/**
	 * Interrupts the thread blocked in execute. Returns true when an interrupt was sent and false
	 * when no execution is running.
	 */
	public boolean cancel() {
		if (_thread != null) {
			try {
				_thread.interrupt();
				return true;
			} catch (NullPointerException e) {
				// execute()の終了と競合して_threadがnullになった場合
				return false;
			} // end try~catch
		} // end if

		return false;
	}
	
	/**
	 * Decodes with the platform default charset when OutputEncoding reports isPlatform, and
	 * otherwise with the named charset; an unknown charset name becomes a ComponentException.
	 */
	private String getString(byte[] b) throws ComponentException {
		try {
			if (_outputEncoding.isPlatform()) {
				return new String(b);
			} else {
				return new String(b, _outputEncoding.strValue());
			} // end if
		} catch (UnsupportedEncodingException e) {
			throw new ComponentException(e);
		} // end try~catch
	}

	/**
	 * Runs ExeCall.run off the calling thread so execute can bound it with join. The return value
	 * and any IOException are read only after join returns, which makes the writes done in run
	 * visible to the caller.
	 */
	private static class ExeThread extends Thread {

		private ExeCall ec = null;
		private int _returnValue;
		private IOException _exception = null;

		public ExeThread(ExeCall ec) {
			super();
			this.ec = ec;
		}

		public void run() {
			try {
				_returnValue = ec.run();
			} catch (IOException e) {
				_exception = e;
			} // end try~catch
		}

		public int getReturnValue() {
			return _returnValue;
		}

		public IOException getException() {
			return _exception;
		}
	}
}
