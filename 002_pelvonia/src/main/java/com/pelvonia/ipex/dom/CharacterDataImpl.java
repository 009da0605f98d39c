package com.pelvonia.ipex.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Holds the text either as a String or, once edited, as a StringBuffer. When the buffer exists it
 * is the only copy and _strData is null.
 */
public abstract class CharacterDataImpl extends NodeImpl implements CharacterData {
	private String _strData;
    private StringBuffer _strBuffer;

	/**
	 * Create this object by validating the CharacterData value.
	 */
	protected CharacterDataImpl(Document doc, String strData, boolean bValidateValue) throws DOMException {
		super(doc);
		_strData = strData;
		// This calls this class's static isValidValue, not a subclass's; subclasses with stricter
		// rules pass false and check for themselves.
		if (bValidateValue && !isValidValue(strData)) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
	}

	/**
	 * Create this object.
	 * Note that the CharacterData value is not validated through this constructor.
	 */
	protected CharacterDataImpl(Document doc, StringBuffer strData) throws DOMException {
		super(doc);
		// The caller's buffer is kept, not copied, so later changes to it change this node;
		// nothing is validated.
		_strBuffer = strData;
	}

	/**
	 * The character data of the node that implements this interface.
	 * @return The character data of this node.
	 */
	@Override
	public String getData() throws DOMException { return getNodeValue(); }

	/**
	 * The character data of the node that implements this interface.
	 * @param strData The character data of this node.
	 * @exception DOMException
	 *   INVALID_CHARACTER_ERR: Raised when the data cannot be set to this node.
	 */
	@Override
	public void setData(String strData) throws DOMException { setNodeValue(strData); }

	@Override
	public int getLength() { return (_strBuffer != null) ? _strBuffer.length() : _strData.length(); }

	@Override
	public String substringData(int offset, int count) throws DOMException {
        // Each range method first moves the String into a buffer, so even a read switches the
        // storage.
        if (_strBuffer == null) {
            _strBuffer = new StringBuffer(_strData);
            _strData = null;
        }
		// offset may equal the length, and a count running past the end is cut there. Example: on
		// "hello", substringData(3, 10) returns "lo".
		if (offset > _strBuffer.length() || offset < 0 || count < 0) {
			DOMException e = new DOMException(DOMException.INDEX_SIZE_ERR, "");
			throw e;
		}
		if (offset + count > _strBuffer.length())
			return _strBuffer.substring(offset);
		else
			return _strBuffer.substring(offset, offset + count);
	}

	@Override
	public void appendData(String arg) throws DOMException {
        if (_strBuffer == null) {
            _strBuffer = new StringBuffer(_strData);
            _strData = null;
        }
        // When canSetAnyData is true only the added text is checked. Otherwise the whole result is
        // built and checked first, so a rule broken only at the join, such as "--" or "]]>", is
        // caught and a rejected edit leaves the data unchanged.
        if (canSetAnyData()) {
        	if (!canSetData(arg)) {
    			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
    			throw e;
			}
			int nCapacity = _strBuffer.capacity();
			if (nCapacity <= _strBuffer.length() + 1) {
		        if (nCapacity * 2 < _strBuffer.length() + arg.length() + 1)
		            nCapacity = _strBuffer.length() + arg.length() + 1;
				_strBuffer.ensureCapacity(_strBuffer.capacity() * 2);
	        }
        	_strBuffer.append(arg);
        } else {
			String strData = _strBuffer.substring(0) + arg;
        	if (!canSetData(strData)) {
    			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
    			throw e;
			}
        	_strBuffer.append(arg);
        }
	}

	@Override
	public void insertData(int offset, String arg) throws DOMException {
        if (_strBuffer == null) {
            _strBuffer = new StringBuffer(_strData);
            _strData = null;
        }
		// An offset equal to the length inserts at the end.
		if (offset > _strBuffer.length() || offset < 0) {
			DOMException e = new DOMException(DOMException.INDEX_SIZE_ERR, "");
			throw e;
		}
        if (canSetAnyData()) {
        	if (!canSetData(arg)) {
    			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
    			throw e;
			}
			int nCapacity = _strBuffer.capacity();
			if (nCapacity <= _strBuffer.length() + 1) {
		        if (nCapacity * 2 < _strBuffer.length() + arg.length() + 1)
		            nCapacity = _strBuffer.length() + arg.length() + 1;
				_strBuffer.ensureCapacity(_strBuffer.capacity() * 2);
	        }        	
        	_strBuffer.insert(offset, arg);
		} else {
			StringBuilder strData = new StringBuilder(_strBuffer.substring(0));
			strData.insert(offset, arg);
			if (!canSetData(strData.substring(0))) {
				DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
				throw e;
			}
			_strBuffer.insert(offset, arg);
		}
	}

	@Override
	public void deleteData(int offset, int count) throws DOMException {
        if (_strBuffer == null) {
            _strBuffer = new StringBuffer(_strData);
            _strData = null;
        }
		// A count past the end deletes to the end. Example: on "hello", deleteData(2, 99) leaves
		// "he".
		if (offset > _strBuffer.length() || offset < 0 || count < 0) {
			DOMException e = new DOMException(DOMException.INDEX_SIZE_ERR, "");
			throw e;
		}
        // Deleting adds no characters, so with canSetAnyData true nothing needs checking.
        if (canSetAnyData())
        	_strBuffer.delete(offset, offset + count);
		else {
			StringBuffer strData = new StringBuffer(_strBuffer.substring(0));
			strData.delete(offset, offset + count);
			if (!canSetData(strData.substring(0))) {
				DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
				throw e;
			}
			_strBuffer.delete(offset, offset + count);
		}
	}

	@Override
	public void replaceData(int offset, int count, String arg) throws DOMException {
        if (_strBuffer == null) {
            _strBuffer = new StringBuffer(_strData);
            _strData = null;
        }
		// As with deleteData, the replaced range stops at the end of the text; the new text may be
		// any length.
		if (offset > _strBuffer.length() || offset < 0 || count < 0) {
			DOMException e = new DOMException(DOMException.INDEX_SIZE_ERR, "");
			throw e;
		}
		if (canSetAnyData()) {
        	if (!canSetData(arg)) {
    			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
    			throw e;
			}
        	_strBuffer.replace(offset, offset + count, arg);
		} else {
			StringBuffer strData = new StringBuffer(_strBuffer.substring(0));
			strData.replace(offset, offset + count, arg);
			if (!canSetData(strData.substring(0))) {
				DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
				throw e;
			}
			_strBuffer.replace(offset, offset + count, arg);
		}
	}

	/**
	 * The value of this node, that is its character data.
	 */
	@Override
	public String getNodeValue() throws DOMException { return (_strBuffer != null) ? _strBuffer.substring(0) : _strData; }

	/**
	 * The value of this node, that is its character data.
	 * @param strValue The new character data of this node.
	 * @exception DOMException
	 *   INVALID_CHARACTER_ERR: Raised when the value cannot be set to this node.
	 */
	@Override
	public void setNodeValue(String strValue) throws DOMException {
		// The whole new value is checked. An existing buffer is overwritten in place so the text
		// stays in one store.
		if (!canSetData(strValue)) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
        if (_strBuffer != null)
			_strBuffer.replace(0, _strBuffer.length(), strValue);
		else
			_strData = strValue;
	}

	/**
	 * False makes every edit validate the complete result; a subclass returns true only when its
	 * rule can be checked on the added text alone.
	 */
	protected boolean canSetAnyData() { return false; }
	/**
	 * Must apply the subclass's full value rule; setNodeValue and every editing method call it.
	 */
	protected abstract boolean canSetData(String strData);

	/**
	 * Return true only when all characters in the specified string are valid XML characters.
	 * The string must not be null.
	 */
	public static boolean isValidValue(String strValue) {
		// An empty string is valid. Each 16-bit char is checked on its own.
		for (int i = 0; i < strValue.length(); ++i) {
			if (!com.pelvonia.ipex.util.Character.isChar(strValue.charAt(i)))
				return false;
		}
		return true;
	}
}
