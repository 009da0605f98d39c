/*
 * Holds one parameter entity declaration as immutable data: a kind code, a name and a source line,
 * plus the text or identifiers that suit that kind, all fixed by the constructor and read back
 * through getters.
 */
package com.pelvonia.ipex.dom;

/**
 *  Class representing the parameter entity.
 */
class ParameterEntityData {
    /** internal */
    public static final short INTERNAL = 1;

    /** system identifier */
    public static final short SYSTEM = 2;

    /** public identifier */
    public static final short PUBLIC = 3;

    /** parameter entity type */
    private short _type;

    /** parameter entity name */
    private String _strName;

    /** parameter entity data */
    private String _strData;

    /** system identifier */
    private String _strSystemId;

    /** public identifier */
    private String _strPublicId;

    /** start line of the definition */
    private int _nLine;

    /**
     * Keeps only the fields the kind calls for: INTERNAL stores the data, PUBLIC both identifiers,
     * SYSTEM only the system id. The rest stay null, so getData on a SYSTEM entity returns null,
     * and any other kind keeps just the name and line.
     */
    public ParameterEntityData(short type, String strName, String strData,
        String strPublicId, String strSystemId, boolean bInternal, int nLine) {
        _type = type;
        _strName = strName;
        _nLine = nLine;
        if (type == INTERNAL) {
            _strData = strData;
        } else if (type == PUBLIC) {
            _strPublicId = strPublicId;
            _strSystemId = strSystemId;
        } else if (type == SYSTEM) {
            _strSystemId = strSystemId;
        }
    }

    public short type() {
        return _type;
    }

    public String getName() {
        return _strName;
    }

    public String getData() {
        return _strData;
    }

    public String getSystemId() {
        return _strSystemId;
    }

    public String getPublicId() {
        return _strPublicId;
    }

    public int getLine() {
        return _nLine;
    }
}
