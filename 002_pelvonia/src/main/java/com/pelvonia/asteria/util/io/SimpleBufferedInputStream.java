/*
 * Wraps an InputStream with one fixed byte array that supports mark and reset, plus a main method
 * that tests it interactively and times reads against other streams. _curPos is the next byte to
 * return, _curSize the count of valid bytes, and _markPos the reset target or -1 when there is
 * none. fill either appends to the unused tail, keeping positions and mark, or, once the array is
 * full, reloads it from offset 0 and drops the mark. close nulls both the source and the array, so
 * later reads throw.
 */
package com.pelvonia.asteria.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * mark/reset をサポートする簡易バッファ付き入力ストリーム
 */
public class SimpleBufferedInputStream extends InputStream {
	public static final int DEFAULT_BUFFER_SIZE = 8192;
	
	private byte[]	_buff;
	private int 	_curPos = 0;
	private int 	_markPos = -1;
	private int 	_curSize = 0;
	/**
	 * Starts as the array length, but fill lowers it to _curSize when the source returns no data,
	 * so the next fill takes the reload branch.
	 */
	private int		_buffSize;
	private InputStream _stream;
	
	public SimpleBufferedInputStream(InputStream stream) {
		this(stream, DEFAULT_BUFFER_SIZE);
	}
	
	public SimpleBufferedInputStream(InputStream stream, int size) {
		_stream = stream;
		if (size <= 0)
			throw new IllegalArgumentException("size must be a positive integer, " + size);
		
		_buff = new byte[size];
		_buffSize = size;
	}
	
	/**
	 * Both guards detect a closed stream through the fields that close sets to null.
	 */
	private InputStream getInIfOpen() throws IOException {
		if (_stream == null)
			throw new IOException("stream closed");
		return _stream;
	}
	
	private byte[] getBufIfOpen() throws IOException {
		if (_buff == null)
			throw new IOException("stream closed");
		return _buff;
	}
	
	private void fill() throws IOException {	// この時点ではすべてのパラメタが正しいとして進める
		byte[] buff = getBufIfOpen();
		InputStream stream = getInIfOpen();
		
		if (_curSize < _buffSize) {
			// 現在サイズ < バッファサイズ; 残り領域を読み込みで埋める
			int readSize = stream.read(buff, _curSize, _buffSize - _curSize);
			if (readSize > 0) {
				_curSize += readSize;	// マークと読み込み位置は動かさずにデータ量だけ増やす
			} else {
				// 読み込み失敗(通常はEOFに達した)
				_buffSize = _curSize;
			}
		} else {
			// Reloading from offset 0 overwrites any marked bytes, hence the mark is cleared
			// first. When nothing is read, the positions stay put, so callers see _curPos >=
			// _curSize as end of data.
			_markPos = -1;
			int readSize = stream.read(buff);
			if (readSize > 0) {
				_curPos = 0;
				_curSize = readSize;
			}
		}
	}
	
	public int available() throws IOException {
		return _curSize - _curPos;	// 残りバイト数を返すが保証することは不能
	}
	
	public void mark(int readlimit) {
		// 宣言:readlimitは常に0以上な値としてバッファリングされる; 不正な値で呼び出されたときは例外を飛ばす
		// つまり、0を読込上限とするマークを仕掛けることができる
		if (readlimit < 0)
			throw new IllegalArgumentException("readlimit must be a positive integer, " + readlimit);
		
		if (readlimit > _buffSize)
			throw new IllegalArgumentException("readlimit must not be larger than the buffer sizea, " + readlimit);

		// With an 8192-byte array, _curPos 8000, _curSize 8192 and readlimit 500, 8500 exceeds
		// 8192. The 192 unread bytes move to offset 0, leaving 8000 free bytes that fill can
		// append without touching the mark.
		if (_curPos + readlimit <= _curSize) {
			_markPos = _curPos;
		} else {
			// 未読データをバッファ先頭へ詰めて readlimit 分の領域を確保する
			System.arraycopy(_buff, _curPos, _buff, 0, _curSize - _curPos);
			_curSize -= _curPos;	// maybe 0
			_curPos = 0;
			_markPos = 0;

			// でも仕様を厳密に考えるとreadlimit分はマークが無効化されてはいけない
		}
		// InputStream.mark does nothing, so this call leaves the state set above unchanged.
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() { return true; }

	/**
	 * Only moves _curPos back; the bytes between the mark and _curSize are still in the array and
	 * are read again.
	 */
	public void reset() throws IOException {
		if (_markPos < 0)
			throw new IOException("resetting to invalid mark");
		_curPos = _markPos;
	}

	@Override
	public long skip(long len) throws IOException {
		// Negative counts skip nothing.
		if (len < 0)
			return 0;

		InputStream stream = getInIfOpen();

		// An empty buffer is refilled first, and -1 is returned when the source has no more data.
		if (_curPos >= _curSize) {
			fill();
			if (_curPos >= _curSize)
				return -1L;
		}

		// Requests the buffer covers just advance _curPos and keep the mark. Larger ones consume
		// the buffer, drop the mark and pass the remainder to the source's skip. For example, 100
		// buffered bytes and len 300 return 100 plus whatever the source skips of the other 200.
		if (_curSize - _curPos >= len) {
			_curPos += len;
			return len;
		} else {
			_markPos = -1;	// invalidate
			int buffSize = _curSize - _curPos;
			_curPos = _curSize;
			
			long restSize = len - buffSize;
			return buffSize + stream.skip(restSize);
		}
	}

	@Override
	public int read() throws IOException {
		byte[] buff = getBufIfOpen();

		// The source is read only when no buffered bytes remain, so buffered data is returned
		// without waiting on the source.
		if (_curPos >= _curSize) {
			fill();
			if (_curPos >= _curSize)
				return -1;
		}

		// Masking turns the signed byte into 0..255, leaving -1 free to mean end of data.
		return buff[_curPos++] & 0xff;
	}

	@Override
	public int read(byte[] dest, int off, int len) throws IOException {
		byte[] buff = getBufIfOpen();
		InputStream stream = getInIfOpen();

		if (_curPos >= _curSize) {
			fill();
			if (_curPos >= _curSize)
				return -1;
		}

		// With 100 bytes buffered in an 8192-byte array: len 50 copies from the buffer only; len
		// 10000 copies 100 and reads the other 9900 straight into dest; len 500 copies 100,
		// refills, then copies up to 400 more. A short count can therefore come back before end of
		// data.
		if (_curSize - _curPos >= len) {
			// can be returned
			System.arraycopy(buff, _curPos, dest, off, len);
			_curPos += len;
			return len;
		} else {
			// The request exceeds the buffered bytes. fill keeps the mark unless it refills from
			// offset 0, and a read that bypasses the buffer drops it.
			int buffSize = _curSize - _curPos;

			// copy contents on buffer
			System.arraycopy(buff, _curPos, dest, off, buffSize);
			_curPos = _curSize;

			int restSize = len - buffSize;
			if (restSize >= _buffSize) {
				// 要求サイズ >= バッファサイズの場合バッファを介さずに直接読み込む
				_markPos = -1;	// invalidate
				int readSize = stream.read(dest, off + buffSize, restSize);
				if (readSize < 0)
					return buffSize;	// may be fail or EOF
				return buffSize + readSize;
			}

			// Refills by appending or reloading as fill decides; if the source is exhausted, only
			// the bytes already copied are reported.
			fill();
			if (_curPos >= _curSize)
				return buffSize;

			// copy contents on buffer
			int readSize = Math.min(_curSize - _curPos, restSize);
			System.arraycopy(buff, _curPos, dest, off+buffSize, readSize);
			_curPos += readSize;
			return buffSize + readSize;
		}
	}
	
	@Override
	public void close() throws IOException {
		// A second call finds both fields null and does nothing.
		if (_stream != null) {
			_stream.close();
			_stream = null;
		}
		if (_buff != null) {
			_buff = null;
		}
	}
	
	/**
	 * With no arguments, a command loop over standard input drives one stream. With arguments, it
	 * reads a file record by record through the chosen stream and reports elapsed milliseconds on
	 * standard error.
	 */
	public static void main(String[] args) throws Exception {
		String usage = "usage: dump mode : java SimpleBufferedInputStream <filepath> <recordLength> <buf|nobuf|newbuf> <buf size> <dump|nodump>\n" +
                       "       command mode: java SimpleBufferedInputStream";
		
		if (args.length == 0) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			SimpleBufferedInputStream is = null;
			StringBuilder sb = new StringBuilder(100);
			Object[] args1 = new Object[1];
			Object[] args2 = new Object[2];
			byte[] buff = null;
			int readLen = 0;	// 読み込みバイト数; InputStream.read(byte[])の戻り値に準拠

			String line;
			int recSize = 0;
			
			System.out.print("SBIS> ");
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("open ")) {
					String filename = line.substring(5);
					is = new SimpleBufferedInputStream(new FileInputStream(filename));
				} else if (line.startsWith("record size ")) {
					recSize = Integer.parseInt(line.substring(12));
				} else if (line.startsWith("mark ")) {
					if (is == null)
						continue;
					int limit = Integer.parseInt(line.substring(5));
					is.mark(limit);
				} else if (line.equals("reset")) {
					if (is == null)
						continue;
					is.reset();
				} else if (line.startsWith("read ")) {
					if (is == null)
						continue;
					int buffSize = Integer.parseInt(line.substring(5));
					buff = new byte[buffSize];
					
					// With a record size set, each call reads at most recSize bytes until a read
					// returns 0 or -1. Once readLen reaches buffSize the requested size becomes 0,
					// which ends the loop.
					if (recSize <= 0) {
						readLen = is.read(buff);
					} else {
						readLen = 0;
						int size = Math.min(buffSize, recSize);
						while ((size = is.read(buff, readLen, size)) > 0) {
							readLen += size;
							size = Math.min(buffSize - readLen, recSize);
						}
					}
					
					System.out.println(String.valueOf(readLen) + "byte(s) read:");
					// Dumps at most 64 KiB as rows of 16 hex bytes, each prefixed by its decimal
					// offset.
					int dumpMax = Math.min(readLen, 64 * 1024);
					for (int n = 0; n < dumpMax; n += 16) {
						sb.setLength(0);
						args2[0] = n; args2[1] = buff[n];
						sb.append(String.format("%8d : %02x", args2));
						int max = Math.min(16, readLen - n);
						for (int i = 1; i < max; i++) {
							args1[0] = buff[n+i];
							sb.append(String.format(" %02x", args1));
						}
						System.out.println(sb);
					}
				} else if (line.startsWith("write ")) {
					if (is == null || readLen == 0)
						continue;
					String filename = line.substring(6);
					FileOutputStream fos = new FileOutputStream(filename);
					fos.write(buff, 0, readLen);
					fos.close();
					System.out.println(String.valueOf(readLen) + "byte(s) written:");
				} else if (line.startsWith("skip ")) {
					if (is == null)
						continue;
                    long size = Long.parseLong(line.substring(5));
                    size = is.skip(size);
                    System.out.println(String.valueOf(size) + "byte(s) skipped");
				} else if (line.equals("close")) {
					if (is == null)
						continue;
					is.close();
				} else if (line.equals("exit") || line.equals("quit")) {
					System.exit(1);
				}
				System.out.print("SBIS> ");
			}
			
			System.exit(1);
		}
		
		if (args.length < 2) {
			System.out.println(usage);
			System.exit(1);
		}
		
		// A missing mode means buf, and a missing dump flag means dump. A bufSize of 0 selects
		// BufferedInputStream's default size; newbuf ignores bufSize.
		String mode = args.length < 3 ? null : args[2];
		int bufSize = args.length < 4 ? 0 : Integer.parseInt(args[3]);
		boolean dump = args.length < 5 ? true : args[4].equalsIgnoreCase("dump");
		
		final InputStream is;
		if (mode == null || mode.equalsIgnoreCase("buf")) {
			if (bufSize > 0) {
				is = new BufferedInputStream(new FileInputStream(args[0]), bufSize);
			} else {
				is = new BufferedInputStream(new FileInputStream(args[0]));
			}
		} else if (mode.equalsIgnoreCase("nobuf")) {
			is = new FileInputStream(args[0]);
		} else if (mode.equalsIgnoreCase("newbuf")) {
			is = new SimpleBufferedInputStream(new FileInputStream(args[0]));
		} else {
			// The assignment after System.exit is still required, because the compiler must see
			// the final variable is assigned on every path.
			System.out.println(usage);
			System.exit(1);
			is = null;	// never come here
		}
		byte[] buff = new byte[Integer.parseInt(args[1])];
		
		int n = 0;
		final int columns = 20;
		StringBuilder sb = new StringBuilder(100);
		long startTime = new Date().getTime();
		Object[] args1 = new Object[1];
		Object[] args2 = new Object[2];
		// Each read asks for one record of args[1] bytes, but only its first byte is shown, 20
		// records per row. n counts records, not bytes, and a row that ends short stops the loop.
		while (is.read(buff) > 0) {
			sb.setLength(0);
			args2[0] = n; args2[1] = buff[0];
			sb.append(String.format("%8d : %02x", args2));
			
			int i = 1;
			while (i < columns && is.read(buff) > 0) {
				args1[0] = buff[0];
				sb.append(String.format(" %02x", args1));
				i++;
			}
			
			if (dump)
				System.out.println(sb);
			if (i < columns)
				break;
			
			n += columns;
		}
		
		// The timing covers reading and printing, not opening the file.
		long endTime = new Date().getTime();
		is.close();
		
		System.err.println("elapsed: " + (endTime - startTime) + " (ms)");
	}
}
