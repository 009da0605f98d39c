/*
 * Writes a JSON field definition as plain text in the option's encoding, one line per field.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * JSONテキストフォーマットをエクスポートするクラス
 */
public class JSONTextExporter
{
    public JSONTextExporter()
    {
    }

    public void exportTo(JSONFieldDefinition fd, OutputStream os, TextOption option) throws IOException
    {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(os, option.getEncoding());

            try {
                // Each line is the depth in tabs, the name with [] if repeated, a comma and the
                // type's string form, then a comma and the label if one is set; a repeated depth-1
                // field named items gives a tab, items[], a comma and its type.
                for (int i = 0; i < fd.size(); i++) {
                    FieldJSON f = (FieldJSON)fd.getField(i);
                    for (int j = 0; j < f.getDepth(); j++)
                        writer.write("\t");
                    writer.write(f.getName());
                    if (f.isRepeat())
                        writer.write("[]");
                    writer.write(",");
                    writer.write(f.getType().toString());
                    if (f.getLabel() != null) {
                        writer.write(",");
                        writer.write(f.getLabel());
                    }
                    writer.write("\n");
                }
            } finally {
                // The writer and the stream are both closed in finally blocks, so output is
                // flushed and released even when a write fails.
                writer.close();
            }
        } finally {
            os.close();
        }
    }

}
