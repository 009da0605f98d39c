/*
 * Reads typed values from a wrapped map, each with a default. Every getter looks up the key and
 * returns the default when the key is missing or maps to null. A Number value is converted with
 * the matching xxxValue call; any other value is parsed from its toString, and the default is
 * returned when parsing fails. The int-key overloads box the key to Integer, so they find only
 * entries stored under Integer keys. The one-argument forms use null, false or zero as the
 * default.
 */
package com.pelvonia.asteria.util;

import java.util.Map;

/**
 * {@link java.util.Map} 의 warpper 처리된 유틸성 클래스
 *
 */
public class MapWrapper {
    /**
     * The caller's map is kept as given, so changes made to it, or through getMap, show in later
     * reads.
     */
    private Map<Object, Object> _map;

    public MapWrapper(Map<Object, Object> map) {
        _map = map;
    }

    public Map<Object, Object> getMap() {
        return _map;
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    /**
     * The int is autoboxed to Integer, so an entry stored under the Long key 1L is not found.
     */
    public boolean containsKey(int key) {
        return _map.containsKey(key);
    }

    public Object get(Object key) {
        return get(key, null);
    }

    public Object get(int key) {
        return get(Integer.valueOf(key), null);
    }

    public Object get(Object key, Object def) {
        // A key that maps to null is handled the same as a missing key.
        Object ret = _map.get(key);
        return ret != null ? ret : def;
    }

    public Object get(int key, Object def) {
        return get(Integer.valueOf(key), def);
    }

    public String getString(Object key) {
        return getString(key, null);
    }

    public String getString(int key) {
        return getString(Integer.valueOf(key), null);
    }

    public String getString(Object key, String def) {
        Object ret = _map.get(key);
        // Any non-null value is turned into a string; for example Integer 5 gives "5".
        return ret != null ? ret.toString() : def;
    }

    public String getString(int key, String def) {
        return getString(Integer.valueOf(key), def);
    }

    public boolean getBoolean(Object key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(int key) {
        return getBoolean(Integer.valueOf(key), false);
    }


    public boolean getBoolean(Object key, boolean def) {
        Object o = _map.get(key);
        if (o == null) {

            //null 이면 def 반환
            return def;
        }

        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();

            //제일 범용적이고 Object를 상속하고 있는 toString() 사용
        } else {
            String s = o.toString();
            // Case-insensitive: "TRUE" and "On" give true, and "off" gives false; "yes" or "1"
            // fall through to def.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")) {
                return true;

            } else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off")) {
                return false;

            } else {
                return def;
            }
        }

    }

    public boolean getBoolean(int key, boolean def) {
        return getBoolean(Integer.valueOf(key), def);
    }

    public int getInt(Object key) {
        return getInt(key, 0);
    }

    public int getInt(int key) {
        return getInt(Integer.valueOf(key), 0);
    }

    public int getInt(Object key, int def) {
        Object o = _map.get(key);
        if (o == null) {
            return def;
        }

        if (o instanceof Number) {
            // Narrowing truncates; for example a Double 3.9 gives 3.
            return ((Number) o).intValue();
        } else {
            String s = o.toString();
            try {
                // Parsing is strict: " 7" with a space or "3.5" gives def.
                return Integer.parseInt(s);

            } catch (NumberFormatException e) {
                return def;
            }
        }

    }

    public int getInt(int key, int def) {
        return getInt(Integer.valueOf(key), def);
    }


    public long getLong(Object key) {
        return getLong(key, 0);
    }

    public long getLong(int key) {
        // key is still an int here, so this resolves to getLong(int, int), which boxes the key.
        return getLong(key, 0);
    }

    /**
     * def is an int and is widened to long on return.
     */
    public long getLong(Object key, int def) {
        Object o = _map.get(key);
        if (o == null) {
            return def;
        }

        if (o instanceof Number) {
            // For example, Double 2.7 gives 2.
            return ((Number) o).longValue();
        } else {
            String s = o.toString();
            try {
                return Long.parseLong(s);

            } catch (NumberFormatException e) {
                return def;
            }
        }

    }

    public long getLong(int key, int def) {
        return getLong(Integer.valueOf(key), def);
    }

    public float getFloat(Object key) {
        return getFloat(key, 0);
    }

    public float getFloat(int key) {
        return getFloat(Integer.valueOf(key), 0);
    }

    public float getFloat(Object key, float def) {
        Object o = _map.get(key);
        if (o == null) {
            return def;
        }

        if (o instanceof Number) {
            return ((Number) o).floatValue();
        } else {
            String s = o.toString();
            try {
                return Float.parseFloat(s);

            } catch (NumberFormatException e) {
                return def;
            }
        }

    }

    public float getFloat(int key, float def) {
        return getFloat(Integer.valueOf(key), def);
    }

    public double getDouble(Object key) {
        return getDouble(key, 0);
    }

    public double getDouble(int key) {
        return getDouble(Integer.valueOf(key), 0);
    }

    public double getDouble(Object key, double def) {
        Object o = _map.get(key);
        if (o == null) {
            return def;
        }

        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else {
            String s = o.toString();
            try {
                // Accepts exponent forms; for example "1e3" gives 1000.0.
                return Double.parseDouble(s);

            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public double getDouble(int key, double def) {
        return getDouble(Integer.valueOf(key), def);
    }

}
