/*
 * Supplies the flow compiler's progress, warning and error texts as a ListResourceBundle whose
 * keys are decimal message numbers. ListResourceBundle calls getContents when it first needs a
 * key, and each two-element row becomes one key/value pair. A caller asks for a text by number;
 * for example, the key "2001" gives "Not a flow project : %1". The numbers fall into bands: the
 * low numbers report progress and timings, the 1000s mostly report things that were skipped,
 * deleted or deprecated, and the 2000s report failures. Markers such as %1 and %2 stay in the
 * returned text, so whatever reads an entry must fill them in.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * Every key is built with Integer.toString, so it is the plain decimal number with no padding or
 * sign. Code 1 becomes "1", not "0001", and a lookup must use exactly that form. Because there is
 * no locale suffix in the name, ResourceBundle.getBundle falls back to this class when a more
 * specific locale bundle for the same base name is not present. A lookup of a number that is not
 * in the table throws MissingResourceException, which is the usual ResourceBundle behaviour. Every
 * value is a String, so getString can be used for every key.
 */
public class CompileInfoResourceBundle extends ListResourceBundle
{
	/**
	 * This is the only method ListResourceBundle needs a subclass to supply. The library builds
	 * its lookup map from the returned rows, so each row must hold exactly a key and a value. A
	 * null key or a null value makes that loading throw NullPointerException. If two rows share a
	 * key, the map keeps only one of them, so each number has to stay unique when entries are
	 * added. Identical texts under different numbers are fine: 1002 and 2015 share wording, and so
	 * do 1007 and 2050.
	 */
	@Override
	public Object[][] getContents()
	{
		// Each call hands back the same static table rather than building a new one. In each row
		// the first element is the key that callers pass to getString, and the second element is
		// the template text they get back. Markers are numbered from 1 in the order the values are
		// meant to be supplied. For example, 12 is "Finished project compile : [%1][%2ms]", so a
		// caller that fills %1 with a result and %2 with 350 produces a line that ends in
		// "[350ms]". Entries such as 4, 2009 and 2107 have no markers and are used as they stand.
		// The generic entries 1007 and 2050, "[%1 - %2] %3", take three values. In 2610 the
		// backslashes only escape the quotes inside the Java literal, so the returned text
		// contains plain double quotes.
		return ( contents );
	}
	//! 素材データ
	static final Object[][] contents = {
	    { Integer.toString(  1 ), "Project converted : %1 > %2" },
	    { Integer.toString(  2 ), "Reading conversion file : %1" },
	    { Integer.toString(  3 ), "Read conversion file : %1ms" },
	    { Integer.toString(  4 ), "Starting conversion." },
	    { Integer.toString(  5 ), "Finished conversion : %1ms" },
	    
	    { Integer.toString( 11 ), "Starting project compile : %1.%2" },
	    { Integer.toString( 12 ), "Finished project compile : [%1][%2ms]" },

	    { Integer.toString( 21 ), "Starting flow compile : %1" },
	    { Integer.toString( 22 ), "Finished flow compile : [%1][%2ms]" },
	    
		{ Integer.toString( 23 ), "Deleting unconnected components : [All components=%1][All links=%2]" },
		{ Integer.toString( 24 ), "Finished deleting unconnected components : [Delete components=%1][Delete links=%2][%3ms]" },
		
	    { Integer.toString( 25 ), "Deleted link : %1" },
	    
	    { Integer.toString( 31 ), "Starting component compile : %1" },
	    { Integer.toString( 32 ), "Finished component compile : [%1][%2ms]" },
	    
	    { Integer.toString( 101 ), "Starting execution order check: %1" },
	    { Integer.toString( 102 ), "Execution order check(execute) : %1" },
	    { Integer.toString( 103 ), "Execution order check(Branch) : %1.%2" },
	    { Integer.toString( 104 ), "Execution order check(End) : %1" },

	    { Integer.toString( 901 ), "Element Information : %1" },
	    { Integer.toString( 902 ), "Convert macro : %1" },
	    
	    { Integer.toString( 1001 ), "Disregarding unrecognized element : %1" },
	    { Integer.toString( 1002 ), "Name definition already exists : [Name=%1/%2]" },
	    { Integer.toString( 1003 ), "Unknown property : %1.%2" },
	    { Integer.toString( 1004 ), "Required property undefined : %1" },
	    { Integer.toString( 1005 ), "Property definition already exists : %1" },
	    { Integer.toString( 1006 ), "Invalid property value : [Name=%1][Value=%2]" },
	    { Integer.toString( 1007 ), "[%1 - %2] %3" },
	    { Integer.toString( 1008 ), "Referenced subflow is not compiled : %1" },
	    { Integer.toString( 1009 ), "Referenced parallelflow is not compiled : %1" },
	    { Integer.toString( 1010 ), "Flow is circular reference : %1" },
	    { Integer.toString( 1021 ), "Flow compile failed : %1" },
	    { Integer.toString( 1022 ), "Deleting unlinked components : %1" },
	    { Integer.toString( 1023 ), "Unlinked output stream's State exists : %1" },
	    { Integer.toString( 1031 ), "Property not found : [Target=%1][Property=%2]" },
	    { Integer.toString( 1032 ), "Unsupported property : %1" },
	    { Integer.toString( 1041 ), "Deleting unlinked function : %1" },
	    { Integer.toString( 1042 ), "Function compile warning : [%1] %2" },
	    { Integer.toString( 1043 ), "Deleting link of unknown item : %1" },
	    { Integer.toString( 1051 ), "Invalid property macro  : [Component=%1][Property=%2][Value=%3]" },
	    { Integer.toString( 1052 ), "Can not use macro in this property  : [Component=%1][Property=%2]" },

	    { Integer.toString( 1101 ), "Execution order check(LoopWarning) : %1" },
	    { Integer.toString( 1102 ), "Execution order check(Abort) : %1" },

	    { Integer.toString( 1103 ), "Component %1 is deprecated. Use %2 : %3" },
	    { Integer.toString( 1104 ), "Function %1 is deprecated. Use %2 : %3" },
	    { Integer.toString( 1105 ), "Function %1 output value is uncertainty.: Output%2" },
	    { Integer.toString( 1106 ), "We cannnot ensure that the component can run normally. It will be deleted in the later versions, so we don't recommend this component for you. : %1" },
	    { Integer.toString( 1107 ), "We cannnot ensure that the mapper function can run normally. It will be deleted in the later versions, so we don't recommend this mapper function for you. : %1" },
	    
	    { Integer.toString( 2001 ), "Not a flow project : %1" },
	    { Integer.toString( 2002 ), "The project version is different : %1" },
	    { Integer.toString( 2003 ), "Failure reading conversion file : %1" },
	    { Integer.toString( 2004 ), "Failure converting project : %1" },
	    { Integer.toString( 2005 ), "Project name does not match defined project name : [%1][%2]" },
	    { Integer.toString( 2006 ), "Failure getting user : %1" },
	    { Integer.toString( 2007 ), "Component compile failure : %1" },
	    { Integer.toString( 2008 ), "Compile error detected : %1" },
	    { Integer.toString( 2009 ), "The project does not have any flows." },
	    { Integer.toString( 2010 ), "Connection not found : [Property=%1][Value=%2]" },
	    { Integer.toString( 2011 ), "Required attribute not found : %1/@%2" },
	    { Integer.toString( 2012 ), "Unkown data type : [Name=%1.%2][Type=%3]" },
	    { Integer.toString( 2013 ), "Invalid property value data type : %1.%2 : %3" },
	    { Integer.toString( 2014 ), "Invalid default value : [Name=%1][Value=%2]" },
	    { Integer.toString( 2015 ), "Name definition already exists : [Name=%1/%2]" },
	    { Integer.toString( 2016 ), "Component not registered : [Name=%1][Class=%2]" },
	    { Integer.toString( 2017 ), "Link is not connected to component : %1" },
	    { Integer.toString( 2018 ), "Too many elements : [Target=%1][Element=%2]" },
	    { Integer.toString( 2019 ), "Can not find the component preceeding the link : [Link=%1][Component=%2]" },
	    { Integer.toString( 2020 ), "Can not find output connecter for component's State : [Component=%1][State=%2]" },
	    { Integer.toString( 2021 ), "Can not find component's sub-connector : [Component=%1][Connector=%2]" },
	    { Integer.toString( 2022 ), "The compile element is not a flow element : %1" },
	    { Integer.toString( 2023 ), "The connector has a different data type than the stream : [Link=%1][In=%2][Out=%3]" },
	    { Integer.toString( 2024 ), "Too many start components : [%1][%2]" },
	    { Integer.toString( 2025 ), "Too many links : %1" },
	    { Integer.toString( 2026 ), "The compile element is not a component element : %1" },
	    { Integer.toString( 2027 ), "The registered component name is different than defined by the compile element : [Component=%1][Element=%2]" },
	    { Integer.toString( 2028 ), "The component name is different than the compile element : [Component=%1][Element=%2]" },
	    { Integer.toString( 2029 ), "Unknown property : [Property=%1][Type=%2]" },
	    { Integer.toString( 2030 ), "The component's link is not connected : %1" },
	    { Integer.toString( 2031 ), "Can not find the End component : %1" },
	    { Integer.toString( 2032 ), "Invalid stream type : %1" },
	    { Integer.toString( 2033 ), "Unsupported property : %1" },
	    { Integer.toString( 2034 ), "Unsupported property value : [Property=%1][Value=%2]" },
	    { Integer.toString( 2035 ), "The property value is invalid : [Property=%1][%2]" },
	    { Integer.toString( 2036 ), "This stream does not support fields : %1" },
	    { Integer.toString( 2037 ), "Field definition compile failed." },
	    { Integer.toString( 2038 ), "Can not convert the attribute value to numeric value : [Name=%1][Value=%2]"},
	    { Integer.toString( 2039 ), "Invalid name : %1"},
	    { Integer.toString( 2040 ), "Unknown field type : [Name=%1][Type=%2]" },
	    { Integer.toString( 2041 ), "Unsupported field type for this stream  : %1" },
	    { Integer.toString( 2042 ), "Link definition already exists : %1" },
	    { Integer.toString( 2043 ), "Link definition is looping : %1" },
	    { Integer.toString( 2044 ), "Invalid flow name : [Name=%1][Value=%2]" },
	    { Integer.toString( 2045 ), "An unexecutable path exists in this flow : %1" },
	    { Integer.toString( 2046 ), "The component is called recursively : %1" },
	    { Integer.toString( 2047 ), "Invalid stream type : [Demand=%1][Appearance=%2]" },
	    { Integer.toString( 2048 ), "When RecordDelimiter is set to RecordLength, the record length must be specified." },
	    { Integer.toString( 2049 ), "Unsupported SystemVariables : %1" },
	    { Integer.toString( 2050 ), "[%1 - %2] %3" },
        { Integer.toString( 2051 ), "Can not find the specified flow : [Flow=%1][Property=%2][SubFlow=%3]" },
        { Integer.toString( 2052 ), "Can not find the SubFlow component's property : [Flow=%1][Componenty=%2][Property=%3]"},
        { Integer.toString( 2053 ), "LogSetting not found : [Component=%1][Name=%2]"},
        { Integer.toString( 2054 ), "Inline subflow not closed : %1"},
        { Integer.toString( 2055 ), "Unknown variables type : %1" },
        { Integer.toString( 2056 ), "External variable definition has been changed : %1" },
        { Integer.toString( 2057 ), "Unsupported field type for FixedLength stream delimited by line feed : %1" },
        
        { Integer.toString( 2101 ), "The name space prefix already exists : %1" },
        { Integer.toString( 2102 ), "The name space URI already exists : %1" },
        { Integer.toString( 2103 ), "The attribute definition already exists : %1" },
        { Integer.toString( 2104 ), "The indexed element is repeated : %1" },
        { Integer.toString( 2105 ), "Undeclared namespace prefix : %1" },
        { Integer.toString( 2106 ), "Invalid node type : %1" },
        { Integer.toString( 2107 ), "Multiple document elements." },
        { Integer.toString( 2108 ), "Repeated document element." },
        { Integer.toString( 2109 ), "Document element does not have any attributes." },
        { Integer.toString( 2110 ), "Document element can not repeat  : %1" },
        { Integer.toString( 2111 ), "Attribute can not have a child node : %1" },
        
        { Integer.toString( 2201 ), "Unregistered mapper function : %1" },
	    { Integer.toString( 2202 ), "Invalid mapper item type : [Name=%1][type=%2]" },
	    { Integer.toString( 2203 ), "Mapper item does not have a property : %1" },
	    { Integer.toString( 2204 ), "Mapping definition not saved."},
	    { Integer.toString( 2205 ), "Invalid number of links : %1" },
	    { Integer.toString( 2206 ), "Invalid link definition : %1" },
	    { Integer.toString( 2207 ), "Can not find mapper function : %1"},
	    { Integer.toString( 2208 ), "Invalid mapper function link : %1" },
	    { Integer.toString( 2209 ), "Mapper function performing infinite loop : %1" },
	    { Integer.toString( 2210 ), "Can not determine mapping object's component : %1" },
	    { Integer.toString( 2211 ), "Can not find mapping object's field : %1" },
	    { Integer.toString( 2212 ), "Can not map to this type property : [Name=%1][Class=%2]" },
	    { Integer.toString( 2213 ), "Can not use the type item at this point : [Name=%1][Type=%2]" },
	    { Integer.toString( 2214 ), "Function compile error : [%1] %2" },
	    { Integer.toString( 2215 ), "Required link undefined : [%1] %2" },
	    
	    { Integer.toString( 2216 ), "Invalid condition expression : %1" },
	    { Integer.toString( 2217 ), "The Input/Output stream difinition is different : [%1][%2]" },
	    
	    { Integer.toString( 2301 ), "Multiple RESULTSET are defined in the stored procedure." },

		{ Integer.toString( 2501 ), "Not a FunctionLib : %1" },
		{ Integer.toString( 2502 ), "Function compile failure : %1" },
		{ Integer.toString( 2503 ), "Can not find function output"},
		
		{ Integer.toString( 2601 ), "Can not use checkpoint on transaction" },
		{ Integer.toString( 2602 ), "Can not checkpoint flow for mail trigger"},
		{ Integer.toString( 2603 ), "Checkpoint component can use only on checkpoint flow : %1"},
	    { Integer.toString( 2604 ), "Can not use checkpoint on sub flow: [Flow=%1][Property=%2][SubFlow=%3]" },
	    { Integer.toString( 2605 ), "Can not use checkpoint component in parallel : %1"},
	    { Integer.toString( 2606 ), "Can not use checkpoint component in loop : %1"},
	    { Integer.toString( 2607 ), "Checkpoint Status must have unique value : %1 - %2"},
	    { Integer.toString( 2608 ), "Checkpoint is not enabled" },
	    { Integer.toString( 2609 ), "Can not use checkpoint component in parallel flow : %1" },
	    { Integer.toString( 2610 ), "Please adjust the \"retry times\" and the \"retry interval (second)\" to keep the last time of retry within 3 days." },

	    { Integer.toString( 2701 ), "Can not use parallel on parallel flow : %1" },

	    // ライセンス判別用
	    { Integer.toString( 9003 ), "Flow Service Enterprise License Not Effective" },
        { Integer.toString( 9004 ), "Flow Service Standard License Not Effective" },
	};
}
