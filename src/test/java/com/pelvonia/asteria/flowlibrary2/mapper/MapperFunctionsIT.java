/*
 * Checks the mapper functions by compiling and running small flows in the engine, in most tests
 * several functions in one Mapper or Mapper2 at once. fn, function, link and the component
 * builders assemble the mapping XML as strings. runChain and mapper compile a Start plus
 * components under a fresh name taken from the flows counter and return the output CSV text;
 * mapperFailure returns the error instead. The expected strings compare whole output lines, where
 * a field with a value is quoted and a null field is written bare. Some tests need outside
 * resources: files in the folder FlowRunner.start returns, local HTTP servers, and two database
 * servers on the local host.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.connection.oauth.HttpOAuthConnectionEntryBase;
import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mapper functions, each in a Mapper of a flow run in the engine: one flow per family maps
 * several functions at once and the test reads every output field.
 */
public class MapperFunctionsIT {
	/**
	 * Counter shared by runChain, mapperFailure and the licence test, so that each flow and
	 * project name is unique within the run.
	 */
	private static int flows;

	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
	}

	/**
	 * A mapping of one function: method, its output ("Name" a field of the Mapper's output, or
	 * "Name>Next" a function named Name that feeds the function of field Next), inputs ("Name" a
	 * field, "Name:type" another kind, "Name:mapping" the function Name), properties "Name=value".
	 */
	static String fn(String method, String out, String[] inputs, String... props) {
		// The split on '>' separates the mapping's own name from an optional target. For example
		// "D1>NextDay" names the mapping D1 and feeds the mapping NextDay, while "Cat" names the
		// mapping Cat and writes the output field Cat.
		String[] to = out.split(">");
		StringBuilder sb = new StringBuilder("<m:Mapping name=\"" + to[0] + "\" method=\"" + method + "\">");
		for (String p : props) {
			// The split is at the first '=' only, so a value may itself contain '='; for example
			// "InlineTable=dir=DIR\n" gives the property InlineTable the value "dir=DIR\n".
			int i = p.indexOf('=');
			sb.append("<m:Property name=\"").append(p, 0, i).append("\">").append(p.substring(i + 1)).append("</m:Property>");
		}
		for (String in : inputs) {
			// "Up:mapping" gives the input name Up with type mapping, while a bare name such as
			// "B" defaults to type field.
			String[] nt = in.split(":");
			sb.append("<m:Input name=\"").append(nt[0]).append("\" type=\"").append(nt.length > 1 ? nt[1] : "field").append("\"/>");
		}
		return sb.append(to.length > 1 ? "<m:Output name=\"" + to[1] + "\" type=\"mapping\"/>"
				: "<m:Output name=\"" + out + "\" type=\"field\"/>").append("</m:Mapping>\n").toString();
	}

	/**
	 * Varargs shorthand for a String array, used both for field lists and for input lists.
	 */
	static String[] in(String... names) {
		return names;
	}

	/** A Mapper component: outFields "Name:Type", mappings from {@link #fn}. */
	static String mapperComponent(String[] outFields, String... mappings) {
		// The Mapper writes its result as a CSV stream with the given output fields.
		return "<Component parts=\"Mapper\"><Property name=\"Mappings\">" + String.join("", mappings) + "</Property>"
				+ FlowRunner.output("CSV", outFields) + "</Component>\n";
	}

	/** Runs a Mapper over a CSV input: inFields and outFields "Name:Type", mappings from {@link #fn}. */
	static String mapper(String[] inFields, String input, String[] outFields, String... mappings) throws Exception {
		return runChain(inFields, input, mapperComponent(outFields, mappings));
	}

	/** The first error of a Mapper run that fails. */
	static Exception mapperFailure(String[] inFields, String input, String[] outFields, String... mappings) throws Exception {
		// Names the flow and project exactly as runChain does, but the Start output is built by
		// FlowRunner.output with no Encoding property.
		String flow = "F" + (++flows);
		Project project = FlowRunner.compile("Functions" + flows,
				FlowRunner.chain(flow, FlowRunner.output("CSV", inFields), mapperComponent(outFields, mappings)));
		// Returns the error of the failed run rather than its output.
		return FlowRunner.failure(project, flow, input, null);
	}

	@Test
	public void stringFunctions() throws Exception {
		String out = mapper(in("A:String", "B:String"), "\"  Hello World  \",abc-123-def\n",
				in("Cat:String", "Mid:String", "Left:String", "Right:String", "Len:Integer", "Up:String", "Low:String",
						"Trim:String", "Re:String", "ReRep:String", "Rept:String", "Uuid:String"),
				fn("CONCATENATE", "Cat", in("B", "A"), "Separator=/"),
				fn("MID", "Mid", in("B"), "Offset=5", "Count=3"),
				fn("LEFT", "Left", in("B"), "Count=3"),
				fn("RIGHT", "Right", in("B"), "Count=3"),
				fn("LEN", "Len", in("B")),
				fn("UPPER", "Up", in("B")),
				fn("LOWER", "Low", in("Up:mapping")),
				fn("TRIM", "Trim", in("A")),
				fn("REGEXP", "Re", in("B"), "RegExp=([a-z]+)-([0-9]+)", "Offset=2"),
				fn("REGEXPREPLACE", "ReRep", in("B"), "RegExp=[0-9]", "Replace=#", "Global=true"),
				fn("REPT", "Rept", in("B"), "Count=2"),
				fn("UUID", "Uuid", in(), "Separator=-", "UpperCase=true"));
		// The pattern splits at a lone quote or at a quote, comma and quote. The leading quote
		// leaves an empty f[0], so for example "\"x\",\"y\"\n" gives ["", "x", "y", "\n"] and the
		// fields start at f[1].
		String[] f = out.split("\"(,\")?");
		assertEquals("abc-123-def/  Hello World  ", f[1]);
		// The values for B = "abc-123-def" are as follows. MID with Offset 5 and Count 3 gives
		// 123, so Offset counts from 1. LEN gives 11. REGEXP with Offset 2 returns the second
		// group, 123. LOWER reads the UPPER result through a mapping input.
		assertEquals("[123, abc, def, 11, ABC-123-DEF, abc-123-def, Hello World, 123, abc-###-def, abc-123-defabc-123-def]",
				java.util.Arrays.asList(f).subList(2, 12).toString());
		// The UUID is random, so only its upper-case dashed hex shape is checked.
		assertTrue(f[12], f[12].matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
	}

	@Test
	public void concatenateMetaCharacterSeparator() throws Exception {
		// the separator \\ stands for one backslash, which the CSV output escapes as \\
		String out = mapper(in("A:String", "B:String"), "a,b\n", in("Cat:String"),
				fn("CONCATENATE", "Cat", in("A", "B"), "Separator=\\\\", "EnableMetaCharacter=true"));
		assertEquals("\"a\\\\b\"\n", out);
	}

	@Test
	public void mathFunctions() throws Exception {
		// Row 1 has N = -2.345 and M = 7: 7 + 2.5 = 9.5, 7 mod 4 = 3, and the three roundings give
		// -2.35, -2.4 (away from zero) and -2.0. Row 2 has M = -3: -3 + 2.5 = -0.5, and the
		// maximum of 10.5 and -3 is written to an Integer field as 10. RAND is only checked to be
		// 5 or 6.
		String out = mapper(in("N:Double", "M:Integer"), "-2.345,7\n10.5,-3\n",
				in("Sum:Double", "Mod:Integer", "Round:Double", "Up:Double", "Down:Double", "Abs:Double", "Max:Integer", "Rand:Integer"),
				fn("CALC", "Sum", in("M"), "Calculation=Add", "Data=2.5", "Formula=Input+Data"),
				fn("CALC", "Mod", in("M"), "Calculation=Mod", "Data=4", "Formula=Input%Data"),
				fn("ROUND", "Round", in("N"), "Position=2", "Mode=Round"),
				fn("ROUND", "Up", in("N"), "Position=1", "Mode=Up"),
				fn("ROUND", "Down", in("N"), "Position=0", "Mode=Down"),
				fn("ABS", "Abs", in("N")),
				fn("SetCalc", "Max", in("N", "M"), "Calculation=Max"),
				fn("RAND", "Rand", in(), "Min=5", "Max=6"));
		// Mod takes the sign of the divisor: -3 mod 4 is 1
		assertTrue(out, out.matches("\"9\\.5\",\"3\",\"-2\\.35\",\"-2\\.4\",\"-2\\.0\",\"2\\.345\",\"7\",\"[56]\"\n"
				+ "\"-0\\.5\",\"1\",\"10\\.5\",\"10\\.5\",\"10\\.0\",\"10\\.5\",\"10\",\"[56]\"\n"));
	}

	@Test
	public void setCalcRoundsToTheScale() throws Exception {
		// 1.25 + 2.5 = 3.75 has more fraction digits than Scale 1 allows: rounded half up
		String out = mapper(in("A:String", "B:String"), "1.25,2.5\n", in("Sum:String"),
				fn("SetCalc", "Sum", in("A", "B"), "Calculation=Sum", "Scale=1"));
		assertEquals("\"3.8\"\n", out);
	}

	@Test
	public void dateAndFormatFunctions() throws Exception {
		// Each FORMATDATE reads its date from a chained mapping. 2024-02-28 plus 2 days passes 29
		// February and gives 2024-03-01, and minus one month gives 2024-01-28. The percent input
		// is 1234567.891 / 10000000 = 0.123..., shown as 12%. The Unix seconds value is converted
		// back to a date and formatted, so Back matches the input time.
		String out = mapper(in("D:DateTime", "X:Double"), "2024-02-28T13:45:10 UTC,1234567.891\n",
				in("NextDay:String", "PrevMonth:String", "Era:String", "Year:Integer", "Wd:Integer", "Date:String", "Num:String",
						"Dec:String", "Cur:String", "Pct:String", "Unix:Integer", "Back:String"),
				fn("FORMATDATE", "NextDay", in("D1:mapping"), "Format=yyyy/MM/dd HH:mm", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DATECALC", "D1>NextDay", in("D"), "Position=Day", "Calc=2"),
				fn("FORMATDATE", "PrevMonth", in("D2:mapping"), "Format=yyyy-MM-dd", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DATECALC", "D2>PrevMonth", in("D"), "Position=Month", "Calc=-1"),
				fn("FORMATDATE", "Era", in("D"), "Format=gggee/MM", "Locale=JAPAN", "TimeZone=UTC"),
				fn("YEAR", "Year", in("D"), "TimeZone=UTC"),
				fn("WEEKDAY", "Wd", in("D"), "TimeZone=UTC"),
				fn("FormatDateStd", "Date", in("D"), "Format=EEE, d MMM yyyy", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("FORMATNUMBER", "Num", in("X"), "Locale=GERMANY"),
				fn("FORMATDECIMAL", "Dec", in("X"), "Format=#,##0.0"),
				fn("FORMATCURRENCY", "Cur", in("X"), "Locale=US"),
				fn("FORMATPERCENT", "Pct", in("P1:mapping"), "Locale=US"),
				fn("CALC", "P1>Pct", in("X"), "Calculation=Divide", "Data=10000000", "Formula=Input/Data"),
				fn("DateToUnixTime", "Unix", in("D"), "TimeUnit=Second", "OutputType=Integer"),
				fn("FORMATDATE", "Back", in("U2:mapping"), "Format=yyyy-MM-dd HH:mm:ss", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("UnixTimeToDate", "U2>Back", in("Unix:mapping"), "TimeUnit=Second"));
		// The expected order follows the output field list, not the order of the fn calls.
		assertEquals("\"2024/03/01 13:45\",\"2024-01-28\",\"\u4ee4\u548c06/02\",\"2024\",\"4\",\"Wed, 28 Feb 2024\",\"1.234.567,891\","
				+ "\"1,234,567.9\",\"$1,234,567.89\",\"12%\",\"1709127910\",\"2024-02-28 13:45:10\"\n", out);
	}

	@Test
	public void dateToUnixTimeAsString() throws Exception {
		// in seconds the String output is the whole number, as the Integer output
		String out = mapper(in("D:DateTime"), "2024-02-28T13:45:10 UTC\n", in("Unix:String"),
				fn("DateToUnixTime", "Unix", in("D"), "TimeUnit=seconds", "OutputType=String"));
		assertEquals("\"1709127910\"\n", out);
	}

	@Test
	public void encodeFunctions() throws Exception {
		// DECODE and URLDECODE each read the encoded result through a mapping, so Dec and Unurl
		// must equal the input again. In the quoted-printable form the '=' becomes =3D and the
		// accented letter becomes its two UTF-8 bytes.
		String out = mapper(in("S:String", "K:String"), "\"a b&c=\u00e9\",key\n",
				in("B64:String", "Dec:String", "Qp:String", "Md5:String", "Sha:String", "Hmac:String", "Url:String", "Unurl:String"),
				fn("ENCODE", "B64", in("S"), "Encoding=utf-8", "Algorithm=base64"),
				fn("DECODE", "Dec", in("B64:mapping"), "Algorithm=base64"),
				fn("ENCODE", "Qp", in("S"), "Encoding=utf-8", "Algorithm=quoted-printable"),
				fn("DIGEST", "Md5", in("S"), "Encoding=utf-8", "Algorithm=MD5", "OutputType=String"),
				fn("DIGEST", "Sha", in("S"), "Encoding=utf-8", "Algorithm=SHA-256", "OutputType=String"),
				fn("HMAC", "Hmac", in("K", "S"), "Encoding=utf-8", "Algorithm=SHA-256", "OutputType=String"),
				fn("URLENCODE", "Url", in("S"), "Encoding=utf-8"),
				fn("URLDECODE", "Unurl", in("Url:mapping"), "Encoding=utf-8"));
		assertEquals("\"YSBiJmM9w6k=\",\"a b&c=\u00e9\",\"a b&c=3D=C3=A9\",\"6e67fcf950773e6227939bbbf32dbf2f\","
				+ "\"9529c447d6277a40a6991e014b7b2d5ea14a8753f1a9bca21b3fdf727041eaab\","
				+ "\"fb87d59cac4a066bce13198ffc2f72f799e8304e8738b7a7353a790d29b30a92\",\"a+b%26c%3D%C3%A9\",\"a b&c=\u00e9\"\n", out);
	}

	@Test
	public void binaryFunctions() throws Exception {
		String out = mapper(in("S:String", "T:String"), "\u3042bc,xyz\n",
				in("Len:Integer", "Left:String", "Right:String", "Mid:String", "Cat:String", "Rep:String", "Trunc:String", "Const:String",
						"SjisLen:Integer", "Back:String"),
				fn("LENB", "Len", in("S")),
				fn("LEFTB", "Left", in("S"), "Count=3", "OutputType=String"),
				fn("RIGHTB", "Right", in("S"), "Count=2", "OutputType=String"),
				fn("MIDB", "Mid", in("S"), "Offset=4", "Count=1", "OutputType=String"),
				fn("CONCATENATEB", "Cat", in("S", "T")),
				fn("REPLACEB", "Rep", in("S", "T"), "Offset=4", "Count=1", "OutputType=String"),
				fn("TRUNCATEB", "Trunc", in("S"), "Length=2", "OutputType=String"),
				fn("CONSTB", "Const", in(), "Data=41 42 43"),
				fn("LENB", "SjisLen", in("c1:mapping")),
				fn("CONVERT", "c1>SjisLen", in("S"), "Output=Shift_JIS"),
				fn("CONVERT", "Back", in("c2:mapping"), "Input=Shift_JIS", "Output=(String)"),
				fn("CONVERT", "c2>Back", in("S"), "Output=Shift_JIS"));
		// "\u3042" is 3 bytes in UTF-8 (the default encoding); TRUNCATEB cuts from the start
		assertEquals("\"5\",\"\u3042\",\"bc\",\"b\",\"\u3042bcxyz\",\"\u3042xyzc\",\"\ufffdbc\",\"ABC\",\"4\",\"\u3042bc\"\n", out);
	}

	@Test
	public void replaceBPastTheEndAppends() throws Exception {
		// an Offset beyond the source appends the replacement right after it, with nothing behind
		String out = mapper(in("S:String", "T:String"), "abc,xy\n", in("Rep:String"),
				fn("REPLACEB", "Rep", in("S", "T"), "Offset=6", "Count=0", "OutputType=String"));
		assertEquals("\"abcxy\"\n", out);
	}

	@Test
	public void nullFunctions() throws Exception {
		// In row 1 A is null and B is "b". NullCheck takes the first non-null input, and
		// NullConverter turns the null into "" and then back to null, which is written bare. In
		// row 2 both inputs are null, so First is null and Dflt gets "none".
		String out = mapper(in("A:String", "B:String"), ",b\n,\n",
				in("First:String", "Dflt:String", "Conv:String", "Back:String"),
				fn("NullCheck", "First", in("A", "B"), "AllNullBehavior=null String"),
				fn("NullCheck", "Dflt", in("A", "B"), "AllNullBehavior=DefaultValue", "DefaultValue=none"),
				fn("NullConverter", "Conv", in("A"), "Mode=NullToEmpty"),
				fn("NullConverter", "Back", in("Conv:mapping"), "Mode=EmptyToNull"));
		// a null field is written without quotes
		assertEquals("\"b\",\"b\",\"\",\n,\"none\",\"\",\n", out);
		// by default a NullCheck whose inputs are all null fails the flow
		Exception e = mapperFailure(in("A:String", "B:String"), ",\n", in("First:String"), fn("NullCheck", "First", in("A", "B")));
		// The failing run uses NullCheck with no AllNullBehavior, on a row where both inputs are
		// null.
		assertTrue(String.valueOf(e), e instanceof MapperException);
	}

	/**
	 * A function of a Mapper2: name, method, the links feeding its inputs in order, properties
	 * "Name=value".
	 */
	static String function(String name, String method, String[] inputLinks, String... props) {
		// Properties are split at the first '=' as in fn. Each input link becomes an Item, and the
		// order of the links is the order of the inputs.
		StringBuilder sb = new StringBuilder("<m:Function name=\"" + name + "\" type=\"" + method + "\">");
		for (String p : props) {
			int i = p.indexOf('=');
			sb.append("<m:Property name=\"").append(p, 0, i).append("\">").append(p.substring(i + 1)).append("</m:Property>");
		}
		sb.append("<m:Input>");
		for (String l : inputLinks) {
			sb.append("<m:Item>").append(l).append("</m:Item>");
		}
		return sb.append("</m:Input></m:Function>\n").toString();
	}

	/**
	 * A link of a Mapper2: from "@Field" (input field) or "Function" or "Function#connector", to
	 * "@Field" (output field) or "Function".
	 */
	static String link(String name, String from, String to) {
		// A from value "@Field" addresses the Start stream's field, "Fn#2" addresses connector 2
		// of function Fn, and a plain name addresses the function's first output.
		String in = from.startsWith("@") ? "table=\"SD/SD:Start1/SD:F/" + from.substring(1) + "\""
				: from.contains("#") ? "name=\"" + from.split("#")[0] + "\" connector=\"" + from.split("#")[1] + "\""
				: "name=\"" + from + "\"";
		// A to value "@Field" addresses the Mapper2's own output field; any other name is a
		// function that the link feeds.
		String out = to.startsWith("@") ? "table=\"SD/SD:F/" + to.substring(1) + "\"" : "name=\"" + to + "\"";
		return "<m:Link name=\"" + name + "\"><m:Input " + in + "/><m:Output " + out + "/></m:Link>\n";
	}

	/** A Mapper2 component (functions and links) after a Start with a CSV stream; extra components may follow. */
	static String mapper2(String[] outFields, String... items) {
		return "<Component parts=\"Mapper2\"><Property name=\"Mappings\"><m:Mappings>" + String.join("", items)
				+ "</m:Mappings></Property>" + FlowRunner.output("CSV", outFields) + "</Component>\n";
	}

	/** Runs Start (CSV of inFields) and the given components, returns the output text. */
	static String runChain(String[] inFields, String input, String... components) throws Exception {
		String flow = "F" + (++flows);
		// The Start stream declares UTF-8, the encoding that the byte-length checks in
		// binaryFunctions rely on.
		String start = "<Output stream=\"CSV\"><Property name=\"Encoding\">UTF-8</Property>" + FlowRunner.fields(inFields) + "</Output>";
		Project project = FlowRunner.compile("Functions" + flows, FlowRunner.chain(flow, start, components));
		return FlowRunner.text(FlowRunner.run(project, flow, input, null));
	}

	@Test
	public void tableFunctions() throws Exception {
		// a file in the project owner's home folder
		Files.write(new File(FlowRunner.start(), "mapperfn-codes.properties").toPath(), "JP=Nippon\nFR=Marianne\n".getBytes(StandardCharsets.UTF_8));
		// KeyColumn 1 and ValueColumn 2,3 give T1 the name on its first connector and the capital
		// on connector #2. T2 looks the code up in the properties file written above, which lies
		// in the owner's home folder.
		String out = runChain(in("Code:String"), "JP\nFR\nXX\n", mapper2(in("Code:String", "Name:String", "Capital:String", "Dflt:String"),
				link("L1", "@Code", "T1"), link("L2", "@Code", "T2"),
				function("T1", "TABLE", in("L1"), "Mode=Inline", "FileType=CSV", "KeyColumn=1", "ValueColumn=2,3",
						"InlineTable=JP,Japan,Tokyo\nFR,France,Paris\n", "IllegalKey=Key"),
				function("T2", "TABLE", in("L2"), "Mode=file", "FileType=Properties", "FilePath=mapperfn-codes.properties",
						"IllegalKey=DefaultValue", "DefaultValue=none"),
				link("L3", "@Code", "@Code"), link("L4", "T1", "@Name"), link("L5", "T1#2", "@Capital"), link("L6", "T2", "@Dflt")));
		// an unknown key gives the key itself (IllegalKey=Key, the second value null) or the default value
		assertEquals("\"JP\",\"Japan\",\"Tokyo\",\"Nippon\"\n\"FR\",\"France\",\"Paris\",\"Marianne\"\n\"XX\",\"XX\",,\"none\"\n", out);
	}

	/** Two links of one layer into one output field still give the field its value. */
	@Test
	public void layerWithTwoLinksIntoOneField() throws Exception {
		// Both links carry the same layer attribute and write the same field X, and both source
		// fields hold "a".
		String out = runChain(in("A:String", "B:String"), "a,a\n", mapper2(in("X:String"), "<m:Layer name=\"Ly\" condition=\"true\"/>\n",
				link("L1", "@A", "@X").replace("<m:Link ", "<m:Link layer=\"Ly\" "), link("L2", "@B", "@X").replace("<m:Link ", "<m:Link layer=\"Ly\" ")));
		assertEquals("\"a\"\n", out);
	}

	@Test
	public void tableStreamFunction() throws Exception {
		// the flow keeps its input stream under a key, then looks each row's successor up in it
		String out = runChain(in("N:Integer", "Word:String"), "1,one\n2,two\n3,three\n",
				"<Component parts=\"Stream(Put)\"><Property name=\"Key\">words</Property></Component>\n",
				mapperComponent(in("Word:String", "Succ:String"),
						fn("CALC", "Next>Succ", in("N"), "Calculation=Add", "Data=1", "Formula=Input+Data"),
						fn("TABLESTREAM", "Succ", in("Next:mapping"), "Key=words", "KeyColumn=1", "ValueColumn=2",
								"IllegalKey=DefaultValue", "DefaultValue=last"),
						fn("CONCATENATE", "Word", in("Word"))));
		// Stream(Put) keeps the input rows under the key "words". Each row then looks up N + 1 in
		// the stored stream: 1 finds "two", 2 finds "three", and 3 looks for 4, which is missing,
		// so it gets the default "last". CONCATENATE with a single input simply copies Word.
		assertEquals("\"one\",\"two\"\n\"two\",\"three\"\n\"three\",\"last\"\n", out);
	}

	/** Saves an RDB connection for the flows' owner the way the program stores connection definitions. */
	static void rdbConnection(String name, String driver, String url) throws Exception {
		// The entry is stored in the connection manager of the engine's super user, with true
		// passed as the second argument; TABLEDB then finds it by this name.
		RDBConnectionEntry entry = new RDBConnectionEntry(name);
		entry.setValue(RDBConnectionEntry.PROP_DRIVER, driver);
		entry.setValue(RDBConnectionEntry.PROP_URL, url);
		entry.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
		entry.setValue(RDBConnectionEntry.PROP_PASSWORD, "asteria");
		entry.init();
		FlowEngine.getConnectionManager().getConnectionManager(FlowEngine.getSuperUser(), true).setConnectionEntry(entry);
	}

	@Test
	public void tableDbFunction() throws Exception {
		// Both database servers must be running on the local host, with the user and password used
		// below.
		String[][] dbs = {
				{ "MapperFnPostgres", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/asteria" },
				{ "MapperFnMariaDB", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/asteria" } };
		for (String[] db : dbs) {
			rdbConnection(db[0], db[1], db[2]);
			// The table is created and filled directly over JDBC before the flow runs, and it is
			// dropped in the finally block even when the assertion fails.
			try (Connection con = DriverManager.getConnection(db[2], "asteria", "asteria"); Statement st = con.createStatement()) {
				st.execute("DROP TABLE IF EXISTS mapperfn_fruit");
				st.execute("CREATE TABLE mapperfn_fruit (id INTEGER, name VARCHAR(20), price INTEGER)");
				st.execute("INSERT INTO mapperfn_fruit VALUES (1, 'apple', 120), (2, 'pear', 90), (3, 'fig', 300)");
				try {
					// D1 splits name and price onto connectors 1 and 2, and id 7 finds no row, so
					// both get the default 0. D2 joins every name with a larger id using ';': 2
					// gives fig, 1 gives pear;fig, and 7 gives null. The '>' is written as &gt;
					// because the SQL sits inside XML.
					String out = runChain(in("Id:Integer"), "2\n1\n7\n", mapper2(in("Name:String", "Price:Integer", "Later:String"),
							link("L1", "@Id", "D1"), link("L2", "@Id", "D2"),
							function("D1", "TABLEDB", in("L1"), "Connection=" + db[0], "SQL=SELECT name, price FROM mapperfn_fruit WHERE id = ?",
									"MultiFields=split", "Zero record=DefaultValue", "More records=Exception", "DefaultValue=0"),
							function("D2", "TABLEDB", in("L2"), "Connection=" + db[0],
									"SQL=SELECT name FROM mapperfn_fruit WHERE id &gt; ? ORDER BY id", "Zero record=null",
									"More records=Concat", "Delimita=;"),
							link("L3", "D1", "@Name"), link("L4", "D1#2", "@Price"), link("L5", "D2", "@Later")));
					// an id that is not there gives the default value; Concat joins every row found
					assertEquals(db[0], "\"pear\",\"90\",\"fig\"\n\"apple\",\"120\",\"pear;fig\"\n\"0\",\"0\",\n", out);
				} finally {
					st.execute("DROP TABLE mapperfn_fruit");
				}
			}
		}
	}

	@Test
	public void fileExistsFunction() throws Exception {
		File home = FlowRunner.start();
		File present = new File(home, "mapperfn-present.txt");
		Files.write(present.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// Relative paths resolve against the project owner's home folder; absolute paths are
		// allowed, but paths that climb with .. are not.
		String[] props = { "HomeDirectory=ProjectOwner", "AllowAbsolute=true", "AllowUpDir=false" };
		String out = mapper(in("Path:String"), "mapperfn-present.txt\nmapperfn-missing.txt\n" + present.getAbsolutePath() + "\n",
				in("Exists:Boolean"), fn("FileExist", "Exists", in("Path"), props));
		// The relative present file, the missing file, and the absolute path of the present file,
		// in input order.
		assertEquals("\"true\"\n\"false\"\n\"true\"\n", out);
		// a path up out of the home folder is refused when AllowUpDir is false
		Exception e = mapperFailure(in("Path:String"), "../mapperfn-present.txt\n", in("Exists:Boolean"),
				fn("FileExist", "Exists", in("Path"), props));
		assertTrue(String.valueOf(e), e instanceof MapperException && e.getMessage().contains("../mapperfn-present.txt"));
	}

	@Test
	public void oauthAccessTokenGetFunction() throws Exception {
		// a local token endpoint that trades the stored refresh token for a new access token
		List<String> requests = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", exchange -> {
			// The request bodies are recorded so the test can check the grant the function sent.
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "{\"access_token\":\"fresh-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange ends the response, since the body stream is not closed on its
			// own here.
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			HTTPConnectionEntry entry = new HTTPConnectionEntry("MapperFnOAuth");
			entry.setValue(HTTPConnectionEntry.PROP_URL, base + "/api");
			entry.setValue(HTTPConnectionEntry.PROP_TIMEOUT, "30");
			entry.setValue(HTTPConnectionEntry.PROP_URLENCODING, "UTF-8");
			entry.setValue(HttpOAuthConnectionEntryBase.PROP_USE_OAUTH, "true");
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_CALLBACK_URL, "http://127.0.0.1:1/callback");
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_AUTHORIZATION_SERVER_URL, base + "/authorize");
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_TOKEN_SERVER_URL, base + "/token");
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_CLIENT_ID, "client-1");
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_CLIENT_SECRET, "secret-1");
			// The credential store lives in a new temporary folder under the home folder, so
			// tokens stored by one run are not read by another.
			entry.setValue(OAuthConnectionEntry.PROP_OAUTH_CREDENTIALS_STORE_FOLDER,
					Files.createTempDirectory(FlowRunner.start().toPath(), "oauth").toString());
			entry.init();
			ConnectionManager cm = FlowEngine.getConnectionManager().getConnectionManager(FlowEngine.getSuperUser(), true);
			cm.setConnectionEntry(entry);
			// the tokens an earlier authorization left
			cm.storeOAuthCredential(HTTPConnectionEntry.TYPE, "MapperFnOAuth", "old-token", "refresh-1");
			String out = mapper(in("N:Integer"), "1\n", in("Token:String"),
					fn("OAuthAccessTokenGet", "Token", in(), "Connection=MapperFnOAuth"));
			// The returned token comes from the server, not the stored old-token, so the function
			// refreshed it.
			assertEquals("\"fresh-token\"\n", out);
			assertEquals(1, requests.size());
			// Exactly one token request was made, and it used the stored refresh token.
			assertTrue(requests.get(0), requests.get(0).contains("grant_type=refresh_token") && requests.get(0).contains("refresh_token=refresh-1"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void moreStringFunctions() throws Exception {
		// P is "dir/sub/File.txt" and W is full-width text. EXTSTR searches '/' from the right and
		// keeps the left part, "dir/sub". TRUNCATE with Length 4 drops "dir/". RegexpFind reports
		// position 9 for 'F', counting from 1. InsertString at 4 inserts before the first '/', and
		// DeleteString at 4 removes "/sub". ASC turns W into "ABC12" and JIS turns that back.
		String out = mapper(in("P:String", "W:String"), "dir/sub/File.txt,\uff21\uff22\uff23\uff11\uff12\n",
				in("Embed:String", "Ext:String", "Name:String", "Starts:Boolean", "Trunc:String", "Find:Integer", "Match:Boolean",
						"Ins:String", "Del:String", "Asc:String", "Jis:String", "Const:String", "Repl:String"),
				fn("EMBED", "Embed", in("P", "W"), "Data=[$input2|${input1}]"),
				fn("EXTSTR", "Ext", in("P"), "Search=/", "SearchDir=Right", "GetDir=Left"),
				fn("FILENAME", "Name", in("P"), "Get=Name"),
				fn("StrCompare", "Starts", in("P"), "Method=startsWith", "Data=DIR/", "CaseSensitive=false"),
				fn("TRUNCATE", "Trunc", in("P"), "Length=4"),
				fn("RegexpFind", "Find", in("P"), "RegExp=[A-Z]"),
				fn("RegexpMatch", "Match", in("P"), "RegExp=^[a-z/]+File\\.txt$"),
				fn("InsertString", "Ins", in("P"), "Offset=4", "Insert=-X-"),
				fn("DeleteString", "Del", in("P"), "Offset=4", "Count=4"),
				fn("ASC", "Asc", in("W")),
				fn("JIS", "Jis", in("Asc:mapping")),
				fn("CONST", "Const", in(), "Data=fixed"),
				fn("StringReplace", "Repl", in("P"), "Mode=Inline", "InlineTable=dir=DIR\nsub=SUB\n"));
		assertEquals("\"[\uff21\uff22\uff23\uff11\uff12|dir/sub/File.txt]\",\"dir/sub\",\"File.txt\",\"true\",\"sub/File.txt\",\"9\",\"true\","
				+ "\"dir-X-/sub/File.txt\",\"dir/File.txt\",\"ABC12\",\"\uff21\uff22\uff23\uff11\uff12\",\"fixed\",\"DIR/SUB/File.txt\"\n", out);
	}

	@Test
	public void moreDateFunctions() throws Exception {
		String f = "Format=yyyy-MM-dd HH:mm:ss.SSS";
		// DATE accepts 2023-02-29 leniently, which rolls to 2023-03-01. DATETIME adds the fixed
		// minute, second and millisecond properties. HOUR in Asia/Tokyo gives 13 UTC + 9 = 22. Hex
		// "ff" in base 2 is 11111111. NOW is checked only by its year, taken at test time in UTC.
		String out = mapper(in("Y:Integer", "M:Integer", "D:Integer", "H:Integer", "S:String", "T:DateTime", "X:String"),
				"2023,2,29,7,31.12.1999 23:59,2024-02-28T13:45:10.250 UTC,ff\n",
				in("Date:String", "DateTime:String", "Ex:String", "Time:String", "Parsed:String", "Month:Integer", "Day:Integer",
						"Hour:Integer", "Minute:Integer", "Second:Integer", "Milli:Integer", "Now:String", "Bin:String"),
				fn("FORMATDATE", "Date", in("d1:mapping"), f, "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DATE", "d1>Date", in("Y", "M", "D"), "TimeZone=UTC"),
				fn("FORMATDATE", "DateTime", in("d2:mapping"), f, "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DATETIME", "d2>DateTime", in("Y", "M", "D", "H"), "TimeZone=UTC", "Minute=30", "Second=15", "Millisecond=5"),
				fn("FORMATDATE", "Ex", in("d3:mapping"), f, "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DateTimeEx", "d3>Ex", in("Y", "M", "D"), "TimeZone=UTC", "CheckValue=true", "WhenInvalid=Null"),
				fn("FORMATDATE", "Time", in("d4:mapping"), "Format=HH:mm:ss", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("TIME", "d4>Time", in("H", "M", "D"), "TimeZone=UTC"),
				fn("FORMATDATE", "Parsed", in("d5:mapping"), f, "Locale=ENGLISH", "TimeZone=UTC"),
				fn("StrToDateStd", "d5>Parsed", in("S"), "Format=dd.MM.yyyy HH:mm", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("MONTH", "Month", in("T"), "TimeZone=UTC"),
				fn("DAY", "Day", in("T"), "TimeZone=UTC"),
				fn("HOUR", "Hour", in("T"), "TimeZone=Asia/Tokyo"),
				fn("MINUTE", "Minute", in("T"), "TimeZone=UTC"),
				fn("SECOND", "Second", in("T"), "TimeZone=UTC"),
				fn("MILLISECOND", "Milli", in("T"), "TimeZone=UTC"),
				fn("NOW", "Now", in(), "Format=yyyy", "TimeZone=UTC"),
				fn("BaseConverter", "Bin", in("X"), "InputType=String", "InputBase=16", "OutputType=String", "OutputBase=2", "Bit=auto",
						"Sign=false"));
		// DATE takes 2023-02-29 leniently, DateTimeEx checks it (WhenInvalid=Null); TIME is today's date at 07:02:29
		assertEquals("\"2023-03-01 00:00:00.000\",\"2023-03-01 07:30:15.005\",\"\",\"07:02:29\",\"1999-12-31 23:59:00.000\","
				+ "\"2\",\"28\",\"22\",\"45\",\"10\",\"250\",\"" + java.time.Year.now(java.time.ZoneOffset.UTC) + "\",\"11111111\"\n", out);
	}

	@Test
	public void splitRangeAndCellFunctions() throws Exception {
		// Split with Count 3 gives a, b and c-d, while "x" fills only the first part. In the range
		// table 5 falls in the first range, 0 to 10, and 150 in no range, so it gets "out" on both
		// connectors. CellCalc moves B3 by 2 rows and 3 columns to E5, and AA10 to AD12.
		String out = runChain(in("S:String", "N:Double", "C:String"), "a-b-c-d,5,B3\nx,150,AA10\n",
				mapper2(in("First:String", "Second:String", "Rest:String", "Band:String", "Mark:String", "Cell:String"),
						link("L1", "@S", "S1"), link("L2", "@N", "R1"), link("L3", "@C", "C1"),
						function("S1", "Split", in("L1"), "Separator=-", "SearchDir=Left", "SeparatorMode=None", "Count=3"),
						function("R1", "RangeTable", in("L2"), "Mode=Inline", "InlineTable=0,10,low,L\n10,100,mid,M\n",
								"MinColumn=1", "MaxColumn=2", "ValueColumn=3,4", "RangeType=GELT", "MatchOrder=TopBottom",
								"IllegalKey=DefaultValue", "DefaultValue=out"),
						function("C1", "CellCalc", in("L3"), "Row=2", "Col=3"),
						link("L4", "S1", "@First"), link("L5", "S1#2", "@Second"), link("L6", "S1#3", "@Rest"),
						link("L7", "R1", "@Band"), link("L8", "R1#2", "@Mark"), link("L9", "C1", "@Cell")));
		// Split gives its parts on connectors 1..3, RangeTable the value columns of the range holding the key
		assertEquals("\"a\",\"b\",\"c-d\",\"low\",\"L\",\"E5\"\n\"x\",\"\",\"\",\"out\",\"out\",\"AD12\"\n", out);
	}

	@Test
	public void licensedFunctionsRefusedWithoutALicence() throws Exception {
		// the engine runs without a licence: functions whose definition requires the standard plan
		// are not registered, so a flow that maps one does not compile
		FunctionManager fm = FlowEngine.getFunctionManager();
		// A plain function stays registered, so the null results below are not caused by a missing
		// function manager.
		assertNotNull(fm.getInstance("CONCATENATE"));
		for (String name : new String[] { "MailAddressParser", "MailAddressExclude", "MIMEParameterParser", "ENCRYPT", "DECRYPT",
				"EncryptAES", "SubFunction" }) {
			assertNull(name, fm.getInstance(name));
		}
		String flow = "F" + (++flows);
		Project project = FlowRunner.compile("Functions" + flows, FlowRunner.chain(flow, FlowRunner.output("CSV", "A:String"),
				mapperComponent(in("Addr:String"), fn("MailAddressParser", "Addr", in("A"), "Get=Address"))));
		// Compilation itself does not throw; the project simply holds no flow under that name.
		assertNull(project.getFlow(flow));
	}

	@Test
	public void holidayWithoutCalendars() throws Exception {
		// the console engine has no scheduler, so no holiday calendar: no day is a holiday and
		// DATECALC's HolidayAction leaves the date as calculated
		String out = mapper(in("D:DateTime"), "2024-12-31T10:00:00 UTC\n", in("Off:Boolean", "Next:String"),
				fn("Holiday", "Off", in("D"), "Holiday=Japan"),
				fn("FORMATDATE", "Next", in("n1:mapping"), "Format=yyyy-MM-dd", "Locale=ENGLISH", "TimeZone=UTC"),
				fn("DATECALC", "n1>Next", in("D"), "Position=Day", "Calc=1", "Holiday=Japan", "HolidayAction=1"));
		// 2024-12-31 plus one day is 2025-01-01, which is left as is because no calendar marks it
		// as a holiday.
		assertEquals("\"false\",\"2025-01-01\"\n", out);
	}
}
