/*
 * Creates Struct instances by type name from a registry of Struct subclasses. The registry is
 * filled through addMapType or from a definition file, given as a File or a configuration name. In
 * that file each struct's name is the type and its "class" property names the subclass.
 * Unregistered types get a plain Struct.
 */
package com.pelvonia.asteria.definition;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class StructFactory {

    private Map<String, Class<? extends Struct>>	_map = new HashMap<String, Class<? extends Struct>>();

    public StructFactory() {
    }

    public StructFactory(File file)
    throws IOException, DefinitionException {
        // The file is loaded and every class resolved at once. A class that cannot be found, or is
        // not a Struct subclass, aborts construction with DefinitionException. Later entries with
        // the same name replace earlier ones.
        DefinitionFile definitionFile = new DefinitionFile(file);
        definitionFile.load();

        for (int i = 0, len = definitionFile.size(); i < len; i++) {
            Struct s = definitionFile.getStruct(i);
            try {
                Class<? extends Struct>	clazz = Class.forName(s.getValue("class")).asSubclass(Struct.class);
                _map.put(s.getName(), clazz);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new DefinitionException(e);
            }
        }
    }

    public StructFactory(String confName)
    throws IOException, DefinitionException {
        // Same resolution as the File constructor, but the definition is located by configuration
        // name.
        DefinitionFileWithResourceManager definitionFile = new DefinitionFileWithResourceManager(confName);
        definitionFile.load();

        for (int i = 0, len = definitionFile.size(); i < len; i++) {
            Struct s = definitionFile.getStruct(i);
            try {
                Class<? extends Struct> clazz = Class.forName(s.getValue("class")).asSubclass(Struct.class);
                _map.put(s.getName(), clazz);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new DefinitionException(e);
            }
        }
    }

    public void addMapType(String type, Class<? extends Struct> clazz) {
        _map.put(type, clazz);
    }

    /**
     * Registered classes need a no-argument constructor, and any reflection failure is printed and
     * rethrown as RuntimeException. The type is set after construction, so subclasses need not set
     * it themselves.
     */
    public Struct newInstance(String type) {
        Class<? extends Struct>	clazz = _map.get(type);
        Struct ret = null;

        if (clazz == null) {
            ret = new Struct();
        } else {
            try {
                ret = (Struct) clazz.getDeclaredConstructor().newInstance();
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
        }
        ret.setStructType(type);

        return ret;
    }

    public Struct newInstance(String type, String name) {
        Struct ret = newInstance(type);
        if (ret == null) {
            return null;
        }

        ret.setName(name);

        return ret;
    }
}
