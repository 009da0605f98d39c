/*
 * Maps connection type names to public Connection constructors that take a ConnectionEntry,
 * loading them from a definition file or a named configuration. Each struct's name is a type, and
 * its property under the target key ("default" unless given) holds the class name.
 * createConnection() picks the constructor by the entry's type and falls back to NullConnection
 * for unknown types.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.DefinitionFileWithResourceManager;
import com.pelvonia.asteria.definition.Struct;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionFactoryByFile implements ConnectionFactory {
	/**
	 * A second registration under the same name replaces the earlier constructor.
	 */
	private Map<String, Constructor<? extends Connection>> _map = new HashMap<String, Constructor<? extends Connection>>();

	/**
	 * Keeps first-registration order; re-registering a name keeps its first position.
	 */
	private Set<String> _connectionNames = new LinkedHashSet<String>();

	public ConnectionFactoryByFile(File file) throws IOException, DefinitionException {
		this(file, "default");
	}
	public ConnectionFactoryByFile(File file, String target) throws IOException, DefinitionException {
		DefinitionFile df = new DefinitionFile(file);
		df.load();

		int len = df.size();
		for (int i=0; i<len; i++) {
			Struct s = df.getStruct(i);
			String classname = s.getValue(target);
			// Structs without the target property are skipped, so one file can list classes for
			// several targets.
			if (classname != null) {
				registerConnectionType(s.getName(), classname);
			}
		}
	}
	public ConnectionFactoryByFile(String confName) throws IOException, DefinitionException {
		this(confName, "default");
	}
	public ConnectionFactoryByFile(String confName, String target) throws IOException, DefinitionException {
		DefinitionFileWithResourceManager df = new DefinitionFileWithResourceManager(confName);
		df.load();

		int len = df.size();
		for (int i=0; i<len; i++) {
			Struct s = df.getStruct(i);
			String classname = s.getValue(target);
			if (classname != null) {
				registerConnectionType(s.getName(), classname);
			}
		}
	}
	
	@Override
	public void registerConnectionType(String name, String classname) throws DefinitionException {
		try {
			// forName loads and initializes the class; asSubclass throws ClassCastException when
			// it is not a Connection.
			Class<? extends Connection> clazz = Class.forName(classname).asSubclass(Connection.class);
			Class<?>[] args = new Class<?>[] { ConnectionEntry.class };
			// Requires a public constructor taking exactly one ConnectionEntry, or
			// NoSuchMethodException is thrown.
			Constructor<? extends Connection> constructor = clazz.getConstructor(args);
			_map.put(name, constructor);
			_connectionNames.add(name);
		} catch (NoClassDefFoundError e) {
			/*
			 * 依存クラスがロードできない場合は登録せずに無視する。
			 */
		} catch (NoSuchMethodException | ClassNotFoundException | ClassCastException e) {
			// Wraps the failure as a definition error so callers of the constructors above see one
			// exception type.
			throw new DefinitionException(e);
		}
	}

	@Override
	public Connection createConnection(ConnectionEntry entry) {
		Constructor<? extends Connection> constructor = _map.get(entry.getConnectionType());
		Connection                        ret         = null;
		if (constructor == null) {
			// An unregistered type does not fail here; it yields the default connection.
			ret = getDefaultConnection(entry);
		} else {
			try {
				Object[] args = new Object[] { entry };
				ret = constructor.newInstance(args);
			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps an exception thrown by the Connection
				// constructor; only its text is kept in the RuntimeException.
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}

		return ret;
	}

	@Override
	public String[] getSupportConnectionTypes() {
		String[] ret = new String[_connectionNames.size()];
		return _connectionNames.toArray(ret);
	}

	@Override
	public boolean isSupportConnectionType(String type) {
		// Checks the constructor map; register() updates it together with the name set.
		return _map.containsKey(type);
	}

	/*=====================================
	 * コネクションタイプが登録されていない場合はこれ
	 *=====================================*/
	protected Connection getDefaultConnection(ConnectionEntry entry) {
		return new NullConnection(entry);
	}
}
