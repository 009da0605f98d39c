/*
 * Leaf token naming a single element in a content model; it adds its name to head and trail name
 * sets depending on its occurrence type and its position in the parent group.
 */
package com.pelvonia.ipex.dom;

import java.util.TreeSet;

public class ElementToken extends ElementDefinitionToken
{
    private String _strName;

    protected ElementToken(String strName, short occurrenceType)
    {
        super(occurrenceType);
        _strName = strName;
    }

    public short getTokenType()
    {
        return ELEMENT_TOKEN;
    }

    public String getName()
    {
        return _strName;
    }

    /**
     * Needs an attached parent, because the parent group performs the lookup starting from this
     * token.
     */
    public ElementToken getNextCandidateToken(String strName)
    {
        ModelGroupToken mgt = getParentModelGroupToken();

        return mgt.getToken(strName, this, false);
    }

    public boolean isEndToken()
    {
        ModelGroupToken mgt = getParentModelGroupToken();

        return mgt.isEndToken(this);
    }

    public boolean isOmittable()
    {
        return getOccurrenceType() == OPT || getOccurrenceType() == REP;
    }

    public void getOmittableHeadArray(TreeSet<String> array, boolean bOmittableFromParent)
    {
        // Under connection type 1 the name is added when the parent passes omittability down or
        // when this token is itself OPT or REP.
        if (getParentModelGroupToken().getConnectionType() == 1)
        {
            if (bOmittableFromParent || isOmittable())
                array.add(getName());

            return;
        }

        // When this is a member of ModelGroupToken
        ModelGroupToken parent = getParentModelGroupToken();
        ElementDefinitionToken lastToken = parent.getToken(parent.getTokenCount() - 1);

        // Otherwise an omittable token counts only if it is the group's last token or the parent's
        // isOmittable check passes for the span from the next token to the last.
        if (bOmittableFromParent ||
            (isOmittable() && (this == lastToken || parent.isOmittable(getNextToken(), lastToken))))
            array.add(getName());
        return;
    }

    public void getHeadArray(TreeSet<String> array)
    {
        array.add(getName());
    }

    public void getRepeatableTrailArray(TreeSet<String> array, boolean bRepeatableFromParent)
    {
        if (bRepeatableFromParent || isRepeatable())
            array.add(getName());
    }
}
