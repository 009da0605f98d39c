/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

/** An SQL column type: its tag and, for NUMERIC, precision and scale. */
public final class SqlType {
    private final TypeTag tag;
    private final int precision;
    private final int scale;

    private SqlType(TypeTag tag, int precision, int scale) {
        this.tag = tag;
        this.precision = precision;
        this.scale = scale;
    }

    private SqlType(TypeTag tag) {
        this(tag, 0, 0);
    }

    public TypeTag getTag() {
        return tag;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public static SqlType bigInt() { return new SqlType(TypeTag.BIG_INT); }
    public static SqlType bool() { return new SqlType(TypeTag.BOOL); }
    public static SqlType bytes() { return new SqlType(TypeTag.BYTES); }
    public static SqlType date() { return new SqlType(TypeTag.DATE); }
    public static SqlType doublePrecision() { return new SqlType(TypeTag.DOUBLE); }
    public static SqlType geography() { return new SqlType(TypeTag.GEOGRAPHY); }
    public static SqlType integer() { return new SqlType(TypeTag.INT); }
    public static SqlType smallInt() { return new SqlType(TypeTag.SMALL_INT); }
    public static SqlType text() { return new SqlType(TypeTag.TEXT); }
    public static SqlType time() { return new SqlType(TypeTag.TIME); }
    public static SqlType timestamp() { return new SqlType(TypeTag.TIMESTAMP); }
    public static SqlType timestampTz() { return new SqlType(TypeTag.TIMESTAMP_TZ); }

    public static SqlType numeric(int precision, int scale) {
        return new SqlType(TypeTag.NUMERIC, precision, scale);
    }

    /** The type toString gives, back as a type. */
    static SqlType parse(String text) {
        if (text.startsWith("NUMERIC(")) {
            String[] ps = text.substring(8, text.length() - 1).split(",");
            return numeric(Integer.parseInt(ps[0]), Integer.parseInt(ps[1]));
        }
        return new SqlType(TypeTag.valueOf(text));
    }

    @Override
    public String toString() {
        return tag == TypeTag.NUMERIC ? "NUMERIC(" + precision + "," + scale + ")" : tag.name();
    }
}
