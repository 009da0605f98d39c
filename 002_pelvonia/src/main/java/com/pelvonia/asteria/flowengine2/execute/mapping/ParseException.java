package com.pelvonia.asteria.flowengine2.execute.mapping;

/**
 * Thrown by {@link MappingDumpParser} when the dump text does not follow the dump format.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException()
	{
		super();
	}

	public ParseException(String message)
	{
		super(message);
	}

	/**
	 * @param found    token kind that was read
	 * @param image    text of that token
	 * @param line     line of the token (1-based)
	 * @param column   column of the token (1-based)
	 * @param expected token kinds that were allowed there
	 */
	public ParseException(int found, String image, int line, int column, int... expected)
	{
		super(buildMessage(found, image, line, column, expected));
	}

	private static String buildMessage(int found, String image, int line, int column, int[] expected)
	{
		StringBuilder buf = new StringBuilder();
		buf.append("Encountered ");
		buf.append(found == MappingDumpParserConstants.EOF ? MappingDumpParserConstants.tokenImage[0] : "\"" + image + "\"");
		buf.append(" at line ").append(line).append(", column ").append(column).append('.');
		if (expected != null && expected.length > 0)
		{
			buf.append(" Was expecting ");
			for (int ii = 0; ii < expected.length; ii++)
			{
				if (ii > 0) buf.append(ii == expected.length - 1 ? " or " : ", ");
				buf.append(MappingDumpParserConstants.tokenImage[expected[ii]]);
			}
			buf.append('.');
		}
		return buf.toString();
	}
}
