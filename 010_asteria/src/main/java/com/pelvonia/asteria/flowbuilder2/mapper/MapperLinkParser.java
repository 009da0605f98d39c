package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.LinkParser;
import com.pelvonia.asteria.flowbuilder2.constants.MapperConstants;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Mapper의 링크를 파싱하여 처리하는 클래스
 * 
 */
public class MapperLinkParser extends LinkParser implements MapperConstants {

    /*
     * 아이템 매핑 테이블. 고속 접근을 위해 parseConnector시마다
     * DOM으로부터 얻지 않고 Mappings로부터 미리 얻어 놓는다.
     */
    private Map _inputMap;
    /**
     * Both maps are keyed by getSerializeName, the same value MapperLinkSerializer writes as
     * "table". They must be rebuilt whenever the Mappings changes.
     */
    private Map _outputMap;

    /**
     * 컨스트럭터
     */
    public MapperLinkParser(Mappings map) {
        super("http://www.pelvonia.com/asteria/mapper", map);

        // 아이템 맵 구성
        _inputMap = prepareMap(map.getInputModel());
        _outputMap = prepareMap(map.getOutputModel());
    } //~end constructor

    /**
     * 아이템 맵 구성
     * 
     * @param model 테이블 모델
     */
    private Map prepareMap(MapperTableModel model) {
        List list = model.getMappingItems();
        Map map = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            MappingItemWrapper item = (MappingItemWrapper) list.get(i);
            // If two items share a serialize name, the later one replaces the earlier.
            map.put(item.getSerializeName(), item);
        }

        return (map);
    } //~end method

    /**
     * 아이템 맵 반환
     */
    protected Map getItemMap(boolean bInput) {
        return (bInput ? _inputMap : _outputMap);
    } //~end method

    // 일반 메서드

    /**
     * 매핑 객체 반환
     */
    public Mappings getMappings() {
        return ((Mappings) getBaseHolder());
    } //~end method

    /**
     * 매핑 설정
     */
    public void setMappings(Mappings map) {
        // The same instance returns early, so its item maps are not rebuilt.
        if (getMappings() == map) {
            return;
        }
        
        setBaseHolder(map);

        // 아이템 맵 구성
        _inputMap = prepareMap(map.getInputModel());
        _outputMap = prepareMap(map.getOutputModel());
    } //~end method

    // 오버라이드 메서드

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.LinkParser#parseConnector(org.w3c.dom.Element, boolean)
     */
    protected Connector parseConnector(Element el, boolean bInput) throws ParseException {
        String table = el.getAttribute("table");
        // DOM getAttribute returns an empty string when the attribute is absent. Such connectors
        // are handled by the base parser.
        if (table.length() == 0) {
            return (super.parseConnector(el, bInput));
        }

        Map map = (bInput ? _inputMap : _outputMap);
        MappingItemWrapper item = (MappingItemWrapper) map.get(table);
        if (item == null) {
            // 불명 매핑 아이템
            item = resolveUnknown(table, bInput);
            if (item == null) {
                throw (processError(2006, table));
            }
        }

        // for mapping connector
        MapperConnector con = item.getConnector();
        if (con == null) {
            // Created on first use, with the opposite direction to bInput, matching the inverted
            // lookup in getConnector.
            con = new MapperConnector(!bInput);
            item.setConnector(con);
        } else if (con.getLinkCount() > 0 && con.getAcceptLinkCount() != -1
                && con.getAcceptLinkCount() >= con.getLinkCount()
                && Boolean.valueOf(el.getAttribute("unknown")).booleanValue()) {

            // 불명 아이템의 경우에 대해서도 매핑인 경우
            throw (processError(2006, table));
        }

        return (con);
    } //~end method

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.LinkParser#getConnector(com.pelvonia.asteria.flowbuilder2.base.BaseObject, java.lang.String, java.lang.String, boolean)
     */
    protected Connector getConnector(BaseObject obj, String state, String name, boolean bInput) {
        // Default connector names differ by side.
        if (name == null) {
            name = (bInput ? "default" : "Input");
        }

        // get connector
        Function f = (Function) obj;
        // bInput false looks up the input set; true looks up the output set for the given state.
        if (!bInput) {
            ConnectorSet cs = f.getInputConnectorSet();
            return (cs == null ? null : cs.getConnector(name));

        } else {
            ConnectorSet cs = f.getOutputConnectorSet(state);
            return (cs == null ? null : cs.getConnector(name));
        }
    } //~end method

    /**
     * 불명 아이템 처리시 오버라이드하여 처리한다.
     */
    protected MappingItemWrapper resolveUnknown(String table, boolean bInput) {
        return (null);
    } //~end method

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.LinkParser#getDefaultLayer()
     */
    protected String getDefaultLayer() {
        return (Mappings.DEFAULT_LAYER);
    }

}
