/*
 * Base charset for encodings that mix one-byte codes with two-byte codes, where a shift-in byte
 * sequence switches the stream to pairs and a shift-out sequence switches it back. Subclasses
 * supply the shift bytes, flags, replacement and per-code tables. A lookup that yields zero falls
 * through to an ordered list of base charsets. Instances are cached by name in a shared map that
 * is filled on first request through ExternalEBCDICCharset.load. Each decoder and encoder keeps
 * its own shift state, which reset sets from the flags.
 */
package com.pelvonia.asteria.charset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

public abstract class EBCDICCharset extends Charset {

	/**
	 * When set, the encoder's flush does not append a closing shift-out.
	 */
	protected static final int FLAG_ENCODE_NOSHIFT = 1;
	/**
	 * When set, each shift-in or shift-out sequence decodes to a single space instead of nothing.
	 */
	protected static final int FLAG_DECODE_SHIFTSP = 2;
	/**
	 * When set, a reset decoder starts in two-byte mode.
	 */
	protected static final int FLAG_DECODE_SHIFTED = 4;

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private static Map<String, EBCDICCharset> _map = new HashMap<String, EBCDICCharset>();

	/**
	 * Protected constructor called by subclass.
	 */
	protected EBCDICCharset(String s, EBCDICCharset[] binit) {
		// No aliases are registered.
		super(s, null);
		bases_ = binit;
	}

	public boolean contains(Charset cs) {
		return false;
	}

	public CharsetDecoder newDecoder() {
		// Each call builds a fresh decoder with this charset's current shift bytes and flags.
		return new Decoder(this, getShiftIn(), getShiftOut(), getFlags());
	}

	public CharsetEncoder newEncoder() {
		// CharsetEncoder's constructor checks the replacement bytes for legality.
		return new Encoder(this, getShiftIn(), getShiftOut(), getFlags(), getReplacement());
	}

	/**
	 * The lock is held during load, which calls back into this method for each base; Java monitors
	 * are reentrant, so those nested calls on the same thread proceed.
	 */
	static EBCDICCharset getInstance(String s) throws IOException {
		EBCDICCharset ret;
		synchronized (_map) {
			ret = _map.get(s);
			if (ret == null) {
				ret = ExternalEBCDICCharset.load(s);
				_map.put(s, ret);
			}
		}
		return ret;
	}

	public abstract byte[] getShiftIn();

	public abstract byte[] getShiftOut();

	public abstract int getFlags();

	public abstract byte[] getReplacement();

	/** バイト → 文字コード対応 */
	protected abstract char decodeImpl(int n);

	/** 文字コード → バイト対応 */
	protected abstract int encodeImpl(char c);

	/**
	 * バイト列を文字コードに変換する。 <br>
	 * 変換できない場合は0x0000を返す。
	 * 
	 * @param n
	 *            文字列を構成するバイト列
	 * @return 対応する文字コード
	 */
	private final char decode(int n) {
		// Zero means unmapped, so the bases are tried in order until one answers. For example, if
		// this table has no entry for 0x4281, bases_[0] is asked, then bases_[1] only if that also
		// gave zero. Each base also consults its own bases. Code 0 skips the fallback because it
		// maps to U+0000 itself.
		char c = decodeImpl(n);
		if (c == 0x0000 && n != 0 && bases_ != null) {
			for (int m = 0; m < bases_.length && c == 0x0000; m++) {
				c = bases_[m].decode(n);
			}
		}
		return c;
	}

	/**
	 * 文字コードをバイト列に変換する。 <br>
	 * 変換できない場合は0を返す。
	 * 
	 * @param c
	 *            文字コード
	 * @return 文字列を構成するバイト列
	 */
	private final int encode(char c) {
		// Mirrors decode: a zero result for a nonzero char is retried against each base in order,
		// stopping at the first nonzero code.
		int n = encodeImpl(c);
		if (n == 0 && c != 0x0000 && bases_ != null) {
			for (int m = 0; m < bases_.length && n == 0; m++) {
				n = bases_[m].encode(c);
			}
		}
		return n;
	}

	private static class Decoder extends CharsetDecoder {
		Decoder(EBCDICCharset ecs, byte[] shiftin, byte[] shiftout, int flags) {
			super(ecs, 1.0f, 1.0f);
			charset_ = ecs;
			shiftIn_ = shiftin;
			shiftOut_ = shiftout;
			flags_ = flags;
			// flags_ is set first so that implReset can read FLAG_DECODE_SHIFTED.
			implReset();
		}

		protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
			int b, pos;
			// pos marks the end of the last fully handled unit. The finally block rewinds the
			// input to it, so a partly read shift sequence or a lone lead byte is read again on
			// the next call and not lost.
			pos = in.position();
			try {
				while (in.hasRemaining()) {
					b = in.get() & 0xff;
					// シフトイン
					if (!shift_ && shiftIn_.length != 0 && b == (shiftIn_[0] & 0xff)) {
						// When the rest of the sequence has not arrived yet, UNDERFLOW asks for
						// more input, and the rewind puts the first byte back.
						if (in.remaining() < shiftIn_.length - 1) {
							return CoderResult.UNDERFLOW;
						}
						for (int n = 1; n < shiftIn_.length; n++) {
							if (in.get() != shiftIn_[n]) {
								// After the rewind, the reported one-byte error starts at the
								// sequence's first byte.
								return CoderResult.malformedForLength(1);
							}
						}
						shift_ = true;
						if ((flags_ & FLAG_DECODE_SHIFTSP) != 0) {
							if (!out.hasRemaining()) {
								return CoderResult.OVERFLOW;
							}
							out.put(' ');
						}
						pos = in.position();
						continue;
					}
					// シフトアウト
					if (shift_ && shiftOut_.length != 0 && b == (shiftOut_[0] & 0xff)) {
						if (in.remaining() < shiftOut_.length - 1) {
							return CoderResult.UNDERFLOW;
						}
						for (int n = 1; n < shiftOut_.length; n++) {
							if (in.get() != shiftOut_[n]) {
								return CoderResult.malformedForLength(1);
							}
						}
						shift_ = false;
						if ((flags_ & FLAG_DECODE_SHIFTSP) != 0) {
							if (!out.hasRemaining()) {
								return CoderResult.OVERFLOW;
							}
							out.put(' ');
						}
						pos = in.position();
						continue;
					}
					int bl = 1;
					// In two-byte mode the lead byte is combined big-endian with the next one,
					// e.g. 0x42 then 0x81 gives 0x4281.
					if (shift_) {
						if (!in.hasRemaining()) {
							return CoderResult.UNDERFLOW;
						}
						b = (b << 8) | (in.get() & 0xff);
						++bl;
					}
					if (out.remaining() < 1) {
						return CoderResult.OVERFLOW;
					}
					char c = charset_.decode(b);
					// A zero char for a nonzero code is unmappable; the length is 1 or 2 depending
					// on the mode.
					if (c == 0x0000 && b != 0x0000) {
						return CoderResult.unmappableForLength(bl);
					}
					if (!out.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					out.put(c);
					pos += bl;
				}
				return CoderResult.UNDERFLOW;
			} finally {
				in.position(pos);
			}
		}

		protected void implReset() {
			shift_ = (flags_ & FLAG_DECODE_SHIFTED) != 0;
		}

		protected CoderResult implFlush(CharBuffer out) {
			return CoderResult.UNDERFLOW;
		}

		private EBCDICCharset charset_;
		private byte[] shiftIn_;
		private byte[] shiftOut_;
		private int flags_;
		private boolean shift_;
	}

	private static class Encoder extends CharsetEncoder {
		Encoder(EBCDICCharset ecs, byte[] shiftin, byte[] shiftout, int flags, byte[] replacement) {
			// The worst case per char is a two-byte code preceded by shift-in and later closed by
			// shift-out. For example, one-byte shift sequences give 2+1+1 = 4.
			super(ecs, 2.0f, 2 + shiftin.length + shiftout.length, replacement);
			charset_ = ecs;
			shiftIn_ = shiftin;
			shiftOut_ = shiftout;
			// Governs only whether flush closes an open two-byte run.
			outputShift_ = (flags & ExternalEBCDICCharset.FLAG_ENCODE_NOSHIFT) == 0;
			implReset();
		}

		protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
			int pos;
			pos = in.position();
			try {
				while (in.hasRemaining()) {
					char c = in.get();
					int b = charset_.encode(c);
					if (b == 0x0000 && c != 0x0000) {
						// Under REPLACE, two-byte mode is closed first so that the replacement
						// bytes CharsetEncoder writes next land in one-byte mode.
						if (shift_ && unmappableCharacterAction() == CodingErrorAction.REPLACE) {
							if (out.remaining() < shiftOut_.length) {
								return CoderResult.OVERFLOW;
							}
							out.put(shiftOut_);
							shift_ = false;
						}
						return CoderResult.unmappableForLength(1);
					}
					// A high byte of zero marks a one-byte code, e.g. 0x00C1 is written as 0xC1. A
					// code such as 0x4281 becomes shift-in (if needed) followed by 0x42 0x81.
					if ((b & 0xff00) == 0) {
						// The room check includes any pending shift bytes, so a unit is never
						// written partly before OVERFLOW.
						if (out.remaining() < 1 + (shift_ ? shiftOut_.length : 0)) {
							return CoderResult.OVERFLOW;
						}
						if (shift_) {
							out.put(shiftOut_);
							shift_ = false;
						}
						out.put((byte) (b & 0xff));
					} else {
						if (out.remaining() < 2 + (!shift_ ? shiftIn_.length : 0)) {
							return CoderResult.OVERFLOW;
						}
						if (!shift_) {
							out.put(shiftIn_);
							shift_ = true;
						}
						out.put((byte) ((b >> 8) & 0xff));
						out.put((byte) (b & 0xff));
					}
					++pos;
				}
				return CoderResult.UNDERFLOW;
			} finally {
				// Rewinds to the first char not encoded, so an overflowing or unmappable char is
				// read again.
				in.position(pos);
			}
		}

		protected void implReset() {
			shift_ = false;
		}

		protected CoderResult implFlush(ByteBuffer out) {
			if (shift_ && outputShift_) {
				if (out.remaining() < shiftOut_.length) {
					return CoderResult.OVERFLOW;
				}
				out.put(shiftOut_);
			}
			return CoderResult.UNDERFLOW;
		}

		private final EBCDICCharset charset_;
		private final byte[] shiftIn_;
		private final byte[] shiftOut_;
		private final boolean outputShift_;
		private boolean shift_ = false;
	}

	private EBCDICCharset[] bases_;
}
