/*
 * Checked exception of this package, distinct from java.io.FileNotFoundException.
 */
package com.pelvonia.asteria.mc2.servlet;

public class FileNotFoundException extends Exception {

}
