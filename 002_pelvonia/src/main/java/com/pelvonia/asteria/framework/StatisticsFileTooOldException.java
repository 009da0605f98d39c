/*
 * Checked exception that ProcessesManager answers by deleting and recreating the statistics file.
 */
package com.pelvonia.asteria.framework;

public class StatisticsFileTooOldException extends Exception {
    private static final long serialVersionUID = -1380120040088968250L;
}
