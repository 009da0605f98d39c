/*
 * Stand-in storage for the Tableau extract stand-ins (com.tableausoftware.extract,
 * com.tableausoftware.hyperextract and com.tableau.hyperapi, native libraries that no registry
 * serves): an extract is kept as a plain text file that tests read back, one line per item,
 * fields separated by tabs:
 *   TABLE <name>
 *   COLUMN <name> <type> [<collation>]
 *   ROW <value> <value> ...      (null is \N; tab, newline and backslash are escaped)
 */
package standin.tableau;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtractFile {

	/** One table: its columns ({name, type, collation}) and rows (values as written). */
	public static class Table {
		public final String name;
		public final List<String[]> columns = new ArrayList<>();
		public final List<String[]> rows = new ArrayList<>();

		Table(String name) {
			this.name = name;
		}
	}

	private final File file;
	private final Map<String, Table> tables = new LinkedHashMap<>();

	private ExtractFile(File file) {
		this.file = file;
	}

	/** An empty extract to be written at the file. */
	public static ExtractFile create(File file) {
		return new ExtractFile(file);
	}

	/** The extract the file holds. */
	public static ExtractFile read(File file) throws IOException {
		ExtractFile x = new ExtractFile(file);
		Table table = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("TABLE")) {
				table = x.addTable(unescape(f[1]));
			} else if (f[0].equals("COLUMN") && table != null) {
				table.columns.add(new String[] {unescape(f[1]), f[2], f.length > 3 ? f[3] : ""});
			} else if (f[0].equals("ROW") && table != null) {
				String[] row = new String[f.length - 1];
				for (int i = 1; i < f.length; i++) {
					row[i - 1] = unescape(f[i]);
				}
				table.rows.add(row);
			} else if (!line.isEmpty()) {
				throw new IOException("Not an extract file: " + file);
			}
		}
		return x;
	}

	public boolean hasTable(String name) {
		return tables.containsKey(name);
	}

	public Table getTable(String name) {
		return tables.get(name);
	}

	public Table addTable(String name) {
		Table t = new Table(name);
		tables.put(name, t);
		return t;
	}

	/** Writes the extract to its file. */
	public void save() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Table t : tables.values()) {
			sb.append("TABLE\t").append(escape(t.name)).append('\n');
			for (String[] c : t.columns) {
				sb.append("COLUMN\t").append(escape(c[0])).append('\t').append(c[1]).append('\t').append(c[2]).append('\n');
			}
			for (String[] r : t.rows) {
				sb.append("ROW");
				for (String v : r) {
					sb.append('\t').append(escape(v));
				}
				sb.append('\n');
			}
		}
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A value as the file keeps it. */
	public static String text(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return java.util.Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value.toString();
	}

	private static String escape(String v) {
		if (v == null) {
			return "\\N";
		}
		return v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
	}

	private static String unescape(String v) {
		if (v.equals("\\N")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				char n = v.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
