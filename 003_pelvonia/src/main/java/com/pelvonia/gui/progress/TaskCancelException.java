/*
 * A checked exception that adds no fields or constructors of its own to Exception.
 */
package com.pelvonia.gui.progress;

public class TaskCancelException extends Exception {

}
