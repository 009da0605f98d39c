/*
 * Base for loop-ending components that keep the stream a loop finally returns. The PackRecords
 * property picks how setFinalStream stores it: packed as records or as streams by the packager
 * unit, or kept as is. getFinalStream prefers the unit's stream and falls back to the kept one.
 * endFlow clears both, so nothing carries over into the next flow run.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.stream.PackagerException;
import com.pelvonia.asteria.flowlibrary2.component.stream.StreamResponsePackagerUnit;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataResultSetForLoop;

public abstract class SimpleLoopComponent extends SimpleComponent {

	/**
	 * Registered in the constructor; its mode picks the branch in setFinalStream.
	 */
	private StreamResponsePackagerUnit.ReturnStreamProperty _packRecords = new StreamResponsePackagerUnit.ReturnStreamProperty("PackRecords");
	private StreamResponsePackagerUnit _unit = null;
	private StreamDataObject _stream = null;
	
	public SimpleLoopComponent() {
		this.registProperty(_packRecords);
		_unit = new StreamResponsePackagerUnit();
	}
	
	public boolean isLoopEndComponent() {
		return true;
	}
	
	public void endFlow(ExecuteContext context) {
	    _unit.clear();
		_stream = null;
	}
	
	public abstract void packagerError(PackagerException ex) throws FlowException;
	
	protected boolean isNeedLastStream() {
	    return _packRecords.isLastStream();
	}
	
    protected void setFinalStream(StreamDataObject stream) throws FlowException {
        try {
            if(_packRecords.isPackRecords()) {
                _unit.setFinalStreamForPackRecords(stream);
            } else if(_packRecords.isPackStreams()) {
                _unit.setFinalStreamForPackStreams(stream);
            } else {
                // Normal
                if(stream instanceof StreamDataResultSetForLoop) {
                    // A result-set loop stream is wrapped as a record list before it is kept.
                    _stream = new StreamDataRecordByList((StreamDataResultSetForLoop) stream);
                } else {
                    _stream = stream;
                }
            }
        } catch (PackagerException ex) {
            // Packager failures go to the subclass's packagerError, not straight to the caller.
            packagerError(ex);
        }
    }
	
	protected StreamDataObject getFinalStream() {
	    StreamDataObject stream = _unit.getFinalStream();
	    // The unit's stream wins when non-null, so the kept stream is returned only when the unit
	    // holds none.
	    if(stream != null) return stream;
	    else return _stream;
	}
}
