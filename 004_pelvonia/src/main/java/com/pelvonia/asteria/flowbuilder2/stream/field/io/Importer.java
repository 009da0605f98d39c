/*
 * Reads a FieldDefinition from a file or stream in the format fixed by the IOType at construction.
 * It picks a format-specific importer and wraps the importer's output in a Result that pairs the
 * definition with a numeric stream type. The JSON-definition importer gets only the accepted field
 * types; the others also get fdType. The stream overload closes its input whether importing
 * succeeds or throws.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.util.FileChooserAccessory;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FieldDefinition のインポータ
 */
public class Importer
{
    /**
     * インポート結果を格納するためのヴァリューオブジェクトクラス
     */
    public static class Result
    {
        /**
         * Stream type code: 0 for CSV and HTML, 256 for XML, XML text and non-definition JSON, and
         * 512 for JSON definitions and JSON text; the FFT importer builds its own Result.
         */
        private int _type;
        private FieldDefinition _fieldDef;

        public Result(int type, FieldDefinition fd)
        {
            _type = type;
            _fieldDef = fd;
        }

        public int getStreamType()
        {
            return _type;
        }

        public FieldDefinition getFieldDefinition()
        {
            return _fieldDef;
        }
    }

    private IOType _type;
    private String _fdType;
    private FieldType[] _acceptFieldTypes;

    public Importer(IOType type, String fdType, FieldType[] acceptFieldTypes)
    {
        _type = type;
        _fdType = fdType;
        _acceptFieldTypes = acceptFieldTypes;
    }

    public Result importFrom(File f, FileChooserAccessory option) throws IOException, ImportException
    {
        return importFrom(new BufferedInputStream(new FileInputStream(f)), option);
    }

    public Result importFrom(InputStream is, FileChooserAccessory option) throws IOException, ImportException
    {
        try {
        if (_type == IOType.FFT) {
            return new FFTImporter(_fdType, _acceptFieldTypes).importFrom(is);
        } else if (_type == IOType.CSV) {
            // The option is cast to the class each importer expects (CSVOption, TextOption,
            // XMLOption or JSONOption), so the caller must pass the accessory that matches the
            // chosen IOType, or a ClassCastException follows.
            FieldDefinition fd = new CSVImporter(_fdType, _acceptFieldTypes).importFrom(is, (CSVOption )option);
            return new Result(0, fd);
        } else if (_type == IOType.HTML) {
            FieldDefinition fd = new HTMLImporter(_fdType, _acceptFieldTypes).importFrom(is, (TextOption )option);
            return new Result(0, fd);
        } else if (_type == IOType.XML) {
            FieldDefinition fd = new XMLImporter(_fdType, _acceptFieldTypes).importFrom(is, (XMLOption )option);
            return new Result(256, fd);
        } else if (_type == IOType.JSON) {
            // With IOType.JSON, an fdType of "JSON" reads the file as a JSON definition and yields
            // 512; any other fdType goes through JsonImporter with an XMLOption and yields 256.
            if (_fdType.equals("JSON")) {
                FieldDefinition fd = new JsonDefImporter(_acceptFieldTypes).importFrom(is, (JSONOption )option);
                return new Result(512, fd);
            } else {
                FieldDefinition fd = new JsonImporter(_fdType, _acceptFieldTypes).importFrom(is, (XMLOption )option);
                return new Result(256, fd);
            }
        } else if (_type == IOType.XML_TEXT) {
            FieldDefinition fd = new XMLTextImporter(_fdType, _acceptFieldTypes).importFrom(is, (TextOption )option);
            return new Result(256, fd);
        } else if (_type == IOType.JSON_TEXT) {
            FieldDefinition fd = new JSONTextImporter(_fdType, _acceptFieldTypes).importFrom(is, (TextOption )option);
            return new Result(512, fd);
        } else if (_type == IOType.DTD) {
            throw new ImportException("Not implemented yet.");
        } else {
            throw new IllegalStateException();
        }
        } finally {
            is.close();
        }
    }
}
