/*
 * Abstract compiler for a stream's record definition, with a factory that picks the concrete
 * compiler from a numeric stream type. It supports two paths: compile walks a DOM element, while
 * startElement, endElement and getFieldDefinition build the same result from SAX-style events. A
 * compiler created with a parent ComponentCompiler borrows that parent's logger and error handler
 * and reports its project, flow and component names; one created without a parent returns null for
 * all three.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * 各ストリームのレコード定義をコンパイルするクラスです。
 */

public abstract class FieldCompiler extends CompilerBase {

    /**
     * Stays null for compilers built by the element-based factory, which is why the name getters
     * check it.
     */
    private ComponentCompiler _parent = null;

    protected FieldCompiler() {
        this(null);
    }

    /**
     * 引数でパラメータを受け取るコンストラクタ
     * ログやエラーハンドラを受け取る
     */
 
    protected FieldCompiler(ComponentCompiler parent) {
        _parent = parent;
        // Without a parent the logger and error handler keep whatever CompilerBase sets up itself.
        if (parent != null) {
            log = parent.getLogger();
            setErrorHandler (parent.getErrorHandler());
        }
    }

    @Override
    public String getProjectName() {
	    return _parent == null ? null : _parent.getProjectName();
    }

    @Override
    public String getFlowName() {
	    return _parent == null ? null : _parent.getFlowName();
    }

    @Override
    public String getComponentName() {
	    return _parent == null ? null : _parent.getComponentName();
    }

    /**
	 * FieldCompilerのインスタンスを生成して返す。
	 *
	 * @param streamType ストリームの種類
	 * @return FieldCompiler
	 */
	public static FieldCompiler getInstance(ComponentCompiler parent, int streamType) throws CompileException{
        // Codes 8, 16 and 32 share one compiler that is told the exact code; 1, 2, 4 and 128 are
        // recognised by StreamType.toString but raise a different error from unknown codes, which
        // are reported by their number.
        switch(streamType){
		case 8:
		case 16:
		case 32:	
			return new FieldCompilerDefault(parent, streamType);
		case 64:	
			return new FieldCompilerFixedString(parent);
		case 256:		
			return new FieldCompilerXML(parent);
		case 512:
			return new FieldCompilerJSON(parent);
		case 1:
		case 2:
		case 4:
		case 128:
			throw new CompileException(2036, StreamType.toString(streamType));
		default:
			throw new CompileException(2032, Integer.toString(streamType));
		}
    }

    /**
     * 引数elFieldDefのStreamTypeによって、FieldCompilerのインスタンスを
     * 生成して返す。
     *
     * @param elFieldDef FieldDefinitonコンポーネントのルート要素
     * @return FieldCompiler
     */

    public static FieldCompiler getInstance(Element elFieldDef)
    throws CompileException {

        // The stream type comes from the "format" attribute of the element enclosing the field
        // definition, so elFieldDef must have an element parent. Compilers made here have no
        // parent ComponentCompiler.
        Element elStream =
            (Element)elFieldDef.getParentNode();
        int streamType = 
            StreamType.strToType(elStream.getAttribute("format"));

        switch (streamType) {
          case 8:
          case 16:
          case 32:        
                return new FieldCompilerDefault(streamType);
          case 64:      
                return new FieldCompilerFixedString();
          case 256:              
                return new FieldCompilerXML();
		  case 512:              
                return new FieldCompilerJSON();
          case 1:
          case 2:
          case 4:
          case 128:
		    throw new CompileException(2036, StreamType.toString(streamType));
          default:
		    throw new CompileException(2032, Integer.toString(streamType));
        }
    }


    /**
     * elFieldDefをコンパイルする。
     * 正しくコンパイルされた場合は、FieldDefinitonを返す。
     * 正しくないときは、例外を発行する。
     *
     * @param  elFieldDef FieldDefinitonコンポーネントのルート要素
     * @return FieldDefinition
     */

    public abstract FieldDefinition compile(Element elFieldDef)
    throws CompileException;

    /**
     * 指定されたフィールドタイプが当該クラスでサポートしているかどうか
     * 判定する。
     *
     * @param  type FieldTypeで定義されたフィールドタイプ
     * @return boolean サポートしているときはtrue
     */

    protected abstract boolean isSupportField(FieldType type);

    /**
	 * startElement()はcompile()と同等のことを行う イベント駆動型のコンパイルです。
	 */
    public abstract void startElement(String nsuri, String localName,
                                      String qname, Attributes atts);
    /**
	 * 処理は積極的には行わず終了処理を行う際に必要な処理を記述します。
	 */
    public abstract void endElement(String nsuri, String localName, String qname);

    /**
	 * startElement()、endElement()で定義したFieldDefinition を返す。
	 */
    public abstract FieldDefinition getFieldDefinition();
}
