/*
 * Maps the column type names reported by a data extract to the flow's FieldType values, overriding
 * the toFieldType hook inherited from TableauPane. Each branch compares the input against the name
 * of one enum constant, so matching is exact and case-sensitive. Any unmatched name falls back to
 * STRING.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.io.IOException;
import java.util.Objects;

public class TableauPane2 extends TableauPane {
    /**
     * The constant names are the exact strings accepted by toFieldType, and the trailing comment
     * on each names the FieldType it yields.
     */
    private enum TABLEAU_DATA_TYPE {
        BIG_INT, // Integer
        BOOL, // Boolean
        BYTES, // Binary
        DATE, // DateTime
        DOUBLE, // Double
        GEOGRAPHY, // String
        INT, // Integer
        NUMERIC, // Decimal
        SMALL_INT, // Integer
        TEXT, // String
        TIME, // DateTime
        TIMESTAMP, // DateTime
        TIMESTAMP_TZ, // DateTime
    }

    public TableauPane2(Context context, String extension, String fileFilterDescription) throws IOException {
        super(context, extension, fileFilterDescription);
    }

    /**
     * For example, "SMALL_INT" gives INTEGER, "NUMERIC" gives DECIMAL, and a lower-case "int"
     * matches nothing and gives STRING.
     */
    @Override
    protected FieldType toFieldType(String dataExtractType) {
        // Objects.equals makes a null input safe: it matches no constant and ends in the STRING
        // fallback.
        if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.BIG_INT.name())) {
            return FieldType.INTEGER;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.BOOL.name())) {
            return FieldType.BOOLEAN;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.BYTES.name())) {
            return FieldType.BINARY;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.DATE.name())) {
            return FieldType.DATETIME;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.DOUBLE.name())) {
            return FieldType.DOUBLE;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.GEOGRAPHY.name())) {
            return FieldType.STRING;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.INT.name())) {
            return FieldType.INTEGER;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.NUMERIC.name())) {
            return FieldType.DECIMAL;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.SMALL_INT.name())) {
            return FieldType.INTEGER;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.TEXT.name())) {
            return FieldType.STRING;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.TIME.name())) {
            return FieldType.DATETIME;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.TIMESTAMP.name())) {
            return FieldType.DATETIME;
        } else if (Objects.equals(dataExtractType, TABLEAU_DATA_TYPE.TIMESTAMP_TZ.name())) {
            return FieldType.DATETIME;
        } else {
            // Unknown or null type names are treated as text rather than raising an error.
            return FieldType.STRING;
        }
    }
}
