/*
 * Converts one string input into a date, either by trying a list of SimpleDateFormat patterns in
 * order or by parsing it as a mail-header date with MailDateFormat. internalInit registers the
 * properties. postCompile turns WhenInvalid, Mode, Lenient and UseJapaneseCalendar into fields.
 * init then builds the parser for the chosen mode, and execute runs it. When parsing fails, the
 * WhenInvalid setting decides whether the output becomes the epoch date, null or the raw input, or
 * whether a MapperException is thrown.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.internet.MailDateFormat;

public class StrToDateStandard extends DateFunction {
    /**
     * Ways to handle input that no parser accepts; postCompile maps the WhenInvalid values
     * Default, Null, Input and Exception to these, and maps an absent or unknown value to
     * IL_DEFAULT.
     */
    private static final int IL_DEFAULT = 1;
    private static final int IL_NULL = 2;
    private static final int IL_INPUT = 3;
    private static final int IL_EXCEPTION = 4;

    /**
     * Only the exact Mode value MailFormat selects MODE_MAILFORMAT; otherwise the field keeps its
     * initial MODE_CUSTOM.
     */
    private static final int MODE_MAILFORMAT = 1;
    private static final int MODE_CUSTOM = 2;

    private static final String FUNCTION_NAME = "StrToDateStd";
    public String getFunctionName() { return FUNCTION_NAME; }

    private static final String PROPERTY_LOCALE = "Locale";
    private static final String PROPERTY_FORMAT = "Format";
    private static final String PROPERTY_ILLEGAL_FORMAT = "WhenInvalid";
    private static final String PROPERTY_MODE = "Mode";
    private static final String PROPERTY_LENIENT = "Lenient";
    private static final String PROPERTY_USE_JAPANESE_CALENDAR = "UseJapaneseCalendar";

    private static final String MSG_ILLEGAL_FORMAT = "1";

    private int _illegalDate = IL_DEFAULT;
    private int _mode = MODE_CUSTOM;

    /**
     * Patterns built by setupFormatList from the Format property and tried in list order; the list
     * is filled only in custom mode.
     */
    private List<SimpleDateFormat> _formatList = new ArrayList<SimpleDateFormat>();
    private MailDateFormat _mailFormat;

    private boolean _lenient = false;
    private boolean _useJapaneseCalendar = false;

    protected void internalInit() {
        super.internalInit();

        registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, true);
        registProperty(PROPERTY_ILLEGAL_FORMAT, Value.TYPE_STRING, false);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_LENIENT, Value.TYPE_BOOLEAN, false, Value.create(false));
        registProperty(PROPERTY_USE_JAPANESE_CALENDAR, Value.TYPE_BOOLEAN, true, Value.create(false));
    }

    public Object clone() {
        StrToDateStandard ret = (StrToDateStandard)super.clone();

        // Gives the copy its own empty list so it does not share the original's formats; the
        // copy's init refills it through setupFormatList.
        ret._formatList = new ArrayList<SimpleDateFormat>();

        return ret;
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    protected void postCompile(AbstractCompiler compiler) {
        String value = getPropertyString(PROPERTY_ILLEGAL_FORMAT);

        if (value == null || value.equals("Default"))
            _illegalDate = IL_DEFAULT;
        else if (value.equals("Null"))
            _illegalDate = IL_NULL;
        else if (value.equals("Input"))
            _illegalDate = IL_INPUT;
        else if (value.equals("Exception"))
            _illegalDate = IL_EXCEPTION;
        else
            _illegalDate = IL_DEFAULT;

        value = getPropertyString(PROPERTY_MODE);
        if (value != null && value.equals("MailFormat"))
            _mode = MODE_MAILFORMAT;

        _lenient = getPropertyBoolean(PROPERTY_LENIENT);
        _useJapaneseCalendar = getPropertyBoolean(PROPERTY_USE_JAPANESE_CALENDAR);
    }

    public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
        super.init(mapper, context);

        if (_mode == MODE_MAILFORMAT)
            _mailFormat = new MailDateFormat();
        else
            setupFormatList();
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        try {
            if (_mode != MODE_MAILFORMAT) {
                // An empty pattern list, for example a Format made only of blank lines, is routed
                // to the WhenInvalid handling below.
                if (_formatList.isEmpty())
                    throw new Exception();

                String text = in[0].toString();

                Exception ex = null;
                // The first pattern that parses wins and clears ex; if every pattern fails, ex
                // holds the last failure and is rethrown. With patterns yyyy/MM/dd and yyyy-MM-dd,
                // text in dash form fails the first and is taken by the second.
                for (int i = 0; i < _formatList.size(); i++) {
                    try {
                        out.setValue(_formatList.get(i).parse(text));
                        ex = null;
                        break;
                    }
                    catch (Exception e) {
                        ex = e;
                    }
                }
                if (ex != null)
                    throw ex;
            }
            else
                out.setValue(_mailFormat.parse(in[0].strValue().trim()));
        }
        catch (Exception e) {
            // Date(0) is the Unix epoch. IL_INPUT copies the input value unchanged, so the output
            // can hold a string rather than a date; IL_EXCEPTION puts the input into the message.
            switch (_illegalDate) {
            case IL_DEFAULT:
                out.setValue(new Date(0));
                break;
            case IL_NULL:
                out.setNull();
                break;
            case IL_INPUT:
                out.setValue(in[0].getValue());
                break;
            case IL_EXCEPTION:
                throw new MapperException(getMessage(MSG_ILLEGAL_FORMAT, in[0]));
            }
        }
    }

    private void setupFormatList() {
        _formatList.clear();

        // Locale and time zone are shared by every pattern; _lenient is set in postCompile and
        // otherwise stays false.
        Locale locale = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE), _useJapaneseCalendar);
        TimeZone zone = getPropertyTimeZone();

        // Format holds one pattern per line; CR and LF both split, each line is trimmed and empty
        // lines are skipped, so "yyyy/MM/dd\r\n\r\nHH:mm" yields two formats.
        StringTokenizer st = new StringTokenizer(getPropertyString(PROPERTY_FORMAT), "\r\n");
        while (st.hasMoreTokens()) {
            String formatStr = st.nextToken().trim();

            if (formatStr.length() > 0) {
                SimpleDateFormat format = new SimpleDateFormat(formatStr, locale);
                format.setTimeZone(zone);
                format.setLenient(_lenient);

                _formatList.add(format);
            }
        }
    }
}
