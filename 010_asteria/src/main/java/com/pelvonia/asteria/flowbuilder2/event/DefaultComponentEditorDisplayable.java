package com.pelvonia.asteria.flowbuilder2.event;

/**
 * Marks a BaseObjectListener that does not handle double clicks itself. A component whose only
 * other listeners carry this mark still opens the default inspector on double click.
 */
public interface DefaultComponentEditorDisplayable extends BaseObjectListener {
}
