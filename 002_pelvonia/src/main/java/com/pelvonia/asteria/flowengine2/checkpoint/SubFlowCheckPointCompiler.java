/*
 * Finds whether the named flow in a project definition document has checkpoint start enabled on
 * its Start component. The document is either loaded from the engine's project manager or supplied
 * directly, then passed through a FlowConverter when one is available for it. The search walks
 * only direct element children at each level: Project root, then Flow by name, then Component of
 * type Start, then Property named BeginCheckPoint. A missing document, empty target, unknown flow
 * or absent property yields false; a root that is not Project throws.
 */
package com.pelvonia.asteria.flowengine2.checkpoint;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.CompilerBase;
import com.pelvonia.asteria.flowengine2.compile.FlowConverter;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * プロジェクト（定義ドキュメント）から指定されたフローを探し、
 * そのStartコンポーネントでBeginCheckPointが有効になっているかを抽出する
 */
public class SubFlowCheckPointCompiler extends CompilerBase {
    /**
     * The type and property names are matched case-sensitively; only the property value is
     * lowercased before comparison.
     */
    private static final String COMPONENT_TYPE = "Start";
    private static final String PROPERTY_NAME = "BeginCheckPoint";
    private static final String PROPERTY_VALUE  = "true";


    public SubFlowCheckPointCompiler() {
        super();
        log = new Logger("com.pelvonia.asteria.flow.FlowCompiler",
                          CompileInfo.getInstance());
    }

    /**
     * ProjectIdで指定されたプロジェクトドキュメントを取得して調べる
     * @param id     コンパイル対象のProjectId
     * @param target コンパイル対象のフロー名
     * @return true: BeginCheckPointが有効
     * @exception CompileException コンパイル時の失敗理由
     */
    public boolean compile( ProjectId id, String target )
                            throws CompileException {

        ProjectManager pm = FlowEngine.getProjectManager();
        Document doc = pm.getProjectDocument(id);

        // A null document returned for the id falls through to the overload, which treats it as
        // checkpoint disabled rather than failing.
        return compile( doc, target );
    }

    /**
     * @param doc コンパイル対象のプロジェクトドキュメント
     * @param target コンパイル対象のフロー名
     * @return 指定フローのStartコンポーネントがチェックポイントを有効にしているかの設定
     * @exception CompileException コンパイル時の失敗理由
     */
    public boolean compile( Document doc, String target )
                            throws CompileException {
        // フロー名が設定されていない場合は処理続行不可
        if( ( target == null ) || ( 0 == target.length() ) ) {
            return false;
        }
        // ドキュメントがnullの場合は、チェックポイント無効とみなして返す。
        if( doc == null ) {
            return false;
        }

        //ドキュメントコンバータのインスタンス生成を試みる
        FlowConverter converter = FlowConverter.getInstance( doc );

        //使用可能であれば変換を行う
        if( converter != null ) {
            // Conversion runs before the root check, so the Project check and the later search
            // apply to the converted document.
            doc = converter.convert( doc );
        }

        Element el = doc.getDocumentElement();
        if( ! isFlowNode(el, "Project") ) {
           // This is the only failure path here; error code 2001 carries the offending root
           // element's qualified name.
           throw new CompileException( 2001,
                                       new QName( el ) );
        }

        // The first Flow child whose name matches wins, so any later Flow with the same name is
        // never examined.
        el = getFlowElement( el, target );
        if( el == null ) return false;

        return processFlow( el, target );
    }

    private Element getFlowElement( Element el, String target ) {
        for( Node n = el.getFirstChild() ;
             n != null ;
             n = n.getNextSibling() ) {

            // 要素ノードのみ対象
            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
            el  = (Element)n;

            if( isFlowNode( el, "Flow" ) ) {

                // flowタグ要素の名前を比較
                String projectName = el.getAttribute( "name" );

                // DOM getAttribute returns an empty string for a missing attribute, and the empty
                // target was already rejected, so unnamed flows never match.
                if( ( projectName != null ) &&
                    projectName.equals( target ) ) return el;
            }
        }
        return null;
    }

    private boolean processFlow( Element el, String target ) {
        for( Node n = el.getFirstChild() ;
             n != null ;
             n = n.getNextSibling() ) {

            // 要素ノードのみ対象
            if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
            el  = (Element)n;

            if( isFlowNode( el, "Component" ) ) {
                // Any one enabled Start component is enough; the scan stops at the first one found
                // and ignores the rest.
                if( processComponent( el, target ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean processComponent( Element el, String target ) {
        String att = el.getAttribute( "type" );

        // A component without a type attribute gives an empty string here, so it is simply
        // skipped.
        if( att.equals( COMPONENT_TYPE ) ) {
            for( Node n = el.getFirstChild() ;
                 n != null ;
                 n = n.getNextSibling() ) {

                // 要素ノードのみ対象
                if( n.getNodeType() != Node.ELEMENT_NODE ) continue;
                el  = (Element)n;

                if( isFlowNode( el, "Property" ) ) {
                    if( processProperty( el ) ) return true;
                }
            }
        }

        return false;
    }

    private boolean processProperty( Element el ) {

        String name  = el.getAttribute( "name" );

        if( PROPERTY_NAME.equals( name ) ) {
            String value  = DOMUtil.getChildText( el );
            // The text is lowercased first, so "TRUE" or "True" enables checkpointing, while "yes"
            // or "1" does not.
            if( PROPERTY_VALUE.equals( value.toLowerCase() ) ) {
                return true;
            }
        }
        return false;
    }
}
