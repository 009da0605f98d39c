package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.LinkSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 맵퍼 링크 시리얼라이저
 * 
 */
public class MapperLinkSerializer extends LinkSerializer implements MapperConstants {

    private boolean _ignoreDefaultLayer = false;

    /**
     * 컨스트럭터
     */
    public MapperLinkSerializer(Document doc) {
        super(doc, "mp", "http://www.pelvonia.com/asteria/mapper");
    } //~end constructor

    // 일반 메서드

    /**
     * 디폴트 레이어 취급 여부 설정.
     */
    public void setIgnoreDefaultLayer(boolean ignoreDefaultLayer) {
        _ignoreDefaultLayer = ignoreDefaultLayer;
    }

    // 오버라이드 메서드

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.LinkSerializer#getDefaultLayer()
     */
    protected String getDefaultLayer() {
        // When set, null is returned in place of DEFAULT_LAYER.
        return (_ignoreDefaultLayer ? null : Mappings.DEFAULT_LAYER);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.LinkSerializer#processConnector(com.pelvonia.asteria.flowbuilder2.base.Connector, org.w3c.dom.Element)
     */
    protected Element processConnector(Connector con, Element el) {
        if (con instanceof MapperConnector) {
            MapperConnector mcon = (MapperConnector) con;
            // MapperLinkParser resolves items by this same serialize name.
            el.setAttribute("table", mcon.getSerializeName());

            // add additional information
            MappingItemWrapper item = mcon.getOwnerItem();
            // Written for ownerless or unknown items. The parser reads it to reject a link on a
            // single-link connector that is already full.
            if (item == null || item.isUnknown()) {
                // 불명 Mapping Item인 경우에 대해서 함께 표시
                el.setAttribute("unknown", Boolean.TRUE.toString());
            }

            // 좌표는 항상 0으로 설정.
            setBuilderAttribute(el, "x", Integer.toString(0));
            setBuilderAttribute(el, "y", Integer.toString(0));
        }

        // The attributes are added before the base class processes the element, so it receives
        // them.
        return (super.processConnector(con, el));
    } //~end method

}
