/*
 * Holds only public static string constants, grouped as element tag names, attribute names,
 * database description keys and implementation defaults; the class has no state and no methods of
 * its own, so callers read the fields directly.
 */
package com.pelvonia.tool.report;

/**
 * Constants .
 *
 */
public class Constants {

    // element
    public final static String SCHEMA_TAG    = "Schema";
    /**
     * Tag names start with a capital letter, while the attribute and database key values below are
     * all lower case, so any matching against them must keep that case.
     */
    public final static String TITLE_TAG     = "Title";
    public final static String DATE_TAG      = "Date";
    public final static String AUTHOR_TAG    = "Author";
    public final static String CHAPTER_TAG   = "Chapter";
    public final static String SECTION_TAG   = "Section";
    public final static String P_TAG         = "P";
    public final static String TABLE_TAG     = "Table";
    public final static String TR_TAG        = "Tr";
    public final static String TH_TAG        = "Th";
    public final static String TD_TAG        = "Td";
    public final static String CAPTION_TAG   = "Caption";
    public final static String IMAGE_TAG     = "Image";
    public final static String NEWPAGE_TAG   = "NewPage";
    public final static String DESCRIPTION_TAG = "Description";

    // attribute
    public final static String NAME_ATTR =   "name";
    /**
     * Width and height follow the same lower-case spelling as the name attribute.
     */
    public final static String WIDTH_ATTR =  "width";
    public final static String HEIGHT_ATTR = "height";

    // DDL
    public final static String DDL_DBMS            = "dbms";
    /**
     * Each value is the constant's suffix in lower case, for example DDL_DBMSVERSION holds
     * dbmsversion.
     */
    public final static String DDL_DBMSVERSION     = "dbmsversion";
    public final static String DDL_DRIVERNAME      = "drivername";
    public final static String DDL_DRIVERVERSION   = "driverversion";
    public final static String DDL_SCHEMA          = "schema";
    public final static String DDL_CREATEUSER      = "createuser";
    public final static String DDL_CREATEDATE      = "createdate";
    public final static String DDL_UPDATEUSER      = "updateuser";
    public final static String DDL_UPDATEDATE      = "updatedate";
    public final static String DDL_DRIVER          = "driver";
    public final static String DDL_URL             = "url";
    public final static String DDL_USER            = "user";

    // impl
    public final static String DEFAULT_FONT        = "MS PGothic";
    /**
     * The encoding name is lower case; Java charset lookup ignores case, so this still resolves.
     */
    public final static String DEFAULT_ENCODING    = "utf-8";

}
