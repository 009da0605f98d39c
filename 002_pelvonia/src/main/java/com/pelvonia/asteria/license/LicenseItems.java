/*
 * Loads the license item table from tab-separated resource files, one map per language, and serves
 * lookups from it. A language's file is licenseitems_<lang>.txt next to this class, falling back
 * to licenseitems.txt, and each parsed map is cached in a static map keyed by language. Key
 * iteration and index lookup always use the default locale's language, while display names can be
 * asked for in another language and fall back to the default one. The static initializer preloads
 * the default language and prepares the formatter for action ids.
 */
package com.pelvonia.asteria.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * License items loaded per language from the licenseitems resource files.
 */
public class LicenseItems {

    /**
     * Holds only languages whose load found a resource; a language with no resource at all is
     * never stored, so every later request tries loading it again.
     */
    private static HashMap<String, LicenseItemMap> itemMaps = new HashMap<String, LicenseItemMap>();

    /**
     * The order follows the resource's line order, because the map is a LinkedHashMap.
     */
    public static Iterator<String> getKeyIterator() {
    	return getDefaultLicenseItemMap().getKeyIterator();
    }
    
    public static String getDispName(String key) {
    	return getDispName(key, (String)null);
    }

    public static String getDispName(String key, String lang) {
    	// null here only when neither the language file nor licenseitems.txt exists while the
    	// default language's own file does.
    	LicenseItemMap itemMap = (lang != null ? getLicenseItemMap(lang) : getDefaultLicenseItemMap());
    	if(itemMap == null) {
    		itemMap = getDefaultLicenseItemMap();
    	}
    	return itemMap.getDispName(key);
    }

    /**
     * The index always comes from the default language's map, whatever language the names come
     * from; -1 means the key is unknown.
     */
    public static int getIndexOf(String key) {
    	return getDefaultLicenseItemMap().getIndexOf(key);
    }

    
    public static class LicenseItemMap extends LinkedHashMap<String, LicenseItem> {
		private static final long serialVersionUID = -8937607989723667177L;

		public LicenseItemMap(int initialCapacity) {
			super(initialCapacity);
		}

    	public void addItemMap(String line) {
            // Example: "12\tName\tk1\tt\tc" gives index 12 and key "k1". Lines with fewer than
            // five fields, a non-numeric index or an empty key are dropped without notice, and
            // fields after the fifth are ignored.
            String[] tokens = line.split("\t");
	        // 0: index
	        // 1: display name
	        // 2: key
	        // 3: action type
	        // 4: category
            
            if (tokens.length >= 5) {
                try {
                    int index = Integer.valueOf(tokens[0].trim());
                    String dispName = tokens[1].trim();
                    String key = tokens[2].trim();
                    String actionType = tokens[3].trim();
                    String category = tokens[4].trim();
                    
                    if (key.length() > 0) {
                    	LicenseItem item = new LicenseItem(index, dispName, key, actionType, category);
                        // A repeated key replaces the earlier item but keeps that item's first
                        // position in the iteration order.
                        put(key, item);
                    }
                } catch (Exception e) {}
            }
    	}    
    	
    	public Iterator<String> getKeyIterator() {
    		return keySet().iterator();
    	}
    	
    	public String getDispName(String key) {
    		LicenseItem item = get(key);
    		if(item == null) return null;
    		return item.dispName;
    	}
    	
    	public int getIndexOf(String key) {
    		LicenseItem item = get(key);
    		if(item == null) return -1;
    		return item.index;
    	}
    }
    
    public static LicenseItemMap getDefaultLicenseItemMap() {
    	return getLicenseItemMap(Locale.getDefault().getLanguage());
    }
    
    public static LicenseItemMap getLicenseItemMap(String lang) {
    	LicenseItemMap itemMap = itemMaps.get(lang);
    	if(itemMap != null) return itemMap;
    	itemMap = loadItemMap(lang);
    	return itemMap;
    }
        
    private static void loadItemMap() {
    	loadItemMap(Locale.getDefault().getLanguage());
    }
    
    private static LicenseItemMap loadItemMap(String lang) {
        String fileName = "licenseitems_" + lang + ".txt";
        
        // A relative name, so it resolves inside this class's package.
        InputStream is = LicenseItems.class.getResourceAsStream(fileName);
        if(is == null) {
        	is = LicenseItems.class.getResourceAsStream("licenseitems.txt");
        }
        
        if(is != null) {
        	LicenseItemMap itemMap = new LicenseItemMap(200);
            
        	// A read error stops reading quietly, and the map is still cached with the lines read
        	// up to that point.
        	try {
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
		    	BufferedReader br = new BufferedReader(isr);
				try {
					String line = br.readLine();
					while (line != null) {
				        itemMap.addItemMap(line);
						line = br.readLine();
					}
					br.close();
					isr.close();
				} catch (IOException e) {
				}				
			} catch (UnsupportedEncodingException e) {
			}
		        
			// Cached under the requested language even when the content came from
			// licenseitems.txt.
			itemMaps.put(lang, itemMap);
			
			return itemMap;
        } else {
        	return null;
        }
    }
    
    private static DecimalFormat formatter;
    
    static {
        // 'A' is a literal prefix followed by at least four digits: index 9 gives "A0009", and
        // 12345 gives "A12345".
        formatter = new DecimalFormat("A0000");
        // Static initializers run in text order, so itemMaps above already exists when this first
        // load stores into it.
        loadItemMap();
    }

    public static class LicenseItem {
        private int index;
        private String dispName;
        private String key;
        private String actionType;
        private String category;
        
        LicenseItem(int index, String dispName, String key, String actionType, String category) {
            this.index = index;
            this.dispName = dispName;
            this.key = key;
            this.actionType = actionType;
            this.category = category;
        }

		public String getActionType() {
			return actionType;
		}
		public String getCategory() {
			return category;
		}
		public String getDispName() {
			return dispName;
		}
		public int getIndex() {
			return index;
		}
		public String getKey() {
			return key;
		}
		public String getActionId() {
            return formatter.format(index);
        }
    }

}
