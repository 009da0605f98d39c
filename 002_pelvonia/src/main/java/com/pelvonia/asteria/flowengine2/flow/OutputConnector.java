package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

/**
 * Component의 Output Connector
 * 실행 결과 stream과 그 stream을 만드는 StreamFactory를 가진다.
 * Output connector는 link 개수에 제한이 없다.
 */
public class OutputConnector extends Connector {

    private StreamFactory    _factory = null;
    private StreamDataObject _stream  = null;

    public OutputConnector(int acceptType, boolean required) {
        super(acceptType, required);
    }

    /**
     * Output connector accepts any number of links, so no CompileException is raised.
     */
    @Override
    void addLink(ComponentLink link) {
        try {
            super.addLink(link);
        } catch (CompileException e) {
            // Connector.addLink has no limit of its own.
            throw new IllegalStateException(e);
        }
    }

    @Override
    void removeLink(ComponentLink link) {
        super.removeLink(link);
    }

    public StreamFactory getStreamFactory() {
        return _factory;
    }

    public void setStreamFactory(StreamFactory factory) {
        _factory = factory;
    }

    /**
     * 실행 결과 stream. 아직 실행되지 않은 경우 null
     */
    public StreamDataObject getStream() {
        return _stream;
    }

    public void setStream(StreamDataObject stream) {
        _stream = stream;
    }
}
