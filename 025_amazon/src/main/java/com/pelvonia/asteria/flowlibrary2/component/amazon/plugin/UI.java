/*
 * Declares the constants shared by the plugin: service names, the Get and Put method words, the
 * application/xml content type, request parameter keys, integer resource codes, and XML element
 * and attribute names. The class has no state and no behaviour, since every member is a public
 * static final value. Each group of resource codes starts at a fixed base, and each later code in
 * the group is the previous one plus one, so numeric order matches declaration order.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

public class UI {

    public static final String       S3                   = "S3";
    public static final String       SQS                  = "SQS";
    public static final String       SIMPLEDB             = "SimpleDB";
    public static final String       GET                  = "Get";
    public static final String       PUT                  = "Put";
    
    public static final String       CONTENT_APP_XML      = "application/xml";

    /**
     * These parameter keys are plain strings, two of them dotted, and each must stay distinct from
     * the others so lookups by key do not clash.
     */
    public static final String       PARAM_METHOD         = "method.name";
    public static final String       PARAM_CONNECTION     = "connection";
    public static final String       PARAM_ACCESS_INFORMATION = "access.information";
    public static final String       PARAM_ID             = "id";
    public static final String       PARAM_PREFIX         = "prefix";
    public static final String       PARAM_MARKER         = "marker";
    public static final String       PARAM_NAME           = "name";
    public static final String       PARAM_OWNER          = "owner";
    public static final String       PARAM_REGION         = "region";

    // Strings RC_ ------------------------------------------------
    public static final int          RC_APP_NAME          = 100;  
    public static final int          RC_CLOSE             = RC_APP_NAME + 1;  
    public static final int          RC_CREATE            = RC_CLOSE + 1;  
    public static final int          RC_DELETE            = RC_CREATE + 1;
    public static final int          RC_CONTENTS_VIEW     = RC_DELETE + 1;  
    public static final int          RC_SEARCH            = RC_CONTENTS_VIEW + 1;  
    public static final int          RC_DETAIL_SEARCH     = RC_SEARCH + 1;  
    public static final int          RC_SETUP_COMPONENT   = RC_DETAIL_SEARCH + 1;  
    public static final int          RC_OK                = RC_SETUP_COMPONENT + 1;  
    public static final int          RC_CANCEL            = RC_OK + 1;  
    public static final int          RC_SELECT            = RC_CANCEL + 1;  
    
    /**
     * This chain starts again at base 140, so RC_SERVICE_SIMPLE_DB works out to 142. The next line
     * fixes RC_BUCKET_NAME at 143, so one more code added to this chain would equal
     * RC_BUCKET_NAME.
     */
    public static final int          RC_SERVICE_S3        = 140;  
    public static final int          RC_SERVICE_SQS       = RC_SERVICE_S3 + 1;  
    public static final int          RC_SERVICE_SIMPLE_DB = RC_SERVICE_SQS + 1;  
    
    /**
     * RC_REGION derives to 144, and 150 is the next fixed base.
     */
    public static final int          RC_BUCKET_NAME       = 143;  
    public static final int          RC_REGION            = RC_BUCKET_NAME + 1;  

    /**
     * RC_NEXT_CONTENTS works out to 151.
     */
    public static final int          RC_NO_CONTENTS       = 150;  
    public static final int          RC_NEXT_CONTENTS     = RC_NO_CONTENTS + 1;  
    
    /**
     * From base 160 the chain runs on through the message and item groups below without a new
     * base. RC_STORAGE_CLASS is 166, RC_MESSAGE_ID is 167 and RC_FIRST_RECEIVE_TIMEOUT is 176.
     * Inserting a code anywhere in between shifts every later value by one.
     */
    public static final int          RC_KEY               = 160;  
    public static final int          RC_SIZE              = RC_KEY + 1;
    public static final int          RC_LASTMODIFIED      = RC_SIZE + 1;
    public static final int          RC_ETAG              = RC_LASTMODIFIED + 1;
    public static final int          RC_OWNER_ID          = RC_ETAG + 1;
    public static final int          RC_OWNER_NAME        = RC_OWNER_ID + 1;
    public static final int          RC_STORAGE_CLASS     = RC_OWNER_NAME + 1;
    
    public static final int          RC_MESSAGE_ID        = RC_STORAGE_CLASS + 1;
    public static final int          RC_RECEIPT_HANDLE    = RC_MESSAGE_ID + 1;
    public static final int          RC_MD5               = RC_RECEIPT_HANDLE + 1;
    public static final int          RC_MESSAGE_DATA      = RC_MD5 + 1;
    
    public static final int          RC_ITEM_NAME         = RC_MESSAGE_DATA + 1;
    public static final int          RC_ATTRIBUTES        = RC_ITEM_NAME + 1;
    public static final int          RC_SENT_ID           = RC_ATTRIBUTES + 1;
    public static final int          RC_SENT_TIMESTAMP    = RC_SENT_ID + 1;
    public static final int          RC_RECEIVE_COUNT     = RC_SENT_TIMESTAMP + 1;
    public static final int          RC_FIRST_RECEIVE_TIMEOUT = RC_RECEIVE_COUNT + 1;

    /**
     * A separate base of 300 keeps these codes apart from the field codes, which end at 176.
     * RC_SELECT_ROW works out to 305.
     */
    public static final int          RC_INVALID_CONNECTION= 300;
    public static final int          RC_NEW_CREATE_MESSAGE= RC_INVALID_CONNECTION + 1;
    public static final int          RC_CONFIRM_DELETE    = RC_NEW_CREATE_MESSAGE + 1;
    public static final int          RC_REQUIRED_FIELD    = RC_CONFIRM_DELETE + 1;
    public static final int          RC_PREFIX_MESSAGE    = RC_REQUIRED_FIELD + 1;
    public static final int          RC_SELECT_ROW        = RC_PREFIX_MESSAGE + 1;
    
    /**
     * This code stands alone at 400 and no other constant derives from it.
     */
    public static final int          RC_NO_SELECTION      = 400;

    /**
     * These are element names, and ELEMENT_TABLE and ELEMENT_DATA use the short forms "Tab" and
     * "D" rather than their constant names.
     */
    public static final String       ELEMENT_CONTENTS     = "Contents";
    public static final String       ELEMENT_TABLE        = "Tab";
    public static final String       ELEMENT_ROW          = "Row";
    public static final String       ELEMENT_DATA         = "D";
    public static final String       ELEMENT_NEXT_MARKER  = "NextMarker";
   
    /**
     * These are attribute names, used alongside the element names above.
     */
    public static final String       ATTR_ISNULL          = "isnull";
    public static final String       ATTR_TITLE           = "title";
    public static final String       ATTR_TYPE            = "type";
    public static final String       ATTR_ENCODING        = "encoding";
}
