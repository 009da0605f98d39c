/*
 * Declares values that are comparable (through raw Comparable) and expose both the wrapped object
 * and a type tag. The tag class follows the type-safe enum pattern: its constructor is private, so
 * the only instances are the seven constants declared inside it, each carrying its own name for
 * toString.
 */
package com.pelvonia.asteria.util.value;

/** 不変な値を表すインターフェース。 
 */
public interface ImmutableValue extends Comparable {

    /** 値のインスタンスを取得する。
     * @return 不変な値のインスタンス。 
     */
    Object getImmutableValueObject();

    /** 値の種類を取得する
     * @return 値の種類
     */
    ImmutableValueType getImmutableValueType();

    /** 値の種類
     */
    class ImmutableValueType {
        /** 不明/未定義
         */
        public static final ImmutableValueType TYPE_UNKNOWN
            = new ImmutableValueType("TYPE_UNKNOWN");

        /** 整数(long)
         */
        public static final ImmutableValueType TYPE_INTEGER
            = new ImmutableValueType("TYPE_INTEGER");

        /** 実数(double)
         */
        public static final ImmutableValueType TYPE_DOUBLE
            = new ImmutableValueType("TYPE_DOUBLE");

        /** 十進(BigDecimal)
         */
        public static final ImmutableValueType TYPE_DECIMAL
            = new ImmutableValueType("TYPE_DECIMAL");

        /** 文字列(String)
         */
        public static final ImmutableValueType TYPE_STRING
            = new ImmutableValueType("TYPE_STRING");

        /** 時刻(Date/Calendar)
         */
        public static final ImmutableValueType TYPE_DATETIME
            = new ImmutableValueType("TYPE_DATETIME");

        /** バイナリ(byte[])
         */
        public static final ImmutableValueType TYPE_BINARY
            = new ImmutableValueType("TYPE_BINARY");

        /**
         * Name passed in at construction and returned unchanged by toString; for example,
         * TYPE_DOUBLE yields "TYPE_DOUBLE".
         */
        private final String myName;

        /**
         * Being private, the constructor keeps tags limited to the declared constants, so
         * comparing tags with == is enough to tell kinds apart.
         */
        private ImmutableValueType(String name) {
            myName = name;
        }

        /**
         * 値の種別名を返す。 
         * @return 値の種別名
         */
        public String toString() {
            return myName;
        }
    } // end of class
}
