/*
 * Orders search hits for display: project hits before library hits, then by binder name, holder
 * name, object type, the two object names, property name and finally value. Names are compared
 * with String.compareTo, nulls go after non-null strings except for the value, where they go
 * first. The "#Name" string sorts after any other non-null string.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import java.util.Comparator;

/************************************************************
 * Compare SearchResult
 ************************************************************/
public class SearchResultComparator implements Comparator<SearchResult>
{
    public int compare(SearchResult sr1, SearchResult sr2)
    {
        // TARGET_PROJECT が先

        if (sr1.getTarget() != sr2.getTarget()) {
            // The targets differ here, so sr1 goes first exactly when it is the project hit.
            return (sr1.getTarget() == SearchResult.TARGET_PROJECT) ? -1 : 1;
        }

        // For a project hit the binder is the project name and the holder the flow name; for a
        // library hit they are the library and function names.
        String binder1 = sr1.isProject() ? sr1.getProjectName() :
                        sr1.getFunctionLibName();
        String binder2 = sr2.isProject() ? sr2.getProjectName() :
                        sr2.getFunctionLibName();

        int ret = compare(binder1, binder2, false);
        if (ret != 0) {
            return ret;
        }

        String holder1 = sr1.isProject() ? sr1.getFlowName() : sr1.getFunctionName();
        String holder2 = sr2.isProject() ? sr2.getFlowName() : sr2.getFunctionName();

        ret = compare(holder1, holder2, false);
        if (ret != 0) {
            return ret;
        }

        ret = compareType(sr1.getObjectType(), sr2.getObjectType());
        if (ret != 0) {
            return ret;
        }

        ret = compare(sr1.getObjectName1(), sr2.getObjectName1(), false);
        if (ret != 0) {
            return ret;
        }

        ret = compare(sr1.getObjectName2(), sr2.getObjectName2(), false);
        if (ret != 0) {
            return ret;
        }

        ret = compare(sr1.getPropertyName(), sr2.getPropertyName(), false);
        if (ret != 0) {
            return ret;
        }

        // Values put null first, unlike the other fields.
        ret = compare(sr1.getValue(), sr2.getValue(), true);
        return ret;
    }

    private int compare(String s1, String s2, boolean nullFirst)
    {
        // Example: "#Name" against "Alpha" returns 1, so "#Name" sorts after it; "Alpha" against
        // null with nullFirst false returns -1.
        if (s1 != null) {
            if (s2 == null) {
                return nullFirst ? 1 : -1;
            }
            if (s1.equals("#Name")) {
                return s2.equals("#Name") ? 0 : 1;
            }
            if (s2.equals("#Name")) {
                return -1;
            }
            return s1.compareTo(s2);
        }
        else {
            if (s2 != null) {
                return nullFirst ? -1 : 1;
            }
            else {
                return 0;
            }
        }
    }

    private int compareType(String s1, String s2)
    {
        if ((s1 != null) && (s2 != null)) {
            int n1 = typeToInt(s1);
            int n2 = typeToInt(s2);
            // Higher codes sort first: other types (4), then external (3), function (2) and flow
            // variables (1); for example, flow variable against external gives 3 - 1 = 2, so the
            // flow variable comes after.
            return n2 - n1;
        }
        else {
            // If either type is null, the string rules apply and the null one sorts last.
            return compare(s1, s2, false);
        }
    }

    private int typeToInt(String s)
    {
        if (SearchUtil.TYPE_FLOWVAR.equals(s)) {
            return 1;
        }
        else if (SearchUtil.TYPE_FUNCVAR.equals(s)) {
            return 2;
        }
        if (SearchUtil.TYPE_EXVAR.equals(s)) {
            return 3;
        }
        else {
            return 4;
        }
    }
}
