/*
 * Provides the Japanese texts for the same message numbers as the default bundle. ResourceBundle
 * picks this class over the unsuffixed one when the requested locale's language is Japanese, and
 * falls back to the default bundle for any key missing here.
 */
package com.pelvonia.asteria.command.resource;

import java.util.ListResourceBundle;

public class CommandInfoResourceBundle_ja extends ListResourceBundle {
    public Object[][] getContents() {
        return contents;
    }
    
    static final Object[][] contents = {
        {Integer.toString(1), "\u672a\u77e5\u306e\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc : "},
        {Integer.toString(101), "\u30b3\u30de\u30f3\u30c9\u306e\u5b9f\u884c\u6642\u9593\u3092\u8868\u793a\u3057\u307e\u3059"},
        {Integer.toString(102), "\u30b3\u30de\u30f3\u30c9\u306e\u5b9f\u884c\u30ed\u30b0\u3092\u30d5\u30a1\u30a4\u30eb\u306b\u8a18\u9332\u3057\u307e\u3059"},
        {Integer.toString(103), "\u30ed\u30b0\u30d5\u30a1\u30a4\u30eb\u540d\u304c\u5fc5\u8981\u3067\u3059"},
        {Integer.toString(104), "\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u3092\u30bb\u30c3\u30c8\u3057\u307e\u3059"},
        {Integer.toString(105), "\u4e0d\u6b63\u306aSET\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u540d\u3067\u3059 : "},
        {Integer.toString(106), "\u30b9\u30af\u30ea\u30d7\u30c8\u3092\u5b9f\u884c\u3057\u307e\u3059"},
        {Integer.toString(107), "\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059"},
        {Integer.toString(108), "\u5358\u8a9e\u306b\u5bfe\u3057\u3066\u5225\u540d\u3092\u8a2d\u5b9a\u3057\u307e\u3059"},
        {Integer.toString(109), "\u672a\u77e5\u306eAlias: "},
        {Integer.toString(110), "\u30d1\u30e9\u30e1\u30fc\u30bf\u30fc\u3092\u30af\u30ea\u30a2\u3057\u307e\u3059"},
        {Integer.toString(111), "\u6307\u5b9a\u306e\u30a2\u30a4\u30c6\u30e0\u306e\u4e00\u89a7\u3092\u8868\u793a\u3057\u307e\u3059"},
        {Integer.toString(112), "\u30d8\u30eb\u30d7\u3092\u8868\u793a\u3057\u307e\u3059"},
        {Integer.toString(113), "\u672a\u77e5\u306e\u30b3\u30de\u30f3\u30c9 : "},
        {Integer.toString(2001), "\u5f15\u6570\u306e\u6570\u304c\u4e0d\u6b63\u3067\u3059"},
    };
}
