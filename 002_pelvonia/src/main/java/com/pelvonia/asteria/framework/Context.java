package com.pelvonia.asteria.framework;

/***
 * <PRE>
 *
 * context information
 *
 * </PRE>
 *****************************************************************************/

public class Context extends Parameter
{
}
