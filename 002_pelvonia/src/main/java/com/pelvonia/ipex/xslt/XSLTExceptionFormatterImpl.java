/*
 * Builds the one-line message for an XSLT exception from a fixed table of texts indexed by error
 * code. The message is the code, zero-padded to four digits after "XSE", followed by the table
 * text filled in through MessageFormat. Before filling in the text, the exception's node is
 * serialized with XMLWriter and cut down to its start tag. That tag goes into {0} and the
 * exception's text goes into {1}. The class keeps no state besides the static table, so one
 * instance can format any number of exceptions.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByString;

import java.text.MessageFormat;

public class XSLTExceptionFormatterImpl implements XSLTExceptionFormatter {
	/**
	 * Entry i holds the text for code i + 1, so the table covers codes 1 to 177 and XSE0001 sits
	 * at index 0. Several codes share the same text, so only the printed code tells them apart. In
	 * each text, {0} receives the start tag of the offending node and {1} receives the exception's
	 * text; most entries use only {0}, some use only {1}, and XSE0121 and XSE0169 use neither.
	 * Because these strings are MessageFormat patterns, a single quote or a brace added to a text
	 * would be read as pattern syntax, not printed as is.
	 */
	private static String[]	strDescriptions = {
			// XSE0001
			"Invalid name ({1}) of the root element ({0})."
			// XSE0002
			, "There is no version attribute on the root element ({0})."
			// XSE0003
			, "The root element contains text nodes ({0})."
			// XSE0004
			, "Invalid element ({0}) appears in the top level."
			// XSE0005
			, "The XSLT element ({0}) appears in the invalid position."
			// XSE0006
			, "The contents of the XSLT element ({0}) is invalid."
			// XSE0007
			, "{0} is not defined in XSLT"
			// XSE0008
			, "{0} is not defined in XSLT"
			// XSE0009
			, "{0} is an invalid attribute value template."
			// XSE0010
			, "{0} is an invalid version number."
			// XSE0011
			, "The value of the extension-element-prefixes attribute ({1}) on {0} is invalid."
			// XSE0012
			, "Could not open the uri that specified on the href attribute ({1}) on {0}."
			// XSE0013
			, "Errors occured while reading the document that specified on the href attribute ({1}) on {0}."
			// XSE0014
			, "Could not open the uri that specified on the href attribute ({1}) on {0}."
			// XSE0015
			, "Errors occured while reading the document that specified on the href attribute ({1}) on {0}."
			// XSE0016
			, "The href attribute is required on {0}."
			// XSE0017
			, "The href attribute is required on {0}."
			// XSE0018
			, "The elements attribute is required on {0}."
			// XSE0019
			, "The elements attribute is required on {0}."
			// XSE0020
			, "The value of the elements attribute on {0} is invalid."
			// XSE0021
			, "The value of the elements attribute on {0} is invalid."
			// XSE0022
			, "The value of the match attribute on {0} is invald."
			// XSE0023
			, "The match or name attribute is requied on {0}."
			// XSE0024
			, "The mode attribute is specified without a match attribute on {0}."
			// XSE0025
			, "The value of the name attribute on {0} is invalid."
			// XSE0026
			, "The value of the priority attribute on {0} is invalid."
			// XSE0027
			, "The value of the mode attribute on {0} is invalid."
			// XSE0028
			, "The template whose name is same as {0} alrady exists."
			// XSE0029
			, "The value of the select attribute on {0} is invalid."
			// XSE0030
			, "The value of the mode attribute on {0} is invalid."
			// XSE0031
			, "The contents of {0} is invalid."
			// XSE0032
			, "{0} appears in an invalid position."
			// XSE0033
			, "The value of the select attribute on {0} is invalid."
			// XSE0034
			, "The select attribute is requied on {0}."
			// XSE0035
			, "The contents of {0} is invalid."
			// XSE0036
			, "The contents of {0} is invalid."
			// XSE0037
			, "The name attribute is required on {0}."
			// XSE0038
			, "The value of the name attribute on {0} is invalid."
			// XSE0039
			, "The contents of {0} is invalid."
			// XSE0040
			, "The value to which the contents of {0} is evaluated ({1}) is invalid."
			// XSE0041
			, "The contents of {0} is invalid."
			// XSE0042
			, "The value to which the contents of {0} is evaluated ({1}) is invalid."
			// XSE0043
			, "The value of the select attribute on {0} is invalid."
			// XSE0044
			, "The select attribute is required on {0}."
			// XSE0045
			, "The value of the name attribute on {0} is invalid."
			// XSE0046
			, "The name attribute is required on {0}."
			// XSE0047
			, "The value of the namespace attribute on {0} is invalid."
			// XSE0048
			, "The value of the use-attribute-sets attribute on {0} is invalid."
			// XSE0049
			, "The value of the name attribute on {0} is invalid."
			// XSE0050
			, "The name attribute is required on {0}."
			// XSE0051
			, "The value of the namespace attribute on {0} is invalid."
			// XSE0052
			, "The contents of {0} is invalid."
			// XSE0053
			, "{0} is to add attribute to the node that never has attribute."
			// XSE0054
			, "{0} is to add attribute to the node that already has child nodes."
			// XSE0055
			, "The test attribute is required on {0}."
			// XSE0056
			, "The value of the test attribute on {0} is invalid."
			// XSE0057
			, "{0} appears in the invalid position"
			// XSE0058
			, "The value of test attribute on {0} is invalid."
			// XSE0059
			, "The test attribute is required on {0}."
			// XSE0060
			, "The value of the use-attribute-set attribute on {0} is invalid."
			// XSE0061
			, "The value of the select attribute on {0} is invalid."
			// XSE0062
			, "The select attribute is required on {0}."
			// XSE0063
			, "The contents of {0} is invalid."
			// XSE0064
			, "The value of name attribute on {0} is invalid."
			// XSE0065
			, "The name attribute is required on {0}"
			// XSE0066
			, "The contents of {0} is invalid."
			// XSE0067
			, "{0} calls an undeclared named template."
			// XSE0068
			, "The value of the name attribute on {0} is invalid."
			// XSE0069
			, "The name attribute is required on {0}."
			// XSE0070
			, "The value of select attribute on {0} is invalid."
			// XSE0071
			, "The contents of {0} is invalid."
			// XSE0072
			, "The variable whose name is same as the name of {0} is already declared."
			// XSE0073
			, "The parameter whose name is same as the name of {0} is already declared." 
			// XSE0074
			, "The value of the select attribute on {0} is invalid."
			// XSE0075
			, "The select attribute is required on {0}."
			// XSE0076
			, "The value of the lang attribute on {0} is invalid."
			// XSE0077
			, "The value of the data-type attribute on {0} is invalid."
			// XSE0078
			, "The value of the order attribute on {0} is invalid."
			// XSE0079
			, "The value of the case-order attribute on {0} is invalid."
			// XSE0080
			, "The value of the extension-element-prefixes on {0} is invalid."
			// XSE0081
			, "The value of {0} is invalid."
			// XSE0082
			, "The value of the use-attribute-sets attribute on {0} is invalid."
			// XSE0083
			, "The value of the terminate attribute on {0} is invalid."
			// XSE0084
			, "Terminated by {0}."
			// XSE0085
			, "{0} appears in the invalid position."
			// XSE0086
			, "The value of the level attribute on {0} is invalid."
			// XSE0087
			, "The value of the count attribute on {0} is invalid."
			// XSE0088
			, "The value of the from attribute on {0} is invalid."
			// XSE0089
			, "The value of the value attribute on {0} is invalid."
			// XSE0090
			, "The value of the format attribute on {0} is invalid."
			// XSE0091
			, "The value of the grouping-size attribute on {0} is invalid."
			// XSE0092
			, "The value of the grouping-separator attribute on {0} is invalid."
			// XSE0093
			, "The value of the cdata-section-elements attribute on {0} is invalid."
			// XSE0094
			, "The value of the indent attribute on {0} is invalid."
			// XSE0095
			, "The value of the standalone attribute on {0} is invalid."
			// XSE0096
			, "The value of the method attribute on {0} is invalid."
			// XSE0097
			, "The value of the version attribute on {0} is invalid."
			// XSE0098
			, "The value of the omit-xml-declaration on {0} is invalid."
			// XSE0099
			, "The attribute on {0} is already declared."
			// XSE0100
			, "The value of the name attribute on {0} is invalid."
			// XSE0101
			, "The name attribute is required on {0}."
			// XSE0102
			, "The contents of {0} is invalid."
			// XSE0103
			, "The value of the name attribute on {0} is invalid."
			// XSE0104
			, "The name attribute is required on {0}."
			// XSE0105
			, "The value of the match attribute on {0} is invalid."
			// XSE0106
			, "The match attribute is required on {0}."
			// XSE0107
			, "The value of the use attribute on {0} is invalid."
			// XSE0108
			, "The use attribute is required on {0}."
			// XSE0109
			, "The contents of {0} is invalid."
			// XSE0110
			, "The value of the name attribute on {0} is invalid."
			// XSE0111
			, "The value of the decimal-separator attribute on {0} is invalid."
			// XSE0112
			, "The value of the decimal-separator attribute on {0} is invalid."
			// XSE0113
			, "The value of the percent attribute on {0} is invalid"
			// XSE0114
			, "The value of the minus-sign attribute on {0} is invalid."
			// XSE0115
			, "The value of the per-mille attribute on {0} is invalid."
			// XSE0116
			, "The value of the zero-digit attribute on {0} is invalid."
			// XSE0117
			, "The value of the digit attribute on {0} is invalid."
			// XSE0118
			, "The value of the pattern-separator on {0} is invalid."
			// XSE0119
			, "The contents of {0} is invalid."
			// XSE0120
			, "The value of the attribute on {0} is different from the value that declared before."
			// XSE0121
			, "Invalid decimal-format"
			// XSE0122
			, "The contents of {0} is invalid."
			// XSE0123
			, "The value of the stylesheet-prefix attribute on {0} is invalid."
			// XSE0124
			, "The stylesheet-prefix attribute is required on {0}."
			// XSE0125
			, "The value of the result-prefix attribute on {0} is invalid."
			// XSE0126
			, "The result-prefix attribute is required on {0}."
			// XSE0127
			, "The namespace-alias for the namespace that is declared in {0} is already declared."
			// XSE0128
			, "The value of the exclude-result-prefixes attribute on {0} is invalid."
			// XSE0129
			, "The priority attribute is specified without a match attribute on {0}."
			// XSE0130
			, "The contents of {0} is invalid."
			// XSE0131
			, "The contents of {0} is invalid."
			// XSE0132
			, "The contents of {0} is invalid."
			// XSE0133
			, "The contents of {0} is invalid."
			// XSE0134
			, "The value of the disable-output-escaping attribute on {0} is invalid."
			// XSE0135
			, "The value of the media-type attribute on {0} is invalid."
			// XSE0136
			, "The contents of {0} is invalid."
			// XSE0137
			, "The value of the disable-output-escaping attribute on {0} is invalid."
			// XSE0138
			, "The value of the letter-value attribute on {0} is invalid."
			// XSE0139
			, "The value of the lang attribute on {0} is invalid."
			// XSE0140
			, "The value of the version attribute on {0} is invalid."
			// XSE0141
			, "{0} appears in the invalid position."
			// XSE0142
			, "The value of the use-attribute-sets attribute on {0} is invalid."
			// XSE0143
			, "The value of use-attribute-sets on {0} recursively refers itself."
			// XSE0144
			, "Invalid extension element ({0})."
			// XSE0145
			, "The contents of {0} is invalid."
			// XSE0146
			, "The contents of {0} is invalid."
			// XSE0147
			, "The contents of {0} is invalid."
			// XSE0148
			, "The value of the format attribute on {0} is invalid."
			// XSE0149
			, "The value of the lang attribute on {0} is invalid."
			// XSE0150
			, "The value of the letter-value attribute on {0} is invalid."
			// XSE0151
			, "The value of the grouping-separator attribute on {0} is invalid."
			// XSE0152
			, "The value of the grouping-size attribute on {0} is invalid."
			// XSE0153
			, "The value of the name attribute on {0} is invalid."
			// XSE0154
			, "The name attribute is required on {0}."
			// XSE0155
			, "The value of the select attribute on {0} is invalid."
			// XSE0156
			, "The contents of {0} is invalid."
			// XSE0157
			, "{0} appears in an invalid position."
			// XSE0158
			, "The value of the name attribute on {0} is invalid."
			// XSE0159
			, "The name attribute is required on {0}."
			// XSE0160
			, "The value of the select attribute on {0} is invalid."
			// XSE0161
			, "The contents of {0} is invalid."
			// XSE0162
			, "{0} appears in an invalid position."
			// XSE0163
			, "The param whose name is same as the name of {0} is already declared."
			// XSE0164
			, "{0} appears in an invalid position."
			// XSE0165
			, "{0} appears in an invalid position."
			// XSE0166
			, "{0} appears in an invalid position."
			// XSE0167
			, "{0} appears in an invalid position."
			// XSE0168
			, "The attribute whose name is same as the name of {0} is already declared."
			// XSE0169
			, "Error occured while output the result."
			// XSE0170
			, "{0} is undefined extension element."
			// XSE0171
			, "More than one template match against {1}."
			// XSE0172
			, "Could not load XML document: {0}."
			// XSE0173
			, "disable-output-escaping is set in the xsl:attribute content ({0})."
			// XSE0174
			, "disable-output-escaping is set in the xsl:comment content ({0})."
			// XSE0175
			, "disable-output-escaping is set in the xsl:processing-instruction content ({0})."
			// XSE0176
			, "{0} is to add namespace declaration to the node that already has child nodes."
			// XSE0177
			, "Could not format number: {1}."
	};
	
	/**
	 * Nothing to set up, because all formatting data is in the static table.
	 */
	public XSLTExceptionFormatterImpl() {
	}
	
	/**
	 * Returns "" for code 0, and otherwise "XSEnnnn: " followed by the filled-in text. The node's
	 * start tag and the exception's text are the only values taken from the exception besides its
	 * code.
	 */
	public String format(XSLTException e) {
		// Code 0 means there is no code to report. It is also the code a default-constructed
		// XSLTExceptionInfo carries. Returning before the table lookup keeps 0 from becoming index
		// -1.
		if (e.getCode() == 0) {
			return "";
		}
		// The code must lie between 1 and 177. A negative code or one above 177 reaches an index
		// outside the array and raises ArrayIndexOutOfBoundsException.
		String	strDescription = strDescriptions[e.getCode() - 1];
		
		// The prefix is built before the message so that padding and code come first. For example,
		// code 16 gives "XSE0016: ".
		StringBuilder	builder = new StringBuilder("XSE");
		String	strCode = Integer.toString(e.getCode());
		// Pads the decimal code with leading zeros up to four digits. For code 7, strCode is "7",
		// the loop runs for i = 1, 2 and 3, and the prefix becomes "XSE0007". A code of 1000 or
		// more gets no zeros.
		for (int i = strCode.length(); i < 4; i++) {
			builder.append('0');
		}
		builder.append(strCode);
		builder.append(": ");
		
		// The buffer collects the node's serialization. When the exception has no node, nothing is
		// written to it, so {0} gets whatever the empty buffer returns.
		OutputStreamByString out = new OutputStreamByString();
		if (e.getNode() != null) {
			// The writer wraps the buffer, so the serialized node ends up in out.
			XMLWriter	writer = new XMLWriter(out);
			writer.write(e.getNode(), false);
		}
		// keep only the start tag of the serialized node
		String	strNode = out.getString();
		// The search starts at index 1 to skip the node's own opening '<' and cut at the next '<',
		// which is where the first child or the end tag begins. For example, "<xsl:if
		// test=\"x\"><b/></xsl:if>" becomes "<xsl:if test=\"x\">". If no second '<' exists, as
		// with a self-closed "<a/>", the whole string is kept.
		int index = strNode.indexOf('<', 1);
		if (index != -1) {
			strNode = strNode.substring(0, index);
		}
		
		// The start tag fills {0} and e.getText() fills {1}; MessageFormat prints a null argument
		// as "null". For example, code 16 with the start tag "<xsl:include>" yields "XSE0016: The
		// href attribute is required on <xsl:include>.". Calling substring(0) turns the builder
		// into the returned String.
		return builder.append(MessageFormat.format(strDescription, strNode, e.getText())).substring(0);
	}
}
