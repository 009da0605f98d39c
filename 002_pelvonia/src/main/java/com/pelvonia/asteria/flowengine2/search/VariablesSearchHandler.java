/*
 * Finds where an external variable, given by its definition file path and field id, is used in
 * flow files. As a break condition it reads each file's External declarations. When the External
 * whose filepath equals the given name holds a Field with that id, it adds an "EV/group/name"
 * pattern and an ExvarFilter to the running XGrep. As target handler it chooses which elements and
 * attributes XGrep searches, and state reset at each root element lets one instance serve every
 * file of a scan.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.xgrep.BreakCondition;
import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.TargetHandler;
import com.pelvonia.xgrep.XGrep;

import org.xml.sax.Attributes;

/**
 *
 * <p>Title: VariablesSearchHandler</p>
 *
 */
public class VariablesSearchHandler extends BreakCondition implements TargetHandler {

    /** ルートタグからのtargetElement */
    private boolean _bTarget=false;

    /** 検索に使うXGrep */
    private XGrep _grep;

    /** ファイル */
    private String _filename;
    /** ID */
    private String _varid;
    /** グループ名 */
    private String _varGroupName=null;
    /** 変数名 */
    private String _varname=null;

    /**
     * コンストラクタ
     * @param g XGrep
     * @param filename ファイル名
     * @param varid ID
     */
    public VariablesSearchHandler(XGrep g, String filename, String varid) {
        // The XGrep is kept so that patterns and filters can be added to it during the scan it
        // drives.
        super();
        _grep=g;
        _filename=filename;
        _varid=varid;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.BreakCondition#onStartElement(com.pelvonia.xgrep.PathInfo, org.xml.sax.Attributes)
     */
    @Override
    public boolean onStartElement(PathInfo path, Attributes atts) {
        // Depth 1 is a file's root element, so the previous file's state is cleared here.
        if (path.getElementCount()==1) {
            _bTarget=false;
            _varGroupName=null;
            _varname=null;
        }

        //ルートタグからのtargetElementのときはスキップする
        if (_bTarget) return false;

        ElementInfo el=path.getLastElement();
        String nsuri=el.getNamespaceURI();
        String name=el.getLocalName();

        // Only flowengine-namespace elements take part; a Flow element returns true and every
        // other element returns false.
        if (!"http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) return false;

        if (SearchEngine.E_FLOW.equals(name)) return true;
        else if (SearchEngine.E_EXTERNAL.equals(name)) {
            String filePath=atts.getValue(SearchEngine.A_FILEPATH);
            // The group name holds only after an External whose filepath matches; a non-matching
            // External clears it.
            if (filePath.equals(_filename)) {
                _varGroupName=atts.getValue(SearchEngine.A_NAME);
            } else {
                _varGroupName=null;
            }
        } else if (path.getElementCount()==4 &&
                   _varGroupName != null &&
                   SearchEngine.E_FIELD.equals(name) &&
                   SearchEngine.E_EXTERNAL.equals(path.getElement(1).getLocalName()) &&
                   _varid.equals(atts.getValue(SearchEngine.A_ID))
        ) {
            // This is a depth-4 Field under an External at path position 1 that carries the wanted
            // id. For group "G" and field name "count" the added pattern is EV/G/count, and
            // _bTarget then skips the rest of this file's elements.
            _bTarget=true;
            _varname=atts.getValue(SearchEngine.A_NAME);
            StringBuilder buf=new StringBuilder(128);
            buf.append("EV/").append(_varGroupName).append('/').append(_varname);
            _grep.addPattern(buf.toString());
            _grep.addFilter(new ExvarFilter(_varGroupName, _varname));
        }

        return false;
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetElement(com.pelvonia.xgrep.PathInfo, org.xml.sax.Attributes)
     */
    @Override
    public int isTargetElement(PathInfo path, Attributes atts) {
        ElementInfo el=path.getLastElement();
        String nsuri=el.getNamespaceURI();
        String elname=el.getLocalName();

        // Returns follow XGrep's codes: 1 searches the element, 2 searches below it, and 3 leaves
        // it undefined. Properties at depth 3 or less are excluded, and flowbuilder-namespace
        // properties are only searched below.
        if (SearchEngine.E_PROPERTY.equals(elname)) {
            if (path.getElementCount()<=3) {    //3階層以下のプロパティは対象外
                return 3;   //未定義
            }

            if ("http://www.pelvonia.com/asteria/flowbuilder".equals(nsuri)) {
                //flowbuilder名前空間のプロパティは下位検索
                return 2;
            }
            return 1;   //要素検索
        } else if (SearchEngine.E_LOG.equals(elname)) {
            return 1;   //要素検索
        } else if (elname.equals(SearchEngine.E_COMPONENT)||elname.equals(SearchEngine.E_FUNCTION)) {
            // Component and Function elements store their type on the path element before their
            // children are searched.
            String type=atts.getValue(SearchEngine.A_TYPE);
            el.setParam(type);
            return 2;   //下位検索
        } else if (elname.equals(SearchEngine.E_EXTERNAL)||elname.equals(SearchEngine.E_PROJECT)||elname.equals(SearchEngine.E_FLOW)||elname.equals(SearchEngine.E_MAPPINGS)) {
            return 2;   //下位検索
        } else if (elname.equals(SearchEngine.E_VARIABLES)) {
            // Variables is searched below only at depth 3 under an External at path position 1.
            if (path.getElementCount()==3 &&
                SearchEngine.E_EXTERNAL.equals(path.getElement(1).getLocalName())) {
                return 2;   //下位検索
            }
            return 3;   //未定義
        } else if (elname.equals(SearchEngine.E_LINK)) {
            if ("http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
                return 2;   //下位検索
            }
            return 3;   //未定義
        }

        return 3;   //未定義
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetAttribute(com.pelvonia.xgrep.PathInfo, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isTargetAttribute(PathInfo path, String nsuri, String localname) {
        ElementInfo el=path.getLastElement();
        String elname=el.getLocalName();

        // Only table on Input or Output elements and condition on Layer elements are searched as
        // attributes.
        if (elname.equals("Input")||elname.equals("Output")) {
            return localname.equals(SearchEngine.A_TABLE);
        } else if (elname.equals("Layer")) {
            return localname.equals(SearchEngine.A_CONDITION);
        }

        return false;
    }

}
