/*
 * Supplies the default-locale texts for the command package, keyed by the decimal string of a
 * message number. Callers look them up with Integer.toString(n), as Spool does with 102 and 103
 * and Timing does with 101. Entries ending in ": " are prefixes that callers append a value to, as
 * UnknownParameterException does with key 1.
 */
package com.pelvonia.asteria.command.resource;

import java.util.ListResourceBundle;

public class CommandInfoResourceBundle extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        {Integer.toString(1), "Unknown Parameter : "},
        {Integer.toString(101), "Display command execution time."},
        {Integer.toString(102), "Spool execute command."},
        {Integer.toString(103), "Spool filename required."},
        {Integer.toString(104), "Set parameter."},
        {Integer.toString(105), "Invalid SET Parameter : "},
        {Integer.toString(106), "Execute script."},
        {Integer.toString(107), "Terminate session and exit."},
        {Integer.toString(108), "Set alias."},
        {Integer.toString(109), "Unknown Alias : "},
        {Integer.toString(110), "Clear parameter."},
        {Integer.toString(111), "List items."},
        {Integer.toString(112), "Display help information."},
        {Integer.toString(113), "Unknown Command : "},
        {Integer.toString(2001), "Invalid Argument Count"},
    };
}
