/*
 * Runs an external program given as one command string that is split into arguments, optionally
 * feeds it input, and collects its standard output and error as byte arrays. The constructor and
 * addArgument tokenize text into _commandList. The setters adjust the directory, the input and
 * whether each output is kept. run launches the process, starts one thread per stream and blocks
 * until the exit code is known and the threads have finished. getOutput and getError return the
 * collected bytes only after run, and term or kill closes the supplied input stream afterwards.
 */
package com.pelvonia.asteria.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** 
 * External program call wrapper.
 * <p>
 * e.g.
 * <pre>
 * ExeCall call = new ExeCall("program_path param0=xxx param1=yyy");
 * call.setDirectory("./work");
 * int ret = call.run();
 * call.term();
 * byte[] output = call.getOutput();
 * </pre>
 */
public class ExeCall {
	/**
	 * Program path followed by its arguments, in the order the Tokenizer produced them; run passes
	 * this list as the exec array.
	 */
	private List<String>	_commandList = new ArrayList<String>();
	private String			_dir = ".";
	private InputStream		_in = null;
	private byte[]			_out = null;
	private byte[]			_err = null;
	private boolean			_readStdOut = true;
	private boolean			_readStdErr = true;
	private Process			_process = null;
	
	/**
	 * 引数として実行コマンドを指定する
	 * @param command	実行コマンド
	 */
	public ExeCall(String command) {
		// Quoted runs stay one token, so the command prog "a b" c yields three entries: prog, a b
		// and c.
		Tokenizer st = new Tokenizer(command);
		while (st.hasMoreTokens()) {
			_commandList.add(st.nextToken());
		}
	}
	
	/** 
	 * 実行ディレクトリを設定する
	 * @param dir	ディレクトリ
	 */
	public void setDirectory(String dir) {
		_dir = dir;
	}
	
	/** 
	 * 実行ディレクトリを取得する
	 * @return ディレクトリ
	 */
	public String getDirectory() {
		return _dir;
	}
	
	/** 
	 * コマンド引数を追加する
	 * @param arg 追加する実行引数
	 */
	public void addArgument(String arg) {
		Tokenizer st = new Tokenizer(arg);
		while (st.hasMoreTokens()) {
			_commandList.add(st.nextToken());
		}
	}
	
	/** 
	 * 外部プログラムの入力を設定する
	 * @param in 入力ストリーム
	 */
	public void setInput(InputStream in) {
		_in = in;
	}
	
	/** 
	 * 外部プログラムの標準出力を取得する
	 * @return 標準出力
	 */
	public byte[] getOutput() {
		return _out;
	}
	
	/** 
	 * 外部プログラムのエラー出力を取得する
	 * @return エラー出力
	 */
	public byte[] getError() {
		return _err;
	}
	
	/** 
	 * 外部プログラムの標準出力を読み取る/読み捨てる
	 * @param doRead	読み取る場合はtrue, 読み捨てる場合はfalse,
	 */
	public void setReadStdOut(boolean doRead) {
		_readStdOut = doRead;
	}
	
	/** 
	 * 外部プログラムのエラー出力を読み取る/読み捨てる
	 * @param doRead	読み取る場合はtrue, 読み捨てる場合はfalse,
	 */
	public void setReadStdErr(boolean doRead) {
		_readStdErr = doRead;
	}
	
	/** 
	 * 外部プログラムを起動して結果が返るまで待つ
	 * @return 外部プログラムの返り値
	 * @throws IOException 起動に失敗した場合
	 */
	public int run() throws IOException {
		String[] cmd = new String[_commandList.size()];
		cmd = _commandList.toArray(cmd);
		
		// Starts the process in _dir; the null environment argument makes the child inherit this
		// process's environment.
		Process process = Runtime.getRuntime().exec(cmd, null, new File(_dir));
		_process = process;
		
		// Input is copied on its own thread, so this method can drain the child's output while the
		// child is still consuming input.
		WriteThread inThread = null;
		if (_in != null) {
			inThread = new WriteThread(process.getOutputStream());
			inThread.start();
		}
		
		int ret = 0;
		// Both streams are drained concurrently even when their bytes are discarded, because a
		// child blocks once an undrained pipe buffer fills.
		ReadThread outThread = new ReadThread(process.getInputStream(), _readStdOut);
		ReadThread errThread = new ReadThread(process.getErrorStream(), _readStdErr);
		
		outThread.start();
		errThread.start();
		
		try {
			// The joins follow waitFor so the readers have consumed everything up to end of stream
			// before their data is taken.
			ret = process.waitFor();
			if (inThread != null)
				inThread.join();
			
			outThread.join();
			errThread.join();
			
			_out = outThread.getData();
			// A reader that hit an IOException leaves its data null; callers get an empty array
			// instead.
			if (_out == null)
				_out = new byte[0];
			_err = errThread.getData();
			if (_err == null)
				_err = new byte[0];
			
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		if (inThread != null)
			try { process.getOutputStream().close(); } catch(IOException e) {}
		try { process.getInputStream().close(); } catch(IOException e) {}
		try { process.getErrorStream().close(); } catch(IOException e) {}
		
		return ret;
	}
	
	/**
	 * 外部プログラムを強制終了する
	 */
	public void kill() {
		// destroy ends the child, which lets a run call blocked in waitFor return.
		if (_process != null) {
			_process.destroy();
		}
		_process = null;
		if (_in != null)
			try { _in.close(); } catch(IOException e) {}
	}
	
	/**
	 * 後処理として入力ストリームをクローズする
	 */
	public void term() {
		_process = null;
		if (_in != null) {
			try { _in.close(); } catch(IOException e) {}
		}
	}
	
	/**
	 * Splits on spaces. A token that starts with a double quote runs to the next unescaped quote:
	 * backslash-quote and backslash-backslash become the bare character, and any other backslash
	 * pair is kept as written. Quotes inside an unquoted token are kept literally, so x "p\"q r" y
	 * gives x, p"q r and y.
	 */
	public static class Tokenizer {
		private String _str;
		private int _it = 0;
		
		public Tokenizer(String str) {
			_str = str.trim();
			_it = 0;
		}
		
		/**
		 * The constructor trims the string, so any remaining text ends in a non-space and a true
		 * result always yields one more token.
		 */
		public boolean hasMoreTokens() {
			return _it < _str.length();
		}
		
		public String nextToken() {
			int len = _str.length();
			if (_it >= len)
				throw new NoSuchElementException();
			
			StringBuilder buf = new StringBuilder();
			char c = _str.charAt(_it++);
			// Skips runs of separating spaces; tabs are not separators.
			while (c == ' ' && _it < len)
				c = _str.charAt(_it++);
			
			if (c == '"') {
				while(_it < len) {
					c = _str.charAt(_it++);
					if (c == '\\' && _it < len) {
						char c2 = _str.charAt(_it++);
						if (c2 == '"' || c2 == '\\')
							buf.append(c2);
						else {
							buf.append(c);
							buf.append(c2);
						}
					} else if (c == '"') {
						break;
					} else {
						buf.append(c);
					}
				}
			} else {
				buf.append(c);
				while(_it < len) {
					c = _str.charAt(_it++);
					if (c == ' ')
						break;
					buf.append(c);
				}
			}
			
			return buf.toString();
		}
	}
	
	private class WriteThread extends Thread {
		private OutputStream os;
		
		public WriteThread(OutputStream os) {
			this.os = new BufferedOutputStream(os);
		}
		
		public void run() {
			try {
				try {
					byte[] buf = new byte[256];
					// Copies _in to the child's stdin in 256-byte chunks; closing afterwards
					// signals end of input, and an IOException simply ends the copy.
					int len = _in.read(buf);
					while (len != -1) {
						os.write(buf, 0, len);
						len = _in.read(buf);
					}
					os.flush();
				} finally {
					os.close();
				}
			} catch(IOException e) {}
		}
	}
	
	private class ReadThread extends Thread {
		private InputStream is;
		private byte[] data = null;
		private boolean skipData = false;
		
		public ReadThread(InputStream is, boolean doRead) {
			this.is = new BufferedInputStream(is);
			skipData = !doRead;
		}
		
		public byte[] getData() {
			return data;
		}
		
		public void run() {
			try {
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Reads to end of stream one byte at a time even when skipping, so the pipe
					// keeps draining; skipped output leaves data as an empty array.
					int n = is.read();
					while (n != -1) {
						if (!skipData)
							os.write((byte)n);
						n = is.read();
					}
					data = os.toByteArray();
					
				} finally {
					is.close();
				}
			} catch(IOException e) {}
		}
	}
}
