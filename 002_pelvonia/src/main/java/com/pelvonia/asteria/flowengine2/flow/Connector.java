package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Component의 Input/Output Connector 클래스
 * Input Connector는 InputConnector 클래스를 사용한다.
 *
 */
public abstract class Connector {

    ////////////////////////
    // [ member variables ]

    private ConnectorSet            _owner;
    private int                     _acceptType = 0;
    private boolean                 _required   = false;
    private ArrayList<ComponentLink> _linkList
        = new ArrayList<ComponentLink>();

    ////////////////////
    // [ constructors ]

    /**
     * constructor
     *
     * @param acceptType 접근 수용할 수 있는 stream type 값들
     *
     * @param required 필수 connector 여부
     */
    public Connector(int acceptType, boolean required) {
        _acceptType = acceptType;
        _required   = required;
    }

    //////////////////////////////////////////////////////////////
    // [ accept type handling methods ]

    /**
     * stream type가 받아들일 수 있는 인자인지 체크함.
     */
    public boolean isAccept(int streamType) {
        // Bit test: with mask 6 (binary 110), type 4 is accepted and type 1 is not. A mask of 0
        // accepts nothing.
        return (streamType & _acceptType) != 0;
    }

    /**
     * connector가 받아들이는 stream type 벡터 리턴
     */
    public int getAcceptType() {
        return _acceptType;
    }

    public void setAcceptType(int streamType) {
        _acceptType = streamType;
    }

    /**
     * connector와 연결되는 component link 필수 여부
     */
    public boolean isRequired() {
        return _required;
    }

    //////////////////////////////////////////////
    // [ component link handling methods ]

    /**
     * 새로 추가되는 link를 정의한다.
     */
    void addLink(ComponentLink link) throws CompileException {
        // Links are kept in the order added; getLink(int) and sort depend on this order.
        _linkList.add(link);
    }

    void removeLink(ComponentLink link) {
        _linkList.remove(link);
    }

    /**
     * 해당 index의 link를 리턴한다.
     */
    public ComponentLink getLink(int index) {
        return _linkList.get(index);
    }

    /**
     * Returns the first link with the given name, or null when none matches.
     */
    public ComponentLink getLink(String name) {
        ComponentLink ret;

        for (int i = 0; i < _linkList.size(); i++) {
            ret = _linkList.get(i);

            if (ret.getName().equals(name))
                return ret;
        }

        return null;
    }

    /**
     * 해당 connector와 연결된 link 총 개수를 리턴한다.
     */
    public int getLinkCount() {
        return _linkList.size();
    }

    public ConnectorSet getOwnerConnectorSet() {
        return _owner;
    }

    void setOwnerConnectorSet(ConnectorSet owner) {
        _owner = owner;
    }

    //-------------------------------------------        
    // convenience methods

    public Component getOwnerComponent() {
        // Null until an owner connector set is assigned.
        return _owner == null? null: _owner.getOwnerComponent();
    }

    //------------------------------------------------------------------
    // used by ComponentCompiler

    void sort(List<String> list) {
        // The names must match the link count one-to-one. On a size mismatch or an unknown name,
        // the current order is kept.
        if (list.size() != _linkList.size())
            return;

        // The new order is built in a temporary list so an early return leaves _linkList
        // untouched.
        ArrayList<ComponentLink> temp 
            = new ArrayList<ComponentLink>(_linkList.size());

        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);

            ComponentLink link = getLink(name);
            if(link == null)
                return;

            temp.add(link);
        }

        _linkList.clear();
        _linkList.addAll(temp);
    }
}
