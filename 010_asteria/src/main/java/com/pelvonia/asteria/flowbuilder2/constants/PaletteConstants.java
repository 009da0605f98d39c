/*
 * Namespace URI plus element and attribute names for palette XML. It extends no other interface,
 * so A_NAME and A_VISIBLE are declared here on their own, with the same strings as elsewhere.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

public interface PaletteConstants {

    String PALETTE_NSURI = "http://www.pelvonia.com/asteria/flowengine/palette";

    String A_COMMON = "common";
    String A_NAME = "name";
    String A_VISIBLE = "visible";

    String E_PALETTE_DEFINE = "PaletteDefine";
    String E_PALETTE = "Palette";
    String E_PARTS_TAB = "PartsTab";
    String E_PARTS = "Parts";
}
