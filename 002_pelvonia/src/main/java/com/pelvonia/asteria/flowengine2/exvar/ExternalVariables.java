package com.pelvonia.asteria.flowengine2.exvar;

import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.SynchronizedValue;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A obeject for external variables definition.
 * <p>
 * This class has four kind variable type; constants, request, session and
 * application.
 * </p>
 * <p>
 * The application variables has synchronized values. This is safe for each
 * thread.
 * </p>
 */
public class ExternalVariables implements Serializable {

	private static final long serialVersionUID = -6001434912980226994L;
	
	public static final String SESSION_PREFIX = "##SESSION_VARIABLES(";

	private static final String TYPE_CONSTANTS = "constants";
	private static final String TYPE_REQUEST = "request";
	private static final String TYPE_SESSION = "session";
	private static final String TYPE_APPLICATION = "application";

	private String _name = null;
	private File _file = null;

	/**
	 * Not serialized, so a deserialized instance has no data file, and isDataFileModified,
	 * loadDataFile and saveDataFile then return at once.
	 */
	private transient File _dataFile = null;
	/**
	 * A holder rather than a plain long, because newInstance hands this same object to every
	 * derived instance. A load or save through any of them moves the timestamp for all.
	 */
	private LongHolder _dataTimestamp = new LongHolder();

	/**
	 * Flag property of the application variables modification.
	 * 
	 * true: the some application variables are changed.
	 */
	private boolean _bAppVarsModified = false;

	private VariableList _constants = null;
	private VariableList _reqVars = null;
	private VariableList _sesVars = null;
	private VariableList _appVars = null;
	
	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The variables block name.
	 */
	ExternalVariables(String name) {
		_name = name;
	}

	/**
	 * Returns the variables block name.
	 * 
	 * @return the variables block name.
	 */
	public String _getVariablesName() {
		return _name;
	}

	/**
	 * Returns the File of the definition. This method is only for use in the
	 * Flow-Engine.
	 * 
	 * @return the File
	 */
	File getFile() {
		return _file;
	}

	/**
	 * Sets the definition File of the variables.
	 * 
	 * @param f
	 *            the target file of the variables.
	 */
	void setFile(final File f) {
		_file = f;
	}

	/**
	 * Returns the constants. This method is only for use in the Flow-Engine.
	 * 
	 * @return the VariableList
	 */
	public VariableList _getConstants() {
		return _constants;
	}

	/**
	 * Returns the request variables. This method is only for use in the
	 * Flow-Engine.
	 * 
	 * @return the VariableList
	 */
	public VariableList _getRequestVariables() {
		return _reqVars;
	}

	/**
	 * Returns the session variables. This method is only for use in the
	 * Flow-Engine.
	 * 
	 * @return the VariableList
	 */
	public VariableList _getSessionVariables() {
		return _sesVars;
	}

	/**
	 * Returns the application variables. This method is only for use in the
	 * Flow-Engine.
	 * 
	 * @return the VariableList
	 */
	public VariableList _getApplicationVariables() {
		return _appVars;
	}
	
	/**
	 * Wraps each application value in a SynchronizedValue, which is why the compiler calls this
	 * only after all lists are filled. Each call wraps again, so it is meant to run once per
	 * compiled definition.
	 */
	void init() {
		if (_appVars != null) {
			_appVars = createSyncVariableList (_appVars);
		}
	}

	/**
	 * Returns the variables data file(Execution image of the application
	 * variables). This method is only for use in the Flow-Engine.
	 * 
	 * @return the File.
	 */
	File getDataFile() {
		return _dataFile;
	}

	/**
	 * Sets the variables data file(Execution image of the application
	 * variables).
	 */
	void setDataFile(final File f) {
		_dataFile = f;
	}

	/**
	 * Returns VariableList by the type string e.g. `constants', `request',
	 * `session' or `application'.
	 * 
	 * @param type
	 *            - the variable type, this must be one of `constants',
	 *            `request', `session' or `application'.
	 * @return VariableList
	 * @see #TYPE_CONSTANTS
	 * @see #TYPE_REQUEST
	 * @see #TYPE_SESSION
	 * @see #TYPE_APPLICATION
	 */
	VariableList _getVariablesByType(String type) {
		// Lists are created on first request, so a Variables element with no Field still yields an
		// empty list. An unknown type returns null and creates nothing.
		if (TYPE_CONSTANTS.equals(type)) {
			if (_constants == null) {
				_constants = new VariableList();
			}

			return _constants;
		}
		else if (TYPE_REQUEST.equals(type)) {
			if (_reqVars == null) {
				_reqVars = new VariableList();
			}

			return _reqVars;
		}
		else if (TYPE_SESSION.equals(type)) {
			if (_sesVars == null) {
				_sesVars = new VariableList();
			}

			return _sesVars;
		}
		else if (TYPE_APPLICATION.equals(type)) {
			if (_appVars == null) {
				_appVars = new VariableList();
			}

			return _appVars;
		}

		return null;
	}

	/**
	 * Gets VariableList by the variable name.
	 * 
	 * @param name
	 *            - gets a VariableList which has this name value.
	 * @return VariableList
	 * @see #_getConstants
	 * @see #_getRequestVariables
	 * @see #_getSessionVariables
	 * @see #_getApplicationVariables
	 */
	public VariableList _getVariablesByName(String name) {
		// Search order is constants, request, session, application, and the first list holding the
		// name wins. The compiler rejects a name that appears in two types, but a request list
		// passed to newInstance is not checked.
		if (_constants != null && _constants.getValue(name) != null) {
			return _constants;
		}
		else if (_reqVars != null && _reqVars.getValue(name) != null) {
			return _reqVars;
		}
		else if (_sesVars != null && _sesVars.getValue(name) != null) {
			return _sesVars;
		}
		else if (_appVars != null && _appVars.getValue(name) != null) {
			return _appVars;
		}

		return null;
	}

	/**
	 * Compares this object with a argument object.
	 * <p>
	 * This method is only for use in the Flow-Engine.
	 * </p>
	 * 
	 * @return true if no difference, or otherwise false
	 */
	public boolean compare(ExternalVariables ev) {
		// Both _name values and ev must be non-null here.
		if (!_name.equals(ev._name)) {
			return false;
		}
		if (!compareVariables(_constants, ev._constants)) {
			return false;
		}
		if (!compareVariables(_reqVars, ev._reqVars)) {
			return false;
		}
		if (!compareVariables(_sesVars, ev._sesVars)) {
			return false;
		}
		if (!compareVariables(_appVars, ev._appVars)) {
			return false;
		}

		return true;
	}

	/**
	 * Compares VariableList.
	 * 
	 * @param vl1
	 *            - Variables value 1.
	 * @param vl2
	 *            - Variables value 2.
	 * @return true if no difference, otherwise false.
	 */
	private boolean compareVariables(VariableList vl1, VariableList vl2) {
		if (vl1 == null) {
			return (vl2 == null);
		}
		else if (vl2 == null) {
			return false;
		}

		if (vl1.size() != vl2.size()) {
			return false;
		}

		// Lists match only when they have the same names in the same order with the same types;
		// values are not compared. For example, [a:int, b:string] does not match [b:string,
		// a:int].
		for (int i = 0; i < vl1.size(); i++) {
			String name1 = vl1.getName(i);
			String name2 = vl2.getName(i);

			if (!name1.equals(name2)) {
				return false;
			}

			Value v1 = vl1.getValue(name1);
			Value v2 = vl2.getValue(name2);

			if (!v1.getType().equals(v2.getType())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets a key in the session for the session variables.
	 * <p>
	 * This method is only for use in the Flow-Engine.
	 * </p>
	 * 
	 * @return the session key.
	 */
	private String getSessionKey() {
		StringBuilder buf = new StringBuilder();

		// For example, /home/u/v.xml gives "##SESSION_VARIABLES(/home/u/v.xml)##". The key depends
		// only on the definition file, so all instances from one file share one list per session.
		// _file must be set before this is called.
		buf.append(SESSION_PREFIX).append(_file.getAbsolutePath()).append(")##");

		return buf.toString();
	}

	/**
	 * Stores the session variables in the session under the session key.
	 * 
	 * @param session
	 *            - the session.
	 */
	public void saveSessionVariables(FlowSession session) {
		if (_sesVars != null) {
			session.put(getSessionKey(), _sesVars);
		}
	}

	/**
	 * Returns the flag of the data file modification.
	 * 
	 * @return true if modified, false otherwise.
	 */
	public boolean isDataFileModified() {
		if (_appVars == null || _dataFile == null) {
			return false;
		}

		boolean z;

		// Locks the same object as loadDataFile and saveDataFile, so the timestamp is not read in
		// the middle of a load or save. The test is strictly newer than the last load or save.
		synchronized (_appVars) {
			z = (_dataFile.lastModified() > _dataTimestamp.value);
		}

		return z;
	}

	/**
	 * Returns the application variables modification flag.
	 * 
	 * @return true if modified, false otherwise.
	 */
	public boolean isApplicationVariablesModified() {
		return _bAppVarsModified;
	}

	/**
	 * Sets the application variables modification flag.
	 * 
	 * @param b
	 */
	public void changeApplicationVariablesModified(boolean b) {
		_bAppVarsModified = b;
	}

	/**
	 * Loads the application variables value from the data file to the memory.
	 * <p>
	 * The target VariableList is the application variables.
	 * </p>
	 * 
	 * @throws IOException
	 */
	public void loadDataFile() throws IOException {
		VariableList vl = _appVars;
		File f = _dataFile;

		if (vl == null || f == null) {
			return;
		}

		synchronized (vl) {
			InputStream is = new FileInputStream(f);

			try {
				Properties props = new Properties();
				props.load(is);

				for (int i = 0; i < vl.size(); i++) {
					String name = vl.getName(i);
					Value v = vl.getValue(name);
					// Names missing from the file keep their current value. Entries in the file
					// that match no variable are ignored.
					String str = props.getProperty(name);

					if (str != null) {
						// Binary values are stored as base64. Other types are parsed by their
						// declared type; on a failed conversion, error 2014 is logged and the old
						// value is kept.
						if (v.getType() == Value.TYPE_BINARY) {
							byte[] data = Encoder.decode(str.getBytes(), "base64");
							v.setValue(data);
						}
						else {
							try {
								v.setValue(v.getType(), str);
							}
							catch (ValueConvertException e) {
								ExternalVariablesManager.log.error(2014, f.toString() + "/" + name, str);
							}
						}
					}
				}
			}
			finally {
				is.close();
				// Set in finally, so a load that fails partway still counts as done. It is not
				// retried until the file changes again.
				_dataTimestamp.value = f.lastModified();
			}
		}
	}

	/**
	 * Saves the application variables execution image to the data file.
	 */
	public void saveDataFile() throws IOException {
		VariableList vl = _appVars;
		File f = _dataFile;

		if (vl == null || f == null) {
			return;
		}

		synchronized (vl) {
			Properties props = new Properties();

			for (int i = 0; i < vl.size(); i++) {
				String name = vl.getName(i);
				Value v = vl.getValue(name);
				String str = null;

				// Null values are not written, so after a reload such a variable keeps its
				// in-memory value instead of becoming null.
				if (v.isNull()) {
				}
				else if (v.getType() == Value.TYPE_BINARY) {
					byte[] data = v.byteValue();
					str = new String(Encoder.encode(data, "base64"));
				}
				else {
					str = v.strValue();
				}

				if (str != null) {
					props.setProperty(name, str);
				}
			}

			OutputStream os = new FileOutputStream(f);

			try {
				props.store(os, null);
			}
			finally {
				os.close();
				// Taken after close so this write is not later seen as an outside change by
				// isDataFileModified.
				_dataTimestamp.value = f.lastModified();
			}
		}
	}

	
	// =================================================================================
	// Instance factory methods.
	// =================================================================================

	/**
	 * A method to generate new instance.
	 * <p>
	 * This method is only for use in the Flow-Engine.
	 * </p>
	 * 
	 * @param			session - a session (for session variables).
	 * @return	the instance.
	 */
	public ExternalVariables newInstance (FlowSession session) {
		return newInstance (session, false);
	}
	
	/**
	 * A method to generate new instance.
	 * <p>
	 * The application variables will be cloned for the simulator.
	 * </p>
	 * 
	 * @param			session - a session (for session variables).
	 * @return	the instance.
	 */
	public ExternalVariables newInstanceForMapperSimulator (FlowSession session) {
		return newInstance (session, true);
	}
	
	/**
	 * A method to generate new instance.
	 * <p>
	 * It sets the given request variables to the new instance.
	 * </p>
	 * 
	 * @param			session - a session (for session variables).
	 * @param			requestVariables - {@link VariableList}
	 * @return		the instance of external variables.
	 */
	public ExternalVariables newInstance(FlowSession session, VariableList requestVariables) {
		ExternalVariables ret = newInstance (session);
		// The given list replaces the cloned one as is, without a copy.
		ret._reqVars = requestVariables;
		return ret;
	}

	/**
	 * A method to generate new instance.
	 * <p>
	 * This method is used for the simulator.
	 * </p>
	 * 
	 * @param			session - a session (for session variables).
	 * @return		new instance of external variables.
	 */
	private ExternalVariables newInstance(FlowSession session, boolean cloneAppVars) {
		// Each new instance gets its own copies of constants and request variables. It shares the
		// per-session list and, unless cloneAppVars is set, the application list.
		ExternalVariables ret = new ExternalVariables(_name);

		// copies a immutable properties.
		ret._file = _file;
		ret._dataFile = _dataFile;
		ret._dataTimestamp = _dataTimestamp;

		// create new VariableList object and copying a values.
		if (_constants != null) {
			ret._constants = (VariableList) _constants.clone();
		}
		if (_reqVars != null) {
			ret._reqVars = (VariableList) _reqVars.clone();
		}
		if (_sesVars != null) {
			String key = getSessionKey();

			// Locking the session ensures that concurrent requests in one session create and store
			// only one session list.
			synchronized (session) {
				VariableList vl = (VariableList) session.get(key);

				if (vl == null) {
					// The first use in a session starts from the definition values, each wrapped
					// in a SynchronizedValue.
					vl =createSyncVariableList (_sesVars);
					session.put(key, vl);
				}

				ret._sesVars = vl;
			}
		}
		if (! cloneAppVars) {
			ret._appVars = _appVars;
		}
		else {
			// The simulator works on detached Value copies, so its changes stay out of the shared
			// application list. A null list stays null.
			ret._appVars = createClonedVariableList (_appVars);
		}

		return ret;
	}

	private static VariableList createSyncVariableList (VariableList vl) {
		VariableList ret = new VariableList();
		Value v;
		for (int i = 0; i < vl.size(); i++) {
			String name = vl.getName(i);
			v = vl.getValue(name);
			ret.putValue (name, new SynchronizedValue(v));
		}
		return ret;
	}

	private static VariableList createClonedVariableList (VariableList vl) {
		if (vl == null) {
			return null;
		}
		
		VariableList ret = new VariableList (vl.size());
		Value v;
		for (int i = 0; i < vl.size(); i++) {
			String name = vl.getName(i);
			v = vl.getValue(name);
			ret.putValue (name, new Value(v));
		}
		return ret;
	}
	
	
	private static class LongHolder implements Serializable {
		private static final long serialVersionUID = 6176201139299721705L;
		public long value = 0;
	}
	
	// =============================================================================

	/**
	 * Gets a Value instance by the name. If the variable is not contained in this list, returns null.
	 * @param name - name to get of value.
	 * @return			obtained Value instance, or otherwise null.
	 */
	public Value get (String name) {
		// Same lookup order as _getVariablesByName; returns null when no list holds the name.
		if (_constants != null) {
			Value v = _constants.getValue (name);
			if (v != null) {
				return v;
			}
		}

		if (_reqVars != null) {
			Value v = _reqVars.getValue (name);
			if (v != null)
				return v;
		}

		if (_sesVars != null) {
			Value v = _sesVars.getValue (name);
			if (v != null)
				return v;
		}

		if (_appVars != null) {
			Value v = _appVars.getValue (name);
			if (v != null)
				return v;
		}
		
		return null;
	}
	
	/**
	 * Gets a total count of variables.
	 * @return	total count of variables means the summation of constants and request and session and application.
	 */
	public int size() {
		// Plain sum of the four lists, with no check for names repeated across lists.
		int ret = 0;
		
		if (_constants != null)
			ret += _constants.size();
		if (_reqVars != null)
			ret += _reqVars.size();
		if (_sesVars != null)
			ret += _sesVars.size();
		if (_appVars != null)
			ret += _appVars.size();
		
		return ret;
	}
	
	/**
	 * Returns a name list of this object.
	 * <p>
	 * This method is only for use in the Flow-Engine.
	 * </p>
	 * 
	 * @return name of each variable.
	 */
	public List<String> _getNameList() {
		ArrayList<String> list = new ArrayList<String>();
		
		if (_constants != null)
			list.addAll (_constants.keySet());
		if (_reqVars != null)
			list.addAll (_reqVars.keySet());
		if (_sesVars != null)
			list.addAll (_sesVars.keySet());
		if (_appVars != null)
			list.addAll (_appVars.keySet());
		
		return list;
	}
	
	/**
	 * Empty tokens are dropped: "a..b" gives [a, b], "" gives an empty array, and null gives null.
	 */
	public static String[] splitExprTokens (String expr) {
		if (null == expr) {
			return null;
		}

		StringTokenizer stk = new StringTokenizer (expr, ".");
		int count = stk.countTokens ();
		String[] tokens = new String[count];

		int i = 0;
		while (stk.hasMoreTokens()) {
			tokens[i++] = stk.nextToken();
		}

		return tokens;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		Iterator<String> it = _getNameList().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Uses get, so a name held by two lists prints the first match twice.
			buf.append (key).append(": ").append(get(key)).append('\n');
		}
		return buf.toString();
	}
	
}
