/*
 * Predicate interface for selecting properties: match returns true for each property accepted.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.gui.property.Property;

/**
 * PropertyFilter
 *
 * <p>プロパティーの条件を作るインターフェースです。
 *
 */
public interface PropertyFilter
{
    public abstract boolean match(Property prop);
}
