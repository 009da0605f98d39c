package com.pelvonia.asteria.flowengine2.execute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the records that a {@link MemoryMappingDumper} keeps in memory.
 * The memory dumper keeps no stream data, so the result never has any.
 */
public class MemoryMappingDumpReader extends MappingDumpReader
{
	private Map<Integer, MappingResultRecord> data = null;

	public MemoryMappingDumpReader(Map<Integer, MappingResultRecord> data)
	{
		this.data = data;
	}

	@Override
	public MappingResult read() throws IOException
	{
		return read(-1);
	}

	@Override
	public MappingResult read(int offsetRecordNumber) throws IOException
	{
		return read(offsetRecordNumber, -1);
	}

	/**
	 * Records are returned in ascending record number, starting at the offset record number and
	 * at most limit of them. An offset or limit of 0 or less sets no bound. In last-record mode
	 * only the record with the highest number is returned.
	 */
	@Override
	public MappingResult read(int offsetRecordNumber, int limitRecordNumber) throws IOException
	{
		MappingResult result = new MappingResult();
		if (data == null || data.isEmpty())
		{
			return result;
		}

		List<Integer> keys = new ArrayList<Integer>(data.keySet());
		Collections.sort(keys);
		int maxNumber = keys.get(keys.size() - 1).intValue();

		if (isReadMapping())
		{
			if (isReadLastRecord())
			{
				result.add(data.get(maxNumber));
			}
			else
			{
				int count = 0;
				for (Integer key : keys)
				{
					if (offsetRecordNumber > 0 && key.intValue() < offsetRecordNumber) continue;
					if (limitRecordNumber > 0 && count >= limitRecordNumber) break;
					result.add(data.get(key));
					count++;
				}
			}
		}

		result.setMaxRecordNumber(maxNumber);
		return result;
	}
}
