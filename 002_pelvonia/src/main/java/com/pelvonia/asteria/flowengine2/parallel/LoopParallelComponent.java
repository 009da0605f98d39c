/*
 * Base for loop components that can run in parallel, where a PackRecords property decides how the
 * final output stream is built. setFinalStream either hands the stream to a
 * StreamResponsePackagerUnit or keeps it in a field. getFinalStream reads from the unit first,
 * then the field, and otherwise builds an empty stream. endFlow resets both. Subclasses supply
 * compile and packagerError, and packagerError receives any PackagerException raised while the
 * final stream is stored.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.stream.PackagerException;
import com.pelvonia.asteria.flowlibrary2.component.stream.StreamResponsePackagerUnit;
import com.pelvonia.asteria.flowlibrary2.mapper.StreamBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.util.Map;

/**
 * 병렬 처리가 가능한 루프 컴포넌트
 * 
 */
public abstract class LoopParallelComponent extends SimpleComponent {

    /**
     * Property named "PackRecords" whose mode picks the branch taken in setFinalStream and answers
     * isLastStreamOnly and needOutputStream.
     */
    protected StreamResponsePackagerUnit.ReturnStreamProperty _propPackRecords = new StreamResponsePackagerUnit.ReturnStreamProperty("PackRecords");

    private StreamResponsePackagerUnit _unit = null;
    private StreamDataObject _stream = null;

    public LoopParallelComponent() {
        super();
        // Registered in the constructor so the property exists on the component before any stream
        // is set or read through it.
        registerProperty(_propPackRecords);
        _unit = new StreamResponsePackagerUnit();
    }

    @Override
    public final boolean isLoopParallelComponent() {
        return true;
    }

    @Override
    public void endFlow(ExecuteContext context) {
        _unit.clear();
        _stream = null;
    }

    @Override
    public void endFlow(ExecuteContext context, boolean onError) {
        // 중단된 경우에는 최종 스트림을 정리한다
        if (onError) {
            // Only the stream held by the packager unit is cleaned on error; a stream kept in the
            // _stream field is just dropped by endFlow(context).
            StreamDataObject stream = _unit.getFinalStreamWithValid();
            if (stream != null) {
                stream.clean();// 오류처리인 경우에는 클리닝 처리
            }
        }
        // Always delegates, so the unit is cleared and _stream reset whether or not the flow
        // failed.
        endFlow(context);
    }

    public boolean isLastStreamOnly() {
        return _propPackRecords.isLastStream();
    }

    public boolean needOutputStream() {
        return !(_propPackRecords.isEmptyStream());
    }

    public abstract int compile(ComponentCompiler compiler,
            Map<String, Component> components, Map<String, ComponentLink> links);

    public abstract void packagerError(PackagerException pe) throws FlowException;

    protected void setFinalStream(StreamDataObject stream, boolean onDiskMode) throws FlowException {
        try {
            if (_propPackRecords.isPackRecords()) {
                _unit.setFinalStreamForPackRecords(stream, onDiskMode);
            } else if (_propPackRecords.isPackStreams()) {
                _unit.setFinalStreamForPackStreams(stream);
            } else if (_propPackRecords.isEmptyStream()) {
                _stream = null;
            } else if (stream instanceof StreamDataResultSetForLoop) {
                _stream = new StreamDataRecordByList((StreamDataResultSetForLoop) stream);
            } else {
                _stream = stream;
            }
        } catch (PackagerException pe) {
            // The PackagerException is not rethrown here; the subclass's packagerError decides
            // whether it becomes a FlowException.
            packagerError(pe);
        }
    }
    
    protected StreamDataObject getFinalStream() {
        StreamDataObject stream = _unit.getFinalStream();
        if (stream != null) {
            return stream;
        }
        if (_stream != null) {
            return _stream;
        }
        // Neither the unit nor the field holds a stream, so an empty stream is built from the
        // output connector's factory, or from StreamFactory.getInstance(1) when that factory is
        // null.
        StreamFactory factory = this.getOutputConnector().getStreamFactory();
        if (factory != null) {
            return StreamBuilder.create(factory).getStream();
        } else {
            // output streamfactory is not set
            factory = StreamFactory.getInstance(1);
            return StreamBuilder.create(factory).getStream();
        }
    }
}
