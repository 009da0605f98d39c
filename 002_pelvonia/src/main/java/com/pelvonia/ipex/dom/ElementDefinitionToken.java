/*
 * Base of the content-model token tree: each token records how often it may occur and the
 * ModelGroupToken that holds it, and answers questions about its place there. Sibling lookups scan
 * the parent's token list for this exact object. Repeatability is worked out by climbing the
 * parent chain, so a token must be attached with setParentModelGroupToken before those calls mean
 * anything. Subclasses supply the token type and fill TreeSets of names for the head and trail
 * queries.
 */
package com.pelvonia.ipex.dom;

import java.util.TreeSet;

public abstract class ElementDefinitionToken
{
	public static final short ELEMENT_TOKEN = 0x01;
    public static final short MODELGROUP_TOKEN = 0x02;

    /**
     * Occurrence types: isRepeatable treats PLUS and REP as repeatable, and ElementToken treats
     * OPT and REP as omittable.
     */
    public static final short NONE = 0x01;
    public static final short OPT = 0x02;
    public static final short PLUS = 0x03;
    public static final short REP = 0x04;

    // The names ModelGroupToken uses for the same token and occurrence types.
    public static final short ELEMENT = ELEMENT_TOKEN;
    public static final short MODELGROUP = MODELGROUP_TOKEN;
    public static final short ONE = NONE;
    public static final short ZERO_OR_ONE = OPT;
    public static final short ONE_OR_MORE = PLUS;
    public static final short ZERO_OR_MORE = REP;

    /**
     * Null until the token is attached, and while it stays null every navigation and repeatability
     * query returns null or false.
     */
    private ModelGroupToken _pmgtParent;

    private short _occurrenceType;

    private Object _param;

    protected ElementDefinitionToken(short occurrenceType)
    {
        _pmgtParent = null;
        _occurrenceType = occurrenceType;
        _param = null;
    }

    public abstract short getTokenType();

    public short getOccurrenceType()
    {
        return _occurrenceType;
    }

    public ModelGroupToken getParentModelGroupToken()
    {
        return _pmgtParent;
    }

    public void setParentModelGroupToken(ModelGroupToken mgt)
    {
        _pmgtParent = mgt;
    }

    public ElementDefinitionToken getNextToken()
    {
        if (_pmgtParent == null)
            return null;

        int nCount = _pmgtParent.getTokenCount();
        int n;

        // Finds this token by identity, not equals; if it is not found, n ends at nCount and the
        // check below returns null, as it does for the last token.
        for (n = 0; n < nCount; n++)
        {
            if (_pmgtParent.getToken(n) == this)
                break;
        }
        if (n >= nCount - 1)
            return null;

        return _pmgtParent.getToken(n + 1);
    }

    public ElementDefinitionToken getPreviousToken()
    {
        if (_pmgtParent == null)
            return null;

        int nCount = _pmgtParent.getTokenCount();
        int n;

        for (n = 0; n < nCount; n++)
        {
            if (_pmgtParent.getToken(n) == this)
                break;
        }
        // An empty parent also ends here, since the scan leaves n at zero.
        if (n == 0)
            return null;

        return _pmgtParent.getToken(n - 1);
    }

    public boolean isRepeatable()
    {
        if (getOccurrenceType() == PLUS || getOccurrenceType() == REP)
            return true;
        return false;
    }

    public boolean isRepeatableIndirectly()
    {
        if (_pmgtParent == null)
            return false;

        // Under connection type 1 a child repeats whenever an enclosing group does; for example, a
        // PLUS group makes a NONE token inside it repeatable.
        if (_pmgtParent.getConnectionType() == 1)
        {
            if (_pmgtParent.isRepeatable())
                return true;

            return _pmgtParent.isRepeatableIndirectly();
        }

        // When this is sole child of ModelGroupToken
        if (!canBeTheSoleChild())
            return false;

        // Outside connection type 1, the enclosing group's repeatability reaches this token only
        // when the parent reports it can be its sole child, as checked above.
        if (_pmgtParent.isRepeatable())
            return true;

        return _pmgtParent.isRepeatableIndirectly();
    }

    public boolean canBeTheSoleChild()
    {
        if (_pmgtParent == null)
            return false;

        return _pmgtParent.canBeTheSoleChild(this);
    }

    public abstract boolean isOmittable();
    /**
     * Starts the recursion with no omittability inherited from a parent; getRepeatableTrailArray
     * below does the same for repeatability.
     */
    public void getOmittableHeadArray(TreeSet<String> array)
    {
        getOmittableHeadArray(array, false);
    }
    public abstract void getOmittableHeadArray(TreeSet<String> array, boolean bOmittableFromParent);
    public abstract void getHeadArray(TreeSet<String> array);
    public void getRepeatableTrailArray(TreeSet<String> array)
    {
        getRepeatableTrailArray(array, false);
    }
    public abstract void getRepeatableTrailArray(TreeSet<String> array, boolean bRepeatableFromParent);

    /**
     * Opaque per-token slot that nothing here reads.
     */
    public Object getParam()
    {
        return _param;
    }

    public void setParam(Object param)
    {
        _param = param;
    }
}
