package com.pelvonia.asteria.flowengine2.flow;

import java.util.Iterator;

/**
 * Component의 Output Connector들을 포함하는 객체
 */
public class ComponentExit extends ConnectorSet {

    ////////////////////
    // [ constructors ]

    public ComponentExit(Component owner) {
        super(owner);
        // The default output connector is required and has an accept mask of 0 until it is set.
        setDefault(new OutputConnector(0, true));
    }

    //////////////////////////////////////////////////////////////////
    // [ connector methods ]

    /**
     * connector를 exit에 추가한다.
     */
    public void addSubConnector(String name, OutputConnector connector) {
        super.addSub(name, connector);
    }

    /**
     * default connector 리턴
     */
    public OutputConnector getDefaultConnector() {
        return (OutputConnector)getDefault();
    }

    /**
     * sub connector를 리턴
     */
    public OutputConnector getSubConnector(String name) {
        return (OutputConnector)getSub(name);
    }

    /**
     * 실행할 수 있는 준비가 되어 있는지 체크한다.
     *
     * @return 준비가 되었으면 true
     */
    @Override
    public boolean isAvailable() {
        // The exit is ready when the default connector has a stream and every required
        // sub-connector has one; optional sub-connectors may stay null.
        if (getDefaultConnector().getStream() == null)
            return false;

        OutputConnector sub;

        for (Iterator<Connector> it
                 = subConnectors(); it.hasNext();) {
            sub = (OutputConnector)it.next();

            if (sub.isRequired() && sub.getStream() == null)
                return false;
        }

        return true;
    }
}
