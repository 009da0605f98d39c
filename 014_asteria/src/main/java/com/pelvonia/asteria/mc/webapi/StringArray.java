/*
 * A DataArrayBase holding String elements, with no members of its own.
 */
package com.pelvonia.asteria.mc.webapi;

public class StringArray extends DataArrayBase<String>
{
}
