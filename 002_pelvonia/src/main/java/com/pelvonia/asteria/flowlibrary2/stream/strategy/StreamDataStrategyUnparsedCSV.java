/*
 * Serves a CSV stream held as raw text or bytes, parsing it lazily on first access. A record count
 * of -1 marks content not yet parsed, so getRecord, getRecordCount and the value methods all call
 * parse first. parse decodes the bytes with the configured encoding, settles the line feed, trims
 * leading lines and stores a record count. Records are read through RecordByList with a CSV parser
 * strategy. strValue rebuilds the text from those records with CsvUtil, caches it and flags the
 * content as recreated. parse writes into the shared properties (line feed, start-row flag), so
 * later calls see those changes.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.RecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentUnparsed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;
import com.pelvonia.asteria.flowlibrary2.stream.util.CsvUtil;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the CSV strategy over StreamContentUnparsed content and StreamPropertiesCSV
 * properties; most methods cast to these types, so other content or property types fail with
 * ClassCastException.
 */
public class StreamDataStrategyUnparsedCSV extends StreamDataStrategy implements IStreamDataStrategyCSV {

	private static final long serialVersionUID = -6708135175092740787L;

	@Override
	public List<String[]> getData(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		// Parses first so the record count exists before records are walked; parse does nothing
		// once the count is set.
		parse(streamContent, false, streamProperties);
		
		List<String[]> list = new ArrayList<String[]>();
		
		Record record = getRecord(streamContent, streamProperties);
		try {
			while (record != null) {
				// Each field is converted to its string form, so the result is a list of string
				// rows, one per record.
				String[] cur = new String[record.getFieldCount()];
				for (int i=0; i < cur.length; i++) {
					cur[i] = record.getValue(i).strValue(); 
				}
				list.add(cur);
				record = record.nextRecord();
			} // end of while
		} finally {
			// After a normal loop record is null, so resources are closed here only when the walk
			// stops early on an exception.
			if (record != null) record.closeResources();
		}
		return list;
	}

	@Override
	public void parse(StreamContent streamContent, boolean forCheckpoint, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;

		// A count of -1 means not yet parsed; any other count means parse already ran and this
		// call changes nothing.
		if (content.getRecordCount() == -1) {
			String str = content.getStrValue();
			if (str == null) {
				try {
					// Only byte content needs decoding; text that is already held is used as is.
					str = EncodingUtil.getString(content.getByteValue(),properties.getEncoding());
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061, properties.getEncoding());
				}
			}
			// 改行コード変換をAUTOで指定された場合は指定されたバイトデータを見て判定する
			LineFeed lf = properties.getLineFeed();
			// The detected value is written back into the shared properties, so later calls see a
			// concrete line feed instead of these two settings.
			if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
				properties.setLineFeed(StreamDataText.detectLineFeed(str));
			}

			int ignore = 0;
			if (forCheckpoint) {
				if (properties.getOutputFieldName() != 1 &&
					properties.getFieldDef() != null) {
					// value部だけにするためにエントリ名行を削除
					ignore = 1;
				}
				// Marking the start row as applied keeps setRecordCountAndData from also
				// subtracting the start-row offset at a checkpoint.
				properties.setStartRowApplied(true);
			}
			content.setStrValue(str);
			// The decoded text becomes the only copy; the bytes are cleared so later encoding
			// works from the string.
			content.setByteValue(null);
			setRecordCountAndData(content, properties, ignore);
		}
	}

	@Override
	public InputStream getDataInputStream(StreamContent content, StreamProperties properties, String encoding) throws StreamException {
		// A different encoding, compared case-insensitively, forces re-encoding into a fresh
		// in-memory stream; otherwise the two-argument overload is used.
		if (encoding != null && !encoding.equalsIgnoreCase(((StreamPropertiesText)properties).getEncoding())) {
			return new ByteArrayInputStream(byteValue(content, properties, encoding));
		}
		return getDataInputStream(content, properties);
	}
	
	@Override
	public Record getRecord(StreamContent content, StreamProperties properties) throws StreamException {
		if (((StreamContentUnparsed) content).getRecordCount() == -1) {
			parse(content, false, properties);
		}
		// Zero records yields null, which the record loops treat as an empty stream.
		return ((StreamContentUnparsed) content).getRecordCount() == 0 ? null :
			       new RecordByList((StreamContentUnparsed) content, properties, new RecordStrategyWithParserCSV());
	}

	@Override
	public int getRecordCount(StreamContent content, StreamProperties properties) throws StreamException {
		if (((StreamContentUnparsed) content).getRecordCount() == -1) {
			parse(content, false, properties);
		}
		return ((StreamContentUnparsed) content).getRecordCount();
	}

	@Override
	public byte[] byteValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;

		String enc = properties.getEncoding();
		if (enc == null) {
			// With no encoding set, String.getBytes uses the platform default charset.
			return strValue(streamContent, streamProperties).getBytes();
		}
		try {
			return strValue(streamContent, streamProperties).getBytes(enc);
		} catch (UnsupportedEncodingException e) {
			throw new StreamException(2061, enc);
		}
	}

	@Override
	public String strValue(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;
		
		// The cached string is reused only after it was rebuilt from records, so the unformatted
		// input text is never returned here.
		if (content.getStrValue() != null && content.isDataRecreated()) {
			return content.getStrValue();
		}

		// データを整形
		parse(streamContent, false, streamProperties);
		
		Record record = getRecord(streamContent, streamProperties);
		
		StringBuilder buf = new StringBuilder();
		// The header comes first, then one CsvUtil line per record.
		CsvUtil.writeHeader(buf, properties);
		
		try {
			while (record != null) {
				String[] cur = new String[record.getFieldCount()];
				for (int i=0; i < cur.length; i++) {
					cur[i] = record.getValue(i).strValue(); 
				}
				CsvUtil.writeRecord(cur, buf, properties);
				record = record.nextRecord();
			} // end of while
		} finally {
			if (record != null) record.closeResources();
		}
		
		content.setStrValue(buf.toString());
		// 再生成済みとしてマークする
		content.setDataRecreated(true);
		return content.getStrValue();
	}

	@Override
	public byte[] getByteValueNoParse (StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		StreamContentUnparsed content = (StreamContentUnparsed) streamContent;
		StreamPropertiesCSV properties = (StreamPropertiesCSV) streamProperties;

		// Returns the raw bytes when present; after parse they are null, so the stored string is
		// encoded instead, without calling parse.
		if (content.getByteValue() == null) {
			String enc = properties.getEncoding();
			if (enc == null) {
				return content.getStrValue().getBytes();
			}
			try {
				return content.getStrValue().getBytes(enc);
			} catch (UnsupportedEncodingException e) {
				throw new StreamException(2061, enc);
			}
		} else {
			return content.getByteValue();
		}
	}

	@Override
	public void applyProperties(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
		parse(streamContent, false, streamProperties);
	}

	/**
	 * 最初の触ったタイミングで呼び出される、データを解析してレコード数をセットする。
	 * @param removeLines 冒頭から何行削除するか
	 */
	private void setRecordCountAndData(StreamContentUnparsed content, StreamPropertiesCSV properties, int removeLines) throws StreamException {
		try {
			int lineCount = 0;
			String dataStr = content.getStrValue();
			
			int startIndex = IStreamDataStrategyList.getStartIndex(dataStr, removeLines);
			// The text is cut at the offset getStartIndex returns for removeLines, so the dropped
			// lines are gone from the stored string.
			dataStr = dataStr.substring(startIndex);

			try (BufferedReader reader = new BufferedReader(new StringReader(dataStr)))	{
				// readLine counts a last line with or without a trailing terminator, so "a\nb\n"
				// and "a\nb" both give 2.
				String line = reader.readLine();
				while (line != null) {
					lineCount++;
					line = reader.readLine();
				} // end of while
			}

			content.setStrValue(dataStr);
			// The start row only lowers the count and the text keeps those lines: 5 lines with
			// start row 3 give 5-2=3, and 2 lines with start row 3 give 0.
			if(!properties.isStartRowApplied() && properties.getStartRow() > 1) {
				int ignore = properties.getStartRow() - 1;
				if (lineCount > ignore) {
					lineCount -= ignore;
				} else {
					lineCount = 0;
				}
			}
			content.setRecordCount(lineCount);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
}
