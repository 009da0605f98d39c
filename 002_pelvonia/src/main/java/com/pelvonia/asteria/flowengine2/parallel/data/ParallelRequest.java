package com.pelvonia.asteria.flowengine2.parallel.data;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.data.FlowData;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Data of the parent flow handed to a child flow run in parallel, taken from the parent's
 * context. Copies are made by serialization so the child shares nothing with the parent.
 */
public class ParallelRequest extends FlowData implements Serializable
{
	final static long serialVersionUID = 1L;
	private String _id = null;

	public ParallelRequest()
	{
	}

	public ParallelRequest(ExecuteContext context)
	{
		super(context);
	}

	public void setId(String id)
	{
		_id = id;
	}

	/**
	 * A missing id is assigned once from System.nanoTime and then kept.
	 */
	public String getId()
	{
		if (_id == null) _id = String.valueOf(System.nanoTime());
		return _id;
	}

	/**
	 * Returns a copy of this request made by serialization.
	 */
	public ParallelRequest cloneData() throws ClassNotFoundException, IOException
	{
		return (ParallelRequest)cloneData(this);
	}

	/**
	 * Returns a copy of the object made by serialization; null gives null.
	 */
	public static Object cloneData(Object data) throws ClassNotFoundException, IOException
	{
		if (data == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(data);
		}
		try (ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(new ByteArrayInputStream(bos.toByteArray()))) {
			return ois.readObject();
		}
	}
}
