/*
 * Decides whether a stream satisfies a condition expression written in the R2 syntax. A filter
 * class is chosen by the stream's type code, and the stream's bytes or fields are handed to it
 * along with the context's named variables. init must be called first, because evaluate reads the
 * named variables from the context and each path writes a debug line through it. A null, empty or
 * "true" expression passes without any parsing. Checked exceptions from the stream or the filters
 * are rethrown as ConditionException.
 */
package com.pelvonia.asteria.flowlibrary2.condition.old;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.csv.CSVFilter;
import com.pelvonia.asteria.util.condition.csv.CSVFilterResult;
import com.pelvonia.asteria.util.condition.fixedfield.FixedFieldFilter;
import com.pelvonia.asteria.util.condition.fixedfield.FixedFieldFilterResult;
import com.pelvonia.asteria.util.condition.fixedfield.InvalidRecordLengthException;
import com.pelvonia.asteria.util.condition.mime.MIMEFilter;
import com.pelvonia.asteria.util.condition.mime.MIMEFilterResult;
import com.pelvonia.asteria.util.condition.parameterlist.ParameterListFilter;
import com.pelvonia.asteria.util.condition.parameterlist.ParameterListFilterResult;
import com.pelvonia.asteria.util.condition.xml.XMLFilter;
import com.pelvonia.asteria.util.condition.xml.XMLFilterResult;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.ByteArrayInputStream;

/**
 * Condition Evaluator (C)MXT R2 style
 *
 */
public class R2ConditionEvaluator implements ConditionEvaluator
{
    /**
     * Both stay null until init and setConditionExpr run; evaluate relies on the context being set
     * for any non-trivial expression.
     */
    private ExecuteContext _context = null;
    private String _expr = null;


    public void init (ExecuteContext context)
    {
        _context = context;
    }

    public String getConditionExpr ()
    {
        return _expr;
    }

    public void setConditionExpr (String expr)
    {
        _expr = expr;
    }

    public boolean evaluate (StreamDataObject stream)
    throws ConditionException {

        // The match ignores case, so "TRUE" also short-circuits, and the context is not touched.
        if (_expr == null || _expr.length () == 0 || _expr.equalsIgnoreCase ("true"))
            return true;

        NamedImmutableValueList params = _context.getNamedVariables ();

        try {
            // dispatch on the stream type code
            switch (stream.getType ()) {
            case 64:
                return evaluateFixedString ((StreamDataFixedString) stream, params);
            case 32:
                return evaluateCSV ((StreamDataCSV) stream, params);
            case 8:
                return evaluateParameterList ((StreamDataParameterList) stream, params);
            case 256:
                return evaluateXML ((StreamDataXML) stream, params);
            case 128:
                return evaluateMIME ((StreamDataMIME) stream, params);
            case 1:
            case 2:
            case 4:
            case 16:
                return evaluateDefault (stream, params);
            }
            // A type code outside the listed cases ends here, and this exception is not wrapped in
            // ConditionException.
            throw new IllegalStateException (); // never reach
        }
        catch (StreamException e) {
            throw new ConditionException (e);
        }
        catch (ConditionFilterException e) {
            throw new ConditionException (e);
        }
        catch (InvalidRecordLengthException e) {
            throw new ConditionException (e);
        }
    }

    private boolean evaluateDefault (
            StreamDataObject stream,
            NamedImmutableValueList params
        )
        throws
            ConditionFilterException,
            StreamException
    {
        _context.debug ("R2ConditionEvaluator#evaluateDefault");
        // No stream content is read; the filter gets null as input and sees only the named
        // variables.
        VariablesFilter filter = new VariablesFilter (_expr, params);
        VariablesFilterResult ret =
            (VariablesFilterResult) filter.evaluate (null);
        return ret.getResult ();
    }

    private boolean evaluateMIME (
            StreamDataObject stream,
            NamedImmutableValueList params
        )
        throws
            ConditionFilterException,
            StreamException
    {
        _context.debug ("R2ConditionEvaluator#evaluateMIME");
        // The whole stream content is taken as a byte array and parsed by the filter.
        ByteArrayInputStream is = new ByteArrayInputStream (stream.byteValue ());
        MIMEFilter filter = new MIMEFilter (_expr, params);
        MIMEFilterResult ret =
            (MIMEFilterResult) filter.evaluate (is);
        return ret.getResult ();
    }

    private boolean evaluateParameterList (
            final StreamDataParameterList stream,
            NamedImmutableValueList params)
    throws
        ConditionFilterException,
        StreamException
    {
        _context.debug ("R2ConditionEvaluator#evaluateParameterList");

        // Presents the stream's fields to the filter under the category "parameterlist" only; any
        // other category yields null, so other variables still come from params.
        NamedImmutableValueList fields = new NamedImmutableValueList ()
        {
            public ImmutableValue getImmutableValue(
                    String category,
                    String name
            ) {
                if (!category.equals ("parameterlist"))
                    return null;
                return stream.getValue (name);
            }

            public ImmutableValue getImmutableValue(
                    String category,
                    int    index
            ) {
                if (!category.equals ("parameterlist"))
                    return null;
                return stream.getValue (index);
            }
        };

        ParameterListFilter filter =
           new ParameterListFilter (_expr, fields, params);
        ParameterListFilterResult ret =
           (ParameterListFilterResult) filter.evaluate (null);
        return ret.getResult ();
    }

    private boolean evaluateCSV (
            StreamDataCSV stream,
            NamedImmutableValueList params
        )
        throws
            ConditionFilterException,
            StreamException
    {
        _context.debug ("R2ConditionEvaluator#evaluateCSV");
        ByteArrayInputStream is = new ByteArrayInputStream (stream.byteValue ());
        // The stream's encoding and separator drive parsing, and Excel CSV mode is always on. A
        // quote character is set only when the stream's is not '\0'; otherwise the filter keeps
        // its own default.
        CSVFilter filter = new CSVFilter (_expr, stream.getEncoding (), params);
        filter.setFieldSeparator (stream.getSeparator ());
        filter.setIsExcelCSV (true);
        if (stream.getQuotedBy () != '\0')
            filter.setQuoteCharacter (stream.getQuotedBy ());
        CSVFilterResult ret =
            (CSVFilterResult) filter.evaluate (is);
        return ret.getResult ();
    }

    private boolean evaluateFixedString (
            StreamDataFixedString stream,
            NamedImmutableValueList params
        )
        throws
            ConditionFilterException,
            StreamException,
            InvalidRecordLengthException
    {
        _context.debug ("R2ConditionEvaluator#evaluateFixedString");
        ByteArrayInputStream is = new ByteArrayInputStream (stream.byteValue ());
        FieldDefinition fd = stream.getFieldDefinition ();
        // Each field contributes an inclusive start and end pair, so a field at start 3 with
        // length 4 gives 3 and 6.
        int fieldspecs [] = new int [fd.getFieldCount () * 2];
        for (int i = 0; i < fd.getFieldCount (); i ++) {
            FieldFixedString field = (FieldFixedString) fd.getField (i);
            fieldspecs[i * 2] = field.getStartPos ();
            fieldspecs[i * 2 + 1] = field.getStartPos () + field.getLength () - 1;
        }
        FixedFieldFilter filter =
            new FixedFieldFilter (_expr, stream.getEncoding (), fieldspecs, params);
        // Delimiter values other than 1 and 2 leave the filter's own default setting in place.
        switch (stream.getRecordDelimiter ()) {
        case 1: // newline-delimited records
            filter.setRecordDelimiter (FixedFieldFilter.RD_NEWLINE);
            break;
        case 2: // fixed-width records
            filter.setRecordDelimiter (FixedFieldFilter.RD_FIELDWIDTH);
            filter.setRecordLength (stream.getRecordLength ());
            break;
        }
        FixedFieldFilterResult ret =
            (FixedFieldFilterResult) filter.evaluate (is);
        return ret.getResult ();
    }

    private boolean evaluateXML (
            StreamDataXML stream,
            NamedImmutableValueList params
        )
        throws
            ConditionFilterException,
            StreamException
    {
        _context.debug ("R2ConditionEvaluator#evaluateXML");
        ByteArrayInputStream is =
            new ByteArrayInputStream (stream.byteValue ());
        // The whole document is passed as bytes for the filter to parse against the expression.
        XMLFilter filter = new XMLFilter (_expr, params);
        XMLFilterResult ret =
            (XMLFilterResult) filter.evaluate (is);
        return ret.getResult ();
    }

}
