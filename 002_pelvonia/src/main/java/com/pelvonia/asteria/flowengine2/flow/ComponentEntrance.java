/*
 * Holds a component's input connectors: one default connector, created as required with accept
 * type 0, plus named sub connectors, and judges readiness from the streams on their links.
 * isAvailable asks for at least one live stream, meaning non-null and not the StreamDataNULL
 * sentinel, on the default connector and on each required sub connector. isAllStreamSet instead
 * asks that every link on every connector carry a non-null stream.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import java.util.Iterator;

/**
 * Component의 Input Connector들을 포함하는 객체
 * 입력 Stream가 원활하게 들어오는지 체크하는 isAvailable
 * 기능을 갖고 있다.
 */
public class ComponentEntrance extends ConnectorSet {

    ////////////////////
    // [ constructors ]

    public ComponentEntrance(Component owner) {
        super(owner);
        // Created with accept type 0 and marked required, so the default connector always takes
        // part in the readiness checks.
        setDefault(new InputConnector(0, true));
    }

    //////////////////////////////////////////////////////////////////
    // [ connector methods ]

    /**
     * connector를 entrance에 추가한다.
     */
    public void addSubConnector(String name, InputConnector connector) {
        super.addSub(name, connector);
    }

    /**
     * default connector 리턴
     */
    public InputConnector getDefaultConnector() {
        return (InputConnector)getDefault();
    }

    /**
     * sub connector를 리턴
     */
    public InputConnector getSubConnector(String name) {
        return (InputConnector)getSub(name);
    }

    /**
     * 실행할 수 있는 준비가 되어 있는지 체크한다.
     *
     */
    @Override
    public boolean isAvailable() {
        // For example, a default connector with one null link and one live link passes this first
        // stage, while one with zero links fails at once.
        boolean ret = false;

        // default entrance 체크
        for (int i = 0; i < getDefaultConnector().getLinkCount()
                 ; i++) {
            StreamDataObject stream
                = getDefaultConnector().getLink(i).getStream();
            // stream이 null 이거나 닫힌 Stream이면 실행불가능

            if(stream != null && stream != StreamDataNULL.INSTANCE) {
                ret = true;
                break;
            }
        }

        if (!ret)
            return false;

        InputConnector sub;

        for (Iterator<Connector> it
                 = subConnectors(); it.hasNext();) {
            sub = (InputConnector)it.next();

            // Optional sub connectors never block execution, whatever their links hold.
            if (!sub.isRequired())
                continue;

            // Reset for each required sub, which needs its own live link.
            ret = false;

            for (int i = 0; i < sub.getLinkCount(); i++) {
                StreamDataObject stream = sub.getLink(i).getStream();
                // stream이 null 이거나 닫힌 Stream이면 실행불가능

                if(stream != null && stream != StreamDataNULL.INSTANCE) {
                    ret = true;
                    break;
                }
            }

            if (!ret)
                return false;
        }

        return true;
    }

    /**
     * 모든 link에 stream이 설정되어 있는지 체크한다.
     */
    public boolean isAllStreamSet() {
        InputConnector con = getDefaultConnector();

        for (int i = 0; i < con.getLinkCount(); i++) {
            // Only null fails here, so a StreamDataNULL stream counts as set, unlike in
            // isAvailable; a connector with no links passes.
            if (con.getLink(i).getStream() == null)
                return false;
        }

        InputConnector sub;

        for (Iterator<Connector> it
                 = subConnectors(); it.hasNext();) {
            sub = (InputConnector)it.next();

            for (int i = 0; i < sub.getLinkCount(); i++) {
                if (sub.getLink(i).getStream() == null)
                    return false;
            }
        }

        return true;
    }
}
