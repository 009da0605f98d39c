/*
 * Loads SQL scripts from the classpath and splits each into single statements. The create-table
 * script's resource name is built by putting a prefix (default "hsql") into a fixed path, while
 * the drop script has a fixed path. Parsing trims each line, skips blank ones, and joins lines
 * with one space until a line ends with a semicolon.
 */
package com.pelvonia.asteria.flowmetrics.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.util.Strings;

public class SQLFileLoader {
	private final static String SPACE = " ";
	private final static String SEMICOLON = ";";
	private String _prefix;

	public SQLFileLoader() {
		this("hsql");
	}

	public SQLFileLoader(String prefix) {
		_prefix = prefix;
	}

	public List<String> loadCreateTableSQL() throws IOException {
		return load(getCreateTableSQLPath());
	}

	protected String getCreateTableSQLPath() {
		return "com/pelvonia/asteria/flowmetrics/sql/PREFIX.create_tables.sql".replace("PREFIX", _prefix);
	}

	public List<String> loadDropTableSQL() throws IOException {
		return load(getDropTableSQLPath());
	}

	protected String getDropTableSQLPath() {
		return "com/pelvonia/asteria/flowmetrics/sql/drop_tables.sql";
	}

	/**
	 * The resource is resolved through the current thread's context class loader, and the stream
	 * is closed by try-with-resources once parsing returns.
	 */
	private List<String> load(String path) throws IOException {
		try (
				var is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			) {
			return parse(is);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Example: "CREATE TABLE t (" then "  id INT);" gives "CREATE TABLE t ( id INT);". A semicolon
	 * in mid-line does not split, and text after the last semicolon-ended line is not returned.
	 */
	private List<String> parse(InputStream is) throws IOException {
		List<String> list = new ArrayList<>();
		try (
				var r = new BufferedReader(new InputStreamReader(is));
			) {
			StringBuilder sb = new StringBuilder();
			String data;
			while( (data = r.readLine()) != null) {
				String trimedData = data.trim();
				if(Strings.isNotEmpty(trimedData)) {
					sb.append(trimedData).append(SPACE);
					if(trimedData.endsWith(SEMICOLON)) {
						list.add(sb.toString().trim());
						sb.setLength(0);
					}
				}
			}
		} catch(IOException e) {
			throw e;
		}
		return list;
	}
}
