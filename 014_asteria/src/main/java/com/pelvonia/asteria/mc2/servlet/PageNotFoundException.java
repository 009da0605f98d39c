/*
 * A checked exception with no members of its own, so callers must declare or catch it.
 */
package com.pelvonia.asteria.mc2.servlet;

public class PageNotFoundException extends Exception {
}
