/*
 * Supplies the English message texts for the flow builder as a standard Java resource bundle,
 * keyed by decimal number strings. The static contents table holds every pair, and getContents
 * hands it to ListResourceBundle, which reads it on first lookup and then answers getString and
 * getObject from its own map. Callers ask with a string key such as "1001" and get the raw text
 * back. Placeholders like %1, %2 and %3 stay in that text, so whoever shows the message must fill
 * them in.
 */
package com.pelvonia.asteria.flowbuilder2.resource;

import java.util.ListResourceBundle;

/**
 * By the ResourceBundle naming rule, the _en suffix makes ResourceBundle.getBundle choose this
 * class for English locales when the base name BuilderInfoResourceBundle is requested. A key
 * missing here is then looked up in any parent bundle the loader has attached; if none has it,
 * getString throws MissingResourceException.
 */
public class BuilderInfoResourceBundle_en extends ListResourceBundle {

	/**
	 * ListResourceBundle calls this to build its lookup table, so every entry must be a
	 * two-element row with a String key. A null key or value makes that build fail with a
	 * NullPointerException.
	 */
	@Override
	public Object[][] getContents() {
		// The same shared static array comes back on every call instead of a new one. The order of
		// rows does not affect lookup, because the pairs are loaded into a map. For example, the
		// rows for 3007 and 3006 sit out of numeric order, yet either key still resolves.
		return contents;
	}
    /**
     * Each key is made with Integer.toString, so a caller must pass the decimal text
     * (getString("1001")), not an Integer; getObject with a non-String key would not match. The
     * numbers are not contiguous: 1006, 1007 and 2065, for example, have no row and fall through
     * to the parent lookup. The %n markers are neither MessageFormat ({0}) nor Formatter (%1$s)
     * syntax, so those formatters would leave them unchanged or reject them. A marker may appear
     * more than once in one text, as %2 does twice in 1002. Markers are not always used from %1
     * upward either: 2259 uses only %2, so the code that fills them must map by number, not by
     * position.
     */
    static final Object[][] contents = {
        {Integer.toString(100), "- Initialize Template Flow Definition.\n" +
                                "- Initialize Palette Configuraion."},
        {Integer.toString(1001), "File %1 Already Exists. Overwrite?"},
        {Integer.toString(1002), "Import Stream Format %1 is Different from Current Stream Format %2.\n" +
                                 "Change Format to %2."},
        {Integer.toString(1003), "Import Stream Format %1 is Different from Current Stream Format %2.\n" +
                                 "Change to %2?"},
        {Integer.toString(1004), "File has been modified externally.  Reload into Flow Designer?"},
        {Integer.toString(1005), "Delete %1 \"%2\". Are you sure?"},
        {Integer.toString(1008), "File %1 is Already Open. Reopen?"},
        {Integer.toString(1009), "%1 \"%2\" is Modified. Save?"},
        {Integer.toString(1010), "Delete Connection \"%1\" from List. Are you sure?"},
        {Integer.toString(1011), "Delete Icon \"%1\" from Palette. Are you sure?"},
        {Integer.toString(1012), "Failed to Close File \"%1\"."},
        {Integer.toString(1013), "Close %1"},
        {Integer.toString(1014), "Change %1"},
        {Integer.toString(1015), "Replace Value: %1: %2 -> %3"},
        {Integer.toString(1016), "%1 not found : %2"},
        {Integer.toString(1017), "%1 \"%2\" is Updated. Reopen?"},
        {Integer.toString(1018), "Template %1.%2 Already Exists. Overwrite?"},
        {Integer.toString(1019), "Initialize？"},
        {Integer.toString(1020), "If you have changed it, please save it before searching.\n" +
                                 "Do you want to search?"},
        {Integer.toString(1101), "Mapper has Field Definitions. Copy to \"%1\"?"},
        {Integer.toString(1201), "Execute setting is editing. Register ?"},
        {Integer.toString(1221), "Upon Normal End"},
        {Integer.toString(1222), "When Return Value is %1"},
        {Integer.toString(1223), "Do Not Delete"},
        {Integer.toString(1224), "Delete Work File Maps which Exceed the Maximum Value."},
        {Integer.toString(1225), "Work File \"%1\" has been Updated. \n" +
                                 "Overwrite file \"%3\" of \"%2\"?"},
        {Integer.toString(1226), "The Following Items were added to the Palette."},
        {Integer.toString(1227), "The Following Tabs were Deleted because there was no Item on the Palette."},
        {Integer.toString(1228), "Property \"%2\" of %1 was changed."},
        {Integer.toString(1229), "No item is defined in %1. Delete?"},
        {Integer.toString(1231), "Edit %1 property"},
        {Integer.toString(1232), "External variables are changed : %1 > %2"},
        {Integer.toString(1233), "No project refers to this external variables set: %1 "},
        {Integer.toString(1241), "No items found: %1"},
        {Integer.toString(1242), "Added file count: %1 "},
        {Integer.toString(1243), "Reverted file count: %1"},
        {Integer.toString(1244), "Committed file count: %1.\nRevision: %2"},
        {Integer.toString(1245), "Execute cleanup : %1"},
        {Integer.toString(1246), "Changes have been stashed."},
        {Integer.toString(1247), "Ignore list has been committed."},
        {Integer.toString(1300), "Ignore undo/redo of editing Stream Definition Set. : %1"},

        {Integer.toString(1900), "Please reboot flowservice"},
        {Integer.toString(1901), "Please input administrator(%1) password."},
        {Integer.toString(1902), "Authentication failed."},
        {Integer.toString(1903), "Please reboot Flow Designer"},
        
        {Integer.toString(2000), "Invalid %1 name : %2"},

        {Integer.toString(2001), "Invalid %1 : %2"},
        {Integer.toString(2002), "Invalid object definition file : %1"},
        {Integer.toString(2003), "Object name already exists : %1.%2"},
        {Integer.toString(2004), "Invalid PropertyFactory : %1[%2]"},
        {Integer.toString(2005), "Name already exists : %1"},
        {Integer.toString(2006), "Connector does not exists : %1"},
        {Integer.toString(2007), "Failed to parse %1 : %2"},

        {Integer.toString(2010), "Unknown Property : %1"},
        {Integer.toString(2011), "Unknown Component : %1"},
        {Integer.toString(2012), "Stream definition does not exist: [%1][%2]"},
        {Integer.toString(2013), "Invalid stream format : [%1][%2]"},
        {Integer.toString(2014), "Attribute does not exists : [%1][%2]"},
        {Integer.toString(2015), "Invalid attribute definition : %1"},
        {Integer.toString(2016), "Unknown Mapper Function : %1"},
        {Integer.toString(2017), "Unknown mapping definition : %1"},
        {Integer.toString(2018), "Stream definition for synchronisation is not found : %1"},
        {Integer.toString(2019), "Invalid stream syncronize : %1"},

        {Integer.toString(2020), "Unknown component cannot be pasted : %1"},

        {Integer.toString(2021), "Invalid property type : %1[%2]"},
        {Integer.toString(2022), "Invalid property class : %1[%2]"},
        {Integer.toString(2023), "Invalid property definition : %1"},
        {Integer.toString(2024), "Invalid property editor type : %1[%2]"},
        {Integer.toString(2025), "Invalid property editor class : %1[%2]"},
        {Integer.toString(2026), "Invalid mapping attribute value : %1[%2]"},
        {Integer.toString(2027), "Invalid save attribute value : %1[%2]"},

        {Integer.toString(2028), "ChoiceItem not defined : %1"},
        {Integer.toString(2029), "Referenced ChoiceItem not exists : %1[%2]"},

        {Integer.toString(2030), "Invalid property renderer class : %1[%2]"},
        {Integer.toString(2031), "Edit readonly column : %1"},
        {Integer.toString(2032), "When readonly column exists, can not insert or delete row."},

        {Integer.toString(2041), "Invalid appearance position : %1"},
        {Integer.toString(2042), "Unknown element : %1"},
        {Integer.toString(2044), "Object does not exist : %1.%2"},

        {Integer.toString(2061), "Invalid StreamFormat : %1"},
        {Integer.toString(2062), "Invalid accept input count : %1"},
        {Integer.toString(2063), "Invalid connector location : %1"},
        {Integer.toString(2064), "Input element already exists"},
        {Integer.toString(2066), "Connector name already exists : %1"},

        {Integer.toString(2067), "Output state already exists : %1"},
        {Integer.toString(2068), "Invalid streamPassThrough : %1"},
        {Integer.toString(2069), "Input connector definition does not exist : %1"},
        {Integer.toString(2070), "Output connector definition does not exist : %1"},
        {Integer.toString(2071), "Reference connector definition does not exist : %1"},
        {Integer.toString(2072), "Invalid stream definition : %1"},
        {Integer.toString(2073), "Invalid output count : %1"},

        {Integer.toString(2083), "Duplicate ProjectName : %1"},
        {Integer.toString(2084), "Duplicate filename : %1"},
        {Integer.toString(2085), "Duplicate flowname : %1"},
        {Integer.toString(2087), "Project has no flow"},

        {Integer.toString(2090), "Failed to parse location information : %1[%2, %3]"},
        {Integer.toString(2091), "Unable to save project. \nUnknown component exists : %1"},

        {Integer.toString(2202), "Duplicate %1 : %2"},
        {Integer.toString(2204), "Invalid Namespace prefix : %1"},
        {Integer.toString(2205), "Duplicate Namespace prefix : %1"},
        {Integer.toString(2206), "Invalid DataType : [%1][%2]"},
        {Integer.toString(2207), "Invalid DocumentElement definition : %1"},
        {Integer.toString(2208), "Namespace definition not found : %1"},
        {Integer.toString(2209), "Invalid XML structure : %1"},

        {Integer.toString(2210), "Failed to parse HTML"},
        {Integer.toString(2211), "No valid input elements are found in HTML"},
        {Integer.toString(2212), "Invalid JSON structure : %1"},
        {Integer.toString(2213), "Multidimensional arrays not supported. Field : %1 "},

        {Integer.toString(2241), "Failed to create directory : %1"},
        {Integer.toString(2242), "Failed to upload file : %1"},
        {Integer.toString(2243), "Succeeded to upload file : %1"},
        {Integer.toString(2244), "Failed to remove directory : %1"},
        {Integer.toString(2245), "Succeeded to remove directory : %1"},
        {Integer.toString(2246), "Failed to remove file : %1"},
        {Integer.toString(2247), "Succeeded to remove file : %1"},
        {Integer.toString(2248), "Cannot remove file : %1"},
        {Integer.toString(2249), "Failed to copy file : %1"},
        {Integer.toString(2250), "succeeded to copy file : %1"},
        {Integer.toString(2251), "Failed to move file : %1"},
        {Integer.toString(2252), "succeeded to move file : %1"},
        {Integer.toString(2253), "Can not using \"%2\" for filename : %1"},
        {Integer.toString(2254), "Convert the stream definition which is defined in component \"%1\" to %2. \nAre you sure?"},
        {Integer.toString(2255), "Change the field definition which is defined in component \"%1\". \nAre you sure?"},

        {Integer.toString(2256), "Class not found : %1 - %2"},
        {Integer.toString(2257), "Flow not found : %1"},
        {Integer.toString(2258), "Referenced flow was removed : %1.%2"},
        {Integer.toString(2259), "Recursive call is not allowed : %2"},
        {Integer.toString(2260), "Can not drop %1 which server is different"},
        {Integer.toString(2262), "External variables \"%1\" is already referenced."},
        {Integer.toString(2263), "External variables not found: %1"},
        {Integer.toString(2264), "It does not connect to the server."},
        {Integer.toString(2265), "Search result : %1"},
        {Integer.toString(2266), "Mapping became illegal : %1"},
        {Integer.toString(2267), "Invalid component class : %1[%2]"},
        {Integer.toString(2269), "FunctionLib has no function"},
        {Integer.toString(2270), "Duplicate FunctionLibName : %1"},
        {Integer.toString(2272), "Function not found : %1"},
        {Integer.toString(2273), "Flow breaked since an exception occurs.\nComponent: %1\nMessage: %2\nException Flow: %3"},
        {Integer.toString(2274), "Running %1..."},
        {Integer.toString(2275), "Invalid file pattern : %1"},
        {Integer.toString(2276), "Delete connected link. Are you sure?"},
        {Integer.toString(2277), "Failed to compile flow : %1.%2"},
        {Integer.toString(2278), "Invalid FlowCreator class : %1"},
        {Integer.toString(2279), "Invalid %1 filename : %2"},
        {Integer.toString(2280), "Failed to lock file : %1"},
        {Integer.toString(2281), "Required property undefined : %1"},
        {Integer.toString(2282), "Update field definition. Are you sure ?"},
        {Integer.toString(2283), "Definition information was not able to be acquired from the Jar file."},
        {Integer.toString(2284), "%1 jar file(s) were downloaded.\nDownloaded components/functions can be used\nafter restarting %2"},
        {Integer.toString(2285), "Deleting all backup files. Are you sure ?"},
        {Integer.toString(2286), "Importing field definition from selected file. Are you sure ?"},
        {Integer.toString(2287), "The output directory is not specified."},
        {Integer.toString(2288), "Invalid output directory.: %1"},
        {Integer.toString(2289), "Can not change %2, when %1 component is linked."},
        {Integer.toString(2290), "Failure connectiing database : %1"},
        {Integer.toString(2291), "%1 jar file(s) were uninstalled.\nUninstalled components/functions are removed \nafter restarting %2"},
        {Integer.toString(2292), "Can not start moving directory, when file is opened."},
        {Integer.toString(2293), "Can not move file, when file is opened."},
        {Integer.toString(2294), "Can not rename %1."},
        {Integer.toString(2295), "Failed to load library.: %1"},
        {Integer.toString(2296), "External variables not found : %1"},
        {Integer.toString(2297), "ConnectionName is empty"},
        {Integer.toString(2298), "Can not delete %2, when %1 has only one %2"},
        {Integer.toString(2299), "The %1 of the same filename is made by other client.\nPlease make it by a different filename."},
        {Integer.toString(2300), "Output target is not selected."},
        {Integer.toString(2301), "Table not found. : %1."},
        {Integer.toString(2302), "Matching method for multiple fields is changed. : %1"},
        {Integer.toString(2303), "%1 file(s) updated."},
        {Integer.toString(2304), "%1 data(s) updated."},
        {Integer.toString(2305), "Replacing %3 of %1 \"%2\".\n Are you sure ?"},
        {Integer.toString(2306), "Can not find object.\n%1"},
        {Integer.toString(2307), "Replacing %3 of %1 \"%2\"\n was skipped."},
        {Integer.toString(2308), "%3 of %1 \"%2\"\n was replaced."},
        {Integer.toString(2309), "Replacing %3 of %1 \"%2\"\n was failed."},
        {Integer.toString(2310), "Replacing %3 of %1 \"%2\"\n was not allowed."},
        {Integer.toString(2311), "Replacing all selected items.\nBefore: %1\nAfter: %2\n Are you sure ?"},
        {Integer.toString(2312), "Before: %1\nAfter: %2"},
        {Integer.toString(2313), "The flow of the copy origin is closed."},
        {Integer.toString(2314), "Updating projects: %1"},
        {Integer.toString(2315), "The template was imported."},
        {Integer.toString(3001), "Too many files selected."},
        {Integer.toString(3002), "The selected file type is different."},
        {Integer.toString(3003), "The selected file type is invalid."},
        {Integer.toString(3004), "Difference not found."},
        {Integer.toString(3005), "Diff command to \'%1\' is not specified."},
        {Integer.toString(3007), "Merge command to \'%1\' is not specified."},
        {Integer.toString(3006), "Same file selected: %1"},
        {Integer.toString(4000), "Invalid domain characters."},
        {Integer.toString(4001), "Please select delete item."},
        {Integer.toString(4002), "Please select deregistered delete item."},

        {Integer.toString(4003), "Please enter a table name."},
  };

}
