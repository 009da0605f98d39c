/*
 * Finds one named flow in a project DOM and compiles two field definitions from it: the Start
 * component's output stream, and the output of its EndResponse component. All lookup happens in
 * the constructor, so the getters only return what construction found. Every XPath query relies on
 * the fe prefix bound by getXPathUtil. Each name placed in a predicate is quoted by
 * toXPathLiteral. When the EndResponse component has no output stream of its own,
 * searchEndDefinition follows links from component to component until one has a stream. A
 * definition that cannot be located stays null.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.FieldCompiler;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.util.xml.NamespaceProviderImpl;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP関連のデータ抽出ユーティリティ
 */
public class SOAPHelper
{
    /**
     * Builds a new XPathUtil on each call, with a namespace provider that maps the fe prefix to
     * the flow engine URI that every query in this class uses.
     */
    private static XPathUtil getXPathUtil() {
        XPathUtil xpath = XPathUtil.newInstance();
        NamespaceProviderImpl np = new NamespaceProviderImpl();
        np.addNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");
        xpath.setNamespaceProvider(np);
        return xpath;
    }

    /**
     * 文字列をXPathの文字列リテラルに変換する。
     * @param value
     * @return
     */
    private static String toXPathLiteral(String value) {
        // String.valueOf turns a null value into the text null, so a null name searches for
        // something literally named null instead of failing.
        String s = String.valueOf(value);
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // Reached only when the text holds a double quote; single quotes can delimit it as long as
        // it has none of its own.
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        // 両方の引用符を含む場合はconcat()で組み立てる
        StringBuilder buf = new StringBuilder("concat(");
        // With both quote kinds present, the text is split on double quotes, keeping trailing
        // empty parts. No part then holds a double quote, so each can sit in double quotes, and
        // the removed quotes come back as the '"' arguments. Example: a"b'c yields concat("a",
        // '"', "b'c").
        String[] parts = s.split("\"", -1);
        for (int i=0; i<parts.length; i++) {
            if (i > 0) {
                buf.append(", '\"', ");
            }
            buf.append('"').append(parts[i]).append('"');
        }
        buf.append(')');
        return buf.toString();
    }

    private Document _doc;

    private FieldDefinition _sfd;
    private FieldDefinition _efd;

    /**
     * If no flow has this name, the constructor returns early and both definitions stay null. A
     * ProcessorException is only printed, which also leaves the remaining definitions null. A
     * CompileException from compiling a FieldDef reaches the caller.
     */
    public SOAPHelper(Document projectDoc, String flowName)
        throws CompileException
    {
        _doc = projectDoc;

        XPathUtil xpath = getXPathUtil();

        try {
            // Flowノード取得
            StringBuilder buf = new StringBuilder();
            buf.append("/fe:Project/fe:Flow[@name=").append(toXPathLiteral(flowName)).append("]");
            Element elFlow = (Element)xpath.selectSingleNode(projectDoc, buf.toString());
            if (elFlow == null) {
                return;
            }

            // Startノードを取得してFieldDefinition生成
            Element elStartDef = (Element)xpath.selectSingleNode(elFlow,
                "fe:Component[@type=\"Start\"]/fe:Output/fe:Stream/fe:FieldDef");
            if (elStartDef != null) {
                _sfd = processFieldDef(elStartDef);
            }

            // EndResponseノードを取得
            Element elEndCompo = (Element)xpath.selectSingleNode(elFlow,
                "fe:Component[@type=\"EndResponse\"]");
            // searchEndDefinition returns null for a null component, so a flow without an
            // EndResponse simply has no end definition.
            Element elEndDef = searchEndDefinition(xpath, elEndCompo);
            if (elEndDef != null) {
                _efd = processFieldDef(elEndDef);
            }
        } catch (ProcessorException e) {
            e.printStackTrace();
        }
    }

    /**
     * FieldDefinitionエレメントからFielDefinitionを生成する。
     * @param el
     * @return
     * @throws CompileException
     */
    private FieldDefinition processFieldDef(Element el)
        throws CompileException
    {
        FieldCompiler fc = FieldCompiler.getInstance(el);
        return fc.compile(el);
    }

    /**
     * Endのフィールド定義を取得する。
     * @param elCompo
     * @return
     * @throws ProcessorException
     */
    private Element searchEndDefinition(XPathUtil xpath, Element elCompo)
        throws ProcessorException
    {
        // If the component has its own fe:Output/fe:Stream, that stream's FieldDef is the result.
        // Otherwise the search takes the first sibling fe:Link whose Output name equals this
        // component's name. It reads that link's Input name, looks up the component with that name
        // and recurses on it. A missing link or component yields null.
        if (elCompo == null) {
            return null;
        }

        Element elStream = (Element)xpath.selectSingleNode(elCompo, "fe:Output/fe:Stream");
        if (elStream != null) {
            return (Element)xpath.selectSingleNode(elStream, "fe:FieldDef");
        }

        Element elLink = (Element)xpath.selectSingleNode(elCompo.getParentNode(),
            "fe:Link[fe:Output/@name="+toXPathLiteral(elCompo.getAttribute("name"))+"][1]");
        if (elLink == null) {
            return null;
        }

        String inputComponentName = xpath.evalString(elLink, "fe:Input/@name");

        return searchEndDefinition(xpath,
            (Element)xpath.selectSingleNode(elCompo.getParentNode(),
            "fe:Component[@name="+toXPathLiteral(inputComponentName)+"]"));
    }

    public FieldDefinition getStartDefinition()
    {
        return _sfd;
    }

    public FieldDefinition getEndDefinition()
    {
        return _efd;
    }

    public Document getProjectDocument()
    {
        return _doc;
    }
}
