/*
 * Recursive descent parser over a hand-written scanner. look and read hold one character of
 * lookahead, and peek and next hold one token on top of them. The grammar methods fill the Mapping
 * from the optional definition block and turn item lines into MappingResultRecords. At each
 * #record, startRecord applies the read modes, offset and limit and sets keepMapping and
 * keepStream. Those flags decide whether the item lines and field lines that follow are stored or
 * parsed and skipped. Item lines attach to the most recently started record and find their inputs
 * through synonymItems, which is cleared for each record. The setters must be called before parse
 * and the getters after it.
 */
package com.pelvonia.asteria.flowengine2.execute.mapping;

import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the text dump written by FileMappingDumper.
 * <pre>
 * Dump       := [Definition] ( Record | ItemLine )* EOF
 * Definition := $definition Name DefItem* $enddefinition
 * DefItem    := ($in|$out|$function|$subitem) [Layer] INTEGER Name SYNONYM [ "(" SYNONYM ("," SYNONYM)* ")" ]
 * Record     := #record INTEGER ( INTEGER Name Body )* #endrecord
 * ItemLine   := SYNONYM [Layer] [ "(" [SYNONYM ("," SYNONYM)*] ")" ] INTEGER Body
 *               [ STRING_LITERAL | SubValue ("," SubValue)* ]
 * SubValue   := INTEGER Name Body
 * Body       := INTEGER ( STRING_LITERAL | null | #base64 BASE64_LITERAL #endbase64 )
 * </pre>
 * The definition block fills the mapping given by {@link #setMapping} (a fixed mapping keeps its
 * items), item lines become {@link MappingResultRecord}s and the field lines of each record
 * become the stream data.
 * <p>
 * Read modes: 0 reads the records selected by the offset record number and the limit record count
 * (0 or less means no bound), 1 reads only the last record, -1 reads none.
 */
public class MappingDumpParser implements MappingDumpParserConstants
{
	/**
	 * String form of the synonym characters, so scan can test membership with indexOf.
	 */
	private static final String SYNONYM_CHARS = new String(DefinitionItem.SYNONYM_CHARS);

	private final Reader in;
	/**
	 * -2 means no character is buffered; -1 is end of input, as returned by Reader.read.
	 */
	private int nextChar = -2;
	private int line = 1;
	/**
	 * Counts the characters consumed on the current line; scan reports a token's column as column
	 * + 1, so columns are 1-based.
	 */
	private int column = 0;
	/**
	 * The single token of lookahead shared by peek and next.
	 */
	private Token peeked = null;

	private Mapping mapping = null;
	private int mappingReadMode = 0;
	private int streamReadMode = 0;
	private int offsetRecordNumber = -1;
	private int limitRecordNumber = -1;
	private int limitByteSize = -1;

	/**
	 * LinkedHashMap keeps records in the order they appear in the dump.
	 */
	private Map<Integer, MappingResultRecord> records = new LinkedHashMap<Integer, MappingResultRecord>();
	private Map<Integer, Map<String, Value>> streamData = new LinkedHashMap<Integer, Map<String, Value>>();
	private int recordNumber = -1;
	/**
	 * How many records have entered the offset/limit window so far; compared against the limit in
	 * startRecord.
	 */
	private int windowCount = 0;
	private boolean keepMapping = false;
	private boolean keepStream = false;
	/** Items of the current record by synonym; key null is the default layer. */
	private Map<String, Map<String, MappingResultItem>> synonymItems = new HashMap<String, Map<String, MappingResultItem>>();

	private static class Token
	{
		int kind;
		String image;
		int line;
		int column;
	}

	public MappingDumpParser(Reader reader)
	{
		this.in = reader;
	}

	public void setMapping(Mapping map)
	{
		this.mapping = map;
	}

	public Mapping getMapping()
	{
		return mapping;
	}

	public void setMappingReadMode(int mode)
	{
		this.mappingReadMode = mode;
	}

	public void setStreamReadMode(int mode)
	{
		this.streamReadMode = mode;
	}

	public void setOffsetRecordNumber(int offset)
	{
		this.offsetRecordNumber = offset;
	}

	public void setLimitRecordNumber(int limit)
	{
		this.limitRecordNumber = limit;
	}

	/**
	 * Binary values longer than this are cut to this many bytes; -1 keeps them whole.
	 */
	public void setLimitByteSize(int size)
	{
		this.limitByteSize = size;
	}

	/**
	 * @return records read, by record number, or null when none was read
	 */
	public Map<Integer, MappingResultRecord> getRecord()
	{
		// An empty result is reported as null rather than as an empty map.
		return records.isEmpty() ? null : records;
	}

	/**
	 * @return field values by record number and field name, or null when the stream is not read
	 */
	public Map<Integer, Map<String, Value>> getStreamData()
	{
		// Only mode -1 gives null; in the other modes the map is returned even when it is empty.
		return streamReadMode == -1 ? null : streamData;
	}

	/**
	 * @return the number of the last record in the dump, -1 when it has none
	 */
	public int getRecordNumber()
	{
		return recordNumber;
	}

	// ---------------------------------------------------------------
	// grammar
	// ---------------------------------------------------------------

	public void parse() throws ParseException
	{
		// A mapping passed to setMapping is filled in place; otherwise a new one collects the
		// definition.
		if (mapping == null) mapping = new Mapping();
		// A definition block is recognised only as the very first token; a $definition later on
		// fails in the loop below.
		if (peek().kind == PREFIX_DEFINITION)
		{
			definition();
		}
		while (true)
		{
			Token t = peek();
			if (t.kind == EOF)
			{
				break;
			}
			else if (t.kind == PREFIX_RECORD)
			{
				record();
			}
			else if (t.kind == SYNONYM)
			{
				itemLine();
			}
			else
			{
				// next consumes the offending token so that the error carries its text and
				// position.
				throw unexpected(next(), PREFIX_RECORD, SYNONYM, EOF);
			}
		}
	}

	private void definition() throws ParseException
	{
		expect(PREFIX_DEFINITION);
		mapping.setName(name());
		while (true)
		{
			Token t = next();
			int type;
			switch (t.kind)
			{
			case PREFIX_INPUT:    type = DefinitionItem.INPUT; break;
			case PREFIX_OUTPUT:   type = DefinitionItem.OUTPUT; break;
			case PREFIX_FUNCTION: type = DefinitionItem.FUNCTION; break;
			case PREFIX_SUBITEM:  type = DefinitionItem.FUNCTION_SUB_ITEM; break;
			case PREFIX_DEFINITION_END:
				// Links between items are resolved only after every item has been added, and only
				// then is the mapping fixed.
				mapping.resolveItemLinks();
				mapping.fixed(true);
				return;
			default:
				throw unexpected(t, PREFIX_INPUT, PREFIX_OUTPUT, PREFIX_FUNCTION, PREFIX_SUBITEM, PREFIX_DEFINITION_END);
			}
			DefinitionItem di = new DefinitionItem(type);
			// The mapping type that follows is a bare integer, so a quoted string in this position
			// can only be the layer.
			if (peek().kind == STRING_LITERAL)
			{
				di.setLayer(Mapping.dumpToString(next().image));
			}
			di.setMappingType(integer());
			di.setName(name());
			di.setSynonym(expect(SYNONYM).image);
			if (peek().kind == LBRACE)
			{
				next();
				di.addInputItem(expect(SYNONYM).image);
				// Kind 30 is what scan gives a comma, so this loop reads the further input
				// synonyms separated by commas.
				while (peek().kind == 30)
				{
					next();
					di.addInputItem(expect(SYNONYM).image);
				}
				expect(RBRACE);
			}
			mapping.addItem(di);
		}
	}

	private void record() throws ParseException
	{
		expect(PREFIX_RECORD);
		int num = integer();
		// startRecord must run before the fields are read, so that keepStream already reflects
		// this record.
		startRecord(num);
		Map<String, Value> fields = keepStream ? new LinkedHashMap<String, Value>() : null;
		// Field lines are always parsed, even when they are not kept, to stay in step with the
		// input.
		while (peek().kind != PREFIX_RECORD_END)
		{
			int type = integer();
			String fieldName = name();
			Value v = body(type);
			if (fields != null) fields.put(fieldName, v);
		}
		// Consumes the #endrecord the loop stopped at.
		next();
		if (fields != null)
		{
			// In last-record mode each kept record replaces the fields of the one before, so only
			// the last record's fields remain.
			if (streamReadMode == 1) streamData.clear();
			streamData.put(num, fields);
		}
	}

	private void itemLine() throws ParseException
	{
		String synonym = expect(SYNONYM).image;
		String layer = null;
		if (peek().kind == STRING_LITERAL)
		{
			layer = Mapping.dumpToString(next().image);
		}
		java.util.List<String> inputs = new java.util.ArrayList<String>();
		if (peek().kind == LBRACE)
		{
			next();
			// Unlike the definition, an item line allows empty parentheses "()".
			if (peek().kind == SYNONYM)
			{
				inputs.add(next().image);
				while (peek().kind == 30)
				{
					next();
					inputs.add(expect(SYNONYM).image);
				}
			}
			expect(RBRACE);
		}
		Value value = body(integer());
		String error = null;
		Map<String, Value> subValues = null;
		// What follows the value is either a quoted error message or one or more sub-values
		// separated by commas, each led by an integer type; neither means a plain value.
		if (peek().kind == STRING_LITERAL)
		{
			error = Mapping.dumpToString(next().image);
		}
		else if (peek().kind == INTEGER)
		{
			subValues = new LinkedHashMap<String, Value>();
			while (true)
			{
				int type = integer();
				String subName = name();
				subValues.put(subName, body(type));
				if (peek().kind != 30) break;
				next();
			}
		}
		// Item lines are parsed in full either way but are attached to a record only when
		// startRecord chose to keep it.
		if (keepMapping)
		{
			addItem(synonym, layer, inputs, value, error, subValues);
		}
	}

	/**
	 * Body := INTEGER ( STRING_LITERAL | null | #base64 BASE64_LITERAL #endbase64 )
	 */
	private Value body(int type) throws ParseException
	{
		// The stored length is read and discarded.
		integer(); // length of the original value
		Value.Type vt = toType(type);
		Token t = next();
		if (t.kind == ISNULL)
		{
			return new Value(vt);
		}
		else if (t.kind == STRING_LITERAL)
		{
			String s = Mapping.dumpToString(t.image);
			try
			{
				// Text that cannot be converted to its declared type is kept as a String value
				// rather than failing the parse.
				return new Value(vt, s);
			}
			catch (ValueConvertException e)
			{
				return new Value(s);
			}
		}
		else if (t.kind == PREFIX_BASE64)
		{
			String encoded = readBase64();
			expect(PREFIX_BASE64_END);
			byte[] data;
			try
			{
				data = Base64.getMimeDecoder().decode(encoded);
			}
			catch (IllegalArgumentException e)
			{
				throw new ParseException("Invalid base64 data at line " + t.line + ": " + e.getMessage());
			}
			// With a limit of 4, ten decoded bytes are cut to the first 4; a limit of 0 gives an
			// empty array; -1 keeps them all.
			if (limitByteSize >= 0 && data.length > limitByteSize)
			{
				data = Arrays.copyOf(data, limitByteSize);
			}
			return new Value(data);
		}
		throw unexpected(t, STRING_LITERAL, ISNULL, PREFIX_BASE64);
	}

	private String name() throws ParseException
	{
		Token t = next();
		if (t.kind == STRING_LITERAL) return Mapping.dumpToString(t.image);
		// The bare word null stands for a missing name.
		if (t.kind == ISNULL) return null;
		throw unexpected(t, STRING_LITERAL, ISNULL);
	}

	private int integer() throws ParseException
	{
		Token t = expect(INTEGER);
		try
		{
			// An INTEGER token is unbounded in length, so 99999999999 gets this far and fails here
			// as a ParseException with its position.
			return Integer.parseInt(t.image);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Invalid number \"" + t.image + "\" at line " + t.line + ", column " + t.column + ".");
		}
	}

	private static Value.Type toType(int index)
	{
		switch (index)
		{
		case Value.IDX_BOOLEAN:  return Value.TYPE_BOOLEAN;
		case Value.IDX_INTEGER:  return Value.TYPE_INTEGER;
		case Value.IDX_DOUBLE:   return Value.TYPE_DOUBLE;
		case Value.IDX_DECIMAL:  return Value.TYPE_DECIMAL;
		case Value.IDX_DATETIME: return Value.TYPE_DATETIME;
		case Value.IDX_BINARY:   return Value.TYPE_BINARY;
		// Any unknown type index falls back to string.
		default:                 return Value.TYPE_STRING;
		}
	}

	// ---------------------------------------------------------------
	// result building
	// ---------------------------------------------------------------

	private void startRecord(int num)
	{
		// Holds the highest record number seen, which differs from the last one when numbers come
		// out of order.
		recordNumber = Math.max(recordNumber, num);
		synonymItems.clear();
		// With offset 5, limit 2 and records 3 to 8, only 5 and 6 are in the window: 3 and 4 are
		// below the offset, and by 7 the count has reached the limit.
		boolean inWindow = (offsetRecordNumber <= 0 || num >= offsetRecordNumber)
			&& (limitRecordNumber <= 0 || windowCount < limitRecordNumber);
		if (inWindow) windowCount++;
		// Mode 1 keeps every record, each replacing the last; mode 0 keeps only records in the
		// window; -1 keeps none.
		keepMapping = mappingReadMode == 1 || (mappingReadMode == 0 && inWindow);
		keepStream = streamReadMode == 1 || (streamReadMode == 0 && inWindow);
		currentRecordNumber = num;
		// In last-record mode, starting a record discards the one kept before, so only the last
		// record remains.
		if (keepMapping && mappingReadMode == 1) records.clear();
	}

	/**
	 * Stays -1 until the first #record, so addItem drops item lines that come before any record.
	 */
	private int currentRecordNumber = -1;

	private MappingResultRecord getResultRecord(String layer)
	{
		MappingResultRecord rec = records.get(currentRecordNumber);
		if (rec == null)
		{
			rec = new MappingResultRecord(currentRecordNumber);
			records.put(currentRecordNumber, rec);
		}
		// A layered item goes into a layer record hung off the default record, created on first
		// use with a link back to the default record.
		if (layer == null) return rec;
		MappingResultRecord layerRec = rec.getLayerRecord(layer);
		if (layerRec == null)
		{
			layerRec = new MappingResultRecord(currentRecordNumber);
			layerRec.setDefaultLayerRecord(rec);
			rec.putLayerRecord(layer, layerRec);
		}
		return layerRec;
	}

	private MappingResultItem findItem(String layer, String synonym)
	{
		// The lookup tries the same layer, then the default layer, then any layer in HashMap
		// order.
		Map<String, MappingResultItem> m = synonymItems.get(layer);
		MappingResultItem item = m == null ? null : m.get(synonym);
		if (item == null && layer != null)
		{
			m = synonymItems.get(null);
			item = m == null ? null : m.get(synonym);
		}
		if (item == null)
		{
			for (Map<String, MappingResultItem> other : synonymItems.values())
			{
				item = other.get(synonym);
				if (item != null) break;
			}
		}
		return item;
	}

	private void addItem(String synonym, String layer, java.util.List<String> inputs, Value value,
		String error, Map<String, Value> subValues)
	{
		if (currentRecordNumber < 0) return;
		DefinitionItem di = mapping.findItemBySynonym(synonym);
		if (di == null) return; // not a defined item (such as the log item)

		MappingResultRecord rec = getResultRecord(layer);
		MappingResultItem item;
		boolean isNew;
		// A repeated output, input or function in the same record reuses the first item, so its
		// first value stays; only a new item gets the error, sub-values and inputs below.
		if (di.getType() == DefinitionItem.OUTPUT)
		{
			MappingResultItem.OutputItem out = new MappingResultItem.OutputItem(di.getName(), di.getMappingType(), value);
			MappingResultItem.OutputItem found = rec.getOutput(out);
			isNew = found == null;
			if (isNew) rec.putOutput(out);
			item = isNew ? out : found;
		}
		else if (di.getType() == DefinitionItem.INPUT)
		{
			MappingResultItem in = new MappingResultItem(di.getName(), di.getMappingType(), value);
			MappingResultItem found = rec.getInput(in);
			isNew = found == null;
			if (isNew)
			{
				in.setComponentName(di.getComponentName());
				in.setConnectorName(di.getConnectorName());
				rec.putInput(in);
			}
			item = isNew ? in : found;
		}
		else
		{
			// Functions are found by name alone, while inputs and outputs are matched through the
			// probe item built above.
			MappingResultItem found = rec.getFunction(di.getName());
			isNew = found == null;
			if (isNew)
			{
				found = new MappingResultItem(di.getName(), di.getMappingType(), value);
				rec.putFunction(found);
			}
			item = found;
		}

		if (isNew)
		{
			if (error != null) item.setError(error);
			if (subValues != null)
			{
				for (Map.Entry<String, Value> ent : subValues.entrySet())
				{
					item.addSubValue(ent.getKey(), ent.getValue());
				}
			}
			// Inputs can resolve only to items seen earlier in the same record, since synonymItems
			// is cleared for each record; synonyms that are not found are skipped.
			for (String inputSynonym : inputs)
			{
				MappingResultItem input = findItem(layer, inputSynonym);
				if (input != null) item.addInput(input);
			}
		}

		Map<String, MappingResultItem> m = synonymItems.get(layer);
		if (m == null)
		{
			m = new HashMap<String, MappingResultItem>();
			synonymItems.put(layer, m);
		}
		// The synonym is registered even when the item was reused, so later lines in this record
		// can refer to it.
		m.put(synonym, item);
	}

	// ---------------------------------------------------------------
	// tokens
	// ---------------------------------------------------------------

	private Token expect(int kind) throws ParseException
	{
		Token t = next();
		if (t.kind != kind) throw unexpected(t, kind);
		return t;
	}

	private ParseException unexpected(Token t, int... expected)
	{
		return new ParseException(t.kind, t.image, t.line, t.column, expected);
	}

	private Token peek() throws ParseException
	{
		// The token is scanned lazily, so repeated peeks return the same token until next consumes
		// it.
		if (peeked == null) peeked = scan();
		return peeked;
	}

	private Token next() throws ParseException
	{
		Token t = peek();
		peeked = null;
		return t;
	}

	private int read() throws ParseException
	{
		int c = look();
		// Clearing the buffer makes the next look fetch a fresh character from the reader.
		nextChar = -2;
		if (c == '\n')
		{
			line++;
			column = 0;
		}
		else if (c != -1)
		{
			column++;
		}
		return c;
	}

	private int look() throws ParseException
	{
		if (nextChar == -2)
		{
			try
			{
				nextChar = in.read();
			}
			catch (IOException e)
			{
				throw new ParseException("Read error at line " + line + ": " + e.getMessage());
			}
		}
		return nextChar;
	}

	private void skipWhitespace() throws ParseException
	{
		int c = look();
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n')
		{
			read();
			c = look();
		}
	}

	/**
	 * Reads the base64 text after "#base64" up to the "#" of "#endbase64".
	 */
	private String readBase64() throws ParseException
	{
		StringBuilder buf = new StringBuilder();
		int c = look();
		// Stops at '#' or end of input and leaves the '#' unread, so the caller's expect sees
		// #endbase64.
		while (c != -1 && c != '#')
		{
			read();
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') buf.append((char)c);
			c = look();
		}
		return buf.toString();
	}

	private Token scan() throws ParseException
	{
		skipWhitespace();
		Token t = new Token();
		t.line = line;
		// Records where the token starts, before the first character is consumed.
		t.column = column + 1;
		int c = read();
		if (c == -1)
		{
			t.kind = EOF;
			t.image = "";
			return t;
		}
		StringBuilder buf = new StringBuilder();
		buf.append((char)c);
		// Single characters map straight to token kinds; a comma gets kind 30, the value the
		// grammar tests for separators.
		if (c == '(') t.kind = LBRACE;
		else if (c == ')') t.kind = RBRACE;
		else if (c == ',') t.kind = 30;
		else if (c == '.') t.kind = DOT;
		else if (c == '"')
		{
			// "..." with backslash escapes, kept with its quotes for Mapping.dumpToString
			while (true)
			{
				c = read();
				// A string must close on its own line; a backslash keeps the next character as it
				// is, so \" does not end the string.
				if (c == -1 || c == '\r' || c == '\n')
				{
					throw new ParseException("Unterminated string at line " + t.line + ", column " + t.column + ".");
				}
				buf.append((char)c);
				if (c == '\\')
				{
					c = read();
					if (c == -1) throw new ParseException("Unterminated string at line " + t.line + ", column " + t.column + ".");
					buf.append((char)c);
				}
				else if (c == '"')
				{
					break;
				}
			}
			t.kind = STRING_LITERAL;
		}
		else if (c == '$' || c == '#')
		{
			// After $ or #, letters and digits make up the word; an unknown word becomes LETTER,
			// and a lone $ or # gets a mark kind of its own.
			readLetters(buf);
			String word = buf.toString();
			if (c == '$')
			{
				if (word.equals("$in")) t.kind = PREFIX_INPUT;
				else if (word.equals("$out")) t.kind = PREFIX_OUTPUT;
				else if (word.equals("$function")) t.kind = PREFIX_FUNCTION;
				else if (word.equals("$subitem")) t.kind = PREFIX_SUBITEM;
				else if (word.equals("$definition")) t.kind = PREFIX_DEFINITION;
				else if (word.equals("$enddefinition")) t.kind = PREFIX_DEFINITION_END;
				else if (word.length() == 1) t.kind = DEF_MARK;
				else t.kind = LETTER;
			}
			else
			{
				if (word.equals("#record")) t.kind = PREFIX_RECORD;
				else if (word.equals("#endrecord")) t.kind = PREFIX_RECORD_END;
				else if (word.equals("#base64")) t.kind = PREFIX_BASE64;
				else if (word.equals("#endbase64")) t.kind = PREFIX_BASE64_END;
				else if (word.length() == 1) t.kind = PART_PREFIX;
				else t.kind = LETTER;
			}
		}
		else if (isDigit(c) || (c == '-' && isDigit(look())))
		{
			// The '-' of a negative number is already in buf; a '.' followed by digits turns the
			// token into FLOAT, which integer() rejects.
			readDigits(buf);
			t.kind = INTEGER;
			if (look() == '.')
			{
				buf.append((char)read());
				readDigits(buf);
				t.kind = FLOAT;
			}
		}
		else if (SYNONYM_CHARS.indexOf(c) != -1)
		{
			// Synonym characters are tested before letters, so any character in SYNONYM_CHARS
			// starts a synonym, even one that is also a letter.
			while (look() != -1 && SYNONYM_CHARS.indexOf(look()) != -1)
			{
				buf.append((char)read());
			}
			t.kind = SYNONYM;
		}
		else if (Character.isLetter(c))
		{
			readLetters(buf);
			// Only the exact word null becomes ISNULL; any other word is LETTER.
			t.kind = buf.toString().equals("null") ? ISNULL : LETTER;
		}
		else
		{
			throw new ParseException("Unexpected character '" + (char)c + "' at line " + t.line + ", column " + t.column + ".");
		}
		t.image = buf.toString();
		return t;
	}

	private void readLetters(StringBuilder buf) throws ParseException
	{
		// Character.isLetterOrDigit also accepts non-ASCII letters and digits.
		while (look() != -1 && Character.isLetterOrDigit(look()))
		{
			buf.append((char)read());
		}
	}

	private void readDigits(StringBuilder buf) throws ParseException
	{
		while (isDigit(look()))
		{
			buf.append((char)read());
		}
	}

	private static boolean isDigit(int c)
	{
		// ASCII digits only, unlike readLetters.
		return c >= '0' && c <= '9';
	}
}
