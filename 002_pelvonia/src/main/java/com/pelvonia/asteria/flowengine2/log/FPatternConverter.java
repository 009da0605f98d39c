/*
 * Declares an abstract class with no members of its own, usable only through subclasses.
 */
package com.pelvonia.asteria.flowengine2.log;

public abstract class FPatternConverter
{
}
