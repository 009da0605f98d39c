/*
 * Mapper function "StrToDateStd" that converts its one input string into a Date. postCompile reads
 * the invalid-input policy, mode, leniency and Japanese-calendar flag, and init uses them to build
 * either a MailDateFormat or one formatter for each non-blank line of the Format property. execute
 * tries the formatters in order until one succeeds. If every formatter fails, the list is empty,
 * or a mail-format parse fails, the WhenInvalid policy decides the output: the epoch date, null,
 * the raw input, or a MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import jakarta.mail.internet.MailDateFormat;

import lombok.SneakyThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class StrToDateStandard extends DateFunction {

	private static final int IL_DEFAULT = 1;	// 日時が不正の場合Nullではなくエポック(0ミリ秒)の日付を設定する
	private static final int IL_NULL = 2;		// 日時が不正の場合Nullを設定
	private static final int IL_INPUT = 3;		// 日時が不正の場合変更前の値を設定する
	private static final int IL_EXCEPTION = 4;  // 日時が不正の場合例外を投げる
	
	private static final int MODE_MAILFORMAT = 1;
	private static final int MODE_CUSTOM = 2;
	
	private static final String FUNCTION_NAME = "StrToDateStd";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	private static final String PROPERTY_LOCALE     = "Locale";
    private static final String PROPERTY_FORMAT     = "Format";
    private static final String PROPERTY_ILLEGAL_FORMAT  = "WhenInvalid";
    private static final String PROPERTY_MODE       = "Mode";
    private static final String PROPERTY_LENIENT = "Lenient"; // whether parsing is lenient
    private static final String PROPERTY_USE_JAPANESE_CALENDAR = "UseJapaneseCalendar";
    private static final String PROPERTY_FORMATTER = "Formatter";
    // 利用するFormatter
    private static final String FORMATTER_SIMPLEDATE = "SimpleDateFormat";
    
	private static final String MSG_ILLEGAL_FORMAT  = "1";

	private int _illegalDate = IL_DEFAULT;//不正な日時文字列に対する動作
	/**
	 * Only a Mode value of "MailFormat" changes this; any other value keeps custom formats.
	 */
	private int _mode = MODE_CUSTOM;
	/**
	 * Refilled by setupFormatList during init and replaced with a new list in clone, so clones do
	 * not share formatters.
	 */
	private List<Formatter> _formatList = new ArrayList<Formatter>();
	private MailDateFormat _mailFormat;
	private boolean _lenient = false;
	private boolean _useJapaneseCalendar = false;

	/**
	 * Common parse contract for the SimpleDateFormat and java.time formatters in the format list.
	 */
	protected interface Formatter {
		Date parse(String dateString) throws ParseException;
	}
	
	protected static class FormatterWithSimpleDate implements Formatter {
		private SimpleDateFormat _simpleDateFormat = null;

		protected FormatterWithSimpleDate(String formatString, Locale locale, TimeZone timezone, boolean lenient) {
			SimpleDateFormat format = new SimpleDateFormat(formatString, locale);
			format.setTimeZone(timezone);
			format.setLenient(lenient);
			_simpleDateFormat = format;
		}

		@Override
		public Date parse(String dateString) throws ParseException {
			// DateFormat.parse(String) parses from the start of the text and may accept a string
			// with trailing characters it does not use.
			return _simpleDateFormat.parse(dateString);
		}
	}

	@Override
	protected void internalInit() {
		super.internalInit();
		registProperty(PROPERTY_LOCALE,     Value.TYPE_STRING,  true);
		registProperty(PROPERTY_FORMAT,     Value.TYPE_STRING,  true);
		registProperty(PROPERTY_ILLEGAL_FORMAT,  Value.TYPE_STRING,  false);
		registProperty(PROPERTY_MODE,       Value.TYPE_STRING,  false);
		// Defaults: Lenient false, UseJapaneseCalendar false, and Formatter "SimpleDateFormat";
		// any other Formatter value selects the java.time formatter.
		registProperty(PROPERTY_LENIENT,       Value.TYPE_BOOLEAN, false, Value.create(false));
		registProperty(PROPERTY_USE_JAPANESE_CALENDAR, Value.TYPE_BOOLEAN, true, Value.create(false));
		registProperty(PROPERTY_FORMATTER,		Value.TYPE_STRING, true, Value.create(FORMATTER_SIMPLEDATE));
	}
	
	@Override
	@SneakyThrows
	public Object clone() {
		StrToDateStandard ret = (StrToDateStandard)super.clone();
		// super.clone copies the field reference, so without a new list a clone and the original
		// would fill and clear the same formatters.
		ret._formatList = new ArrayList<Formatter>();
		return ret;
	}
    
	public boolean checkInputCount() {
		return getInputList().size() == 1;
	}
    protected void postCompile(AbstractCompiler compiler) {
		String value = getPropertyString(PROPERTY_ILLEGAL_FORMAT);
		// Missing or unknown values fall back to Default, which outputs the epoch date.
		if (value == null || value.equals("Default")) {
			_illegalDate = IL_DEFAULT;
		} else if (value.equals("Null")) {
			_illegalDate = IL_NULL;
		} else if (value.equals("Input")) {
			_illegalDate = IL_INPUT;
		} else if (value.equals("Exception")) {
			_illegalDate = IL_EXCEPTION;
		} else {
			_illegalDate = IL_DEFAULT;
		}
		
		value = getPropertyString(PROPERTY_MODE);
		if (value != null && value.equals("MailFormat")) {
			_mode = MODE_MAILFORMAT;
		}

		_lenient = getPropertyBoolean(PROPERTY_LENIENT);
		_useJapaneseCalendar = getPropertyBoolean(PROPERTY_USE_JAPANESE_CALENDAR);
	}

    
    @Override
    public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
        super.init(mapper, context);
        // In mail mode the format list stays empty and is never used.
        if (_mode == MODE_MAILFORMAT) {
        	_mailFormat = new MailDateFormat();
        } else {
	        setupFormatList();
        }
    }


    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        try {
        	if (_mode != MODE_MAILFORMAT) {
        		if (_formatList.isEmpty()) {
        			// A Format with only blank lines leaves the list empty; throwing here sends
        			// that case to the WhenInvalid policy.
        			throw new Exception();
        		}

        		String text = in[0].toString();
        		Exception catchedException = null;

        		for (int i = 0; i < _formatList.size(); i++) {
        			try {
        				// The first formatter that parses successfully sets the output; resetting
        				// the stored exception stops an earlier failure from being rethrown.
        				out.setValue(_formatList.get(i).parse(text));
        				catchedException = null;
        				break;
        			} catch (Exception e) {
        				catchedException = e;
        			}
        		}

        		if (catchedException != null) {
        			// Only the last formatter's failure is kept, so its message is the one
        			// reported under the Exception policy.
        			throw catchedException;
        		}

            } else {
                // Mail mode trims the value; custom mode passes the value's toString untrimmed.
                out.setValue(_mailFormat.parse(in[0].strValue().trim()));
            }
        } catch (Exception e) {
            switch (_illegalDate) {
                case IL_DEFAULT: {
                	// Date(0) is zero milliseconds after the epoch.
                	out.setValue(new Date(0));
                	break;
                }
                case IL_NULL: {
                    out.setNull();
                    break;
                }
                case IL_INPUT: {
                    out.setValue(in[0].getValue());
                    break;
                }
                case IL_EXCEPTION: {
                    String exceptionMessage = e.getLocalizedMessage();
                    // A null message is replaced with an empty string before it is placed in the
                    // MapperException text.
                    if (exceptionMessage == null) {
                        exceptionMessage = "";
                    }
                    MapperException me = new MapperException(getMessage(MSG_ILLEGAL_FORMAT, in[0], exceptionMessage));
                    me.setOriginalException(e);
                    throw me;
                }
                default : {
                	break;
                }
            }
        }
    }

    private void setupFormatList() {
    	_formatList.clear();
    	Locale locale = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE), _useJapaneseCalendar);
    	TimeZone timeZone = getPropertyTimeZone(); 
    	String formatterType = getPropertyString(PROPERTY_FORMATTER);
    	
    	// Splitting on both CR and LF treats CRLF, LF and CR line endings alike; trimming and the
    	// length check drop blank lines.
    	StringTokenizer tokenizer = new StringTokenizer(getPropertyString(PROPERTY_FORMAT), "\r\n");
    	while (tokenizer.hasMoreTokens()) {
    		String formatStr = tokenizer.nextToken().trim();
    		// 指定されたformatが存在する場合のみFormatterを追加
    		if (formatStr.length() > 0) {
    			if (formatterType.equals(FORMATTER_SIMPLEDATE)) {
    				_formatList.add(new FormatterWithSimpleDate(formatStr, locale, timeZone, _lenient));
    			} else {
    				_formatList.add(new FormatterWithDateTime(formatStr, locale, timeZone, _lenient, _useJapaneseCalendar));
    			}
    		}
    	}
    }
}
