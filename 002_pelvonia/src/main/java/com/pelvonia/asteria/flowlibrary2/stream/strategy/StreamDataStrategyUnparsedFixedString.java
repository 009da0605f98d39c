/*
 * Serves fixed-length string streams held as raw bytes or text, parsing lazily while the record
 * count is still -1. parse takes a text path for UTF-16-style encodings and a byte path otherwise.
 * It settles the line feed, removes the rows before the start row and stores the remaining record
 * count, keeping only one of string or bytes. Records are read through RecordByList with a
 * fixed-string parser strategy that is given the encoding, which defaults to JISAutoDetect.
 * byteValue and strValue first rebuild the data through recreateData. That method writes every
 * record back out and flags the content as recreated, so the rebuild runs once.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.charset.CharsetProviderImpl;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentUnparsed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 未解析の固定長データを扱うストリームデータ戦略。
 */
public class StreamDataStrategyUnparsedFixedString  extends StreamDataStrategy implements IStreamDataStrategyFixedString {
	private static final long serialVersionUID = 5143339908432174375L;

	@Override
	public List<Value[]> getData(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		// Unlike the CSV strategy, fields stay as Value objects rather than being turned into
		// strings.
		parse(streamContent, false, streamProperties);

		List<Value[]> list = new ArrayList<Value[]>();

		Record record = getRecord(streamContent, streamProperties);
		try {
			while (record != null) {
				Value[] cur = new Value[record.getFieldCount()];
				for (int i=0; i < cur.length; i++) {
					cur[i] = record.getValue(i); 
				}
				list.add(cur);
				record = record.nextRecord();
			} // end of while
		} finally {
			// A non-null record reaches this point only when the loop ends on an exception.
			if (record != null) record.closeResources();
		}
		return list;
	}

	/**
	 * ストリームデータを解析。
	 * 固定長ファイルからストリームを作成したときにバイトデータの場合はその解析を行う。
	 * @param forCheckpoint チェックポント時はtrue
	 */
	@Override
	public void parse(StreamContent streamContent, boolean forCheckpoint, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;

		if (content.getRecordCount() == -1) {
			int ignore = 0;
			if (!forCheckpoint) {
				// Rows before the start row are physically removed, e.g. start row 3 drops 2 rows;
				// at a checkpoint nothing is dropped.
				ignore = properties.getStartRow() - 1;
			}
			String enc = properties.getEncoding();
			if (enc == null) {
				// JISAutoDetect is the fallback charset name whenever no encoding is configured;
				// strValue and getRecord use the same default.
				enc = "JISAutoDetect";
			}
			
			try {
				// UTF-16-style data is counted on its characters, and all other encodings are
				// counted on the bytes.
				if (IStreamStrategyText.isUTF16(properties)) {
					String str = content.getStrValue();
					if (str == null) {
						// UTF-16等のエンコードの場合はバイトデータをStringに変換してしまう
						str = new String(content.getByteValue(), enc);
						content.setStrValue(str);
					}
					// 改行コード変換をAUTOで指定された場合は指定されたバイトデータを見て判定する
					LineFeed lf = properties.getLineFeed();
					if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
						properties.setLineFeed(StreamDataText.detectLineFeed(str));
					}
					setRecordCountString(content, properties, ignore);
				} else {
					byte[] data = content.getByteValue();
					if (data == null) {
						// Text is turned into bytes with the charset name encodingForBytes returns
						// for this encoding and then stored, so the byte path always has data.
						data = content.getStrValue().getBytes(StreamStrategyFixedString.encodingForBytes(enc));
						content.setByteValue(data);
					}
					
					// 改行コード変換をAUTOで指定された場合は指定されたバイトデータを見て判定する
					LineFeed lf = properties.getLineFeed();
					if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
						// The detected line feed is written into the shared properties, as in the
						// text path.
						properties.setLineFeed(StreamDataText.detectLineFeed(data));
					}
					setRecordCountBytes(content, properties, ignore);
				}
			} catch (UnsupportedEncodingException e) {
				throw new StreamException(2061, enc);
			}
		}
	}


	/**
	 * バイトデータで返す。改行コード変換等の変更がある場合はデータを再生成して返すようにする。
	 */
	@Override
	public byte[] byteValue (StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;

		// Data is rebuilt from the parsed records once; after that the recreated flag lets the
		// cached content be returned directly.
		if (!content.isDataRecreated()) {
			recreateData(content, properties);
		}
		if (content.getByteValue() != null) {
			return content.getByteValue();
		} else {
			try {
				// After recreation only the string is kept for UTF-16-style data, so it is encoded
				// here with the configured encoding.
				return content.getStrValue().getBytes(properties.getEncoding());
			} catch (UnsupportedEncodingException e) {
				// エンコードの指定は事前にチェックされているので起こり得ない
				throw new IllegalStateException();
			}
		}
	}

	@Override
	public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesFixedString properties = (StreamPropertiesFixedString) streamProperties;

		if (!content.isDataRecreated()) {
			recreateData(content, properties);
		}
		// The byte path leaves the string null, so it is decoded from byteValue on each call and
		// never cached.
		if (content.getStrValue() == null) {
			String ret;
			String enc = properties.getEncoding();
			if (enc == null) {
				enc = "JISAutoDetect";
			}
			try {
				ret = new String(byteValue(streamContent, streamProperties), enc);
			} catch (UnsupportedEncodingException e) {
				// 未対応のエンコーディングはCharsetProviderImplで扱えるか試す
				Charset cs = new CharsetProviderImpl().charsetForName(enc);
				if (cs == null) {
					throw new StreamException(2061, enc);
				}
				ByteBuffer bb = ByteBuffer.wrap(byteValue(streamContent, streamProperties));
				CharBuffer cb = cs.decode(bb);
				cb.rewind();
				ret = cb.toString();
			}
			return ret;
		}
		return content.getStrValue();
	}

	@Override
	public InputStream getDataInputStream(StreamContent content, StreamProperties properties, String encoding) throws StreamException {
		// A differing encoding, compared case-insensitively, re-encodes into a fresh in-memory
		// stream; otherwise the two-argument overload is used.
		if (encoding != null && !encoding.equalsIgnoreCase(((StreamPropertiesText)properties).getEncoding())) {
			return new ByteArrayInputStream(byteValue(content, properties, encoding));
		}
		return getDataInputStream(content, properties);
	}


	@Override
	public void applyProperties(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		// 再構成依頼通りに処理する
		parse(streamContent, false, streamProperties);
	}

	@Override
	public Record getRecord(StreamContent content, StreamProperties properties) throws StreamException {
		if (((StreamContentUnparsed) content).getRecordCount() == -1) {
			parse(content, false, properties);
		}
		// The parser strategy is given the same encoding that parse used, with the same
		// JISAutoDetect fallback.
		RecordStrategyWithParserFixedString strategy = new RecordStrategyWithParserFixedString();
		String enc = ((StreamPropertiesFixedString) properties).getEncoding();
		if (enc == null) {
			enc = "JISAutoDetect";
		}
		strategy.setEncoding(enc);
		return ((StreamContentUnparsed) content).getRecordCount() == 0 ? null :
			      new RecordByList((StreamContentUnparsed) content, properties, strategy);
	}

	@Override
	public int getRecordCount(StreamContent content, StreamProperties properties) throws StreamException {
		if (((StreamContentUnparsed) content).getRecordCount() == -1) {
			parse(content, false, properties);
		}
		return ((StreamContentUnparsed) content).getRecordCount();
	}

	/**
	 * Counts records on string data and removes the ignored leading rows from the string.
	 * Delimiter 1 counts lines; any other value divides the length by the record length and rounds
	 * up. For example, 25 characters with record length 10 give 3 rows, and ignoring 1 keeps the
	 * text from index 10 with a count of 2. A zero count stores an empty string, and the bytes are
	 * always cleared so the string is the only copy.
	 */
	private void setRecordCountString(StreamContentUnparsed content, StreamPropertiesFixedString properties, int ignoreLines) throws StreamException {
		try {
			int lineCount = 0;
			String dataStr = content.getStrValue();
			if (properties.getDelimiter() == 1) {
				// 行数カウント
				int startIndex = IStreamDataStrategyList.getStartIndex(dataStr, ignoreLines);
				// When the skipped lines use up all the text, the count stays 0 and the string is
				// emptied below.
				if (startIndex < dataStr.length()) {
					content.setStrValue(dataStr.substring(startIndex));
					try (BufferedReader reader = new BufferedReader(new StringReader(content.getStrValue())))	{
						String line = reader.readLine();
						while (line != null) {
							lineCount++;
							line = reader.readLine();
						} // end of while
					}
				}
			} else {
				// データ長から行数を計算(シフトコードは加味しない)
				if (properties.getRecordLength() == 0) throw new StreamException(2124);
				int lines = (int) Math.ceil((float) dataStr.length() / properties.getRecordLength());
				if (lines > ignoreLines) {
					content.setStrValue(dataStr.substring(ignoreLines * properties.getRecordLength()));
					lineCount = lines - ignoreLines;
				}
			}

			if (lineCount == 0) {
				content.setStrValue("");
				content.setRecordCount(0);
			} else {
				content.setRecordCount(lineCount);
			}
			content.setByteValue(null);			
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	/**
	 * Counts records on byte data and cuts off the ignored leading rows. With delimiter 1, each
	 * tokenizer result counts as one row. The first ignoreLines results are skipped and startPos
	 * is the start of the first kept one. The rest are counted, which leaves ignoreLines at 0 when
	 * there are enough rows. Otherwise lineCount includes the ignored rows, and they are
	 * subtracted below.
	 */
	private void setRecordCountBytes(StreamContentUnparsed content, StreamPropertiesFixedString properties, int ignoreLines) throws StreamException {
		int startPos = 0;
		int lineCount = 0;
		
		if (properties.getDelimiter() == 1) {
			// 行数カウント
			ByteTokenizer tokenizer = new ByteTokenizer(content.getByteValue());
			AbstractByteTokenizer.AbstractResult next = tokenizer.next();
			while(next != null && ignoreLines > 0) {
				ignoreLines--;
				next = tokenizer.next();
			}
			if (next != null) {
				startPos = next.getSpos();
			}
			while(next != null ) {
				lineCount++;
				next = tokenizer.next();
			}
		} else {
			// byteデータ長から行数を計算
			if (properties.getRecordLength() == 0) throw new StreamException(2124);

			// シフトコードの数を数えるかどうか
			boolean countShiftCode = false;	// デフォルトはシフトコードの数を数えない
			// Shift codes are skipped only when isCountShiftCode is false and at least one field
			// is of a text type, with a start inside the record and a positive length. Zoned,
			// packed and binary fields never trigger this.
			if (!properties.isCountShiftCode()) {
				FieldDefinition fd = properties.getFieldDef();
				for(int i=0; i<fd.getFieldCount(); i++) {
					FieldFixedString field = (FieldFixedString) fd.getField(i);
					if (field.getType() == FieldType.ZONED_DECIMAL ||
						field.getType() == FieldType.PACKED_DECIMAL ||
						field.getType() == FieldType.BINARY) {
						// 日本語データを扱わない型の場合は、シフトコードは考慮しない
					} else {
						// 各フィールドのスタート位置がレコード長を超えていてはまずいので、それをチェックする
						if (field.getStartPos() < 0 ||
							field.getStartPos() >= properties.getRecordLength() ||
							field.getLength() <= 0) {
							// スタート位置や長さが不当な項目は対象外
						} else {
							countShiftCode = true;
							break;
						}
					}
				}
			}				
			if(countShiftCode) {
				// シフトコードを加味する場合は、レコード長を目安にしつつレコードの数を数えていく
				lineCount = countRecordsWithSkippedShiftCode(content, properties, ignoreLines);
			} else {
				// シフトコードは除かないので、単純に割る
				lineCount = (int) Math.ceil((float) content.getByteValue().length / properties.getRecordLength());
			}
			if (lineCount > ignoreLines) {
				// The cut point treats each ignored row as exactly one record length, e.g.
				// ignoring 1 row of length 100 starts at byte 100.
				startPos = ignoreLines * properties.getRecordLength();
			}
		}
		// In the fixed-length case lineCount still includes the ignored rows, while the delimited
		// case already counted ignoreLines down. Either way the difference is the number of kept
		// rows, and zero or less leaves empty bytes.
		if (lineCount - ignoreLines > 0 ) {
			byte[] actualContent;
			if (startPos > 0) {
				actualContent = new byte[content.getByteValue().length - startPos];
				System.arraycopy(content.getByteValue(), startPos, actualContent, 0, actualContent.length);
				content.setByteValue(actualContent);
			}
			content.setRecordCount(lineCount - ignoreLines);
		} else {
			content.setByteValue(new byte[0]);
			content.setRecordCount(0);
		}
		// The string is cleared so the trimmed bytes are the only copy.
		content.setStrValue(null);
	}
	
	/**
	 * シフトコードを加味してバイトデータ中のレコード数を数える。
	 */
	private int countRecordsWithSkippedShiftCode(StreamContentUnparsed content, StreamPropertiesFixedString properties, int ignoreLines) throws StreamException {
		byte[] data = content.getByteValue();
		
		FieldDefinition fd = properties.getFieldDef();
		int rowSpos = 0;														// 次レコードの位置
		int rowCount = 0;
		while(rowSpos < data.length) {
			if (ignoreLines > 0) {
				ignoreLines--;
				rowSpos += properties.getRecordLength();
				rowCount++;
				continue;
			}
			// The counter starts at 0 for each row and grows within it, so each later field in the
			// row is shifted past the codes found in earlier fields.
			int nSkippedShiftCode = 0;									// 各行ごとに、直前の行までに除外したシフトコードの数
			for(int i = 0; i < fd.getFieldCount(); i++) {
				FieldFixedString field = (FieldFixedString) fd.getField(i);
				int spos = field.getStartPos();
				int len = field.getLength();
				// フィールドの開始位置が該当レコードの範囲内かチェック
				if (spos + rowSpos + nSkippedShiftCode < data.length) {
					// ただし、該当レコード内の\r\nのさらに後ろにフィールドが設定されている可能性もあるため
					// フィールドのendposもチェックして、レコード範囲によるcutを実施する
					if (spos + len > properties.getRecordLength()) {
						// Fields reaching past the record end are clipped to it, e.g. start 15 and
						// length 10 in a 20-byte record read 5 bytes.
						len = properties.getRecordLength() - spos;
					}
					// オフセットを適用
					spos += (rowSpos + nSkippedShiftCode);
					
					if (properties.isCountShiftCode() ||
						field.getType() == FieldType.ZONED_DECIMAL ||
						field.getType() == FieldType.PACKED_DECIMAL ||
						field.getType() == FieldType.BINARY) {
						// 日本語文字を含まない型の場合はシフトコードは考慮しないので処理を行わない
						continue;
					}
					// Counts the shift codes in the field's shifted range, with data.length as the
					// outer bound.
					int ns = FixedLengthStringUtil.countShiftCode(data, spos, spos + len, data.length, properties);
					nSkippedShiftCode += ns;
				}
			}
			rowSpos += (properties.getRecordLength() + nSkippedShiftCode);
			rowCount++;
		}
		return rowCount;
	}

	private void recreateData(StreamContentUnparsed content, StreamPropertiesFixedString properties) throws StreamException {
		parse(content, false, properties);
		String enc = properties.getEncoding();
		if (enc == null) {
			throw new StreamException(2061, enc);
		}
		// A recordLength of -1 means there is no field definition.
		int recordLength = -1;
		FieldDefinition fd = properties.getFieldDef();
		if (fd != null) {
			recordLength = 0;
			if (properties.getDelimiter() == 1) {
				// For delimited data the record length is the furthest field end, e.g. fields at 0
				// with length 5 and at 5 with length 10 give 15.
				for (int i = 0; i < fd.getFieldCount(); i++) {
					FieldFixedString field = (FieldFixedString) properties.getFieldDef().getField(i);
					int epos = field.getStartPos() + field.getLength();
					if (epos > recordLength) {
						recordLength = epos;
					}
				}
			} else {
				recordLength = properties.getRecordLength();
			}
		}

		// Records are read from the parsed content before that content is overwritten below.
		Record record = getRecord(content, properties);
		try {
			if (IStreamStrategyText.isUTF16(properties)) {
				try {
					StringBuilder buf = new StringBuilder();
					while (record != null) {
						Value[] cur = new Value[record.getFieldCount()];
						for (int i = 0; i < cur.length; i++) {
							cur[i] = record.getValue(i);
						}
						// UTF-16-style output is built as text.
						writeRecordLine(cur, buf, recordLength, properties);
	
						record = record.nextRecord();
					} // end of while
					
					content.setStrValue(buf.toString());
					content.setByteValue(null);
				} catch (UnsupportedEncodingException e) {
					// エンコードの指定は事前にチェックされているので起こり得ない
					throw new IllegalStateException();
				}
			} else {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					int row = 0;
					while (record != null) {
						Value[] cur = new Value[record.getFieldCount()];
						for (int i = 0; i < cur.length; i++) {
							cur[i] = record.getValue(i);
						}
						// Other encodings are written as bytes, with the row index passed to
						// writeRecordLine.
						writeRecordLine(cur, os, recordLength, properties, row, false);
	
						record = record.nextRecord();
						row++;
					} // end of while
					
					// Only the byte copy is kept; strValue decodes it when needed.
					content.setByteValue(os.toByteArray());
					content.setStrValue(null);
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061, properties.getEncoding());
				} catch (IOException e) {
					throw new StreamException(e);
				}
			}
			// Flags the content so byteValue and strValue skip the rebuild on later calls.
			content.setDataRecreated(true);
		} finally {
			if (record != null) record.closeResources();
		}
	}
	
}
