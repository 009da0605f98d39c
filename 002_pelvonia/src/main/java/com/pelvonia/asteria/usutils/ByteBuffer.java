package com.pelvonia.asteria.usutils;

/**
 * ByteBuffer クラスは、バイトバッファを実装します
 */
public class ByteBuffer{

	/**
	 * 内部バッファ配列
	 */
	private byte[] buffer;

	/**
	 * 読み取りポインタ
	 */
	private int readIndex;

	/**
	 * 書き込みポインタ
	 */
	private int writeIndex;

	/**
	 * デフォルトの予約サイズ
	 */
	private final static int DEFAULT_RESERVE = 1024;

	/**
	 * バッファのチャンクサイズ
	 * バッファ不足があると、この値ずつバッファは大きくなります
	 */
	private final static int DEFAULT_CHUNK = 1024;

	/**
	 * コンストラクタ
	 * サイズを指定せずに初期化すると、デフォルトのサイズが適用されます
	 */
	public ByteBuffer() {
		this(DEFAULT_RESERVE);
	}

	/**
	 * コンストラクタ
	 * @param reserveは初期のバッファサイズを指定します
	 */
	public ByteBuffer(int reserve) {
		// A reserve of 0 is allowed; the first write grows the buffer to one chunk.
		buffer = new byte[reserve];
		clear();
	}

	/**
	 * バッファをクリアします。
	 */
	public void clear() {
		writeIndex = 0;
		readIndex = 0;
	}

	/**
	 * バッファに蓄積されているbyteの数を返します
	 * @return バッファに蓄積されているbyteの数を返します
	 */
	public int avail() {
		return writeIndex - readIndex;
	}

	/**
	 * バッファにbyteデータを1バイト分蓄積します
	 * @param value 蓄積するデータ
	 */
	public void write(byte value) {
		if (buffer.length <= writeIndex) {
			increaseSize(1);
		}
		buffer[writeIndex++] = value;
	}

	/**
	 * バッファに byte配列を蓄積します
	 * @param b 蓄積する byte配列
	 */
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	/**
	 * バッファに byte配列を蓄積します
	 * @param b 蓄積する byte配列
	 * @param start 蓄積を開始するオフセット
	 * @param length 蓄積する長さ
	 */
	public void write(byte[] b, int start, int length) {
		// Uses <=, so the buffer grows even when the data would exactly fill it.
		if (buffer.length <= writeIndex + length) {
			increaseSize(length);
		}
		System.arraycopy(b, start, buffer, writeIndex, length);
		writeIndex += length;
	}

	/**
	 * バッファに Stringオブジェクトを蓄積します
	 * @param t 蓄積する Stringオブジェクト
	 */
	public void write(String t) {
		// Encodes with the platform default charset.
		write(t.getBytes());
	}

	/**
	 * バッファから byteデータを1バイト分読み取ります
	 * @return 読み取ったデータ
	 */
	public byte read() throws IndexOutOfBoundsException{
		byte ret;
		if (avail() > 0) {
			ret = buffer[readIndex];
			incrReadIndex(1);
		} else {
			throw new IndexOutOfBoundsException();
		}
		return ret;
	}

	/**
	 * バッファから byte配列へデータを読み取ります
	 * @param target 読み取ったデータを格納する byte配列
	 * @param start 読み取ったデータを書き込み開始する配列のオフセット
	 * @param len 読み取るデータの長さ
	 * @return 実際に読み取ったデータの長さ
	 */
	public int read(byte[] target, int start, int len) {
		// Clips to the available bytes and returns 0 when empty, whereas read() throws.
		if (len > avail()) {
			len = avail();
		}
		System.arraycopy(buffer, readIndex, target, start, len);
		incrReadIndex(len);
		return len;
	}

	/**
	 * バッファから byte配列へデータを読み取ります
	 * @param target 読み取ったデータを格納する byte配列
	 * @return 実際に読み取ったデータの長さ
	 */
	public int read(byte[] target) {
		return read(target, 0, target.length);
	}

	/**
	 * 内部の byte配列を読み取ります。
	 *
	 * <strong>注意：内部の配列を直接操作可能であることに注意しましょう</strong>
	 * @return 内部の byte配列
	 */
	public byte[] getBytes() {
		// Only bytes from readIndex to writeIndex are valid; the rest of the array is stale.
		return buffer;
	}

	/**
	 * バッファのサイズを増やす。
	 * @param size 少なくともこの値だけ、元のバッファサイズを増やす（チャンク単位に切り上げ）
	 */
	private void increaseSize(int size) {
		// コピー先のサイズを計算
		int newLength = buffer.length + size + DEFAULT_CHUNK - 1;
		// Rounds up to a multiple of DEFAULT_CHUNK. For example, length 1024 plus 100 gives
		// (1024+100+1023)/1024*1024 = 2048.
		newLength /= DEFAULT_CHUNK;
		newLength *= DEFAULT_CHUNK;
		byte[] newBuffer = new byte[newLength];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		buffer = newBuffer;
	}

	/**
	 * 内部の読み取りポインタを進めます
	 * @param len 進める長さ
	 */
	private void incrReadIndex(int len) {
		readIndex += len;
		// Space is reclaimed only when everything has been read; until then, consumed bytes at the
		// front stay allocated.
		if (readIndex >= writeIndex) {
			writeIndex = 0;
			readIndex = 0;
		}
	}
}
