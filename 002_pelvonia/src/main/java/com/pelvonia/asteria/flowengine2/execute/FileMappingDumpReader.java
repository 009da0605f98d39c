/*
 * Reads a UTF-8 dump file through MappingDumpParser and packs the parsed records, stream data and
 * the parser's record number into a MappingResult. The inherited read options (last-record flag,
 * mode, byte limit) are applied to the parser before parsing, and the isReadMapping and
 * isReadStream checks pick which parts are copied into the result. ParseException is rethrown as
 * IOException, and the reader is closed on every exit.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.mapping.Mapping;
import com.pelvonia.asteria.flowengine2.execute.mapping.MappingDumpParser;
import com.pelvonia.asteria.flowengine2.execute.mapping.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class FileMappingDumpReader extends MappingDumpReader 
{
	private File          dumpFile = null;
	private Mapping       mapping  = null;
	
	public FileMappingDumpReader(File dump)
	{
		this(dump, null);
	}

	public FileMappingDumpReader(File dump, Mapping map)
	{
		dumpFile = dump;
		mapping = map;
	}

	@Override
	public MappingResult read() throws IOException
	{
		// Passes -1 as the offset; configureParser gives it to the parser unchanged unless
		// last-record reading is on.
		return read(-1);
	}

	@Override
	public MappingResult read(int offsetRecordNumber) throws IOException
	{
		return read(offsetRecordNumber, -1);
	}

	@Override
	public MappingResult read(int offsetRecordNumber, int limitRecordNumber) throws IOException
	{
		MappingResult result = new MappingResult();
		
		BufferedReader br = null;
		try
		{
			// The charset is named explicitly, so decoding does not depend on the platform
			// default.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(dumpFile), "utf-8"));
			
			MappingDumpParser parser = new MappingDumpParser(br);
			parser.setMapping(mapping);
			
			// リードオプションの設定
			configureParser(parser, offsetRecordNumber, limitRecordNumber);
			
			// 解析実行
			parser.parse();
		
			// 読み込み結果の設定
			if (isReadMapping())
			{
				// マッピングの読み込み
				Map<Integer, MappingResultRecord> recordData = parser.getRecord();
				
				if (recordData != null)
				{
					Set<Integer> keys = recordData.keySet();
					int startNum = Collections.min(keys).intValue();
					int endNum = Collections.max(keys).intValue();
					
					// Walking from the smallest to the largest key adds records in ascending
					// number order whatever the map's own order; for keys {3,5}, number 4 is null
					// and skipped.
					for (int rr = startNum; rr <= endNum; rr++)
					{
						MappingResultRecord record = recordData.get(rr);
						if (record == null) continue;
						
						result.add(record);
					}
				}
			}
			if (isReadStream())
			{
				// ストリームデータの読み込み
				result.setStreamData(parser.getStreamData());
			}
			
			result.setMaxRecordNumber(parser.getRecordNumber());

			return result;
		}
		catch (ParseException e)
		{
			// Wrapping keeps the method's contract to IOException only.
			throw new IOException(e);
		}
		finally
		{
			// Runs on success and on parse failure alike.
			if (br != null) br.close();
		}
	}
	
	protected void configureParser(MappingDumpParser parser, int offset, int limit)
	{
		if (parser == null) return;
		
		//★リードオプションの設定
		// (1)最終行リードの設定
		if (isReadLastRecord())
		{
			// In this branch the offset and limit arguments are ignored.
			parser.setMappingReadMode(1);
			parser.setStreamReadMode(1);
		}
		else
		{
			// オフセットレコード番号の設定
			parser.setOffsetRecordNumber(offset);
			// リミットレコード数の設定
			parser.setLimitRecordNumber(limit);
		}
		
		// (2)マッピングのみ読み込み指定の場合（ストリームデータは1024バイトまで読み込む）
		if (getMode() == 3)
		{
			// Runs after step (1), so mode 3 overrides the mapping read mode that last-record
			// reading set to 1.
			parser.setMappingReadMode(-1);
			parser.setLimitByteSize(1024);
		}
		
		// (3)ストリームのみ読み込み指定の場合
		if (getMode() == 2)
		{
			parser.setStreamReadMode(-1);
			// ストリームの最大読み込みバイト数の設定
			parser.setLimitByteSize(getLimitByteSize());
		}
	}
}
