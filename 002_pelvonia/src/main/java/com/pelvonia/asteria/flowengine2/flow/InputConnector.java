/*
 * Input side of a component's connection point: it limits how many links may attach and reads the
 * streams that the output connectors at the other end of those links have produced. getStreamArray
 * gathers streams from all links, while getStream returns the first usable one. Both skip links
 * with no stream or with StreamDataNULL, throw a StreamException for types the connector does not
 * accept, and apply the container settings: containers are either rejected, passed through whole
 * or expanded.
 */
package com.pelvonia.asteria.flowengine2.flow;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;

import java.util.ArrayList;

public class InputConnector extends Connector  {
	/**
	 * A value of -1 for the accept count turns off the link limit in addLink.
	 */
	public static int LINK_UNBOUNDED = -1;

	/**
	 * By default only one link may attach.
	 */
	private int _acceptLinkCount = 1;
	private boolean _expandContainer = false;
	private boolean _acceptContainer = true;

	public InputConnector (int acceptType, boolean required) {
		super (acceptType, required);
	}

	/**
	 * With the default limit of 1, adding a second link throws CompileException 2025.
	 */
	void addLink (ComponentLink link) throws CompileException {
		if (_acceptLinkCount != LINK_UNBOUNDED) {
			if (getLinkCount () >= _acceptLinkCount)
				throw new CompileException (2025);
		}
		super.addLink (link);
	}
	void removeLink (ComponentLink link) {
		super.removeLink (link);
	}

	public void setAcceptLinkCount (int value) {
		_acceptLinkCount = value;
	}
	public int getAcceptLinkCount () {
		return _acceptLinkCount;
	}

	/**
	 * With _expandContainer set, a container's members are added one by one, e.g. a container of 3
	 * streams on one link and a plain stream on another give 4 entries.
	 */
	public StreamDataObject[] getStreamArray () throws StreamException {
		ArrayList<StreamDataObject> list = new ArrayList<StreamDataObject> (getLinkCount ());
		for (int i = 0; i < getLinkCount (); i++) {
			ComponentLink link = getLink (i);
			OutputConnector out = link.getEntryConnector ();
			if (out != null && out.getStream () != null) {
				StreamDataObject stream = out.getStream ();
				if (stream == StreamDataNULL.INSTANCE)
					continue;
				if (isAccept (stream.getType ()) == false)
					throw new StreamException (2067, StreamType.toString (getAcceptType ()), StreamType.toString (stream.getType ()));
				if (stream instanceof StreamDataContainer) {
					if (_acceptContainer == false)
						throw new StreamException (2070, getOwnerComponent ().getName ());
					if (_expandContainer) {
						StreamDataContainer container = (StreamDataContainer)stream;
						for (int j = 0; j < container.getStreamCount (); j++) {
							list.add (container.getStream (j));
						}
					} else
						list.add (stream);
				} else
					list.add (stream);
			}
		}
		StreamDataObject ret[] = new StreamDataObject[list.size ()];
		list.toArray (ret);
		return ret;
	}
	public StreamDataObject getStream () throws StreamException {
		return getStream (_acceptContainer, _expandContainer);
	}
	/**
	 * Returns the first stream that is present and not StreamDataNULL, or null if no link has one;
	 * expanding a container here yields only its first member, at index 0.
	 */
	public StreamDataObject getStream (boolean bAcceptContainer, boolean bExpandContainer) throws StreamException {
		for (int i = 0; i < getLinkCount (); i++) {
			ComponentLink link = getLink (i);
			OutputConnector out = link.getEntryConnector ();
			if (out == null)
				continue;
			StreamDataObject stream = out.getStream ();
			if (stream == null || stream == StreamDataNULL.INSTANCE)
				continue;
			if (isAccept (stream.getType ()) == false)
				throw new StreamException (2067, StreamType.toString (getAcceptType ()), StreamType.toString (stream.getType ()));
			if (stream instanceof StreamDataContainer) {
				if (bAcceptContainer == false)
					throw new StreamException (2070, getOwnerComponent ().getName ());
				if (bExpandContainer) {
					StreamDataContainer container = (StreamDataContainer)stream;
					stream = container.getStream (0);
				}
			}
			return stream;
		}
		return null;
	}

	public boolean isExpandContainer () {
		return _expandContainer;
	}
	public void setExpandContainer (boolean value) {
		_expandContainer = value;
	}

	public boolean isAcceptContainer () {
		return _acceptContainer;
	}
	public void setAcceptContainer (boolean value) {
		_acceptContainer = value;
	}

}
