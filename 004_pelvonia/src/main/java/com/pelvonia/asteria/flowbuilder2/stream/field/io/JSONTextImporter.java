/*
 * Parses the tab-indented text layout into a JSONFieldDefinition, reading the same shape the JSON
 * text exporter writes. Lines are read in order and blank ones are skipped. Each remaining line
 * becomes one field appended to a definition obtained from FieldDefinitionFactory for fdType. The
 * definition is validated before it is returned.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * JSONのテキストフォーマットファイルを読み込み、JSONFieldDefinitionを構築する
 */
public class JSONTextImporter extends AbstractImporter
{
    public JSONTextImporter(String fdType, FieldType[] acceptFieldTypes)
    {
        super(fdType, acceptFieldTypes);
    }

    public JSONFieldDefinition importFrom(InputStream is, TextOption option) throws IOException, ImportException
    {
        return importFrom(new InputStreamReader(is, option.getEncoding()));
    }

    public JSONFieldDefinition importFrom(Reader r) throws IOException, ImportException
    {
        BufferedReader reader = new BufferedReader(r);
        // Any failure, including a bad cast or a validation error, is rewrapped as
        // ImportException, and the reader, and with it the stream, is always closed.
        try {
            JSONFieldDefinition fd = (JSONFieldDefinition )FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    FieldJSON f = processField(fd, line);
                    if (f != null)
                        fd.add(f);
                }
            }
            fd.validate();
            return fd;
        } catch (Exception e) {
            throw new ImportException(e);
        } finally {
            reader.close();
        }
    }

    private FieldJSON processField(JSONFieldDefinition fd, String line) throws ImportException
    {
        // 深さを計算
        int depth;
        // Leading tabs give the depth, so two tabs mean depth 2; lines of only tabs trim to empty
        // and are skipped by the caller, so the scan always stops inside the line.
        for (depth = 0; line.charAt(depth) == '\t'; depth++);
        String v = line;
        if (depth > 0)
            v = v.substring(depth);
        v = v.trim();

        // name, type, label
        String name = null;
        String type = null;
        String label = null;
        // The first comma splits the name from the rest and a second comma splits the type from
        // the label, so a label may contain commas; "items[],String,A, B" gives name items[], type
        // text String and label "A, B".
        int idx = v.indexOf(',');
        if (idx != -1) {
            name = v.substring(0, idx).trim();
            type = v.substring(idx + 1).trim();
            idx = type.indexOf(',');
            if (idx != -1) {
                label = type.substring(idx + 1).trim();
                type = type.substring(0, idx).trim();
            }
        } else {
            name = v.trim();
        }

        // repeat
        boolean bRepeat = false;
        if (name.endsWith("[]")) {
            bRepeat = true;
            name = name.substring(0, name.length() - 2);
        }

        // フィールドの型
        FieldType ft = null;
        // A missing or unrecognised type, or one the definition does not accept, falls back to
        // STRING.
        if (type != null)
            ft = FieldType.strToType(type);
        if (ft == null)
            ft = FieldType.STRING; // default
        if (!fd.isAcceptType(ft))
            ft = FieldType.STRING; // default

        // フィールド定義
        FieldJSON ret = new FieldJSON(name, ft, bRepeat, depth);
        if (label != null) {
            ret.setLabel(label);
        }
        return ret;
    }
}
