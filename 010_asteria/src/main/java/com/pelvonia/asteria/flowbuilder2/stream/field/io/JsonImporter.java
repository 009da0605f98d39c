/*
 * Imports a field definition from a JSON document by turning it into XML first. The whole text is
 * read with the XMLOption's JSON encoding. It is parsed as a JSON object and converted to an XML
 * stream of type 256. That stream's DOM then goes through the inherited Document import, so
 * namespace and repeat handling match XML import.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class JsonImporter extends XMLImporter {
	
	public JsonImporter() {
		this("XML", StreamMetaData.getInstance(256).getAcceptFieldTypes());
	}
	
	public JsonImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}

	@Override
	public XMLFieldDefinition importFrom(InputStream is, XMLOption option) throws IOException, ImportException {

		// 스트림을 읽어서 한줄의 Json Text로 만든다.
		String txtJSON = null;
		// Lines are joined with no separator between them, and closing the reader also closes the
		// given stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, option.getJsonEncoding()));
		try {
			StringWriter writer = new StringWriter();
			
			String line;
			for (line = reader.readLine(); line != null; line = reader.readLine())
				writer.write(line);
			
			txtJSON = writer.toString();
			
		} finally {
			reader.close();
		}
		
		
		// Json Text를 XML등으로 변환한다. (Object -> SteamData(XML) -> Document)
		try {
			// The top-level value must be a JSON object. Parse, conversion and stream errors are
			// each wrapped in ImportException, so callers see a single failure type.
			JSONObject json = new JSONObject(txtJSON);
			StreamDataXML xmlStream = (StreamDataXML)JsonUtil.convertJsonToStream(json, StreamFactory.getInstance(256));
			Document doc = xmlStream.getDocument();
			return importFrom(doc, option);
		} catch (StreamException e) {
			throw new ImportException(e);
		} catch (JsonConvertException e) {
			throw new ImportException(e);
		} catch (JSONException e) {
			throw new ImportException(e);
		}
		
	}
}
