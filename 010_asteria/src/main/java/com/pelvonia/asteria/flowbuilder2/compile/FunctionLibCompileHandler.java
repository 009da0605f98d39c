/*
 * Turns the compile result of a function library into messages tied to its parts. A FunctionLib
 * element posts a header. A CompositeFunction element looks up that function in the library,
 * stores OK or NG as its compile status and posts the outcome. A Function element looks up that
 * mapping inside the current composite. The indent grows with each level, and warnings, errors and
 * fatals from the base class are posted with the library, composite and mapping current at that
 * moment.
 */
package com.pelvonia.asteria.flowbuilder2.compile;

import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.message.ObjectRelatedMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FunctionLibCompileHandler extends CompileResultHandler {

  private static final String E_FUNCTIONLIB		= "FunctionLib";
  private static final String E_COMPOSITE_FUNCTION	= "CompositeFunction";
  private static final String E_FUNCTION		= "Function";

  /**
   * _cf and _func hold the composite and the mapping being read, so that later messages can point
   * at them.
   */
  private FunctionLib		_lib;
  private CompositeFunction	_cf;
  private Function		_func;

  public FunctionLibCompileHandler(FunctionLib lib) {
    super(System.currentTimeMillis());

    _lib = lib;
  }

  // SAXの構文解析
  public void startElement(
      String namespaceURI,
      String localName,
      String qName,
      Attributes atts
  ) throws SAXException {

    if (E_FUNCTIONLIB.equals(localName)) {
      postMessage(new Message("Compiling FunctionLib: " + _lib.getName()));
      setIndent(1);

    } else if (E_COMPOSITE_FUNCTION.equals(localName)) {
      String fname = atts.getValue(A_NAME);
      _cf = _lib.getFunction(fname);

      String state = atts.getValue(A_STATE);
      // A missing state counts as a failure. The message type is 1 for OK and 3 otherwise, the
      // same value used for errors.
      if (state == null) state = "NG";
      if (_cf != null) _cf.getFunctionContext().setCompileStatus(state.equals("OK") ? CompileStatus.COMPILE_OK : CompileStatus.COMPILE_NG);

      Message msg = new ObjectRelatedMessage(
        "  Function: " + fname + " ... " + state,
        _lib, _cf, null,
        state.equals("OK") ? 1 : 3
      );
      postMessage(msg);

      setIndent(2);

    } else if (E_FUNCTION.equals(localName)) {
      String fname = atts.getValue(A_NAME);
      // Without a current composite the mapping cannot be found, so the message carries null for
      // it.
      _func = (_cf != null) ? (Function)_cf.getObject(fname) : null;

      postMessage(new ObjectRelatedMessage(
        "    Mapping: " + fname + " ...",
        _lib, _cf, _func
      ));
      setIndent(3);

    } else {
      super.startElement(namespaceURI, localName, qName, atts);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (E_COMPOSITE_FUNCTION.equals(localName)) {
      _cf = null;

    } if (E_FUNCTION.equals(localName)) {
      _func = null;

    } else {
      super.endElement(namespaceURI, localName, qName);
    }
  }

  protected void onWarning(String msg, String[] params) {
    doPostMessage(msg, params, 2);
  }

  protected void onError(String msg, String[] params) {
    doPostMessage(msg, params, 3);
  }

  protected void onFatal(String msg, String[] params) {
    doPostMessage(msg, params, 3);
  }

  /**
   * Warnings pass type 2, and both errors and fatals pass type 3.
   */
  private void doPostMessage(String msg, String[] params, int type) {
    ObjectRelatedMessage message =
      new ObjectRelatedMessage(msg, _lib, _cf, _func, type);
    message.setParams(params);
    postMessage(message);
  }
}
