/*
 * Runs as a javadoc doclet that writes every class's raw comments into a single XML file. javadoc
 * first uses optionLength and validOptions to check -output and -docencoding, then calls start,
 * which builds the whole DOM in memory and writes it only at the end. outputClass emits one
 * element per class or interface and recurses into nested types, numbering children in the seq
 * attribute. Newline text nodes are appended after each element so the output is line-broken.
 * ReadXMLDoc later reads this file back by XPath, so element names, the name and param attributes,
 * and the parameter string format are shared with that reader.
 */
package com.pelvonia.tools.doclets.xml;

import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;
import com.pelvonia.tools.doclets.DocletAbortException;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.DocErrorReporter;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.RootDoc;

import java.io.IOException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * コードの情報を抽出して、XMLに出力するためのクラスです。<br>
 * コマンドラインにて以下のように起動して実行します。<br>
 * <p>
 * javadoc com.XXX.Main -doclet com.pelvonia.tools.doclets.xml.XMLDoc
 * -output 出力ファイル名 -docencoding エンコーディング
 * </p>
 * <p>
 * XMLdoclet は、javadoc を使って抽出したソースコードの情報をXMLに出力します。
 * 出力ファイルのエンコードは、docencoding オプションの指定があれば、
 * それに従います。
 * </p>
 * <br>
 * <p>
 * 次に示す出力例のようなXMLの形式で出力します。
 * </p>
 * <br>
 * <pre>
 * &lt;jd:JavaDoc xmlns:jd="http://doclets.example/JavaDoc"&gt;
 * &lt;jd:class name="クラス名" seq="1"&gt;
 * &lt;jd:desc&gt;
 * クラス|インタフェースのコメント
 * &lt;/jd:desc&gt;
 * &lt;jd:field name="メンバ変数名" seq="1"&gt;
 * フィールドのコメント
 * &lt;/jd:field&gt;
 * &lt;jd:constructor name="コンストラクタ名" param="引数の型名 引数の型名" seq="2"&gt;
 * コンストラクタのコメント
 * &lt;/jd:constructor&gt;
 * &lt;jd:method name="メソッド名" param="引数の型名 引数の型名" seq="3"&gt;
 * メソッドのコメント
 * &lt;/jd:method&gt;
 * &lt;jd:class name="ネストしたクラス名" seq="4"&gt;
 * &lt;jd:desc&gt;
 * クラス|インタフェースのコメント
 * &lt;/jd:desc&gt;
 * &lt;/jd:class&gt;
 * &lt;/jd:class&gt;
 * &lt;/jd:JavaDoc&gt;
 * </pre>
 * <p>
 * クラス内の jd:field, jd:constructor, jd:method, 入れ子の jd:class(jd:interface) には
 * この順に @seq が採番されます。(jd:desc は採番されません。)
 * </p>
 * <p>
 * コメントに '&lt;' が含まれる場合は CDATA セクションとして、
 * それ以外の場合はテキストとして出力されます。
 * </p>
 *
 */
public class XMLDoc {

    /**
     * XMLの名前空間URIを表します。
     */
    public static final String JAVADOC_NSURI =
        "http://doclets.example/JavaDoc";
    /**
     * XMLのXmlns属性を表します。
     */
    public static final String JAVADOC_XMLNS = "xmlns:jd";
    /**
     * jd:JavaDocをXMLのタグにて使用されます。
     */
    public static final String JAVADOC_ROOT = "jd:JavaDoc";
    /**
     * 通常のクラスを表す際にXMLタグにて使用されます。
     */
    public static final String JAVADOC_CLASS = "jd:class";
    /**
     * インターフェースを表す際にXMLタグにて使用されます。
     */
    public static final String JAVADOC_INTERFACE = "jd:interface";
    /**
     * javaDocでComment本文であるTextをXMLタグにて使用されます。
     */
    public static final String JAVADOC_DESCRIPTION = "jd:desc";
    /**
     * class、interfaceのフィールドを表す際にXMLタグにて使用されます。
     */
    public static final String JAVADOC_FIELD = "jd:field";
    /**
     * class、interfaceのコンストラクターを表す際にXMLタグにて使用されます。
     */
    public static final String JAVADOC_CONSTRUCTOR = "jd:constructor";
    /**
     * class、interfaceのメソッドを表す際にXMLタグにて使用されます。
     */
    public static final String JAVADOC_METHOD = "jd:method";
    /**
     * メンバー（class,interface,field,constructor,method)に
     * 出力順に採番された番号を表す属性名です。
     */
    public static final String ATTR_SEQ = "seq";
    /**
     * 属性名「名前」を表します。
     */
    public static final String ATTR_NAME = "name";
    /**
     * コンストラクタ、メソッドの引数の型名を表す属性名です。
     */
    public static final String ATTR_PARAM = "param";

    /**
     * javadocから呼び出されるメインの処理です。
     * @param root
     * @return 正常終了の場合は、true エラーの場合は false で復帰します。
     * @throws IOException
     */
    public static boolean start(RootDoc root) throws IOException {
        // A DocletAbortException is returned as false; the error itself has already been reported
        // through the root before it is thrown.
        try {
            XMLDoc xmldoc = new XMLDoc(root);
            xmldoc.startGeneration();
        } catch (DocletAbortException exc) {
            return false;
        }
        return true;
    }

    /**
     * javadoc から呼び出される メソッドです。<br>
     * com.sun.javadoc.Doclet.optionLength()にのっとった処理を行います。<br>
     * -output と -docencoding は引数を1つ取るため 2 を返します。<br>
     * 定義外のオプションが入力された場合は 0 を返します。<br>
     *
     * @param option
     * @return オプションlength 定義外のオプションが渡された場合は0
     */
    public static int optionLength(String option) {
        // The count of 2 covers the option plus its value, which is what lets getOutput and
        // getEncoding read opt[1].
        if (option.equals("-output") || option.equals("-docencoding")) {
            return 2;
        }
        return 0;
    }

    /**
     * javadoc から呼び出される メソッドです。<br>
     * com.sun.javadoc.Doclet.validOptions() にのっとった処理を行います。<br>
     * -output オプションは必須で、1つだけ指定できます。
     * @param options
     * @param reporter
     * @return true:OK.
     */
    public static boolean validOptions(
        String options[][],
        DocErrorReporter reporter) {
        // Only -output is counted, since -docencoding is optional and may be absent.
        boolean foundTagOption = false;
        for (int i = 0; i < options.length; i++) {
            String[] opt = options[i];
            if (opt[0].equals("-output")) {
                if (foundTagOption) {
                    reporter.printError("Only one -output option allowed.");
                    return false;
                } else {
                    foundTagOption = true;
                }
            }
        }
        // Both a missing and a repeated -output make javadoc stop before start is called.
        if (!foundTagOption) {
            reporter.printError(
                "Usage: javadoc -output filename -doclet com.pelvonia.tools.doclets.XMLDoc ...");
        }
        return foundTagOption;
    }

    /**
     * The javadoc root supplies both the classes to convert and the command-line options.
     */
    private RootDoc _root;
    private Document _doc;

    /**
     * コンストラクタ
     * @param root 通常のjavadoc 型
     */
    private XMLDoc(RootDoc root) {
        _root = root;
        // The document is created with the jd namespace, and the xmlns:jd declaration is then set
        // as an explicit attribute on the root element.
        _doc =
            new DOMImplementationImpl().createDocument(
                JAVADOC_NSURI,
                JAVADOC_ROOT,
                null);
        Element el = _doc.getDocumentElement();
        el.setAttribute(JAVADOC_XMLNS, JAVADOC_NSURI);
        // The leading newline puts the first class element on its own line in the output.
        el.appendChild(_doc.createTextNode("\n"));
    }

    /**
    * javadocに指定されたoutputの名前を取得してきます。
    * @return outputのファイル名
    */
    private String getOutput() {
        // Returns the first -output value; validOptions has already ensured that exactly one
        // exists.
        String options[][] = _root.options();
        for (int i = 0; i < options.length; i++) {
            String[] opt = options[i];
            if (opt[0].equals("-output")) {
                return opt[1];
            }
        }
        return null;
    }

    /**
     * javadocで指定された encodingを取得します。
     * @return encodingのタイプ引数
     */
    private String getEncoding() {
        // Null means no -docencoding was given, and the stream keeps its own default encoding.
        String options[][] = _root.options();
        for (int i = 0; i < options.length; i++) {
            String[] opt = options[i];
            if (opt[0].equals("-docencoding")) {
                return opt[1];
            }
        }
        return null;
    }

    /**
     * すべてのクラスをXMLに変換し、-output で指定されたファイルに出力します。
     *
     * @throws DocletAbortException
     */
    private void startGeneration() throws DocletAbortException {
        // Top-level classes are numbered 1, 2, 3 and so on in the order the root lists them, and
        // the full tree is built before any file is opened.
        ClassDoc classes[] = _root.classes();
        for (int i = 0; i < classes.length; i++) {
            outputClass(_doc.getDocumentElement(), classes[i], i + 1);
        }
        String filename = getOutput();
        try {
            OutputStreamByFile stream = new OutputStreamByFile(filename);
            String encoding = getEncoding();
            // An unsupported encoding aborts before anything is written, after reporting the
            // encoding name.
            if (encoding != null && !stream.setEncoding(encoding)) {
                _root.printError(encoding + " is not supported");
                throw new DocletAbortException();
            }
            XMLWriter writer = new XMLWriter(stream);
            writer.write(_doc);
            stream.close();
        } catch (IOException e) {
            // Any IOException, whether from opening, writing or closing, is reported as an open
            // failure and turned into an abort.
            _root.printError(filename + " can not open");
            throw new DocletAbortException();
        }
    }

    private void setParamAttr(Element el, ExecutableMemberDoc doc) {
        // No parameters means no param attribute; otherwise the type strings are joined by spaces,
        // e.g. two parameters typed A and B give "A B". ReadXMLDoc.getParam rebuilds the same
        // string to match it.
        Parameter[] params = doc.parameters();
        if (params.length > 0) {
            String str = "";
            for (int i = 0; i < params.length; i++) {
                str += params[i].type() + " ";
            }
            el.setAttribute("param", str.trim());
        }
    }

    private void addComment(Element el, String comment) {
        // A null or empty comment leaves the element without any text child, and ReadXMLDoc then
        // treats that member as having no XML comment.
        if (comment == null || comment.length() == 0) {
            return;
        }
        // A comment containing '<', such as one with HTML tags, goes into a CDATA section so the
        // markup is kept as literal text rather than parsed as elements.
        if (comment.indexOf('<') > -1) {
            CDATASection child = _doc.createCDATASection(comment);
            el.appendChild(child);
        } else {
            ((ElementImpl) el).setText(comment);
        }
    }

    /**
     * クラスからXMLのClassエレメントを構成し、親エレメントに追加します。<br>
     * フィールド、コンストラクタ、メソッドはエレメントとして、
     * 入れ子クラスは再帰的に子エレメントとして追加されます。
     *
     * @param parent 操作するDOMの親エレメントです。<br>
     * @param clazz 出力するクラス
     * @param classnum seq属性に設定する番号
     */
    private void outputClass(Element parent, ClassDoc clazz, int classnum) {
        Element el;

        // Anything that is not a class, interfaces included, is written as jd:interface.
        if (clazz.isClass())
            el = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_CLASS);
        else
            el = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_INTERFACE);
        el.setAttribute(ATTR_NAME, clazz.qualifiedName());
        // seq comes from the caller, which is the top-level index for outer classes and the
        // parent's running member counter for nested ones.
        el.setAttribute(ATTR_SEQ, Integer.toString(classnum));
        parent.appendChild(el);
        // The newline after the element is added to the parent, and the newline inside the element
        // starts the child list on a fresh line.
        parent.appendChild(_doc.createTextNode("\n"));
        el.appendChild(_doc.createTextNode("\n"));

        //クラスのコメントは jd:desc エレメントとして出力する
        String comment = clazz.getRawCommentText();
        // The jd:desc element is always written, even when empty, and it takes no seq number.
        Element child = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_DESCRIPTION);
        addComment(child, comment);
        el.appendChild(child);
        el.appendChild(_doc.createTextNode("\n"));

        // Fields, constructors, methods and nested types share one counter. For example, 2 fields,
        // 1 constructor, 3 methods and 1 nested class get seq 1–2, 3, 4–6 and 7.
        int membernum = 1;

        FieldDoc fields[] = clazz.fields();
        for (int j = 0; j < fields.length; j++) {
            comment = fields[j].getRawCommentText();
            child = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_FIELD);
            child.setAttribute(ATTR_NAME, fields[j].name());
            child.setAttribute(ATTR_SEQ, Integer.toString(membernum++));
            addComment(child, comment);
            el.appendChild(child);
            el.appendChild(_doc.createTextNode("\n"));
        }

        // Constructor and method elements both carry name and param, which is what lets ReadXMLDoc
        // tell overloads apart.
        ConstructorDoc constructors[] = clazz.constructors();
        for (int j = 0; j < constructors.length; j++) {
            comment = constructors[j].getRawCommentText();
            child = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_CONSTRUCTOR);
            child.setAttribute(ATTR_NAME, constructors[j].name());
            child.setAttribute(ATTR_SEQ, Integer.toString(membernum++));
            addComment(child, comment);
            setParamAttr(child, constructors[j]);
            el.appendChild(child);
            el.appendChild(_doc.createTextNode("\n"));
        }

        MethodDoc methods[] = clazz.methods();
        for (int j = 0; j < methods.length; j++) {
            comment = methods[j].getRawCommentText();
            child = _doc.createElementNS(JAVADOC_NSURI, JAVADOC_METHOD);
            child.setAttribute(ATTR_NAME, methods[j].name());
            child.setAttribute(ATTR_SEQ, Integer.toString(membernum++));
            addComment(child, comment);
            setParamAttr(child, methods[j]);
            el.appendChild(child);
            el.appendChild(_doc.createTextNode("\n"));
        }

        // Nested types recurse with this element as parent and take the next seq values after the
        // methods.
        ClassDoc classes[] = clazz.innerClasses();
        for (int j = 0; j < classes.length; j++) {
            outputClass(el, classes[j], membernum++);
        }
    }

}
