package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Mapper 객체의 Input/Output 커넥터
 * 
 */
public class MapperConnector extends Connector {

    private boolean _bInput;
    private Point _point = new Point();

    private MappingItemWrapper _ownerItem = null;
    private MapperContainer _container = null;

    // 일반 메서드

    public MapperConnector(boolean bInput) {
        // Single-argument form: input connectors accept one link, output connectors accept many.
        this(bInput, (!bInput));
    } //~end constructor

    public MapperConnector(boolean bInput, boolean bMultiLink) {
        super("default");
        _bInput = bInput;
        // -1 marks an unlimited link count.
        setAcceptLinkCount(bMultiLink ? -1 : 1);
        // 입력은 왼쪽(2), 출력은 오른쪽(4)
        setLocation(bInput ? 2 : 4);
    } //~end constructor

    public void setName(String name) {
        super.setName(name);
    } //~end method

    /**
     * 준비되었는지 확인
     */
    public boolean isPrepared() {
        // Until prepare is called, the layer-aware rules in doIsAccept and getLinkCount fall back
        // to plain total link counts.
        return (_container != null);
    } //~end method

    /**
     * 컨테이너 연결
     */
    void prepare(MapperContainer mc) {
        _container = mc;
    } //~end method

    // 추상 메서드 구현

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#getImageIcon()
     */
    public ImageIcon getImageIcon() {
        return isInputConnector() ? IMAGE_INPUT : IMAGE_OUTPUT;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#isInputConnector()
     */
    public boolean isInputConnector() {
        return _bInput;
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#getLinkPoint()
     */
    public Point getLinkPoint() {
        // Returns the internal instance, so a caller that mutates it moves this connector's link
        // point. setLinkPoint copies into it.
        return _point;
    }

    /**
     * 연결점 설정.
     */
    public void setLinkPoint(Point p) {
        _point.setLocation(p);
    }

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#resetPoint(java.awt.Point, java.util.List)
     */
    public void resetPoint(Point p, List selection) {
        _point.setLocation(p);
        super.resetPoint(p, selection);
    }

    // 일반 메서드

    /**
     * 커넥터 소유 아이템
     */
    public MappingItemWrapper getOwnerItem() {
        return (_ownerItem);
    } //~end method

    /**
     * 커넥터 소유 아이템 설정
     */
    void setOwnerItem(MappingItemWrapper owner) {
        _ownerItem = owner;
    }

    /**
     * 프리젠테이션 명칭
     */
    public String getPresentationName() {
        if (_ownerItem == null) {
            return (getName());
        }

        StringBuffer buf = new StringBuffer();
        // Format is "item(canonicalName)", for example "price(order/price)".
        buf.append(_ownerItem.toString()).append('(').append(_ownerItem.getCanonicalName())
                .append(')');
        return (buf.toString());
    } //~end method

    public String getSerializeName() {
        return (_ownerItem != null ? _ownerItem.getSerializeName() : getName());
    } //~end method

    // Object 오버라이드

    /**
     * 오브젝트 복제
     */
    public Object clone() {
        MapperConnector ret = (MapperConnector) super.clone();

        // The copy gets its own Point, so moving it leaves the original in place. Owner and
        // container are cleared, so the clone accepts no links until setOwnerItem is called.
        ret._point = new Point(_point);

        ret._container = null;
        ret._ownerItem = null;

        return (ret);
    } //~end method

    // Connector 오버라이드

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#doIsAccept(com.pelvonia.asteria.flowbuilder2.base.Connector, boolean)
     */
    protected boolean doIsAccept(Connector con, boolean bCheckAcceptLinkCount) {
        // Unknown 아이템은 연결할 수 없다.
        if (_ownerItem == null || _ownerItem.isUnknown()) {
            // With no owner item, or an unknown one, every link is refused.
            return (false);
        }
        if (bCheckAcceptLinkCount && !isAcceptMultiLink()) {
            // "하나"의 룰이 적용되는 커넥터
            
            if (_container == null) {
                // Without a container, layers are ignored and a single-link connector takes only
                // its first link.
                return (getLinkCount() == 0);
            }
            
            // 현재 레이어에 대해서만 "하나"의 룰을 적용한다.
            if (getLinkCount(_container.getCurrentLayer()) > 0) {
                return (false);
            }
        }

        // 복수(n개)의 링크가 허가된 커넥터는 무조건 허가
        return (true);
    } //~end method

    /**
     * 특정 레이어의 링크 카운트를 계산하여 반환한다.
     */
    public int getLinkCount(String layerName) {
        if (_container == null) {
            return (getLinkCount());
        } //~end if

        int cnt = 0;
        // A layer name that does not resolve is treated like a layer without a condition. Links in
        // unconditional layers count only when the queried layer is unconditional too. Links in a
        // conditional layer count only for that same Layer object. Example: links in the default
        // layer and in conditional layer "A", queried for the default layer, give 1.
        Layer l1 = (layerName == null ? null : _container.getMappings().getLayer(layerName));
        
        for (int i = 0; i < getLinkCount(); i++) {
            String layerName2 = getLink(i).getLayer();
            Layer l2 = (layerName2 == null ? null : _container.getMappings().getLayer(layerName2));
            if (l2 == null || l2.getCondition() == null) {
                // 링크의 레이어에 조건이 없는 경우,
                // 현재 레이어도 조건이 없는 경우에만 count
                if (l1 == null || l1.getCondition() == null) {
                    cnt++;
                } //~end if
            } else if (l1 == l2) {
                // 현재 레이어와 링크의 레이어가 일치하는 경우에 한해서 count
                cnt++;
            } //~end if
        } //~end for

        return (cnt);
    } //~end method

    /* (non-Javadoc)
     * @see com.pelvonia.asteria.flowbuilder2.base.Connector#checkLink(com.pelvonia.asteria.flowbuilder2.base.Connector, com.pelvonia.asteria.flowbuilder2.base.Link)
     */
    protected boolean checkLink(Connector con, Link link) {
        // Both a missing container and a null link layer mean DEFAULT_LAYER. Links in any other
        // layer always pass, which allows parallel links across layers.
        String layerName1 = (_container == null ? Mappings.DEFAULT_LAYER : _container.getCurrentLayer());
        String layerName2 = (link.getLayer() == null ? Mappings.DEFAULT_LAYER : link.getLayer());
        
        // 현재 레이어와 레이어 명칭이 다르면 무조건 관리할 수 있음 (병렬 연결가능)
        if (!layerName1.equals(layerName2)) {
            return (true);
        }
        
        return (super.checkLink(con, link));
    } //~end method

    /**
     * 툴팁 문자열. 연결된 링크를 레이어 순, 연결 순으로 나열한다.
     */
    public String getTooltip() {
        if (getLinkCount() == 0 || _container == null) {
            return (getPresentationName());
        }

        // 링크 정렬
        List list = new ArrayList();
        for (int i = 0; i < getLinkCount(); i++) {
            list.add(getLink(i));
        }

        // Order is by layer index first, then by connection order within a layer. The result is
        // always -1, 0 or 1.
        Collections.sort(list, new Comparator() {

            /* (non-Javadoc)
             * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
             */
            public int compare(Object o1, Object o2) {
                Link l1 = (Link) o1;
                Link l2 = (Link) o2;
                
                String s1 = l1.getLayer() != null ? l1.getLayer() : Mappings.DEFAULT_LAYER;
                String s2 = l2.getLayer() != null ? l2.getLayer() : Mappings.DEFAULT_LAYER;
                int n1, n2;
                
                // 레이어가 다르면 레이어 순서로 비교한다.
                if (!s1.equals(s2)) {
                    // 레이어 정렬
                    n1 = _container.indexOfLayer(s1);
                    n2 = _container.indexOfLayer(s2);
                } else {
                    // 동일 레이어 내에서는 연결 순서로 비교한다.
                    n1 = indexOf(l1);
                    n2 = indexOf(l2);
                }

                return (n1 == n2 ? 0 : (n1 < n2 ? -1 : 1));
            }

        });

        // The "layer: " prefix is shown only when there is more than one layer. Entries are
        // separated by CRLF.
        boolean bSingleLayer = (_container.getLayerCount() == 1);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                buf.append("\r\n");
            }

            Link link = (Link) list.get(i);
            // The peer is whichever end of the link is not this connector.
            Connector con =
                    (link.getStartConnector() == this ? link.getEndConnector()
                            : link.getStartConnector());

            if (!bSingleLayer) {
                String layer = link.getLayer();
                if (layer == null) {
                    layer = Mappings.DEFAULT_LAYER;
                }
                buf.append(layer).append(": ");
            } //~end if

            buf.append(con.getPresentationName());
        }

        return (buf.toString());
    } //~end method

}
