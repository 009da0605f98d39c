/*
 * Turns numbers and dates into display strings, taking the engine's Value wrapper, Java
 * primitives, boxed numbers, BigInteger, BigDecimal or Date. The Value overloads return an empty
 * string when the value is null. Otherwise they read its type tag and pass the unwrapped long,
 * double or BigDecimal on to the typed overloads. Those funnel narrower types into one worker per
 * family: byte, short and int widen to long, float widens to double, and boxed types unbox.
 * BigInteger and BigDecimal go to ICU formatters instead of the JDK ones. The class has no fields,
 * so calls share no state through it.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Has no fields, so the no-argument constructor is the only setup an instance needs.
 */
public class Formatter {       
    public Formatter() {
        super();
    }
    
    /**
     * Uses the text of s.toString() as the DecimalFormat pattern; a null v returns "" before s is
     * read at all.
     */
    public String formatDecimal(Value v, Value s) {
        if (v.isNull()) {
            return "";
        }
        return formatDecimal(v, s.toString());
    }
    
    /**
     * Picks the worker by the Value's type tag: an integer tag goes through longValue to the long
     * worker and a double tag goes through doubleValue. For example, pattern "#,##0.00" applied to
     * an integer Value of 1234 gives "1,234.00" in a locale that groups with commas.
     */
    public String formatDecimal(Value v, String s) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatDecimal(v.longValue(), s); 
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatDecimal(v.doubleValue(), s);
        }
        else {
            // Every tag other than integer or double lands here, so how decimalValue converts that
            // type decides the result, which then takes the ICU BigDecimal path.
            return formatDecimal(v.decimalValue(), s);
        }
    }
    
    /**
     * The four Value date overloads differ only in whether a locale, a time zone or both are
     * passed on; each formats dateValue() with the matching Date overload.
     */
    public String formatDate(Value v, String s) {
        if (v.isNull()) {
            return "";
        }
        return formatDate(v.dateValue(), s);
    }
    
    public String formatDate(Value v, String s, Locale locale) {
        if (v.isNull()) {
            return "";
        }
        return formatDate(v.dateValue(), s, locale);
    }
    
    public String formatDate(Value v, String s, TimeZone timezone) {
        if (v.isNull()) {
            return "";
        }
        return formatDate(v.dateValue(), s, timezone);
    }
    
    public String formatDate(Value v, String s, TimeZone timezone, Locale locale) {
        if (v.isNull()) {
            return "";
        }
        return formatDate(v.dateValue(), s, timezone, locale);
    }
    
    /**
     * Same type dispatch as formatDecimal but without a pattern, so the output follows the default
     * locale's general number style.
     */
    public String formatNumber(Value v) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatNumber(v.longValue());
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatNumber(v.doubleValue());
        }
        else {
            return formatNumber(v.decimalValue());
        }
    }
    
    /**
     * The locale is handed unchanged to the JDK or ICU formatter, whichever the type tag selects.
     */
    public String formatNumber(Value v, Locale locale) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatNumber(v.longValue(), locale);
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatNumber(v.doubleValue(), locale);
        }
        else {
            return formatNumber(v.decimalValue(), locale);
        }
    }
    
    /**
     * An integer Value still prints the currency's fraction digits through the long worker, so 5
     * reads "$5.00" when the default locale is Locale.US.
     */
    public String formatCurrency(Value v) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatCurrency(v.longValue());
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatCurrency(v.doubleValue());
        }
        else {
            return formatCurrency(v.decimalValue());
        }
    }
    
    public String formatCurrency(Value v, Locale locale) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatCurrency(v.longValue(), locale);
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatCurrency(v.doubleValue(), locale);
        }
        else {
            return formatCurrency(v.decimalValue(), locale);
        }
    }

    /**
     * The percent formatter scales by 100, so an integer Value of 1 yields "100%" and a double of
     * 0.25 yields "25%"; callers pass fractions, not ready-made percentages.
     */
    public String formatPercent(Value v) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatPercent(v.longValue());
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatPercent(v.doubleValue());
        }
        else {
            return formatPercent(v.decimalValue());
        }
    }
    
    /**
     * Same dispatch with an explicit locale, which sets digit and sign layout.
     */
    public String formatPercent(Value v, Locale locale) {
        if (v.isNull()) {
            return "";
        }

        Value.Type t = v.getType();
        if (t == Value.TYPE_INTEGER) {
            return formatPercent(v.longValue(), locale);
        }
        else if (t == Value.TYPE_DOUBLE) {
            return formatPercent(v.doubleValue(), locale);
        }
        else {
            return formatPercent(v.decimalValue(), locale);
        }
    }
    
    /**
     * Builds a new SimpleDateFormat per call, so no instance of that thread-unsafe class is ever
     * shared. It uses the default locale and the JVM default time zone. Pattern letters follow
     * SimpleDateFormat, for example "yyyy-MM-dd HH:mm", and an invalid pattern throws
     * IllegalArgumentException.
     */
    public String formatDate(Date date, String s) {
        return new SimpleDateFormat(s).format(date);
    }
    
    /**
     * The locale sets month and day names, so "MMMM" renders the month in that language; the time
     * zone stays the JVM default.
     */
    public String formatDate(Date date, String s, Locale locale) {
        return new SimpleDateFormat(s, locale).format(date);
    }
    
    /**
     * The zone must be set before format, otherwise the instant is converted with the JVM default
     * zone; the same Date with "HH:mm" prints different hours for different zones.
     */
    public String formatDate(Date date, String s, TimeZone timezone) {
        DateFormat f = new SimpleDateFormat(s);
        f.setTimeZone(timezone);
        return f.format(date);
    }
    
    /**
     * The locale is fixed at construction, and the time zone is applied afterwards on the same
     * instance.
     */
    public String formatDate(Date date, String s, TimeZone timezone, Locale locale) {
        DateFormat f = new SimpleDateFormat(s, locale);
        f.setTimeZone(timezone);
        return f.format(date);
    }
    
    /**
     * The byte, short and int overloads widen to long, so one DecimalFormat call covers every
     * integral primitive and no value is lost in the widening.
     */
    public String formatDecimal(byte value, String s) {
        return formatDecimal((long)value, s); 
    }
    
    public String formatDecimal(short value, String s) {
        return formatDecimal((long)value, s); 
    }
    
    public String formatDecimal(int value, String s) {
        return formatDecimal((long)value, s); 
    }
    
    /**
     * DecimalFormat takes its symbols from the default locale: pattern "0.00" with 7 gives "7.00",
     * and "#,##0" with 1234567 gives "1,234,567" where commas group digits.
     */
    public String formatDecimal(long value, String s) {
        return new DecimalFormat(s).format(value);
    }
    
    /**
     * Widening keeps the float's binary value, not its decimal text: 0.1f becomes
     * 0.10000000149011612, which "0.00" prints as "0.10" but "0.000000000" prints as
     * "0.100000001".
     */
    public String formatDecimal(float value, String s) {
        return formatDecimal((double)value, s);
    }
    
    /**
     * DecimalFormat rounds HALF_EVEN by default, so pattern "0" turns 2.5 into "2" and 3.5 into
     * "4".
     */
    public String formatDecimal(double value, String s) {
        return new DecimalFormat(s).format(value);
    }
    
    /**
     * The boxed overloads unbox and defer to the primitive ones, so a null wrapper throws
     * NullPointerException instead of returning "" as a null Value does.
     */
    public String formatDecimal(Byte value, String s) {
        return formatDecimal(value.byteValue(), s); 
    }
    
    public String formatDecimal(Short value, String s) {
        return formatDecimal(value.shortValue(), s); 
    }
    
    /**
     * Integer takes two hops, first to the int overload and then to the long worker.
     */
    public String formatDecimal(Integer value, String s) {
        return formatDecimal(value.intValue(), s); 
    }
    
    public String formatDecimal(Long value, String s) {
        return formatDecimal(value.longValue(), s); 
    }
    
    public String formatDecimal(Float value, String s) {
        return formatDecimal(value.floatValue(), s);
    }
    
    public String formatDecimal(Double value, String s) {
        return formatDecimal(value.doubleValue(), s);
    }
    
    /**
     * The value is handed to ICU's DecimalFormat whole, with the same pattern syntax, rather than
     * being narrowed to long or double. Digits beyond long range or double precision therefore
     * survive until the pattern itself rounds them.
     */
    public String formatDecimal(BigInteger value, String s) {
        return new com.ibm.icu.text.DecimalFormat(s).format(value);
    }
    
    public String formatDecimal(BigDecimal value, String s) {
        return new com.ibm.icu.text.DecimalFormat(s).format(value);
    }
    
    /**
     * Follows the same widening scheme as formatDecimal, but each value ends in the default
     * locale's general number format.
     */
    public String formatNumber(byte value) {
        return formatNumber((long)value);
    }
    
    public String formatNumber(short value) {
        return formatNumber((long)value);
    }
    
    public String formatNumber(int value) {
        return formatNumber((long)value);
    }
    
    /**
     * Under Locale.US, 1234567 prints "1,234,567".
     */
    public String formatNumber(long value) {
        return NumberFormat.getInstance().format(value);
    }
    
    public String formatNumber(float value) {
        return formatNumber((double)value);
    }
    
    /**
     * The general format keeps at most three fraction digits and rounds HALF_EVEN, so 1.23456
     * prints "1.235" and 2.0 prints "2".
     */
    public String formatNumber(double value) {
        return NumberFormat.getInstance().format(value);
    }
    
    public String formatNumber(Byte value) {
        return formatNumber(value.byteValue());
    }
    
    public String formatNumber(Short value) {
        return formatNumber(value.shortValue());
    }
    
    public String formatNumber(Integer value) {
        return formatNumber(value.intValue());
    }
    
    public String formatNumber(Long value) {
        return formatNumber(value.longValue());
    }
    
    /**
     * Float unboxes to float, then widens to double through the float overload.
     */
    public String formatNumber(Float value) {
        return formatNumber(value.floatValue());
    }
    
    public String formatNumber(Double value) {
        return formatNumber(value.doubleValue());
    }
    
    /**
     * The ICU general formatter receives the big value unnarrowed, but it still uses the default
     * locale and limits fraction digits, so a long BigDecimal fraction is rounded for display.
     */
    public String formatNumber(BigInteger value) {
        return com.ibm.icu.text.NumberFormat.getInstance().format(value);
    }
    
    public String formatNumber(BigDecimal value) {
        return com.ibm.icu.text.NumberFormat.getInstance().format(value);
    }
    
    /**
     * The locale variants mirror the default-locale chain and pass the locale through to
     * getInstance(locale).
     */
    public String formatNumber(byte value, Locale locale) {
        return formatNumber((long)value, locale);
    }
    
    public String formatNumber(short value, Locale locale) {
        return formatNumber((long)value, locale);
    }
    
    public String formatNumber(int value, Locale locale) {
        return formatNumber((long)value, locale);
    }
    
    /**
     * The locale picks the separators: 1234567 prints "1.234.567" for Locale.GERMANY and
     * "1,234,567" for Locale.US.
     */
    public String formatNumber(long value, Locale locale) {
        return NumberFormat.getInstance(locale).format(value);
    }
    
    public String formatNumber(float value, Locale locale) {
        return formatNumber((double)value, locale);
    }
    
    /**
     * For example, 1234.5 under Locale.GERMANY gives "1.234,5".
     */
    public String formatNumber(double value, Locale locale) {
        return NumberFormat.getInstance(locale).format(value);
    }
    
    public String formatNumber(Byte value, Locale locale) {
        return formatNumber(value.byteValue(), locale);
    }
    
    public String formatNumber(Short value, Locale locale) {
        return formatNumber(value.shortValue(), locale);
    }
    
    public String formatNumber(Integer value, Locale locale) {
        return formatNumber(value.intValue(), locale);
    }
    
    public String formatNumber(Long value, Locale locale) {
        return formatNumber(value.longValue(), locale);
    }
    
    public String formatNumber(Float value, Locale locale) {
        return formatNumber(value.floatValue(), locale);
    }
    
    public String formatNumber(Double value, Locale locale) {
        return formatNumber(value.doubleValue(), locale);
    }
    
    /**
     * ICU's getInstance accepts the same java.util.Locale the JDK overloads use.
     */
    public String formatNumber(BigInteger value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getInstance(locale).format(value);
    }
    
    public String formatNumber(BigDecimal value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getInstance(locale).format(value);
    }

    /**
     * The currency overloads share the same widening chain, ending at the long or double worker.
     */
    public String formatCurrency(byte value) {
        return formatCurrency((long)value);
    }
    
    public String formatCurrency(short value) {
        return formatCurrency((long)value);
    }
    
    public String formatCurrency(int value) {
        return formatCurrency((long)value);
    }
    
    /**
     * Symbol and fraction digits come from the default locale and no exchange is applied, so 5
     * prints "$5.00" under Locale.US and "5,00 €" under Locale.GERMANY.
     */
    public String formatCurrency(long value) {
        return NumberFormat.getCurrencyInstance().format(value);
    }
    
    public String formatCurrency(float value) {
        return formatCurrency((double)value);
    }
    
    /**
     * A double is rounded to the currency's fraction digits, so 1234.5 prints "$1,234.50" under
     * Locale.US.
     */
    public String formatCurrency(double value) {
        return NumberFormat.getCurrencyInstance().format(value);
    }
    
    public String formatCurrency(Byte value) {
        return formatCurrency(value.byteValue());
    }
    
    public String formatCurrency(Short value) {
        return formatCurrency(value.shortValue());
    }
    
    public String formatCurrency(Integer value) {
        return formatCurrency(value.intValue());
    }
    
    public String formatCurrency(Long value) {
        return formatCurrency(value.longValue());
    }
    
    public String formatCurrency(Float value) {
        return formatCurrency(value.floatValue());
    }
    
    public String formatCurrency(Double value) {
        return formatCurrency(value.doubleValue());
    }
    
    /**
     * The big values go through ICU's currency formatter; the currency still follows the default
     * locale.
     */
    public String formatCurrency(BigInteger value) {
        return com.ibm.icu.text.NumberFormat.getCurrencyInstance().format(value);
    }
    
    public String formatCurrency(BigDecimal value) {
        return com.ibm.icu.text.NumberFormat.getCurrencyInstance().format(value);
    }
    
    public String formatCurrency(byte value, Locale locale) {
        return formatCurrency((long)value, locale);
    }
    
    public String formatCurrency(short value, Locale locale) {
        return formatCurrency((long)value, locale);
    }
    
    public String formatCurrency(int value, Locale locale) {
        return formatCurrency((long)value, locale);
    }
    
    /**
     * The locale decides the symbol, its position and the fraction digits: 1234 under Locale.JAPAN
     * prints with no fraction digits, because yen has none.
     */
    public String formatCurrency(long value, Locale locale) {
        return NumberFormat.getCurrencyInstance(locale).format(value);
    }
    
    public String formatCurrency(float value, Locale locale) {
        return formatCurrency((double)value, locale);
    }
    
    public String formatCurrency(double value, Locale locale) {
        return NumberFormat.getCurrencyInstance(locale).format(value);
    }
    
    public String formatCurrency(Byte value, Locale locale) {
        return formatCurrency(value.byteValue(), locale);
    }
    
    public String formatCurrency(Short value, Locale locale) {
        return formatCurrency(value.shortValue(), locale);
    }
    
    public String formatCurrency(Integer value, Locale locale) {
        return formatCurrency(value.intValue(), locale);
    }
    
    public String formatCurrency(Long value, Locale locale) {
        return formatCurrency(value.longValue(), locale);
    }
    
    public String formatCurrency(Float value, Locale locale) {
        return formatCurrency(value.floatValue(), locale);
    }
    
    public String formatCurrency(Double value, Locale locale) {
        return formatCurrency(value.doubleValue(), locale);
    }
    
    public String formatCurrency(BigInteger value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getCurrencyInstance(locale).format(value);
    }
    
    public String formatCurrency(BigDecimal value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getCurrencyInstance(locale).format(value);
    }

    /**
     * The percent overloads share the widening chain, and integral inputs are still scaled by 100.
     */
    public String formatPercent(byte value) {
        return formatPercent((long)value);
    }
    
    public String formatPercent(short value) {
        return formatPercent((long)value);
    }
    
    public String formatPercent(int value) {
        return formatPercent((long)value);
    }
    
    /**
     * The percent format multiplies by 100 and shows no fraction digits, so 3 prints "300%".
     */
    public String formatPercent(long value) {
        return NumberFormat.getPercentInstance().format(value);
    }
    
    public String formatPercent(float value) {
        return formatPercent((double)value);
    }
    
    /**
     * With zero fraction digits, 0.1234 gives "12%" and 0.25 gives "25%".
     */
    public String formatPercent(double value) {
        return NumberFormat.getPercentInstance().format(value);
    }
    
    public String formatPercent(Byte value) {
        return formatPercent(value.byteValue());
    }
    
    public String formatPercent(Short value) {
        return formatPercent(value.shortValue());
    }
    
    public String formatPercent(Integer value) {
        return formatPercent(value.intValue());
    }
    
    public String formatPercent(Long value) {
        return formatPercent(value.longValue());
    }
    
    public String formatPercent(Float value) {
        return formatPercent(value.floatValue());
    }
    
    public String formatPercent(Double value) {
        return formatPercent(value.doubleValue());
    }
    
    /**
     * ICU's percent formatter also scales by 100, without narrowing the value first.
     */
    public String formatPercent(BigInteger value) {
        return com.ibm.icu.text.NumberFormat.getPercentInstance().format(value);
    }
    
    public String formatPercent(BigDecimal value) {
        return com.ibm.icu.text.NumberFormat.getPercentInstance().format(value);
    }
    
    public String formatPercent(byte value, Locale locale) {
        return formatPercent((long)value, locale);
    }
    
    public String formatPercent(short value, Locale locale) {
        return formatPercent((long)value, locale);
    }
    
    public String formatPercent(int value, Locale locale) {
        return formatPercent((long)value, locale);
    }
    
    /**
     * The locale changes the layout: Locale.FRANCE puts a space between the number and the percent
     * sign.
     */
    public String formatPercent(long value, Locale locale) {
        return NumberFormat.getPercentInstance(locale).format(value);
    }
    
    public String formatPercent(float value, Locale locale) {
        return formatPercent((double)value, locale);
    }
    
    public String formatPercent(double value, Locale locale) {
        return NumberFormat.getPercentInstance(locale).format(value);
    }
    
    public String formatPercent(Byte value, Locale locale) {
        return formatPercent(value.byteValue(), locale);
    }
    
    public String formatPercent(Short value, Locale locale) {
        return formatPercent(value.shortValue(), locale);
    }
    
    public String formatPercent(Integer value, Locale locale) {
        return formatPercent(value.intValue(), locale);
    }
    
    public String formatPercent(Long value, Locale locale) {
        return formatPercent(value.longValue(), locale);
    }
    
    public String formatPercent(Float value, Locale locale) {
        return formatPercent(value.floatValue(), locale);
    }
    
    public String formatPercent(Double value, Locale locale) {
        return formatPercent(value.doubleValue(), locale);
    }
    
    public String formatPercent(BigInteger value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getPercentInstance(locale).format(value);
    }
    
    /**
     * A BigDecimal fraction whose scaled value has decimals is still rounded to a whole percent
     * here.
     */
    public String formatPercent(BigDecimal value, Locale locale) {
        return com.ibm.icu.text.NumberFormat.getPercentInstance(locale).format(value);
    }
}
