/*
 * Wraps one integer inspection level from 1 to 4. The protected constructor limits creating
 * instances to this package and subclasses.
 */
package com.elrorio.inspect;

import java.io.Serializable;

public class EmailInspectionLevel implements Serializable
{
    public final static int SYNTAX_VALIDATION = 1;
    public final static int DOMAIN_VALIDATION = 2;
    public final static int MX_VALIDATION = 3;
    public final static int USER_VALIDATION = 4;
    private int level;
    
    protected EmailInspectionLevel(int level)
    {
        this.level = level;
    }
    
    public int getLevel()
    {
        return level;
    }
}
