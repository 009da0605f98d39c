/*
 * Holds the fixed strings that the XSLT code compares against or writes out: the XSLT namespace
 * URI, an internal namespace, and the XSLT 1.0 names of elements, attributes, attribute values,
 * functions and output properties, along with HTML element names. The entries are listed roughly
 * alphabetically by value rather than grouped by role, so one constant can serve several roles.
 * For example, S_PARAM names both the XSLT param instruction and an HTML element. Every member is
 * a package-private static final, so only classes in this package can see them.
 */
package com.pelvonia.ipex.xslt;

class Const
{
	/**
	 * The XSLT 1.0 namespace URI. An element counts as an XSLT instruction only when its namespace
	 * equals this exact string.
	 */
	static final String XSLT_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
	/**
	 * A namespace distinct from the XSLT one, so names placed in it cannot clash with standard
	 * XSLT names or with stylesheet names in other namespaces.
	 */
	static final String INTERNAL_NAMESPACE = "http://www.pelvonia.com/ipex/internal";

	static final String S_                       = "";
	static final String S_10                     = "1.0";
	static final String S_401                    = "4.01";
	/**
	 * The xsl:number letter-value attribute takes either alphabetic or traditional.
	 */
	static final String S_ALPHABETIC             = "alphabetic";
	/**
	 * The xsl:number level attribute takes single, multiple or any.
	 */
	static final String S_ANY                    = "any";
	static final String S_APPLY_IMPORTS          = "apply-imports";
	static final String S_APPLY_TEMPLATES        = "apply-templates";
	/**
	 * The HTML names area, base, basefont, br, col, frame, hr, img, input, isindex, link, meta and
	 * param are the elements that the XSLT 1.0 html output method writes without an end tag.
	 */
	static final String S_AREA                   = "area";
	/**
	 * In xsl:sort, order takes ascending or descending, case-order takes upper-first or
	 * lower-first, and data-type takes text or number.
	 */
	static final String S_ASCENDING              = "ascending";
	static final String S_ATTRIBUTE              = "attribute";
	static final String S_ATTRIBUTE_SET          = "attribute-set";
	static final String S_BASE                   = "base";
	static final String S_BASEFONT               = "basefont";
	static final String S_BR                     = "br";
	static final String S_CALL_TEMPLATE          = "call-template";
	static final String S_CASE_ORDER             = "case-order";
	/**
	 * One of the xsl:output attributes, along with doctype-public, doctype-system, encoding,
	 * indent, media-type, method, omit-xml-declaration, standalone and version.
	 */
	static final String S_CDATA_SECTION_ELEMENTS = "cdata-section-elements";
	static final String S_CHARSET                = "charset";
	static final String S_CHOOSE                 = "choose";
	static final String S_COL                    = "col";
	static final String S_COMMAND                = "command";
	static final String S_COMMENT                = "comment";
	static final String S_COUNT                  = "count";
	/**
	 * In the html output method, a meta element inside head carries http-equiv and content, and
	 * content holds the media type followed by charset.
	 */
	static final String S_CONTENT                = "content";
	static final String S_CONTENT_TYPE           = "content-type";
	static final String S_COPY                   = "copy";
	static final String S_COPY_OF                = "copy-of";
	/**
	 * XSLT function names: current, document, element-available, format-number,
	 * function-available, generate-id, key, system-property and unparsed-entity-uri.
	 */
	static final String S_CURRENT                = "current";
	static final String S_DATA_TYPE              = "data-type";
	/**
	 * The xsl:decimal-format attributes are decimal-separator, digit, grouping-separator,
	 * infinity, minus-sign, NaN, pattern-separator, per-mille, percent and zero-digit. NaN keeps
	 * its mixed case because attribute names are case-sensitive.
	 */
	static final String S_DECIMAL_FORMAT         = "decimal-format";
	static final String S_DECIMAL_SEPARATOR      = "decimal-separator";
	/**
	 * In exclude-result-prefixes, extension-element-prefixes and namespace-alias, #default is not
	 * a prefix but stands for the default namespace.
	 */
	static final String S_DEFAULT                = "#default";
	static final String S_DESCENDING             = "descending";
	static final String S_DIGIT                  = "digit";
	/**
	 * An attribute of xsl:text and xsl:value-of that takes yes or no.
	 */
	static final String S_DISABLE_OUTPUT_ESCAPING= "disable-output-escaping";
	static final String S_DOCTYPE_PUBLIC         = "doctype-public";
	static final String S_DOCTYPE_SYSTEM         = "doctype-system";
	static final String S_DOCUMENT               = "document";
	static final String S_ELEMENT                = "element";
	static final String S_ELEMENT_AVAILABLE      = "element-available";
	static final String S_ELEMENTS               = "elements";
	static final String S_ENCODING               = "encoding";
	static final String S_ERROR                  = "error";
	static final String S_EXCLUDE_RESULT_PREFIXES= "exclude-result-prefixes";
	static final String S_EXECUTE                = "execute";
	static final String S_EXTENSION_ELEMENT_PREFIXES = "extension-element-prefixes";
	static final String S_FALLBACK               = "fallback";
	static final String S_FILE                   = "file";
	static final String S_FOR_EACH               = "for-each";
	static final String S_FORMAT                 = "format";
	static final String S_FORMAT_NUMBER          = "format-number";
	static final String S_FRAME                  = "frame";
	static final String S_FROM                   = "from";
	static final String S_FUNCTION_AVAILABLE     = "function-available";
	static final String S_GENERATE_ID            = "generate-id";
	/**
	 * This name serves two roles: it is an xsl:number attribute, used together with grouping-size,
	 * and it is also an xsl:decimal-format attribute.
	 */
	static final String S_GROUPING_SEPARATOR     = "grouping-separator";
	static final String S_GROUPING_SIZE          = "grouping-size";
	static final String S_HEAD                   = "head";
	static final String S_HR                     = "hr";
	static final String S_HREF                   = "href";
	static final String S_HTML                   = "html";
	static final String S_HTTP_EQUIV             = "http-equiv";
	static final String S_ID                     = "id";
	static final String S_IF                     = "if";
	static final String S_IMG                    = "img";
	static final String S_IMPORT                 = "import";
	static final String S_INCLUDE                = "include";
	static final String S_INDENT                 = "indent";
	static final String S_INFINITY               = "infinity";
	static final String S_INPUT                  = "input";
	static final String S_INTERNAL               = "internal";
	static final String S_ISINDEX                = "isindex";
	static final String S_KEY                    = "key";
	static final String S_LANG                   = "lang";
	/**
	 * The xsl:number attributes are count, format, from, lang, letter-value, level and value.
	 */
	static final String S_LETTER_VALUE           = "letter-value";
	static final String S_LEVEL                  = "level";
	static final String S_LINK                   = "link";
	static final String S_LOWER_FIRST            = "lower-first";
	static final String S_MATCH                  = "match";
	static final String S_MEDIA_TYPE             = "media-type";
	static final String S_MESSAGE                = "message";
	static final String S_META                   = "meta";
	static final String S_METHOD                 = "method";
	static final String S_MINUS_SIGN             = "minus-sign";
	static final String S_MODE                   = "mode";
	static final String S_MULTIPLE               = "multiple";
	static final String S_NAME                   = "name";
	static final String S_NAMESPACE              = "namespace";
	static final String S_NAMESPACE_ALIAS        = "namespace-alias";
	static final String S_NAN                    = "NaN";
	static final String S_NO                     = "no";
	static final String S_NUMBER                 = "number";
	static final String S_OMIT_XML_DECLARATION   = "omit-xml-declaration";
	static final String S_ORDER                  = "order";
	static final String S_OTHERWISE              = "otherwise";
	static final String S_OUTPUT                 = "output";
	static final String S_PARAM                  = "param";
	static final String S_PATTERN_SEPARATOR      = "pattern-separator";
	static final String S_PER_MILLE              = "per-mille";
	static final String S_PERCENT                = "percent";
	/**
	 * These are top-level elements, as is strip-space; each lists element names in its elements
	 * attribute.
	 */
	static final String S_PRESERVE_SPACE         = "preserve-space";
	static final String S_PRIORITY               = "priority";
	static final String S_PROCESSING_INSTRUCTION = "processing-instruction";
	static final String S_RESULT_PREFIX          = "result-prefix";
	/**
	 * The html output method writes the content of script and style elements without escaping.
	 */
	static final String S_SCRIPT                 = "script";
	static final String S_SELECT                 = "select";
	static final String S_SINGLE                 = "single";
	static final String S_SORT                   = "sort";
	static final String S_STANDALONE             = "standalone";
	static final String S_STRIP_SPACE            = "strip-space";
	static final String S_STYLE                  = "style";
	static final String S_STYLESHEET             = "stylesheet";
	/**
	 * The two attributes of xsl:namespace-alias are stylesheet-prefix and result-prefix.
	 */
	static final String S_STYLESHEET_PREFIX      = "stylesheet-prefix";
	static final String S_SYSTEM_PROPERTY        = "system-property";
	static final String S_TEMPLATE               = "template";
	static final String S_TERMINATE              = "terminate";
	static final String S_TEST                   = "test";
	static final String S_TEXT                   = "text";
	static final String S_TRADITIONAL            = "traditional";
	/**
	 * A stylesheet's root element may be named either stylesheet or transform.
	 */
	static final String S_TRANSFORM              = "transform";
	static final String S_UNPARSED_ENTITY_URI    = "unparsed-entity-uri";
	static final String S_UPPER_FIRST            = "upper-first";
	static final String S_USE                    = "use";
	static final String S_USE_ATTRIBUTE_SETS     = "use-attribute-sets";
	static final String S_UTF8                   = "utf-8";
	static final String S_VALUE                  = "value";
	static final String S_VALUE_OF               = "value-of";
	static final String S_VARIABLE               = "variable";
	/**
	 * With version, these are the property names that system-property answers in the XSLT
	 * namespace.
	 */
	static final String S_VENDOR                 = "vendor";
	static final String S_VENDOR_URL             = "vendor-url";
	static final String S_VERSION                = "version";
	static final String S_WHEN                   = "when";
	static final String S_WITH_PARAM             = "with-param";
	/**
	 * The output method values are xml, html and text; xml and xmlns are also reserved prefixes.
	 */
	static final String S_XML                    = "xml";
	static final String S_XMLNS                  = "xmlns";
	/**
	 * XSLT 1.0 allows only yes and no for its boolean attributes, such as indent,
	 * omit-xml-declaration, standalone and disable-output-escaping.
	 */
	static final String S_YES                    = "yes";
	static final String S_ZERO_DIGIT             = "zero-digit";
}
