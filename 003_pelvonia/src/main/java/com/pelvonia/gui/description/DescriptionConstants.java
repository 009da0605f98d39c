/*
 * String keys grouped by prefix: element names, attribute names for name, position, size and
 * layer, and value names for font, colours and text.
 */
package com.pelvonia.gui.description;

public interface DescriptionConstants
{
  String E_DESCRIPTION = "Description",
         E_PROPERTY    = "Property";

  String A_NAME   = "name",
         A_X      = "x",
         A_Y      = "y",
         A_WIDTH  = "width",
         A_HEIGHT = "height",
         A_LAYER  = "layer";

  String V_FONT       = "Font",
         V_FOREGROUND = "Foreground",
         V_BACKGROUND = "Background",
         V_TEXT       = "Text";
}
