/*
 * Looks up mapper input values in a key/value table and writes the matched value, or a fallback
 * chosen by IllegalKey, to the output. The table comes from CSV or properties text. In file mode
 * doFileInit reads it in postCompile when a MappingsCompiler allows, and again at every init,
 * optionally through a static cache keyed by canonical path and column layout. In Inline mode
 * postCompile parses the InlineTable property once. postCompile must run first, since it converts
 * the column lists to zero-based indexes and sets the sub-output count that execute fills.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingsCompiler;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.usutils.parsers.CSVParser;
import com.pelvonia.asteria.util.io.EncodingReaderFactory;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Mapper Library : TABLE
 * <p>
 * This library searches keys in CSV or properties file, and replaces matched source with value.
 * </p>
 * <h2>Design Property</h2>
 * <p>
 * <table border='1'>
 *   <tr>
 *     <th>PropertyName</th><th>PropertyValue</th><th>Meaning</th><th>Other</th>
 *   </tr>
 *   <tr>
 *     <td>FileType</td><td>Properties</td><td>search file is properties file</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>CSV</td><td>search file is CSV file</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>FilePath</td><td>(path)</td><td>search file name</td><td>fully qualified name</td>
 *   </tr>
 *   <tr>
 *     <td>Encoding</td><td>(encoding)</td><td>search file encoding</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>IllegalKey</td><td>Null</td><td>if not found keys, output Null</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Key</td><td>if not found keys, output Key</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>DefaultValue</td><td>if not found keys, output DefaultValue</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>Mode</td><td>File</td><td>use search file</td><td>default</td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Inline</td><td>use inline table set</td><td></td>
 *   </tr>
 *   <tr>
 *     <td>InlineTable</td><td>(key,value)</td><td>CSV format </td><td></td>
 *   </tr>
 *   <tr>
 *     <td>KeyColumn</td><td>(number) &#091,(number)&#093 </td><td>key column numbers</td><td>when <text>FileType</text> is CSV</td>
 *   </tr>
 *   <tr>
 *     <td>ValueColumn</td><td>(number) &#091,(number)&#093 </td><td>value column numbers</td><td>when <text>FileType</text> is CSV</td>
 *   </tr>
 *   <tr>
 *     <td>DefaultValue</td><td>(any)</td><td>used when keys are not found </td><td></td>
 *   </tr>
 *   <tr>
 *     <td>HomeDirectory</td><td>Project Owner</td><td>search file home owner</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>Executor</td><td>search file home executer owner</td><td></td>
 *   </tr>
 *   <tr>
 *     <td></td><td>System</td><td>search file home system service owner</td><td></td>
 *   </tr>
 * </table>
 * </p>
 */
public class TABLE extends MultiOutputFunction
{
	private static final String FUNCTION_NAME = "TABLE";

	private static final String PROPERTY_MODE = "Mode";
	// File
	private static final String PROPERTY_FILE_TYPE        = "FileType";
	private static final String PROPERTY_FILE_PATH        = "FilePath";
	private static final String PROPERTY_ENCODING         = "Encoding";
	// Inline
	private static final String PROPERTY_ILLEGAL_KEY      = "IllegalKey";
	private static final String PROPERTY_INLINE_TABLE     = "InlineTable";
	// CSV
	private static final String PROPERTY_KEY_COLUMN       = "KeyColumn";
	private static final String PROPERTY_VALUE_COLUMN     = "ValueColumn";
	// common
	private static final String PROPERTY_DEFAULT_VALUE    = "DefaultValue";
  private static final String PROPERTY_HOME_DIRECTORY   = "HomeDirectory";

	// Execute Infomation
	private static final String FAIL_READ_FILE            = "1";
	/**
	 * Message keys handed to getMessage: FAIL_READ_FILE when the search file cannot be read or
	 * parsed, RECORD_NOT_FOUND when a lookup misses under the exception action.
	 */
	private static final String RECORD_NOT_FOUND          = "2";

	/** NullAction : return null */
	public static final int NULL_NULL       = 1;
	/** NullAction : return key string */
	public static final int NULL_KEY        = 2;
	/** NullAction : return default vlaue string */
	public static final int NULL_DEFAULT    = 3;
	/** NullAction : occur execute exception. */
	public static final int NULL_EXCEPTION  = 4;

	/**
	 * Maps an action word to a constant, ignoring case: "key" gives NULL_KEY, "defaultvalue"
	 * NULL_DEFAULT, "EXCEPTION" NULL_EXCEPTION, and anything else, including "Null" or an unknown
	 * word, falls through to NULL_NULL.
	 */
	public static int strToNullAction( String action )
	{
		if( action.equalsIgnoreCase( "Key" ) ) {
			return NULL_KEY;
		} else if( action.equalsIgnoreCase( "DefaultValue" ) ) {
			return NULL_DEFAULT;
		} else if( action.equalsIgnoreCase( "Exception" ) ) {
			return NULL_EXCEPTION;
		}

		return NULL_NULL;
	}

	// CSV・properties共にキャッシュを使用
	private static boolean _bcache = false;
	/**
	 * Shared by every TABLE instance and guarded by synchronized(_cache) in doFileInit; the
	 * _bcache switch beside it is also static, so the "cache" parameter read by the most recent
	 * internalInit decides caching for all instances.
	 */
	private static Map<CacheKey,MapWrapper> _cache;
	static {
		// キャッシュ確保
		_cache = new HashMap<CacheKey,MapWrapper>();
	}


	/** Key Columns */
	private int[] _keyColumns       = null;
	/** Value Columns */
	private int[] _valueColumns     = null;
	/** max column number */
	private int   _maxColumn;
	/** table data */
	private Map   _map              = null;
	/** Null Action */
	private int   _nullAction       = NULL_NULL;

	@Override
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	public TABLE()
	{
		super(true);
	}

	@Override
	protected void internalInit()
	{
		registProperty( PROPERTY_FILE_TYPE, Value.TYPE_STRING, true );
		registProperty( PROPERTY_FILE_PATH, Value.TYPE_STRING, true );
		registProperty( PROPERTY_ENCODING, Value.TYPE_STRING, true );
		registProperty( PROPERTY_ILLEGAL_KEY, Value.TYPE_STRING, true );
		registProperty( PROPERTY_MODE, Value.TYPE_STRING, false );
		registProperty( PROPERTY_INLINE_TABLE, Value.TYPE_STRING, false );
		registProperty( PROPERTY_KEY_COLUMN, Value.TYPE_STRING, false );
		registProperty( PROPERTY_VALUE_COLUMN, Value.TYPE_STRING, false );
		registProperty( PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false );
    registProperty( PROPERTY_HOME_DIRECTORY, Value.TYPE_STRING, false );

		_bcache = getParamBoolean( "cache" );
	}

	@Override
	public int getMaxInputCount()
	{
		// No upper bound is given here; postCompile enforces the real count instead: one input for
		// a properties table, one per key column for CSV.
		return -1;
	}

	@Override
	protected void postCompile(AbstractCompiler compiler ) 
	{
		// Only the exact text "Properties" selects a properties table; any other FileType,
		// including an empty one, is treated as CSV and needs KeyColumn and ValueColumn. A
		// properties table has no key columns and no sub outputs, and execute uses the null
		// _keyColumns to pick its branch.
		String type = getPropertyString( PROPERTY_FILE_TYPE );
		if( type.equals( "Properties" ) ) {
			_valueColumns = null;
			_keyColumns   = null;
			setSubValueCount( 0 );
		} else {
			String columns = getPropertyString( PROPERTY_KEY_COLUMN );
			_keyColumns = parseCommaSeparatedIntegers( columns );
			if( _keyColumns == null || _keyColumns.length < 1 ) {
				compiler.onError( 2035, PROPERTY_KEY_COLUMN, columns );
			}

			// Column numbers arrive one-based and are shifted to zero-based indexes; _maxColumn
			// keeps the largest key index so parseFileCSV can skip rows too short to hold every
			// key. Example: KeyColumn "1,3" becomes {0,2} and _maxColumn 2, so only rows with at
			// least three fields are read.
			_maxColumn = 0;
			for( int i=0; i<_keyColumns.length; i++ ) {
				if( _keyColumns[i] <= 0 ) {
					compiler.onError( 2035, PROPERTY_KEY_COLUMN, columns );
				} else {
					_keyColumns[i]--;
				}
				if( _maxColumn < _keyColumns[i] ) {
					_maxColumn = _keyColumns[i];
				}
			}

			columns = getPropertyString( PROPERTY_VALUE_COLUMN );
			_valueColumns = parseCommaSeparatedIntegers( columns );
			if( _valueColumns == null || _valueColumns.length < 1 ) {
				compiler.onError( 2035, PROPERTY_VALUE_COLUMN, columns );
			}
			for( int i=0; i<_valueColumns.length; i++ ) {
				if( _valueColumns[i] <= 0 ) {
					compiler.onError( 2035, PROPERTY_VALUE_COLUMN, columns );
				} else {
					_valueColumns[i]--;
				}
			}

			// The first value column feeds the main output and each further one a sub output:
			// ValueColumn "2,4" becomes {1,3} and gives one sub output.
			setSubValueCount(_valueColumns.length - 1);
		}

		// Each CSV key column is bound to one input in order, and a properties lookup takes
		// exactly one input; any other input count is a compile error.
		int inputCount = getInputList().size();
		if( ( _keyColumns == null && inputCount != 1 ) ||
			( _keyColumns != null && inputCount != _keyColumns.length ) ) {
			compiler.onError( 2208, getName() );
		}
		
		String mode = getPropertyString( PROPERTY_MODE );
		// File mode, the default when Mode is empty, tries to load the table now so that errors
		// and cache filling happen at compile time; init loads it again in every case, so
		// returning early here only defers the work.
		if( mode.length() == 0 || mode.equalsIgnoreCase( "file" ) ) {

	        String home = getPropertyString( PROPERTY_HOME_DIRECTORY );
	        int pathmode = PathResolverProperty.strToMode( home );
	        // With home mode 3, init resolves the file against the user from the execution
	        // context, which is not known while compiling.
	        if( pathmode == 3 ) {
	            //
	            // Execute時にファイル取得
	            //
	            return;
	        }

            // Only a MappingsCompiler supplies the owner and base directory that path resolution
            // needs.
            if( !(compiler instanceof MappingsCompiler) ) {
                return;
            }
            MappingsCompiler mc = (MappingsCompiler)compiler;
            User user = mc.getOwner();

            String baseDir = mc.getBaseDirectory();

            try {
                // A load failure is not reported here; the same call in init raises it at run
                // time.
                doFileInit( user, baseDir );
            } catch( MapperException me ) {
                // Execute時にファイル取得
                return;
            }
		}
		else if( "Inline".equals( mode ) ) {
			try {
				// The inline text goes through the same parsers as a file, so a CSV inline table
				// also uses KeyColumn and ValueColumn.
				Reader reader = new StringReader( getPropertyString( PROPERTY_INLINE_TABLE ) );
				if( type.equals( "Properties" ) ) {
					_map = parseFileProperties( reader );
				} else {
					_map = parseFileCSV( reader );
				}
			} catch( Exception e ) {
				String msg = e.getMessage();
				if( msg == null ) {
					msg = e.toString();
				}
	            compiler.onWarning( 2214, 0, getName(), msg );

				// After a parse error the table is left empty, so every lookup misses and follows
				// the IllegalKey action.
				_map = new HashMap();
			}
		}
	}
	/**
	 * Comma Separated Integer String to Column Numbers
	 */
	private int[] parseCommaSeparatedIntegers( String text )
	{
		// Splits on commas and trims each token. Any token that is not an integer makes the whole
		// result empty, which postCompile reports as a bad column list: "1, 3" gives {1,3}, while
		// "1,x" gives {}. Empty text also gives {}.
		StringTokenizer st = new StringTokenizer( text, "," );
		int[] ints = new int[st.countTokens()];
		int i = 0;
		while( st.hasMoreTokens() ) {
			String token = st.nextToken().trim();
			try {
				ints[i++] = Integer.parseInt( token );
			} catch( NumberFormatException e ) {
				return new int[0];
			}
		}
		return ints;
	}

	@Override
	public void init( MapperComponent parent, ExecuteContext context ) throws MapperException
	{
		super.init( parent, context );
		
		// The action is read at each init and applies to the execute calls that follow.
		_nullAction = strToNullAction( getPropertyString( PROPERTY_ILLEGAL_KEY ) );
		
		String mode = getPropertyString( PROPERTY_MODE );
		if( mode.length() == 0 || mode.equalsIgnoreCase( "file" ) ) {
		    // An empty HomeDirectory falls back to ProjectOwner, the same default doFileInit
		    // applies before resolving the path.
		    String home = getPropertyString( PROPERTY_HOME_DIRECTORY );
		    if( home == null || home.length() == 0 ) {
		        home = "ProjectOwner";
		    }
		    int pathmode = PathResolverProperty.strToMode(home);

		    User user;
		    // Home mode 3 resolves against the user running the flow; every other mode uses the
		    // project owner. Without a user the file cannot be located, so init fails.
		    if( pathmode == 3 ) {
		        user = context.getUser();
		    } else {
		        user = context.getProjectOwner();
		    }
		    if( user == null ) {
		        throw new MapperException( new PropertyException( ExecuteInfo.getInstance().getMessage( 2022 ) ) );
		    }
		    String baseDir = context.getBaseDirectory();
		    doFileInit( user, baseDir );
		}
	}

	
	/**
	 * Resolves FilePath to a canonical file, checks it is readable, and fills _map either from the
	 * shared cache or by parsing the file. Everything from reading the cache to storing a new
	 * entry runs under the cache lock, so two instances loading the same file parse it in turn,
	 * and with caching on the second reuses the first one's entry.
	 */
	private void doFileInit( User user, String baseDir ) throws MapperException
	{
		String filetypeProp = getPropertyString( PROPERTY_FILE_TYPE );
		int filetype;
		// Properties
		if( filetypeProp != null && filetypeProp.equals( "Properties" ) ) {
			// Filetype 1 means properties and 0 CSV; the number is stored in cache entries and
			// picks the parser below.
			filetype = 1;
		// CSV
		} else {
			filetype = 0;
		}

		String filepath = getPropertyString( PROPERTY_FILE_PATH );
		if( filepath == null || filepath.length() == 0 ) {
			throw new MapperException( 2102, PROPERTY_FILE_PATH, filepath );
		} else {
		    String home = getPropertyString( PROPERTY_HOME_DIRECTORY );
		    if( home == null || home.length() == 0 ) {
		        home = "ProjectOwner";
		    }
		    File file = null;
		    try {
		        PathResolverProperty prop = new PathResolverProperty( PROPERTY_HOME_DIRECTORY, home );    
		        file = prop.getFile( user, baseDir, filepath );
		        // The canonical path makes different spellings of the same file share one cache
		        // key.
		        filepath = file.getCanonicalPath();
		    } catch( IOException ioe ) {
		        throw new MapperException( ioe );
		    } catch( PropertyException pe ) {
		        throw new MapperException( pe );
		    }
		    
			if( !file.canRead() ) {
				throw new MapperException( getMessage( FAIL_READ_FILE, file ) );
			}

			// This modification time is compared with the one stored in a cache entry to detect a
			// changed file.
			long lastmodified = file.lastModified();
			String encoding = getPropertyString( PROPERTY_ENCODING );	
			if( encoding == null || encoding.length() == 0 ) {
				// Encoding defaults to UTF-8, and "(AutoDetect)" is replaced by the JISAutoDetect
				// charset name.
				encoding = "utf-8";
			} else if( encoding.equals( "(AutoDetect)" ) ) {
				encoding = "JISAutoDetect";
			}

			synchronized( _cache ) {
				// _map is cleared first so a table from an earlier run is not kept if loading
				// fails.
				_map = null;
				CacheKey key = null;
				if( _bcache ) {
					// The key also covers both column arrays, since the same CSV file read with
					// other columns yields a different map.
					key = new CacheKey( filepath, _keyColumns, _valueColumns );
					MapWrapper mw = (MapWrapper)_cache.get( key );
					if( mw != null ) {
						// A cached map is reused only when its encoding and file type match and
						// the file has not been modified since it was cached; otherwise the entry
						// is dropped and the file is read again.
						if(    mw.getEncoding().equals( encoding ) &&
							   mw.getFiletype() == filetype &&
							   lastmodified <= mw.getLastModified() ) {
							_map = mw.getMap();
						}
						if( _map == null ) {
							_cache.remove( key );
						}
					}
				}
				if( _map == null ) {
					Reader reader = null;
					try {
						// Any error while opening or parsing becomes a read-failure
						// MapperException; the finally block closes the reader either way.
						reader = EncodingReaderFactory.createReader( filepath, encoding );
						
						switch( filetype ) {
						case 0 :
							_map = parseFileCSV( reader );
							break;
						default:
							_map = parseFileProperties( reader );
							break;
						}
					} catch( Exception e ) {
						throw new MapperException( getMessage( FAIL_READ_FILE, e ) );
					} finally {
						if( reader != null ) {
							try {
								reader.close();
							} catch( Exception e2 ) {
							}
						}
					}
					// The new map is cached with the modification time read before parsing, and
					// the load is logged with the column settings.
					if( _bcache ) {
						MapWrapper mw = new MapWrapper( _map, encoding, filetype, lastmodified );
						_cache.put( key, mw );
            
						String option = getPropertyString( PROPERTY_KEY_COLUMN ) + "-" + getPropertyString( PROPERTY_VALUE_COLUMN );
						FlowEngine.getLogger().info(113, FUNCTION_NAME, filepath, option);
					}
				}
			}
		}
	}


	@Override
	public void term(MapperComponent parent, ExecuteContext context)
	{
		super.term(parent, context);
		// Only this reference is dropped; any cached copy stays in the shared cache. The inline
		// table, built only at compile time, is kept.
		if( !"Inline".equals( getPropertyString( PROPERTY_MODE ) ) ) {
			_map = null;
		}
	}

	@Override
	public void execute( ExecuteContext context, Value[] in, Value out ) throws MapperException
	{
		// A null _keyColumns marks a properties table: input 0 is the key and the table holds
		// string values.
		if( _keyColumns == null ) {
			String key = in[0].strValue();
			String value = (String)_map.get(key);
			if( value != null ) {
				out.setValue( value );
			} else {
				// On a miss the IllegalKey action decides: null output, the key itself, the
				// DefaultValue property, or an exception.
				switch( _nullAction ) {
				case NULL_NULL: // output null
					out.setNull();
					break;
				
				case NULL_KEY:		 			
					out.setValue( key );
					break;

				case NULL_DEFAULT:
					out.setValue( getPropertyString( PROPERTY_DEFAULT_VALUE ) );
					break;

				case NULL_EXCEPTION:
					// レコードが存在しません。
					throw new MapperException( getMessage( RECORD_NOT_FOUND ) );	
				}
			}
		} else {
			// Keys are gathered in column order, with a missing input replaced by an empty string.
			// ArrayList equality compares element by element, so this list matches the key list
			// stored by parseFileCSV for the same row.
			List keys = new ArrayList();
			for(int i = 0; i < _keyColumns.length; i++) {
				keys.add((i < in.length)?(in[i].strValue()):(""));
			}
			int subCount = getSubValueCount();
			List values = (List)_map.get(keys);
			if( values != null ) {
				// The first value fills the main output and value i+1 fills sub output i; each
				// stored row holds one value per value column.
				out.setValue((String)values.get(0));
				for(int i = 0; i < subCount; i++) {
					if(i + 1 < values.size()) {
						getSubValue(i).setValue((String)values.get(i+1));
					} else {
						getSubValue(i).setNull();
					}
				}
			} else {
				switch( _nullAction ) {
				case NULL_NULL: // output null
					out.setNull();
                    for(int i = 0; i < subCount; i++) {
                        getSubValue(i).setNull();
                    }
					break;
				
				case NULL_KEY:		 			
					// With the Key action the first key goes to the main output and key i+1 to sub
					// output i, with sub outputs beyond the keys set to null. Example: keys {a,c}
					// and two sub outputs give a, c, null.
					String key = (String)keys.get(0);
					out.setValue( key );
                    for(int i = 0; i < subCount; i++) {
                        if(i + 1 < keys.size()) {
                            getSubValue(i).setValue((String)keys.get(i+1));
                        } else {
                            getSubValue(i).setNull();
                        }
                    }
					break;

				case NULL_DEFAULT:
					// The DefaultValue property is copied to the main output and to every sub
					// output.
					String defval = getPropertyString( PROPERTY_DEFAULT_VALUE );
					out.setValue(defval);
                    for(int i = 0; i < subCount; i++) {
                        getSubValue(i).setValue(defval);
                    }
					break;

				case NULL_EXCEPTION:
					// レコードが存在しません。
					throw new MapperException( getMessage( RECORD_NOT_FOUND ) );	
				}
			}
		}
	}
		
	/**
	 * Builds a map from a list of key fields to a list of value fields, one entry per usable row.
	 * Rows with no more fields than _maxColumn are skipped. A value column past the end of a row
	 * reads as an empty string, and a row where every value column is past the end is not stored.
	 * A repeated key keeps the last row. Example: keys {0,2}, values {1,3}, row a,b,c maps [a,c]
	 * to [b,""].
	 */
	private Map parseFileCSV( Reader reader )
	throws Exception
	{
		Map map = new HashMap();

		// Fields are split on commas and may be wrapped in double quotes.
		CSVParser parser = new CSVParser( reader );
		parser.setFieldSeparator(',');
		parser.setQuote('"');
		parser.setCommentStart("");
		parser.setEscapes("\"", "\"");
		
		String[] line = parser.getLine();
		while( line != null ) {
			if( line.length > _maxColumn ) {
				List keys = new ArrayList();
				for(int i = 0; i < _keyColumns.length; i++) {
					keys.add(line[_keyColumns[i]]);
				}
				List values = new ArrayList();
				boolean bAdd = false;
				for(int i = 0; i < _valueColumns.length; i++) {
					if(_valueColumns[i] < line.length) {
						values.add(line[_valueColumns[i]]);
						bAdd = true;
					} else {
						values.add("");
					}
				}
				if(bAdd) {
					map.put(keys, values);
				}
			}
			line = parser.getLine();
		}
	
		return map;
	}
	
	/**
	 * Loads properties text into a PropertiesEx, which is returned as the map itself; execute
	 * casts its values to String.
	 */
	private static Map parseFileProperties( Reader reader )
	throws Exception
	{
		PropertiesEx propex = new PropertiesEx();
		propex.load(reader);
		return propex;
	}
}
