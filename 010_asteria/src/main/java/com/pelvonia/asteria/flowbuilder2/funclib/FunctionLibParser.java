/*
 * Builds a FunctionLib from a function library XML document. It reads the root's name and id, then
 * hands each Function element to its own CompositeFunctionParser. Problems are raised through
 * processError, and parsing continues after every problem except an empty library name, which
 * throws. The listeners attached to this parser are copied to each function parser, so
 * function-level messages reach the same listeners.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderParser;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionLibParser extends BinderParser
        implements FlowConstants, MapperConstants {

    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public FunctionLibParser() {
        super("http://www.pelvonia.com/asteria/flowengine");
    }


    public FunctionLibParser(ParserListener l) {
        this();
        addParserListener(l);
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////

    public FunctionLib parse(File f) throws IOException, ParseException {
        try {
            // The library's file name is the canonical path with backslashes turned into forward
            // slashes, so Windows paths are stored in the same form as others.
            String filepath = f.getCanonicalPath();
            filepath = filepath.replace('\\', '/');
            FunctionLib ret = parse(DOMUtil.newInstance().parse(f), filepath);
            return ret;
        } catch (ProcessorException e) {
            // XML processor failures are rewrapped as ParseException, so callers only handle one
            // error type.
            throw new ParseException(e);
        }
    }

    public FunctionLib parse(Document doc, String filename) throws ParseException {
        Element root = doc.getDocumentElement();

        //
        // Name
        //
        String name = root.getAttribute("name");
        // An invalid but non-empty name is reported as error 2000 and loading continues with that
        // name. Only an empty or absent name, which DOM getAttribute returns as "", throws.
        if (!FunctionLib.isValidFunctionLibName(name)) {
            //
            // Warning
            //
            ParseException e = processError(2000,
                                            UI.LABEL_FUNCTIONLIB, name);
            //
            // name間違っても本体に大きな影響ないのでエラー落として読み込み続行させる(ためのflag)
            //
            if (name.length() == 0) {
                throw e;
            }
        }

        //
        // ID
        //
        String id = root.getAttribute("id");
        // A missing id gets a freshly generated UUID, so every loaded library has an id.
        if (id.length() == 0) {
            id = new UUID().toString();
        }

        //
        // Root Processing
        //
        FunctionLib ret = new FunctionLib(name, filename, id);
        processRoot(root, ret);

        //
        // 未定義のfunction確認
        //
        if (ret.getFunctionCount() == 0) {
            // A library with no functions is reported with 2269 but is still returned.
            processError(2269);
        }

        return ret;
    }


    @Override
    protected void processOtherElement(Element el, Binder binder) {
        FunctionLib ret = (FunctionLib) binder;
        // Function elements are handled here, and every other element goes back to the base
        // parser.
        if (isTarget(el, "Function")) {
            processFunction(el, ret);
        } else {
            super.processOtherElement(el, ret);
        }
    }


    private void processFunction(Element el, FunctionLib lib) {
        String name = el.getAttribute("name");

        //
        // nameチェック
        //
        if (!CompositeFunction.isValidFunctionName(name)) {
            // A function with an invalid name is skipped entirely after error 2000.
            processError(2000, UI.LABEL_FUNCTION, name);
            return;
        }

        //
        // 重複チェック
        //
        if (lib.existsFunction(name)) {
            // Only the first function with a given name is kept. Any later function with the same
            // name is reported with 2005 and dropped.
            processError(2005, name);
            // 複数関数エントリがある場合は１つ目のみを表示
            return;
        }

        //
        // ID
        //
        String id = el.getAttribute("id");
        if (id == null || id.length() == 0) {
            id = new UUID().toString();
        }

        try {
            CompositeFunction func = new CompositeFunction(lib, id, name);
            CompositeFunctionParser fp = new CompositeFunctionParser(func, lib);
            // Copying the listeners makes the function parser's errors go to the same listeners as
            // this parser's.
            copyParserListeners(fp);
            fp.parse(el);
            // A function is added only after its whole element parses. A ParseException leaves it
            // out and is reported as 2007, so one bad function does not stop the rest of the
            // library from loading.
            lib.addFunction(func);
        } catch (ParseException e) {
            processError(2007, UI.LABEL_FUNCTION, name);
        }
    }
}
