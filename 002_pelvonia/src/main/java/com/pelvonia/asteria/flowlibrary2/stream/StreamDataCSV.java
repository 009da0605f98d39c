package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyCSV;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyList;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyUnparsedCSV;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyCSV;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class handling the object of CSV stream.           <br>
 * The CSV stream is a special type of text stream where the Text stream is composed with commas to divide the multiple fields and line feeds for multiple records. If a field includes special character such as, line feed, comma, slash, etc. you may choose to use a specific character to cover the entire field with an Option.           <br>
 * For the CSV stream, you can set FieldDefinition as other text streams.           <br>
 *
 * @see StreamType#STREAMTYPE_CSV
 */
public class StreamDataCSV extends StreamDataText
{
    public static final String PROPERTY_FIELD_COUNT   = "FieldCount";
    public static final String PROPERTY_START_ROW     = "StartRow";
    public static final String PROPERTY_SEPARATOR     = "Separator";
    public static final String PROPERTY_QUOTED_BY     = "QuotedBy";
    public static final String PROPERTY_NULL_QUOTING  = "NullQuoting";
    public static final String PROPERTY_OUTPUT_FIELDNAME = "OutputFieldName";
    public static final String PROPERTY_ESCAPE_MODE   = "EscapeMode";
    public static final String PROPERTY_QUOTE_TARGET  = "QuoteTarget";
    public static final String PROPERTY_READ_TRIM     = "ReadTrim";
    public static final String PROPERTY_MEMORY_REDUCTION_MODE = "MemoryReductionMode";

    /**
     * Codes 1 to 3 are the values documented on setNullQuoting.
     */
    public static final int NULLQUOTE_DEFAULT = 1;
    public static final int NULLQUOTE_QUOTE = 2;
    public static final int NULLQUOTE_NONE = 3;

    public static final int ESCAPE_DUAL_QUOTE = 1;
    public static final int ESCAPE_BACK_SLASH = 2;

    /**
     * Codes 1 to 4 are the values documented on setOutputFieldName; only FN_FALSE counts as "no
     * title" in isOutputFieldName.
     */
    public static final int FN_FALSE          = 1;
    public static final int FN_TRUE           = 2;
    public static final int FN_QUOTE          = 3;
    public static final int FN_ALWAYS_QUOTE   = 4;

    public static final int QUOTE_ALL         = 1;
    public static final int QUOTE_STRING      = 2;

    static final long serialVersionUID = 1567539191631067736L;

    //------------------------------------------------------------------------
    // Constructor

    /**
     * The constructor. <br>
     */
    public StreamDataCSV(){
        super(32);
        // Starts with an empty row list, whereas the other constructors store raw string or byte
        // content.
        getStreamContentList().setList(new ArrayList<String[]>());
    }

    /**
     * The constructor. <br>
     *
     * @param str String value.           <br>
     *
     */
    public StreamDataCSV(String str){
        super(32);
        getStreamContentList().setStrValue(str);
    }

    /**
     * The constructor. <br>
     *
     * @param b byte[] value.           <br>
     *
     */
    public StreamDataCSV(byte[] b){
        super(32);
        getStreamContentList().setByteValue(b);
    }

    /**
     * The constructor. <br>
     *
     * @param b byte[] value.           <br>
     *
     * @param enc character set name
     *
     * @throws StreamException Throws if the string cannot be generated with the given character set
     */
    public StreamDataCSV(byte[] b, String enc) throws StreamException
    {
        super(32);
        try
        {
            // Decoding happens first. With an unsupported encoding, error 2061 is raised and the
            // encoding is never recorded.
            getStreamContentList().setStrValue(EncodingUtil.getString(b, enc));
            setEncoding(enc);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new StreamException(2061, enc);
        }
    }

    /**
     * The constructor. <br>
     *
     * @param data List<String[]> value.           <br>
     */
    public StreamDataCSV(List<String[]> data){
        super(32);
        // The list is stored as given, so later changes to it by the caller affect this stream.
        getStreamContentList().setList(data);
    }

    /**
     * The constructor used internally for the performance improvement for copying at the time of processing a deal-after. <br>
     * Do not use it if you do not know it.           <br>
     */
    public StreamDataCSV(StreamContent content, IStreamDataStrategyCSV strategy) {
        super(32, content, strategy);
    }
    public StreamDataCSV(StreamContent content, IStreamDataStrategyCSV strategy, String enc) {
        super(32, content, strategy);
        setEncoding(enc);
    }

    //------------------------------------------------------------------------
    /**
     * Returns the data as a List<String[]>.           <br>
     * @return List           <br>
     * @exception StreamException
     */
    public List<String[]> getData() throws StreamException
    {
        // The current strategy must implement IStreamDataStrategyCSV, or this cast fails.
        return ((IStreamDataStrategyCSV)getStrategy()).getData(_streamContent, getStreamDataProperties());
    }

    /**
     * Parses the data.
     */
    protected void parse() throws StreamException
    {
        ((IStreamDataStrategyList)getStrategy()).parse(_streamContent, false, getStreamDataProperties());
    }

    /**
     * Parses the data for a checkpoint.           <br>
     *
     * @exception StreamException
     */
    @Override
    public void parseForCheckpoint() throws StreamException
    {
        ((IStreamDataStrategyList)getStrategy()).parse(_streamContent, true, getStreamDataProperties());
    }

    /**
     * Returns the byte array of the encoded data without parsing the current data.           <br>
     * Do not use this method except for special purpose.                              <br>
     * In principle, the getByteValue() method is to be used.                          <br>
     *
     * @return byte[]           <br>
     * @exception StreamException
     */
    public byte[] getByteValueNoParse() throws StreamException
    {
        // Same cast requirement as getData.
        return ((IStreamDataStrategyCSV)getStrategy()).getByteValueNoParse(_streamContent, getStreamDataProperties());
    }

    //------------------------------------------------------------------------
    /**
     * Sets the Separator. <br>
     *
     * @param value Separator
     *
     * @see #getSeparator
     */
    void setSeparator(char value){
        getCsvStreamProperties().setSeparator(value);
    }

    /**
     * Returns the Separator. <br>
     *
     * @return Separator
     *
     * @see #setSeparator
     */
    public char getSeparator(){
        return getCsvStreamProperties().getSeparator();
    }

    /**
     * Sets the Quotedby. <br>
     *
     * @param value Quotedby
     *
     * @see #getQuotedBy
     */
    void setQuotedBy(char value){
        getCsvStreamProperties().setQuote(value);
    }

    /**
     * Returns the Quotedby. <br>
     *
     * @return Quotedby
     *
     * @see #setQuotedBy
     */
    public char getQuotedBy(){
        return getCsvStreamProperties().getQuote();
    }

    /**
     * Sets the start line. <br>
     *
     * @param value start line.           <br>
     *
     *
     */
    void setStartRow(int value){
        getCsvStreamProperties().setStartRow(value);
    }

    /**
     * Returns the start line.           <br>
     *
     * @return Start Line           <br>
     *
     *
     */
    public int getStartRow(){
        return getCsvStreamProperties().getStartRow();
    }

    /**
     * Sets the method to handle null strings.           <br>
     *
     * @param value 1 : Default mode. When the value is blank, no quotation appears at the top or bottom of the field.                                                <br>
     *              2 : Quote mode. When Null is at a second digit or lower digit point, add quotes in the upper/lower points of fields.                        <br>
     *              3 : No Quote mode. When Null is at a second digit or lower digit point, the null is a blank character excluding quotation marks.            <br>
     */
    void setNullQuoting(int value){
        getCsvStreamProperties().setNullQuoting(value);
    }

    /**
     * Returns the method to handle null strings.           <br>
     *
     * @return 1 : Default mode. When the value is blank, no quotation appears at the top or bottom of the field.                                                <br>
     *         2 : Quote mode. When Null is at a second digit or lower digit point, add quotes in the upper/lower points of fields.                        <br>
     *         3 : No Quote mode. When Null is at a second digit or lower digit point, the null is a blank character excluding quotation marks.            <br>
     */
    public int getNullQuoting(){
        return getCsvStreamProperties().getNullQuoting();
    }

    /**
     * Sets the handling method of the title.           <br>
     *
     * @param value 1 : Table title is not to appear.           <br>
     *             2 : Automatically generate ${T_ + field number} for the title.           <br>
     *             3 : Specify the table title in the first line of the table.           <br>
     *                 You can differentiate the field titles by using a "_" in the table title field and making a character string that is the right side.           <br>
     *               ex. URL_1 becomes the URL of the first field. If there is no_, then the field title is up to the first field.           <br>
     *                   AAA_URL is the right side of "_", URL_1 becomes the URL of the first field. <br>
     *                   If there are multiple "_"s, the field name is the right side of the last _.           <br>
     *                   AAA_BBB, URL_1_SUB_2 becomes the URL_1_SUB of the second field. <br>
     *                   Also, _ can only be placed once in class name. Therefore, you cannot use the field title that has two or more _s.           <br>
     *                 After a title is specified, if the field coincides with this setting, it will be used as the table title.           <br>
     *                 In the case of ${T_} when a specified field title does not coincide with the table title, the specified table title will be used.           <br>
     *             4 : Specify the table title in the first line of the table.           <br>
     *                 In cases different from field titles and table titles, the table title will be used in a title field and it will be used in output only.           <br>
     *                 If the table title is different from the field title, the internal parsing field setting will be the field title.           <br>
     */
    void setOutputFieldName(int value){
        getCsvStreamProperties().setOutputFieldName(value);
    }

    /**
     * Returns whether to output the table title.           <br>
     *
     * @return true = Specify the table title, false = field number.           <br>
     *
     */
    public boolean isOutputFieldName(){
        // Any value other than 1 counts as true, so the FN_QUOTE default makes this true for new
        // instances.
        return getCsvStreamProperties().getOutputFieldName() != 1;
    }

    /**
     * Returns the handling method of the title.           <br>
     *
     * @return 1 : Table title is not to appear.           <br>
     *         2 : Automatically generate ${T_ + field number} for the title.           <br>
     *         3 : Specify the table title in the first line of the table.           <br>
     *             You can differentiate the field titles by using a "_" in the table title field and making a character string that is the right side.           <br>
     *           ex. URL_1 becomes the URL of the first field. If there is no_, then the field title is up to the first field.           <br>
     *               AAA_URL is the right side of "_", URL_1 becomes the URL of the first field. <br>
     *               If there are multiple "_"s, the field name is the right side of the last _.           <br>
     *               AAA_BBB, URL_1_SUB_2 becomes the URL_1_SUB of the second field. <br>
     *               Also, _ can only be placed once in class name. Therefore, you cannot use the field title that has two or more _s.           <br>
     *             After a title is specified, if the field coincides with this setting, it will be used as the table title.           <br>
     *             In the case of ${T_} when a specified field title does not coincide with the table title, the specified table title will be used.           <br>
     *         4 : Specify the table title in the first line of the table.           <br>
     *             In cases different from field titles and table titles, the table title will be used in a title field and it will be used in output only.           <br>
     *             If the table title is different from the field title, the internal parsing field setting will be the field title.           <br>
     */
    public int getOutputFieldName(){
        return getCsvStreamProperties().getOutputFieldName();
    }

    /**
     * Sets the escape processing. <br>
     *
     * @param n ESCAPE_DUAL_QUOTE : Follow the CSV specifications. The escape will be displayed in two quotes and the single quote will be displayed in single quote(default).           <br>
     *       ESCAPE_BACK_SLASH  : The escape is a back slash "\". <br>
     */
    void setEscapeMode(int n){
        getCsvStreamProperties().setEscapeMode(n);
    }

    /**
     * Returns the escape processing. <br>
     *
     * @return ESCAPE_DUAL_QUOTE : Use the CSV specifications. The escape will be displayed in two quotes and the single quote will be displayed in single quote(default).           <br>
     *       ESCAPE_BACK_SLASH  : Escape is a back slash "\". <br>
     */
    public int getEscapeMode(){
        return getCsvStreamProperties().getEscapeMode();
    }

    /**
     * Sets the quote target content.           <br>
     *
     * @param n QUOTE_ALL      : Quotes all fields           <br>
     *          QUOTE_STRING   : Places a quote only on the character string field.           <br>
     */
    void setQuoteTarget(int n){
        getCsvStreamProperties().setQuoteTarget(n);
    }

    /**
     * Returns the quote target content.           <br>
     *
     * @return QUOTE_ALL      : Quotes all fields           <br>
     *         QUOTE_STRING   : Places a quote only on the character string field.           <br>
     */
    public int getQuoteTarget(){
        return getCsvStreamProperties().getQuoteTarget();
    }

    /**
     * Sets if you need to delete the space of both ends of the field when reading a CSV.           <br>
     *
     * @param b true: Delete, false: Do not delete(default)           <br>
     */
    void setReadTrim(boolean b){
        getCsvStreamProperties().setReadTrim(b);
    }

    /**
     * Returns if you can delete the space of both end of the field when reading a CSV.           <br>
     *
     * @return true: Delete, false: Do not delete           <br>
     */
    public boolean isReadTrim(){
        return getCsvStreamProperties().isReadTrim();
    }

    /**
     * Sets to reduce the memory.           <br>
     *
     * @param b true: Reduce memory, false: Do not reduce memory(default)
     */
    void setMemoryReductionMode(boolean b){
        getCsvStreamProperties().setMemoryReductionMode(b);
    }

    /**
     * Returns if you can reduce memory.           <br>
     *
     * @return true: Reduce memory, false: Do not reduce memory(default)
     */
    public boolean isMemoryReductionMode(){
        return getCsvStreamProperties().isMemoryReductionMode();
    }

    @Override
    protected void applyProperties() throws StreamException
    {
        // Returns early once the properties are marked as set, so neither the strategy switch nor
        // the property application runs twice.
        if(isPropertySet())
        {
            return;
        }

        // The strategy is switched before properties are applied, so the properties reach the
        // strategy that will actually be used.
        checkAndSwitchStrategy();
        getStrategy().applyProperties(_streamContent, getStreamDataProperties());
    }

    /**
     * Creates and returns a sequential access object to the record of type this CSV structure. <br>
     *
     * @return Auxiliary object to access to the record in sequence.           <br>
     *         If there is heterogeneous data when the specified field type does not conform to all CSV textual data,
     *         the engine will determine the field type according to the data in the first line, which does not guarantee that the field type will be set correctly. <br>
     * @exception StreamException
     */
    @Override
    public Record getRecord() throws StreamException
    {
        return getStrategy().getRecord(_streamContent, getStreamDataProperties());
    }

    @Override
    protected StreamContent getDefaultStreamContent()
    {
        return new StreamContentTransientList<String[]>();
    }

    @Override
    protected IStreamDataStrategy getDefaultStrategy()
    {
        return new StreamStrategyCSV();
    }

    @Override
    protected StreamProperties getDefaultStreamDataProperties()
    {
        StreamPropertiesCSV csvProperties = new StreamPropertiesCSV();
        // New CSV streams default to FN_QUOTE title handling rather than FN_FALSE.
        csvProperties.setOutputFieldName(StreamDataCSV.FN_QUOTE);
        return csvProperties;
    }

    /**
     * Returns a copy backed by a List when another strategy is in use.
     */
    @Override
    protected StreamDataObject doConvertToDefaultStrategy() throws StreamException
    {
        // Only a non-StreamDataStrategy source is copied, and getData() returns all rows as one
        // list.
        if (!(getStrategy() instanceof StreamDataStrategy))
        {
            // Convert to List.
            return new StreamDataCSV(this.getData());
        }
        return this;
    }

    @Override
    public IStreamStrategy getStrategyForFactory()
    {
        // When the current strategy cannot serve a factory, a fresh StreamStrategyCSV is returned,
        // holding none of this object's state.
        if (_streamStrategy instanceof IStreamStrategy)
        {
            return (IStreamStrategy)_streamStrategy;
        }
        else
        {
            return new StreamStrategyCSV();
        }
    }

    private StreamPropertiesCSV getCsvStreamProperties()
    {
        // Relies on the properties being a StreamPropertiesCSV, as getDefaultStreamDataProperties
        // creates.
        return (StreamPropertiesCSV) getStreamDataProperties();
    }

    private StreamContentTransientList<String[]> getStreamContentList()
    {
        // Relies on _streamContent being a StreamContentTransientList, as getDefaultStreamContent
        // creates.
        return (StreamContentTransientList<String[]>)_streamContent;
    }

    /**
     * Applies only in memory reduction mode. The strategy switches to
     * StreamDataStrategyUnparsedCSV unless it is already that, is FB-backed, or the content
     * already holds a parsed list.
     */
    private void checkAndSwitchStrategy()
    {
        if (((StreamPropertiesCSV)getStreamDataProperties()).isMemoryReductionMode())
        {
            boolean switchStrategy = true;
            if (   (_streamStrategy instanceof StreamDataStrategyUnparsedCSV)
                || (_streamStrategy instanceof StreamDataStrategyFB)
                || ((_streamContent instanceof StreamContentTransientList) && (getStreamContentList().getList() != null))
               )
            {
                switchStrategy = false;
            }
            if (switchStrategy)
            {
                // With no list yet, both the byte and string forms are copied into new content,
                // because either one may be the form that was set.
                if ((_streamContent instanceof StreamContentTransientList) && getStreamContentList().getList() == null)
                {
                    StreamContentUnparsed unparsedContent = new StreamContentUnparsed();
                    unparsedContent.setByteValue(getStreamContentList().getByteValue());
                    unparsedContent.setStrValue(getStreamContentList().getStrValue());
                    _streamContent = unparsedContent;
                }
                _streamStrategy = new StreamDataStrategyUnparsedCSV();
            }
        }
    }

    /**
     * Restores the start row and trim settings after deserialization.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // After deserialization the start row is recalculated as 2 when a title line is output and
        // 1 otherwise. Read trim is always reset to false, so neither value set before
        // serialization is kept.
        getCsvStreamProperties().setStartRow(isOutputFieldName() ? 2 : 1);
        getCsvStreamProperties().setReadTrim(false);
    }

    /**
     * For excluding the specified lines from StartRow.
     */
    void setIgnoreStartRow(boolean b)
    {
        getCsvStreamProperties().setStartRowApplied(b);
    }

    /**
     * For excluding the specified lines from StartRow.
     */
    boolean isIgnoreStartRow()
    {
        return getCsvStreamProperties().isStartRowApplied();
    }
}
