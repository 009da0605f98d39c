/*
 * Supplies the fallback English texts for the AWS adapter resource. ResourceBundle.getBundle picks
 * this class when the default locale has no closer match, such as fr_FR or zh_TW. It also links
 * this class as the parent of the _en, _ja and _zh_CN classes, so any key those lack is answered
 * from here. ListResourceBundle calls getContents when the bundle is first queried and copies the
 * pairs into its own lookup table.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.resource;

import java.util.ListResourceBundle;

/**********************************************************************************
*  AWS Adapter Resource (English)
*********************************************************************************/

public class AWSAdapterResourceResourceBundle extends ListResourceBundle {
    /** Resource elements */
    public Object[][] getContents() { return contents; }
    /**
     * Each row pairs a key with its text, and Integer.toString builds the key, so id 217 is stored
     * as "217". Row order does not matter, but a null key or text makes ListResourceBundle throw
     * NullPointerException when it loads the table. The texts equal those of the _en class one for
     * one. Entry 219 begins with a space, so text appended after a number, as in "1024" plus this
     * entry, reads "1024 byte".
     */
    static final Object[][] contents =  {
            {Integer.toString(100),   "DynamoDB Browser"  },
            {Integer.toString(101),   "Not a Number"  },
            {Integer.toString(102),   "Failed to JSON parse"  },
            {Integer.toString(103),   "Failed"  },
            {Integer.toString(104),   "New Table"  },
            {Integer.toString(105),   "Failed Plugin Call"  },

            {Integer.toString(200),   "Status"  },
            {Integer.toString(201),   "Size"  },
            {Integer.toString(202),   "Hash Key"  },
            {Integer.toString(203),   "Range Key"  },
            {Integer.toString(204),   "Read capacity units"  },
            {Integer.toString(205),   "Write capacity units"  },
            {Integer.toString(206),   "Item Count"  },
            {Integer.toString(207),   "Page Item Max Count"  },
            {Integer.toString(208),   "Filter"  },
            {Integer.toString(209),   "<<"  },
            {Integer.toString(210),   "<"  },
            {Integer.toString(211),   ">"  },
            {Integer.toString(212),   ">>"  },
            {Integer.toString(213),   "Search"  },
            {Integer.toString(214),   "Copy"  },
            {Integer.toString(215),   "Edit"  },
            {Integer.toString(216),   "Delete"  },
            {Integer.toString(217),   "Page %1 [%2 items]"  },
            {Integer.toString(218),   "Table Name"  },
            {Integer.toString(219),   " byte"  },
            {Integer.toString(220),   "Projection Object"  },

            {Integer.toString(300),   "Save"  },
            {Integer.toString(301),   "Cancel"  },
            {Integer.toString(302),   "Create"  },
            {Integer.toString(303),   "Refresh"  },
            {Integer.toString(304),   "Delete Item"  },
            {Integer.toString(305),   "Data"  },
            {Integer.toString(306),   "Create Table" },
            {Integer.toString(307),   "Delete Table" },
            {Integer.toString(308),   "Delete All Items" },
            {Integer.toString(309),   "Add Item" },
            {Integer.toString(310),   "Name" },
            {Integer.toString(311),   "Value" },
            {Integer.toString(312),   "Refresh Tables" },

            {Integer.toString(400),   "Please specify valid properties to connect to DynamoDB."  },
            {Integer.toString(401),   "Delete the table?"  },
            {Integer.toString(402),   "Delete the item？"  },
            {Integer.toString(403),   "The item is saved."  },
            {Integer.toString(404),   "The edition is saved."  },
            {Integer.toString(405),   "The item is deleted."  },
            {Integer.toString(406),   "The item is added."  },
            {Integer.toString(407),   "The table is added."  },
            {Integer.toString(408),   "The table is deleted."  },
            {Integer.toString(409),   "Please input the table name."  },
            {Integer.toString(410),   "Please input the hash key property."  },
            {Integer.toString(411),   "The specified connection is not found."  },
            {Integer.toString(412),   "The specified connection is invalid."  },
            {Integer.toString(413),   "Please input the connection property."  },
            {Integer.toString(414),   "Add Connection" }
   };
}
