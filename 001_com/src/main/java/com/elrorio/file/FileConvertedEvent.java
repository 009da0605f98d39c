/*
 * Immutable event that names the input file of a conversion and the output file made from it.
 * FileConvertListener.fileConverted takes it.
 */
package com.elrorio.file;

/**
 * A file was converted into another.
 */
public class FileConvertedEvent extends java.util.EventObject {

    private final java.io.File input;
    private final java.io.File output;

    public FileConvertedEvent(Object source, java.io.File input, java.io.File output) {
        super(source);
        this.input = input;
        this.output = output;
    }

    public java.io.File getInput() {
        return input;
    }

    public java.io.File getOutput() {
        return output;
    }

    /**
     * Both files print through File.toString, and a null file prints as "null".
     */
    public String toString() {
        return "FileConvertedEvent {" + "input=" + input + ", " + "output=" + output + "}";
    }
}
