/*
 * Builds a markup report that describes database tables, then turns it into a spreadsheet through
 * a stationery publisher. The public createXLSX wraps the connection entry in an RDBConnection.
 * createDocument then reads table, column, primary-key and reference metadata for each schema
 * named in the table list. It adds one chapter per schema and a closing Connection chapter, and
 * MarkupWriter serializes the document. Those bytes are either returned as they are or fed to the
 * SNAPSHOT publisher with a named design. createDocument opens the connection itself and closes it
 * in a finally block.
 */
package com.pelvonia.tool.report;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.tool.report.db.Condition;
import com.pelvonia.tool.report.db.ConditionFactory;
import com.pelvonia.tool.report.db.FieldInfo;
import com.pelvonia.tool.report.db.ItemInfo;
import com.pelvonia.tool.report.db.PrimaryKeyInfo;
import com.pelvonia.tool.report.db.ReferenceInfo;
import com.pelvonia.tool.report.db.SchemaXMLFactory;
import com.pelvonia.tool.report.schema.Column;
import com.pelvonia.tool.report.schema.Schema;
import com.pelvonia.tool.report.schema.Table;
import com.pelvonia.tool.report.stationery.Publisher;
import com.pelvonia.tool.report.stationery.Settings;
import com.pelvonia.tool.report.stationery.StationeryBox;
import com.pelvonia.tool.report.stationery.StationeryException;
import com.pelvonia.tool.report.stationery.markup.Chapter;
import com.pelvonia.tool.report.stationery.markup.Document;
import com.pelvonia.tool.report.stationery.markup.MarkupWriter;
import com.pelvonia.tool.report.stationery.markup.P;
import com.pelvonia.tool.report.stationery.markup.Section;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBReport {
	private static final DateFormat stdFormat = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * isOracle matches this as a substring of the driver class name, so any driver name containing
	 * it counts as Oracle.
	 */
	private static final String ORACLE_DRIVER_CHECK_STRING = "OracleDriver";
	/**
	 * These are the values of the name attribute on the paragraphs built by
	 * createConnectionSection, and they label each connection fact in the markup.
	 */
	public static final String ATTR_DBMS = "dbms";
	public static final String ATTR_DBMS_VERSION = "dbmsversion";
	public static final String ATTR_DRIVER_NAME = "drivername";
	public static final String ATTR_DRIVER_VERSION = "driverversion";
	public static final String ATTR_DRIVER = "driver";
	public static final String ATTR_URL = "url";
	public static final String ATTR_USER = "user";
	public static final String ATTR_SCHEMA = "schema";

	/**
	 * Formats with the shared year/month/day pattern; a null date gives null instead of an
	 * exception.
	 */
	public static String toDate(Date date) {
		if (date == null) {
			return null;
		}
		return stdFormat.format(date);
	}

	/**
	 * Title, author and date are set after the metadata is gathered, so they appear in both output
	 * forms. When isXML is true the serialized markup is returned and design goes unused;
	 * otherwise the markup bytes are reread as a stream and published as a spreadsheet.
	 */
	public byte[] createXLSX(RDBConnectionEntry entry, String[] tableList,
			String title, String author, String date, String design,
			boolean isXML) throws Exception {
		RDBConnection rdbConnection = getRDBConnection(entry);
		Document report = createDocument(rdbConnection, entry, tableList);
		report.setTitle(title);
		report.setAuthor(author);
		report.setDate(date);

		byte[] xml = saveSourceXML(report);
		if (isXML) {
			return xml;
		}
		ByteArrayInputStream is = new ByteArrayInputStream(xml);
		return createXLSX(is, design);
	}

	/**
	 * Builds the connection wrapper without opening it; any constructor exception reaches the
	 * caller unchanged.
	 */
	private RDBConnection getRDBConnection(RDBConnectionEntry entry)
			throws Exception {
		try {
			return new RDBConnection(entry);
		} catch (Exception ex) {
			throw ex;
		}
	}

	private boolean isOracle(RDBConnectionEntry entry) {
		return entry.getDriver().indexOf(ORACLE_DRIVER_CHECK_STRING) != -1;
	}

	/**
	 * Reduces qualified names to distinct schema names in first-seen order, splitting at the last
	 * dot. For HR.EMP, DEPT, HR.JOB the result is HR, None: names without a dot are grouped under
	 * the literal None.
	 */
	private List<String> getSchemaList(String[] tableNames) {
		List<String> list = new ArrayList<String>();
		for (String name : tableNames) {
			String newName = "";
			if (name.indexOf('.') != -1) {
				newName = name.substring(0, name.lastIndexOf('.'));
			} else {
				newName = "None";
			}
			if (!list.contains(newName)) {
				list.add(newName);
			}
		}
		return list;
	}

	/**
	 * Each Schema starts empty and is filled with tables by createDocument.
	 */
	private List<Schema> getSchemaObject(List<String> schemaNames) {
		List<Schema> list = new ArrayList<Schema>();
		for (String schemaName : schemaNames) {
			list.add(new Schema(schemaName));
		}
		return list;
	}

	/**
	 * For each schema, lists its tables and keeps those whose bare name appears in tableNames, or
	 * all of them when tableNames is null. It adds a chapter built from the filled Schema, and the
	 * Connection chapter is added after every schema chapter.
	 */
	public Document createDocument(RDBConnection rdbConnection,
			RDBConnectionEntry entry, String[] tableNames)
			throws ConnectionException {
		Document report = new Document();

		// Opened before the try, so if open throws, close is not attempted.
		rdbConnection.open();

		try {
			Connection connection = rdbConnection.getConnection();
			StringBuilder outputSchemaNames = new StringBuilder();

			List<Schema> schemaList = getSchemaObject(getSchemaList(tableNames));

			for (Schema schema : schemaList) {
				String schemaName = schema.getName();

				// Joins schema names with a comma and space, giving for example HR, None, for the
				// schema paragraph of the Connection chapter.
				if (outputSchemaNames.length() != 0) {
					outputSchemaNames.append(", ");
				}

				outputSchemaNames.append(schemaName);

				SchemaXMLFactory metadata = new SchemaXMLFactory();

				// Tables are queried with tabCond, columns and primary keys with colCond, and
				// references with refCond.
				Condition tabCond = ConditionFactory.getCondition();
				Condition colCond = ConditionFactory.getCondition();
				Condition refCond = ConditionFactory.getCondition();

				tabCond.addValue("SchemaName", schemaName);
				colCond.addValue("SchemaName", schemaName);
				refCond.addValue("SchemaName", schemaName);

				if (isOracle(entry)) {
					tabCond.addValue("IsOracle", "True");
					colCond.addValue("IsOracle", "True");
					refCond.addValue("IsOracle", "True");
				}

				// Tables are listed through the static factory method, while fields, keys and
				// references use the per-schema instance.
				ItemInfo[] tables = SchemaXMLFactory.getItemList(connection, tabCond);
				for (int tt = 0; tt < tables.length; tt++) {
					boolean isRead = false;
					String tableName = tables[tt].getName();
					// Matching compares only the part after the last dot, so the schema prefix is
					// ignored: HR.EMP selects a table called EMP in whichever schema is being
					// read.
					if (tableNames != null) {
						for (String name : tableNames) {
							String tName = name;
							if (name.indexOf('.') != -1) {
								tName = name.substring(name.lastIndexOf('.') + 1);
							}
							if (tName.equals(tableName)) {
								isRead = true;
								break;
							}
						}
					} else {
						isRead = true;
					}
					if (isRead) {
						// The same condition objects are reused across tables, with TableName set
						// to the current table before each metadata query.
						colCond.addValue("TableName", tableName);
						refCond.addValue("TableName", tableName);

						Table table = new Table(tableName);
						// A missing DESCRIPTION attribute becomes an empty string.
						table.setDescription(tables[tt].getAttribute("DESCRIPTION") == null ? "" : tables[tt].getAttribute("DESCRIPTION"));
						// Column failures are printed and skipped, so the table is still added
						// with whatever columns were read; the key and reference block below
						// behaves the same way.
						try {
							FieldInfo[] fields = metadata.getFieldList(connection, colCond);

							for (int ff = 0; ff < fields.length; ff++) {
								Column col = Column.convert(fields[ff]);
								table.addColumn(col);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							// Primary keys are queried with the column condition, which carries
							// the same schema, table and Oracle values.
							PrimaryKeyInfo[] pkeys = metadata.getPrimaryKeys(connection, colCond);
							for (int pp = 0; pp < pkeys.length; pp++) {
								table.addPrimaryKey(pkeys[pp].getPrimarykeyName(), pkeys[pp].getTableName(), pkeys[pp].getKeySeq(), pkeys[pp].getColumnName());
							}
							List<ReferenceInfo> reflst = metadata.getReferenceInfo(connection, refCond);
							for (ReferenceInfo info : reflst) {
								// Both ends of a reference are flagged as foreign-key columns when
								// they belong to this table; a null from getColumn leaves nothing
								// to flag.
								Column col = table.getColumn(info.getPKColumn());

								if (col != null) {
									col.setForeignKey(true);
								}

								col = table.getColumn(info.getFKColumn());

								if (col != null) {
									col.setForeignKey(true);
								}

								// For an imported key the other table is the primary-key side; for
								// an exported key it is the foreign-key side. In both calls the
								// other table's column comes before this table's column, and the
								// boolean records the direction. Any other key kind adds no
								// foreign key.
								if (info.getKey() == ReferenceInfo.KEY.IMPORTED) {
									table.addForeignKey(true, info.getFKName(), info.getPKTable(), info.getKeySeq(), info.getPKColumn(), info.getFKColumn());
								} else {
									if (info.getKey() == ReferenceInfo.KEY.EXPORTED) {
										table.addForeignKey(false, info.getFKName(), info.getFKTable(), info.getKeySeq(), info.getFKColumn(), info.getPKColumn());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						schema.addTable(table);
					}
				}

				// The chapter is created and added even when no table of the schema matched.
				Chapter tblChapter = schema.createReportDocument();
				report.add(tblChapter);
			}

			Chapter conChapter = new Chapter("chaptertitle");
			conChapter.setAttribute("name", "Connection");
			Section section = createConnectionSection(outputSchemaNames.toString(), connection, entry);
			conChapter.add(section);

			report.add(conChapter);
		} finally {
			// Runs even when metadata reading throws, so the connection is released before the
			// exception reaches the caller.
			rdbConnection.close();
		}
		return report;
	}

	private byte[] saveSourceXML(Document report) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole document is serialized in memory, and these bytes serve as both the XML output
		// and the publisher input.
		MarkupWriter.out(report, os);
		return os.toByteArray();
	}

	private byte[] createXLSX(InputStream inputStream, String designPatternName)
			throws StationeryException, IOException {
		// create setting object
		Settings settings = new Settings();
		// Equal margins of 0.5 on all four sides, in whatever units Settings uses.
		settings.setMargin(0.5f, 0.5f, 0.5f, 0.5f);
		// create the publisher object specifying the base directory
		String baseDir = ".";
		// A new SNAPSHOT publisher is requested per call; base directory, settings and design are
		// set on it before publish.
		Publisher publisher = StationeryBox
				.getPublisher(StationeryBox.TOOL.SNAPSHOT);
		publisher.setBaseDir(baseDir);
		publisher.setSettings(settings);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		publisher.setDesign(designPatternName);
		publisher.publish(inputStream, os);
		return os.toByteArray();
	}

	/**
	 * Builds the Master Definition section: DBMS and driver names and versions from the metadata,
	 * then driver, url and username from the entry, then the schema list. A SQLException stops the
	 * metadata paragraphs where it occurs, but the schema paragraph is still added.
	 */
	public static Section createConnectionSection(String schema, Connection connection, RDBConnectionEntry entry) {
		Section conSection = new Section("Connection", null);
		conSection.setAttribute("name", "Master Definition");
		try {
			DatabaseMetaData md = connection.getMetaData();
			String productName = md.getDatabaseProductName();
			P p = new P(productName);
			p.setAttribute("name", ATTR_DBMS);
			conSection.add(p);
			p = new P(md.getDatabaseProductVersion());
			p.setAttribute("name", ATTR_DBMS_VERSION);
			conSection.add(p);
			p = new P(md.getDriverName());
			p.setAttribute("name", ATTR_DRIVER_NAME);
			conSection.add(p);
			p = new P(md.getDriverVersion());
			p.setAttribute("name", ATTR_DRIVER_VERSION);
			conSection.add(p);
			p = new P(entry.getValue("driver"));
			p.setAttribute("name", ATTR_DRIVER);
			conSection.add(p);
			p = new P(entry.getValue("url"));
			p.setAttribute("name", ATTR_URL);
			conSection.add(p);
			p = new P(entry.getValue("username"));
			p.setAttribute("name", ATTR_USER);
			conSection.add(p);
			// Numeric version parts are skipped for products whose name begins with ACCESS. Any
			// exception while reading them is ignored, keeping the paragraphs added up to that
			// point.
			if (!productName.startsWith("ACCESS")) {
				try {
					p = new P(Integer.toString(md.getDatabaseMajorVersion()));
					p.setAttribute("name", "dbmsmajor");
					conSection.add(p);
					p = new P(Integer.toString(md.getDatabaseMinorVersion()));
					p.setAttribute("name", "dbmsminor");
					conSection.add(p);
					p = new P(Integer.toString(md.getJDBCMajorVersion()));
					p.setAttribute("name", "jdbcmajor");
					conSection.add(p);
					p = new P(Integer.toString(md.getJDBCMinorVersion()));
					p.setAttribute("name", "jdbcminor");
					conSection.add(p);
					p = new P(Integer.toString(md.getDriverMajorVersion()));
					p.setAttribute("name", "drivermajor");
					conSection.add(p);
					p = new P(Integer.toString(md.getDriverMinorVersion()));
					p.setAttribute("name", "driverminor");
					conSection.add(p);
				} catch (Exception e) {
					// ignore it.
				}
			}
		} catch (SQLException e) {
			// ignore
		}

		P p = new P(schema);
		p.setAttribute("name", ATTR_SCHEMA);
		conSection.add(p);

		return conSection;
	}
}
