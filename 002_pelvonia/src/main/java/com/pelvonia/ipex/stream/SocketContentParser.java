/*
 * Tailors HTTPContentParser for socket streams by writing no additional headers and always keeping
 * the content-length field.
 */
package com.pelvonia.ipex.stream;

import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

class SocketContentParser extends HTTPContentParser
{
	protected void encodeAddtionalHeader(Part pPart,
										 ByteBuffer strBody,
										 ByteBuffer strContent)
								   throws MIMEException
	{
		// 추가 헤더는 기록하지 않는다.
	}

	public boolean isIgnoreField(String strFieldName)
	{
		// The match ignores case, so Content-Length is also kept; every other name follows the
		// parent's rule.
		if (strFieldName.compareToIgnoreCase("content-length") == 0)
			return false;
		else
			return super.isIgnoreField(strFieldName);
	}
}
