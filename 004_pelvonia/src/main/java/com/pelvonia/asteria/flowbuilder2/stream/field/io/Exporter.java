/*
 * Writes a FieldDefinition to a file or stream in the format fixed by the IOType given at
 * construction, by handing it to a format-specific exporter. The File overload wraps a buffered
 * FileOutputStream and delegates to the stream overload, which closes the stream when done.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FieldDefinition のエクスポータ
 */
public class Exporter
{
    private IOType _type;
    private String _streamType = null;

    public Exporter(IOType type)
    {
        _type = type;
    }

    /**
     * A stream type of 0 leaves _streamType null; any other value becomes its string name, which
     * only the FFT exporter receives.
     */
    public Exporter(IOType type, int streamType)
    {
        this(type);
        if (streamType != 0)
            _streamType = StreamType.toString(streamType);
    }

    public void exportTo(FieldDefinition fd, File f, CSVOption option) throws IOException
    {
        exportTo(fd, new BufferedOutputStream(new FileOutputStream(f)), option);
    }

    public void exportTo(FieldDefinition fd, OutputStream os, CSVOption option) throws IOException
    {
        try {
        if (_type == IOType.FFT) {
            new FFTExporter().exportTo(_streamType, fd, os);
        } else if (_type == IOType.CSV) {
            new CSVExporter().exportTo(fd, os, option);
        } else if (_type == IOType.XML) {
            // The XML and text formats cast fd to the concrete definition class, so a mismatched
            // definition throws ClassCastException before anything is written.
            new XMLExporter().exportTo((XMLFieldDefinition )fd, os);
        } else if (_type == IOType.XML_TEXT) {
            new XMLTextExporter().exportTo((XMLFieldDefinition )fd, os, option);
        } else if (_type == IOType.JSON_TEXT) {
            new JSONTextExporter().exportTo((JSONFieldDefinition )fd, os, option);
        } else {
            // JSON, DTD and HTML have no exporter here and end up in this branch.
            throw new IllegalStateException();
        }
        } finally {
            os.close();
        }
    }
}
