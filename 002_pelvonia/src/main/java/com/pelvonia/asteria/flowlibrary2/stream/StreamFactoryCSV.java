/*
 * Configures and builds CSV stream data objects, adding separator, quote, start row, null quoting,
 * quote target, field-name output, escape mode, trim and memory-reduction settings to the text
 * factory it extends. All of these values live in a StreamPropertiesCSV held by the superclass,
 * and the getters read from it. Each create call runs initialize, then delegates to the superclass
 * or to the CSV strategy, copies the settings onto the result through doSetProperties, and runs
 * terminate in a finally block. Settings arrive either as compile-time text through addProperty or
 * in stored numeric form through addPropertyForReCreate. setupParser pushes the same settings into
 * a CSVParser.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyCSV;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyCSV;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.value.Value;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StreamFactoryCSV extends StreamFactoryText{

    /**
     * コンストラクタ
     */
    StreamFactoryCSV(){
        super();
        _type = 32;
        // This constructor sets no field definition, so the CSV settings keep whatever defaults
        // StreamPropertiesCSV starts with.
        setFieldDefinition(null);
    }

    /**
     * コンストラクタ
     * @param stream ストリーム
     */
    StreamFactoryCSV(StreamDataCSV stream){
        super(stream);
        _type = 32;

        // Reverse of doSetProperties: the field definition and CSV settings are read back from an
        // existing CSV stream into this factory's properties.
        setFieldDefinition(stream.getFieldDefinition());

        getCSVProperties().setSeparator(stream.getSeparator());
        getCSVProperties().setQuote(stream.getQuotedBy());
        getCSVProperties().setNullQuoting(stream.getNullQuoting());
        getCSVProperties().setQuoteTarget(stream.getQuoteTarget());
        getCSVProperties().setOutputFieldName(stream.getOutputFieldName());
        getCSVProperties().setEscapeMode(stream.getEscapeMode());
        getCSVProperties().setReadTrim(stream.isReadTrim());
        getCSVProperties().setMemoryReductionMode(stream.isMemoryReductionMode());
    }

    /**
     * コンストラクタ
     * @param streamFactoryStrategy ストラテジ
     */
    StreamFactoryCSV(IStreamStrategyCSV streamFactoryStrategy){
        super(streamFactoryStrategy);
        _type = 32;
        setFieldDefinition(null);
    }

    /**
     * コンストラクタ
     * @param factory ストリームファクトリ
     */
    StreamFactoryCSV(StreamFactoryCSV factory) {
        // After the superclass copies its shared state, each CSV setting, including the start row,
        // is copied into this factory's own properties.
        super(factory);
        getCSVProperties().setSeparator(factory.getSeparator());
        getCSVProperties().setStartRow(factory.getStartRow());
        getCSVProperties().setQuote(factory.getQuotedBy());
        getCSVProperties().setNullQuoting(factory.getNullQuoting());
        getCSVProperties().setQuoteTarget(factory.getQuoteTarget());
        getCSVProperties().setOutputFieldName(factory.getOutputFieldName());
        getCSVProperties().setEscapeMode(factory.getEscapeMode());
        getCSVProperties().setReadTrim(factory.isReadTrim());
        getCSVProperties().setMemoryReductionMode(factory.isMemoryReductionMode());
    }

    @Override
    public StreamDataObject create(byte[] bytes) throws StreamException {
        try{
            // initialize clears the start-row-applied flag before parsing. The finally block
            // clears it again, even when parsing throws, so no flag value leaks into the next
            // create call.
            initialize();
            return super.create(bytes);
        }
        finally{
            terminate();
        }
    }

    @Override
    public StreamDataObject create(String text) throws StreamException {
        try{
            initialize();
            return super.create(text);
        }
        finally{
            terminate();
        }
    }

    @Override
    public StreamDataObject create(byte[] bytes, String encoding) throws StreamException {
        try{
            initialize();
            return super.create(bytes, encoding);
        }
        finally{
            terminate();
        }
    }

    /**
     * Builds the object straight from rows that are already split, through the CSV strategy.
     * setProperties runs inside the try so the start-row flag is copied before terminate resets
     * it.
     */
    public StreamDataObject create(List<String[]> list) throws StreamException {
        try {
            initialize();
            StreamDataObject ret = getCSVStrategy().create(list,getStreamProperties());
            setProperties(ret);
            return ret;
        }
        finally {
            terminate();
        }
    }

    @Override
    public StreamDataObject create(File file, String encoding) throws StreamException {

        // The size guard runs before initialize, so an oversized file throws without initialize or
        // terminate being called. For example, a file of 3,000,000,000 bytes exceeds 2,147,483,647
        // and is rejected with its name and length.
        if( file.length() > Integer.MAX_VALUE ){
            throw new StreamException(2072,
                    file.getName(),Long.toString(file.length()));
        }

        try {
            initialize();
            StreamDataObject ret = getCSVStrategy().create(file, encoding,getStreamProperties());
            setProperties(ret);
            return ret;
        }
        catch(IOException e){
            // I/O failures from the strategy reach callers only as StreamException.
            throw new StreamException(e);
        }
        finally {
            terminate();
        }
    }

    @Override
    public StreamDataObject create(InputStream inputStream, String encoding) throws StreamException {
        try {
            initialize();
            return super.create(inputStream, encoding);
        }
        finally {
            terminate();
        }
    }

    @Override
    public void initialize(){
        super.initialize();
        // The CSV-specific part of initialization marks the start row as not yet applied.
        getCSVProperties().setStartRowApplied(false);
    }

    /**
     * The add overloads only delegate to the strategy and do not call initialize or terminate, so
     * the caller decides how they fit around a create call.
     */
    public void add(Value[] record) throws StreamException {
            getCSVStrategy().add(record);
    }

    public void add(String[] record) throws StreamException {
            getCSVStrategy().add(record);
    }

    @Override
    public void terminate(){
        super.terminate();
        // Resets the same flag as initialize, so the flag is false both before and after every
        // create call.
        getCSVProperties().setStartRowApplied(false);
    }

    @Override
    public void doSetProperties(StreamDataObject stream, boolean isSetFieldDef) throws StreamException {
        super.doSetProperties(stream, isSetFieldDef);
        // The cast assumes the stream was produced by this factory's CSV strategy. Any other
        // StreamDataObject type throws ClassCastException.
        StreamDataCSV csvStream = (StreamDataCSV)stream;
        csvStream.setSeparator(getSeparator());
        csvStream.setStartRow(getStartRow());
        csvStream.setQuoteTarget(getQuoteTarget());
        csvStream.setOutputFieldName(getOutputFieldName());
        csvStream.setReadTrim(isReadTrim());
        csvStream.setQuotedBy(getQuotedBy());
        csvStream.setNullQuoting(getNullQuoting());
        csvStream.setEscapeMode(getEscapeMode());
        // The stream is told to ignore its start row exactly when the flag shows the start row was
        // already applied during this create call.
        csvStream.setIgnoreStartRow(getCSVProperties().isStartRowApplied());
        csvStream.setMemoryReductionMode(isMemoryReductionMode());
    }

    @Override
    public void addProperty(String name, String value) throws CompileException {
        // Names are matched case-sensitively. Any name not handled here falls through to the
        // superclass. Separator and QuotedBy text is turned into a char by FactoryHelper.
        if (name.equals("Separator")) {
            getCSVProperties().setSeparator(FactoryHelper.parseSeparator(value));
            return;
        } else if (name.equals("QuotedBy")) {
            getCSVProperties().setQuote(FactoryHelper.parseQuotedBy(value));
            return;
        } else if (name.equals("FieldCount")) {
            // FieldCount is ignored
            return;
        } else if (name.equals("StartRow")) {
            try {
                // A non-integer value, such as "abc", becomes CompileException 2035 naming the
                // property and value.
                getCSVProperties().setStartRow(Integer.parseInt(value));
                return;
            } catch (NumberFormatException e) {
                throw new CompileException(2035, name, value);
            }
        } else if (name.equals("NullQuoting")) {
            // FactoryHelper returns -1 for text it cannot map, and that value is rejected with
            // CompileException 2034.
            int nullQuoting = FactoryHelper.parseNullQuoting(value);

            if (nullQuoting == -1) {
                throw new CompileException(2034, name, value);
            }

            getCSVProperties().setNullQuoting(nullQuoting);
            return;
        } else if (name.equals("QuoteTarget")) {
            getCSVProperties().setQuoteTarget(StreamFactoryCSV.strToQuoteTarget(value));
            return;
        } else if (name.equals("OutputFieldName")) {
            getCSVProperties().setOutputFieldName(StreamFactoryCSV.strToOutputFieldName(value));
            return;
        } else if (name.equals("EscapeMode")) {
            getCSVProperties().setEscapeMode(StreamFactoryCSV.strToEscapeMode(value));
            return;
        } else if (name.equals("ReadTrim")) {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other text, including
            // "yes", gives false.
            getCSVProperties().setReadTrim(Boolean.valueOf(value));
            return;
        }  else if (name.equals("MemoryReductionMode")) {
            getCSVProperties().setMemoryReductionMode(Boolean.valueOf(value));
            return;
        }
        super.addProperty(name, value);
    }

    @Override
    public void addPropertyForReCreate(String name, String value) throws CompileException {
        // Accepts the stored forms rather than the compile-time words: char settings take the
        // first character of a non-empty value, and enum-like settings take their integer codes
        // directly.
        if (name.equals("Separator")) {
            getCSVProperties().setSeparator(value.charAt(0));
            return;
        } else if (name.equals("QuotedBy")) {
            getCSVProperties().setQuote(value.charAt(0));
            return;
        } else if (name.equals("FieldCount")) {
            // FieldCount is ignored
            return;
        } else if (name.equals("StartRow")) {
            try {
                getCSVProperties().setStartRow(Integer.parseInt(value));
                return;
            } catch (NumberFormatException e) {
                throw new CompileException(2035, name, value);
            }
        } else if (name.equals("NullQuoting")) {
            // Here the value is parsed as a plain integer, not through FactoryHelper. A literal -1
            // is still rejected with CompileException 2034.
            int nullQuoting = Integer.parseInt(value);

            if (nullQuoting == -1) {
                throw new CompileException(2034, name, value);
            }

            getCSVProperties().setNullQuoting(nullQuoting);
            return;
        } else if (name.equals("QuoteTarget")) {
            getCSVProperties().setQuoteTarget(Integer.parseInt(value));
            return;
        } else if (name.equals("OutputFieldName")) {
            getCSVProperties().setOutputFieldName(Integer.parseInt(value));
            return;
        } else if (name.equals("EscapeMode")) {
            getCSVProperties().setEscapeMode(Integer.parseInt(value));
            return;
        } else if (name.equals("ReadTrim")) {
            getCSVProperties().setReadTrim(Boolean.parseBoolean(value));
            return;
        }  else if (name.equals("MemoryReductionMode")) {
            getCSVProperties().setMemoryReductionMode(Boolean.valueOf(value));
            return;
        }
        super.addPropertyForReCreate(name,value);
    }

    public char getSeparator(){
        return getCSVProperties().getSeparator();
    }

    public char getQuotedBy(){
        return getCSVProperties().getQuote();
    }

    public int getStartRow(){
        return getCSVProperties().getStartRow();
    }

    public int getNullQuoting() {
        return getCSVProperties().getNullQuoting();
    }

    public int getQuoteTarget() {
        return getCSVProperties().getQuoteTarget();
    }

    public int getOutputFieldName() {
        return getCSVProperties().getOutputFieldName();
    }

    public int getEscapeMode() {
        return getCSVProperties().getEscapeMode();
    }

    public boolean isReadTrim() {
        return getCSVProperties().isReadTrim();
    }

    public boolean isMemoryReductionMode() {
        return getCSVProperties().isMemoryReductionMode();
    }

    /**
     * True for every code except 1. With strToOutputFieldName, "false" gives 1, which yields
     * false, while "true", "Quote" and "AlwaysQuote" give 2, 3 and 4, which all yield true.
     */
    public boolean isOutputFieldName(){
        return getCSVProperties().getOutputFieldName() != 1;
    }

    @Override
    protected IStreamStrategy getDefaultStrategy() {
        // Supplies the strategy type that getCSVStrategy casts to when no strategy is passed in.
        return new StreamStrategyCSV();
    }

    @Override
    protected StreamProperties getDefaultStreamProperties() {
        // Supplies the properties type that getCSVProperties depends on. Its cast succeeds only
        // while these CSV properties are the ones in use.
        return new StreamPropertiesCSV();
    }

    private IStreamStrategyCSV getCSVStrategy(){
        return (IStreamStrategyCSV)getStrategy();
    }

    private StreamPropertiesCSV getCSVProperties(){
        return (StreamPropertiesCSV)getStreamProperties();
    }


    public void setupParser(CSVParser parser){
        // Copies the separator, quote, escape mode and trim settings into the parser, leaving
        // start row and null quoting out.
        parser.setFieldSeparator(getSeparator());
        parser.setQuote(getQuotedBy());
        parser.setEscapeMode(getEscapeMode());
        parser.setTrim(isReadTrim());
        // When no line feed is configured, the parser falls back to LineFeed.SYSTEM.
        LineFeed lf = (getLineFeed() != null) ? getLineFeed() : LineFeed.SYSTEM;
        parser.setLinefeed(lf.toString());
    }

    @Override
    protected boolean doEquals(StreamFactory factory) {
        // Casts without a type check, so the argument must already be a StreamFactoryCSV. The CSV
        // comparisons run only after the superclass comparison passes, through short-circuit &&.
        StreamFactoryCSV other = (StreamFactoryCSV)factory;
        return super.doEquals(factory) &&
                getSeparator() == other.getSeparator() &&
                getQuotedBy() == other.getQuotedBy() &&
                getStartRow() == other.getStartRow() &&
                getNullQuoting() == other.getNullQuoting() &&
                getOutputFieldName() == other.getOutputFieldName() &&
                getEscapeMode() == other.getEscapeMode() &&
                getQuoteTarget() == other.getQuoteTarget() &&
                isReadTrim() == other.isReadTrim() &&
                isMemoryReductionMode() == other.isMemoryReductionMode();
    }

    private static int strToEscapeMode(String value){
        // Matching is case-sensitive: "bs" gives 2 and "dual" gives 1. Any other text, such as
        // "BS" or "", also falls back to 2.
        if( value.equals("bs") ){
            return 2;
        }
        else if( value.equals("dual")){
            return 1;
        }
        else{
            // デフォルト
            return 2;
        }
    }

    private static int strToOutputFieldName(String value){
        if( value.equals("Quote") ){
            return 3;
        }
        else if( value.equals("AlwaysQuote")){
            return 4;
        }
        else{
            // Values other than "Quote" and "AlwaysQuote" are read as booleans. "TRUE" gives 2,
            // and anything that is not "true" in any case gives 1.
            return (Boolean.valueOf(value)) ?
                    2 : 1;
        }
    }


    private static int strToQuoteTarget(String value){
        // Only the exact text "string" gives 2. Everything else, including "String", gives 1.
        if( value.equals("string") ){
            return 2;
        }
        else{
            // デフォルト
            return 1;
        }
    }

}
