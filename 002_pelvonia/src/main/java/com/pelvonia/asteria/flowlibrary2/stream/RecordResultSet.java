/*
 * Reads JDBC ResultSet rows through the Record interface, following a FieldDefinition. The
 * constructor checks each defined field against the result-set column at the same position and
 * builds one Column per field, holding a reused Value and the resolved SQL type. getValue fetches
 * a column at most once per row and caches it in the Column. Every cursor move calls clearColumns
 * first, so the next read goes back to the ResultSet. Field and row positions are zero-based and
 * are mapped to JDBC's one-based numbers.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.rdb.UnknownTypeResolver;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class RecordResultSet extends AbstractRecord
{
	private ResultSet	_rs				= null;
	/**
	 * Indexed like the defined fields; each entry caches the current row's value.
	 */
	private Column[]	_columns		= null;			// FieldDef의 필드들..
	/**
	 * When true, national character types are read with getNString or getNClob, falling back to
	 * the plain getters if those throw.
	 */
	private boolean		_supportNvarchar = false;

	protected RecordResultSet(FieldDefinition fd, ResultSet rs) throws StreamException
	{
		this(fd, rs, false);
	}

	protected RecordResultSet(FieldDefinition fd, ResultSet rs, boolean supportNvarchar) throws StreamException
	{
		super(fd);
		_rs = rs;
		_supportNvarchar = supportNvarchar;

		try {
			ResultSetMetaData meta = rs.getMetaData();
			int cnt = getFieldCount();
			int rsFieldCount = meta.getColumnCount();

			// Only fields that have a column at the same position are type-checked; a mismatch
			// fails with StreamException 2123 naming the field, and result-set columns beyond the
			// defined fields are ignored.
			for (int i = 0; i < cnt; i++) {
				int idx = i + 1;
				Field field = getField(i);

				if (i < rsFieldCount) {
					if (!isTypeMatch(meta.getColumnType(idx), field.getType(), meta.getColumnTypeName(idx))) {
						throw new StreamException(2123, field.getName());
					}
				}
			}

			_columns = new Column[cnt];
			for (int i = 0; i < cnt; i++) {
				if (i < rsFieldCount) {
					// Uses the same two resolution steps as isTypeMatch, so the stored type is the
					// one that passed the check.
					int type = UnknownTypeResolver.resolveColumnTypesName(meta.getColumnTypeName(i + 1), meta.getColumnType(i + 1));
					type = UnsupportedTypeResolver.resolveTypes(type);

					_columns[i] = new Column(FieldType.toValueType(getField(i).getType()), type);
					_columns[i].resolver = UnknownTypeResolver.getResolver(null, meta, i + 1);
				}
				else {
					// FieldDefinition에는 있지만 TABLE에는 필드가 없는 경우.
					_columns[i] = new Column(FieldType.toValueType(getField(i).getType()), 0);
					_columns[i].nullField = true;		// return null
				}
			}
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public Value getValue(int idx) throws StreamException
	{
		Column column = _columns[idx];
		// A field without a column returns its Value as created, and a column already read on this
		// row returns the cached Value without another JDBC call. The same Value object serves
		// every row and is overwritten by later reads.
		if (column.nullField || column.copied) {
			return column.value;
		}

		try {
			Value v = column.value;
			// A resolver picked in the constructor takes precedence over the type switch.
			if (column.resolver != null) {
				v.setValue(column.resolver.getObject(_rs, idx + 1));
			}
			else {

				switch (column.rsType) {
					case Types.BIGINT:
					case Types.INTEGER:
					case Types.SMALLINT:
					case Types.TINYINT:
						// Every integer width is read as a long.
						v.setValue(_rs.getLong(idx + 1));
						break;

					case Types.BINARY:
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
						// byte[]
						v.setValue(_rs.getBytes(idx + 1));
						break;

					case Types.BIT:
					case Types.BOOLEAN:
						v.setValue(_rs.getBoolean(idx + 1));
						break;

					case Types.BLOB:
						Blob blob = _rs.getBlob(idx + 1);
						if (blob == null) {
							v.setNull();
						}
						else {
							long blobLength = blob.length();

							// Java arrays are int-indexed, so a LOB longer than Integer.MAX_VALUE
							// (2,147,483,647) cannot be buffered. It fails with StreamException
							// 2126, giving the field name and the length; a 3,000,000,000-byte
							// blob, for example, is rejected here.
							if (blobLength > Integer.MAX_VALUE) {
								throw new StreamException(2126, _fieldDef.getField(idx).getName(), Long.toString(blobLength));
							}

							try {
								InputStream is = blob.getBinaryStream();
								try {
									byte[] b = new byte[(int) blobLength];
									// readNBytes keeps reading until the array is full or the
									// stream ends.
									is.readNBytes(b, 0, b.length);
									v.setValue(b);
								}
								finally {
									is.close();
								}
							}
							catch (IOException e) {
								throw new StreamException(e);
							}
						}
						break;

					case Types.CLOB:
						Clob clob = _rs.getClob(idx + 1);
						if (clob == null) {
							v.setNull();
						}
						else {
							long clobLength = clob.length();

							if (clobLength > Integer.MAX_VALUE) {
								throw new StreamException(2126, _fieldDef.getField(idx).getName(), Long.toString(clobLength));
							}

							try {
								Reader is = clob.getCharacterStream();
								try {
									char[] b = new char[(int) clobLength];
									int off = 0;
									int n;
									// read() may return fewer chars than requested
									while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
										off += n;
									}
									v.setValue(new String(b));
								}
								finally {
									is.close();
								}
							}
							catch (IOException e) {
								throw new StreamException(e);
							}
						}
						break;

					case Types.CHAR:
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
					case Types.SQLXML:
						v.setValue(_rs.getString(idx + 1));
						break;

					case Types.LONGNVARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
						if(_supportNvarchar){
							String s = null;
							try {
								s = _rs.getNString(idx + 1);
							}
							catch (SQLException e) {
								s = _rs.getString(idx + 1);
							}
							v.setValue(s);
						}
						else{
							v.setValue(_rs.getString(idx + 1));
						}
						break;

					case Types.DATE:
						v.setValue(_rs.getDate(idx + 1));
						break;

					case Types.DECIMAL:
					case Types.NUMERIC:
						v.setValue(_rs.getBigDecimal(idx + 1));
						break;

					case Types.DOUBLE:
					case Types.FLOAT:
					case Types.REAL:
						v.setValue(_rs.getDouble(idx + 1));
						break;

					case Types.NCLOB:
						Clob nclob = null;
						if (_supportNvarchar) {
							try {
								nclob = _rs.getNClob(idx + 1);
							}
							catch (Exception e) {
								nclob = _rs.getClob(idx + 1);
							}
						}
						else {
							nclob = _rs.getClob(idx + 1);
						}

						if (nclob == null) {
							v.setNull();
						}
						else {

							long nclobLength = nclob.length();

							if (nclobLength > Integer.MAX_VALUE) {
								throw new StreamException(2126, _fieldDef.getField(idx).getName(),
										Long.toString(nclobLength));
							}

							try {
								Reader is = nclob.getCharacterStream();
								try {
									char[] b = new char[(int) nclobLength];
									int off = 0;
									int n;
									// read() may return fewer chars than requested
									while (off < b.length && (n = is.read(b, off, b.length - off)) > 0) {
										off += n;
									}
									v.setValue(new String(b));
								}
								finally {
									is.close();
								}
							}
							catch (IOException e) {
								throw new StreamException(e);
							}
						}
						break;

					case Types.TIME:
						v.setValue(_rs.getTime(idx + 1));
						break;

					case Types.TIMESTAMP:{
						Timestamp timestamp = _rs.getTimestamp(idx + 1);
						// A null timestamp leaves v untouched here; the wasNull check below then
						// marks it null.
						if(timestamp != null) {
							v.setValue(new java.util.Date(timestamp.getTime()));
						}
						break;
					}

					// the getter is chosen by the field's value type
					case Types.OTHER:
						// Types.OTHER has no fixed getter, so the field's value type index picks
						// one; an index with no case reads nothing.
						switch (v.getType().getIndex()) {
							case 5:
								v.setValue(_rs.getString(idx + 1));
								break;
							case 7:
								// byte[]
								v.setValue(_rs.getBytes(idx + 1));
								break;
							case 1:
								v.setValue(_rs.getBoolean(idx + 1));
								break;
							case 2:
								v.setValue(_rs.getLong(idx + 1));
								break;
							case 4:
								v.setValue(_rs.getBigDecimal(idx + 1));
								break;
							case 3:
								v.setValue(_rs.getDouble(idx + 1));
								break;
							case 6:
								java.sql.Timestamp timestamp = _rs.getTimestamp(idx + 1);
								if(timestamp != null) {
									v.setValue(new java.util.Date(timestamp.getTime()));
								}
								break;
							default:
								// 값을 처리하지 못함.
								break;
						}
						break;

					default:
						break;
				}
			}

			// Primitive getters such as getLong and getBoolean return 0 or false for SQL NULL, so
			// wasNull is what turns those into a null Value.
			if (_rs.wasNull()) { // null을 가져왔어도 오류는 나지 않으므로..
				v.setNull();
			}

			// Stays cached until clearColumns resets the flag on the next cursor move.
			column.copied = true; // column.value에 기록했으므로 다시 copy할 필요없다.
			return v;
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}

	/**
	 * Database의 Field타입이 Asteria Field의 타입으로 표현될 수 있는지 검사한다.
	 *
	 * @param rsType
	 *            - ResultSet 타입.
	 * @param ft
	 *            - Asteria의 FieldType.
	 * @return DB Field의 타입이 Asteria Field의 타입으로 표현 가능할 경우 true, 아니면 false.
	 */
	private static boolean isTypeMatch(int rsType, FieldType ft, String columnTypeName) throws StreamException
	{
		// Driver-specific type names and unsupported codes are normalized before matching, the
		// same way the constructor does it.
		rsType = UnknownTypeResolver.resolveColumnTypesName(columnTypeName, rsType);
		rsType = UnsupportedTypeResolver.resolveTypes(rsType);

		switch (rsType) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return ft == FieldType.INTEGER || ft == FieldType.DECIMAL || ft == FieldType.STRING;

			case Types.BINARY:
			case Types.BLOB:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
				return ft == FieldType.BINARY;

			case Types.BIT:
			case Types.BOOLEAN:
				return ft == FieldType.BOOLEAN || ft == FieldType.STRING;

			case Types.CHAR:
			case Types.CLOB:
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCLOB:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.SQLXML:
  			case Types.VARCHAR:
				return ft == FieldType.STRING || ft == FieldType.STRING_SHIFTCODE_OMITTED;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return ft == FieldType.DATETIME || ft == FieldType.STRING;

			case Types.DECIMAL:
			case Types.NUMERIC:
				return ft == FieldType.DECIMAL || ft == FieldType.INTEGER || ft == FieldType.DOUBLE || ft == FieldType.STRING
						|| ft == FieldType.ZONED_DECIMAL || ft == FieldType.PACKED_DECIMAL;

			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return ft == FieldType.DOUBLE || ft == FieldType.DECIMAL || ft == FieldType.STRING;

			case Types.OTHER:
				// assume supported values convertible into all asteria types
				return true;

			default:
				// Any other SQL type fails with StreamException 2122, giving the column type name
				// followed by the code in parentheses.
				throw new StreamException(2122, columnTypeName + "(" + rsType + ")");
		}
	}
	
	/**
	 * Resets only the cached flags; the Value objects are kept and refilled on the next read.
	 */
	protected void clearColumns()
	{
		for (int i = 0; i < _columns.length; i++) {
			_columns[i].copied = false;
		}
	}
	
	private static class Column
	{
		public Value	value;
		public int		rsType;
		public boolean	copied		= false;
		/**
		 * Set for defined fields that have no column; getValue then returns value as it was
		 * created.
		 */
		public boolean	nullField	= false;
	
		public UnknownTypeResolver resolver = null;

		public Column(Value.Type type, int rsType)
		{
			value = new Value(type);
			this.rsType = rsType;
		}

	}
	
	@Override
	public boolean first() throws StreamException
	{
		try {
			clearColumns();
			// Columns are cleared before moving, so even a failed move discards the cached values.
			return _rs.first();
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public boolean next() throws StreamException
	{
		try {
			clearColumns();
			return _rs.next();
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public boolean absolute(int row) throws StreamException
	{
		try {
			clearColumns();
			// Row is zero-based here while JDBC rows start at 1, so row 0 becomes absolute(1).
			return _rs.absolute(row + 1);
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public int getRowIndex() throws StreamException
	{
		try {
			// getRow is one-based and returns 0 when there is no current row, so this returns -1
			// in that case.
			return _rs.getRow() - 1;
		}
		catch (SQLException e) {
			throw new StreamException(e);
		}
	}
}
