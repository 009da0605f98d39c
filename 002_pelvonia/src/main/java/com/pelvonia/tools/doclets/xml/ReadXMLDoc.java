/*
 * Produces HTML documentation while drawing comment text from an XML file in the format XMLDoc
 * writes. getXPath maps each class or member to an XPath into that file, relative to the base node
 * that DocFile holds. A top-level class call moves the base to its own element and records in
 * _classExists whether that worked; member and nested-class calls then build paths relative to
 * that base. Member lookups therefore depend on the enclosing top-level class having been looked
 * up first. Every candidate path goes through test, so a path is returned only if the XML holds
 * text there.
 */
package com.pelvonia.tools.doclets.xml;

import com.pelvonia.tools.doclets.DocletAbortException;
import com.pelvonia.tools.doclets.standard.Standard;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.RootDoc;

import java.io.IOException;

/**
 * XMLによるJavaDocのテキストを読み込み、HTML出力します。<br>
 *
 * @see com.pelvonia.tools.doclets.xml.XMLDoc
 */
public class ReadXMLDoc extends Standard {

    /**
     * ReadXMLDoc のメイン処理です。<br>
     * JavaDoc が呼び出す関数です。
     * @param root
     * @return 正常終了の場合は、true エラーの場合は false で復帰します。
     * @throws IOException
     */
    public static boolean start(RootDoc root) throws IOException {
        try {
            // Options are applied before the doclet is initialized and generation starts; a
            // DocletAbortException ends the run with false, which the doclet API treats as
            // failure.
            configuration().setOptions(root);

            ReadXMLDoc doclet = new ReadXMLDoc();
            doclet.initialize(root);
            doclet.startGeneration(root);
        } catch (DocletAbortException exc) {
            return false;
        }
        return true;
    }

    /**
     * 処理対象のクラスがXMLにて定義されているクラスかを表すフラグです。
     */
    private boolean _classExists = false;

    /**
     * 与えられたクラス｜メンバーに対応する、読み込んだXML中のXPathを返します。<br>
     * @param doc 対象のクラス｜メンバーです。<br>
     * Field, Constructor, Method, ClassDoc<br>
     * @return 対応するXPath。XMLに該当するテキストがない場合は null
     */
    @Override
    protected String getXPath(Doc doc) {
        // A path from the superclass takes precedence, and the XML lookup below is only the
        // fallback.
        String ret = super.getXPath(doc);
        if (ret != null) {
            return ret;
        }
        if ((doc.isClass() || doc.isInterface())
            && ((ClassDoc) doc).containingClass() == null) {
            //クラスの場合
            if (doc.tags("xpathbase").length != 0) {
                // A top-level class carrying an xpathbase tag is not looked up in the XML, and its
                // members are skipped as well because the flag is cleared.
                _classExists = false;
                return null;
            }

            // For class p.A this builds "/jd:JavaDoc/jd:class[@name='p.A']", which matches the
            // element XMLDoc writes for a top-level class.
            String xpathbase = "/jd:JavaDoc/";
            if (doc.isClass()) {
                xpathbase += XMLDoc.JAVADOC_CLASS;
            } else {
                xpathbase += XMLDoc.JAVADOC_INTERFACE;
            }

            xpathbase +=
                "[@" + XMLDoc.ATTR_NAME
                + "='"
                + ((ClassDoc) doc).qualifiedName()
                + "']";

            try {
                // On success the base becomes the class element, so the class comment is the
                // relative path jd:desc; on failure the base falls back to the root and the flag
                // stays false.
                docfile.setXPathBase(xpathbase);
                _classExists = true;
                ret = XMLDoc.JAVADOC_DESCRIPTION;
                return test(ret);
            } catch (Exception e) {
                _classExists = false;
                return null;
            }
        } else {
            // Members and nested types rely on the flag left by the most recent top-level class
            // call.
            if (!_classExists) {
                //クラスのdocがXMLにない場合
                return null;
            } else {
                // The base is the top-level class, so a member of a nested type, or a type nested
                // more than one level deep, is looked up through the elements of its enclosing
                // nested types.
                String nest = "";
                // For a member of nested class p.A.B, c starts at p.A.B, whose container p.A is
                // non-null, so nest becomes "jd:class[@name='p.A.B']/"; the loop stops at p.A. For
                // a member of p.A itself the loop does not run and nest stays empty.
                for (ClassDoc c = (doc instanceof ProgramElementDoc) ? ((ProgramElementDoc) doc).containingClass() : null;
                    c != null && c.containingClass() != null; c = c.containingClass()) {
                    nest = (c.isClass() ? XMLDoc.JAVADOC_CLASS : XMLDoc.JAVADOC_INTERFACE)
                        + "[@" + XMLDoc.ATTR_NAME + "='" + c.qualifiedName() + "']/" + nest;
                }
                if (doc.isField()) {
                    ret =
                        nest
                            + XMLDoc.JAVADOC_FIELD
                            + "[@"
                            + XMLDoc.ATTR_NAME
                            + "='"
                            + doc.name()
                            + "']";
                    return test(ret);
                } else if (doc.isConstructor()) {
                    ret =
                        nest
                            + XMLDoc.JAVADOC_CONSTRUCTOR
                            + "[@"
                            + XMLDoc.ATTR_NAME
                            + "='"
                            + doc.name()
                            + "'";
                    // The param value must equal the string XMLDoc wrote: each parameter's type
                    // string joined by single spaces. For example, two parameters typed A and B
                    // give " and @param='A B'".
                    if (((ExecutableMemberDoc) doc).parameters().length > 0) {
                        ret +=
                            " and @"
                                + XMLDoc.ATTR_PARAM
                                +"='"
                                + getParam((ExecutableMemberDoc) doc)
                                + "'";
                    } else {
                        // XMLDoc omits the param attribute for a no-argument member, so
                        // not(@param) picks that overload over ones that take arguments.
                        ret += " and not(@" + XMLDoc.ATTR_PARAM + ")";
                    }
                    ret += "]";
                    return test(ret);
                } else if (doc.isMethod()) {
                    ret =
                        nest
                            + XMLDoc.JAVADOC_METHOD
                            + "[@"
                            + XMLDoc.ATTR_NAME
                            + "='"
                            + doc.name()
                            + "'";
                    if (((ExecutableMemberDoc) doc).parameters().length > 0) {
                        ret +=
                            " and @"
                                + XMLDoc.ATTR_PARAM
                                + "='"
                                + getParam((ExecutableMemberDoc) doc)
                                + "'";
                    } else {
                        ret += " and not(@" + XMLDoc.ATTR_PARAM + ")";
                    }
                    ret += "]";
                    return test(ret);
                } else if (doc.isClass()) {
                    // A nested class is found by its qualified name, and its comment is its
                    // jd:desc child. A nested interface fits none of these branches and ends with
                    // null.
                    ret =
                        nest
                            + XMLDoc.JAVADOC_CLASS
                            + "[@"
                            + XMLDoc.ATTR_NAME
                            + "='"
                            + ((ClassDoc) doc).qualifiedName()
                            + "']/"
                            + XMLDoc.JAVADOC_DESCRIPTION;
                    return test(ret);
                }
            }
        }
        return null;
    }

    /**
     * 与えられたXPath構文が有効であるかどうかを判定します。
     * @param xpath
     * @return  有効な場合は引数xpath、無効な場合は null
     */
    private String test(String xpath) {
        // DocFile.text throws both for a missing node and for a node without text, so a member
        // written with an empty comment also yields null.
        try {
            docfile.text(xpath);
            return xpath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 引数の型から文字列のパラメータを生成します。
     *
     * @param doc ConstructorDoc ｜ MethodDoc
     * @return 文字列のパラメータ
     * @see com.sun.javadoc.ConstructorDoc
     * @see com.sun.javadoc.MethodDoc
     */
    private String getParam(ExecutableMemberDoc doc) {
        // This mirrors XMLDoc.setParamAttr, so the two must be kept in step or constructor and
        // method lookups stop matching.
        Parameter[] params = doc.parameters();
        String str = "";
        for (int i = 0; i < params.length; i++) {
            str += params[i].type() + " ";
        }
        return str.trim();
    }
}
