/*
 * Converts one integer between a decimal Integer or Decimal value and a string in base 2, 8, 10 or
 * 16, treating it as a signed or unsigned number of 8, 16, 32 or 64 bits. execute reads the six
 * properties and gets a string from the input through validateInputAndToStrValue. It then checks
 * the digits against the base's pattern, picks or parses the bit width, and turns the text into a
 * long, sign-extending signed base 2, 8 and 16 input. Next it checks that the long fits the width
 * and renders it in the output form. Negative results are masked to the width before base 2, 8 or
 * 16 output and left-padded with zeros to the width's digit count. Every failure is raised as a
 * MapperException built from one of the numbered message keys.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class BaseConverter extends Function {
  private static final String FUNCTION_NAME = "BaseConverter";

  private static final String PROPERTY_INPUT_TYPE = "InputType";
  private static final String PROPERTY_INPUT_BASE = "InputBase";
  private static final String PROPERTY_OUTPUT_TYPE = "OutputType";
  private static final String PROPERTY_OUTPUT_BASE = "OutputBase";
  private static final String PROPERTY_BIT = "Bit";
  private static final String PROPERTY_SIGN = "Sign";

  /**
   * Keys passed to the inherited getMessage, usually together with the offending value or property
   * value.
   */
  private static final String MSG_INVALID_INPUT_TYPE = "1";
  private static final String MSG_INVALID_VALUE_ON_SPECIFIED_BASE = "2";
  private static final String MSG_UNSIGNED_LONG_NOT_SUPPORTED = "3";
  private static final String MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT = "4";
  private static final String MSG_NEGATIVE_VALUE_NOT_ALLOWED = "5";
  private static final String MSG_INVALID_DECIMAL_VALUE = "6";

  private static final String TYPE_INTEGER = "Integer";

  private static final int BASE_BIN = 2;
  private static final int BASE_OCT = 8;
  private static final int BASE_DEC = 10;
  private static final int BASE_HEX = 16;

  private static final int BIT_8 = 8;
  private static final int BIT_16 = 16;
  private static final int BIT_32 = 32;
  private static final int BIT_64 = 64;
  private static final String BIT_AUTO = "auto";

  /**
   * Inclusive two's-complement ranges, used both to pick the narrowest signed width for decimal
   * input and to check any signed result against its width.
   */
  private static final long SIGNED_MAX_BIT_8 = 127L;
  private static final long SIGNED_MAX_BIT_16 = 32767L;
  private static final long SIGNED_MAX_BIT_32 = 2147483647L;
  private static final long SIGNED_MAX_BIT_64 = Long.MAX_VALUE;

  private static final long SIGNED_MIN_BIT_8 = -128L;
  private static final long SIGNED_MIN_BIT_16 = -32768L;
  private static final long SIGNED_MIN_BIT_32 = -2147483648L;
  private static final long SIGNED_MIN_BIT_64 = Long.MIN_VALUE;

  /**
   * Largest unsigned value per width; there is no 64-bit entry because checkUnsigned64bit refuses
   * unsigned 64-bit before any range check.
   */
  private static final long UNSIGNED_MAX_BIT_8 = 255L;
  private static final long UNSIGNED_MAX_BIT_16 = 65535L;
  private static final long UNSIGNED_MAX_BIT_32 = 4294967295L;

  /**
   * Value of the top bit of each width, compared with Long.highestOneBit to see whether the sign
   * bit of that width is set; for 64 bits it is Long.MIN_VALUE.
   */
  private static final long HIGHEST_BIT_8 = 128L;
  private static final long HIGHEST_BIT_16 = 32768L;
  private static final long HIGHEST_BIT_32 = 2147483648L;
  private static final long HIGHEST_BIT_64 = Long.MIN_VALUE;

  /**
   * Anchored patterns require the whole string to be digits of the base, with at least one digit;
   * only the decimal one allows a leading + or -, and hex accepts either letter case.
   */
  private static final Pattern binPat = Pattern.compile("^[01]+$");
  private static final Pattern octPat = Pattern.compile("^[0-7]+$");
  private static final Pattern decPat = Pattern.compile("^[-+]?\\d+$");
  private static final Pattern hexPat = Pattern.compile("^(\\d|[A-Fa-f])+$");

  public String getFunctionName() {
    return FUNCTION_NAME;
  }

  protected void internalInit() {
    // InputTypeの値は実行時にチェックし、エラー時はその値を例外メッセージに含める。
    registProperty(PROPERTY_INPUT_TYPE, Value.TYPE_STRING, true);
    registProperty(PROPERTY_INPUT_BASE, Value.TYPE_INTEGER, false);
    registProperty(PROPERTY_OUTPUT_TYPE, Value.TYPE_STRING, true);
    registProperty(PROPERTY_OUTPUT_BASE, Value.TYPE_INTEGER, false);
    registProperty(PROPERTY_BIT, Value.TYPE_STRING, true);
    registProperty(PROPERTY_SIGN, Value.TYPE_BOOLEAN, true);
  }

  public void execute(ExecuteContext context, Value[] in, Value out)
      throws MapperException {

    String inputTypeProp = getPropertyString(PROPERTY_INPUT_TYPE);
    // The base properties are only consulted when the matching type property is not Integer; the
    // value is narrowed to int by the cast.
    int inputBaseProp = (int) getPropertyInteger(PROPERTY_INPUT_BASE);
    String outputTypeProp = getPropertyString(PROPERTY_OUTPUT_TYPE);
    int outputBaseProp = (int) getPropertyInteger(PROPERTY_OUTPUT_BASE);
    String bitProp = getPropertyString(PROPERTY_BIT);
    boolean signProp = getPropertyBoolean(PROPERTY_SIGN);

    // Only the first input is read.
    Value input = in[0];

    // 入力値の型をチェックしつつ、String値を取得します。
    String value = validateInputAndToStrValue(inputTypeProp, input);

    // Every branch below assigns both before the shared range check and output step.
    long longVal;
    int bitLen;

    // An Integer input type always takes the decimal path whatever InputBase says, since
    // validateInputAndToStrValue has already turned the value into a decimal string.
    if (inputTypeProp.equals(TYPE_INTEGER) || inputBaseProp == BASE_DEC) {

      // The pattern check runs first, so fromDec can only fail on overflow, which is why its error
      // reports the size limit; e.g. 9223372036854775808 matches the pattern but not parseLong.
      validateDecStr(value);
      longVal = fromDec(value);

      if (bitProp.equalsIgnoreCase(BIT_AUTO)) {

        // 符号付き10進数の場合、その値が取りうる一番狭いbit-Widthを求めます。
        // 符号無し10進数の場合、入力値の値が0以上の整数であるかどうかをチェックします。

        if (signProp) {

          // Example: -129 is below the 8-bit minimum -128, so 16 is chosen; 200 also gives 16 when
          // signed.
          bitLen = decideOnBitBySignedDec(longVal);

        } else {

          // Unsigned auto widths come from the bits in use, so negatives are rejected first; e.g.
          // 255 gives 8 and 256 gives 16.
          checkNegativeValue(longVal);
          bitLen = decideOnBitByUnsignedDec(longVal);
        }

      } else {

        // Any value other than auto is parsed as a decimal number; only 8, 16, 32 and 64 can pass
        // the later size checks.
        bitLen = Integer.parseInt(bitProp);
      }

      // Runs after the width is known, including auto: an unsigned decimal above 4294967295 gets
      // width 64 and is rejected here.
      checkUnsigned64bit(signProp, bitLen);

    } else if (inputBaseProp == BASE_BIN) {

      validateBinStr(value);

      if (bitProp.equalsIgnoreCase(BIT_AUTO)) {

        // With a leading zero the digit count sets the width, so padding chooses it: 00001111 (8
        // digits) gives 8 bits, 0000001111 (10 digits) gives 16. Without one, the value's
        // magnitude decides.
        if (value.startsWith("0")) {

          bitLen = decideOnBitByBinWithLeadingZeros(value);

        } else {

          bitLen = decideOnBitByBin(value);
        }

      } else {

        bitLen = Integer.parseInt(bitProp);
      }

      checkUnsigned64bit(signProp, bitLen);
      // The length check comes before parsing, so a binary string longer than bitLen digits is
      // rejected even if its leading zeros would let the value fit.
      validateBinSizeByValueLength(value, bitLen);

      // Signed input is sign-extended from bitLen; e.g. 11111111 at 8 bits has highest bit 128 and
      // becomes -1, while unsigned it stays 255.
      longVal = signProp
          ? fromSignedBin(value, bitLen)
          : fromUnsignedBin(value);

    } else if (inputBaseProp == BASE_OCT) {

      validateOctStr(value);

      if (bitProp.equalsIgnoreCase(BIT_AUTO)) {

        // Octal widths by digit count are up to 3, 6 and 11 digits for 8, 16 and 32 bits; e.g.
        // 0377 has four digits and gets 16 bits.
        if (value.startsWith("0")) {

          bitLen = decideOnBitByOctWithLeadingZeros(value);

        } else {

          bitLen = decideOnBitByOct(value);
        }

      } else {

        bitLen = Integer.parseInt(bitProp);
      }

      checkUnsigned64bit(signProp, bitLen);
      // The allowed octal length is bitLen/3 rounded up (8 bits gives 3 digits), which admits
      // values such as 777 (511) that need 9 bits; the signed or unsigned range check below
      // rejects those.
      validateOctSizeByValueLength(value, bitLen);

      longVal = signProp
          ? fromSignedOct(value, bitLen)
          : fromUnsignedOct(value);

    } else {

      // Any InputBase other than 2, 8 or 10 is read as hexadecimal; by digit count, hex auto
      // widths are up to 2, 4 and 8 digits for 8, 16 and 32 bits.
      validateHexStr(value);

      if (bitProp.equalsIgnoreCase(BIT_AUTO)) {

        if (value.startsWith("0")) {

          bitLen = decideOnBitByHexWithLeadingZeros(value);

        } else {

          bitLen = decideOnBitByHex(value);
        }

      } else {

        bitLen = Integer.parseInt(bitProp);
      }

      checkUnsigned64bit(signProp, bitLen);
      // bitLen/4 digits are allowed, e.g. at most 4 hex digits for 16 bits.
      validateHexSizeByValueLength(value, bitLen);

      longVal = signProp
          ? fromSignedHex(value, bitLen)
          : fromUnsignedHex(value);
    }

    // Final range check on the parsed long: a signed 8-bit width accepts -128 to 127, and unsigned
    // widths accept 0 up to 255, 65535 or 4294967295.
    if (signProp) {
      validateSignedValueSize(value, longVal, bitLen);
    } else {
      validateUnsignedValueSize(value, longVal, bitLen);
    }

    Object res;
    // An Integer output type ignores OutputBase and yields a Long.
    if (outputTypeProp.equals(TYPE_INTEGER)) {
      String decStr = signProp
          ? toSignedDec(longVal)
          : toUnsignedDec(longVal);

      // 符号無し64bitは事前に除外されているため、
      // 此処でLongのparseに失敗することはない。
      res = Long.parseLong(decStr);

    } else if (outputBaseProp == BASE_DEC) {

      res = signProp
          ? toSignedDec(longVal)
          : toUnsignedDec(longVal);

    } else if (outputBaseProp == BASE_BIN) {

      // Binary output is masked to bitLen when negative and zero-padded to bitLen digits; e.g. -1
      // at 8 bits gives 11111111 and 5 gives 00000101.
      res = toBinWithLeadingZeros(longVal, bitLen);

    } else if (outputBaseProp == BASE_OCT) {

      // Octal output pads to bitLen/3 rounded up; e.g. -1 at 8 bits is masked to 255 and printed
      // as 377.
      res = toOctWithLeadingZeros(longVal, bitLen);

    } else {

      // Any other OutputBase gives uppercase hex padded to bitLen/4 digits; e.g. -2 at 16 bits
      // gives FFFE.
      res = toHexWithLeadingZeros(longVal, bitLen, true);
    }

    out.setValue(res);
  }


  /**
   * 入力値の型をチェックしつつ、String値を取得します。
   *
   * @param inputType Functionの"InputType"プロパティの値
   * @param input 本FunctionのExecuteメソッドの第2引数である{@code in}配列の1つ目の要素
   * @return 入力値のString表現
   * @throws MapperException
   */
  private String validateInputAndToStrValue(
      String inputType
      , Value input) throws MapperException {

    // An Integer input type accepts DECIMAL or INTEGER values and every other input type requires
    // a STRING value; the type error reports the InputType property value, not the input.
    Value.Type type = input.getType();
    String value;
    if (inputType.equals(TYPE_INTEGER)) {

      if (type == Value.TYPE_DECIMAL) {

        BigDecimal bd = input.decimalValue();

        // Decimals with a fractional part are rejected; 12.00 passes because isInteger strips
        // trailing zeros first.
        if (!isInteger(bd)) {

          throw new MapperException(
              getMessage(MSG_INVALID_DECIMAL_VALUE, input));
        }

        try {

          // longValueExact throws for integral values outside the long range, and those are
          // reported with the same decimal message.
          value = String.valueOf(bd.longValueExact());

        } catch (ArithmeticException e) {

          throw new MapperException(
              getMessage(MSG_INVALID_DECIMAL_VALUE, input));
        }

      } else if (type == Value.TYPE_INTEGER) {

        value = input.strValue();

      } else {

        throw new MapperException(
            getMessage(MSG_INVALID_INPUT_TYPE, inputType));
      }

    } else {
      if (type == Value.TYPE_STRING) {

        value = input.strValue();

      } else {

        throw new MapperException(
            getMessage(MSG_INVALID_INPUT_TYPE, inputType));
      }
    }
    return value;
  }


  private long fromDec(String value) throws MapperException {
    try {

      return Long.parseLong(value, BASE_DEC);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }
  }


  private long fromSignedBin(
      String value
      , int bitLen) throws MapperException {
    return fromSignedBase(value, bitLen, BASE_BIN);
  }


  private long fromSignedOct(
      String value
      , int bitLen) throws MapperException {
    return fromSignedBase(value, bitLen, BASE_OCT);
  }


  private long fromSignedHex(
      String value
      , int bitLen) throws MapperException {
    return fromSignedBase(value, bitLen, BASE_HEX);
  }


  /**
   * 符号付き整数の符号拡張を行います。
   *
   * @param value 入力値
   * @param bitLen 入力値のbit-Width
   * @param base 2/8/16のいずれか
   * @return 符号拡張された値
   * @throws MapperException
   */
  private long fromSignedBase(
      String value
      , int bitLen
      , int base) throws MapperException {
    long longVal;
    try {

      // Parsing as unsigned keeps the raw bit pattern, so a 64-digit binary string with its top
      // bit set becomes a negative long instead of failing; more than 64 bits still fails.
      longVal = Long.parseUnsignedLong(value, base);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }

    // These int literals are negative, so widening to long fills bits 8 to 63 and 16 to 63 with
    // ones; the 32-bit mask is written as a long literal.
    long onePaddingBit8 = 0xffffff00;
    long onePaddingBit16 = 0xffff0000;
    long onePaddingBit32 = 0xffffffff_00000000L;
        
    // Sign extension happens only when the highest set bit is exactly the sign bit of bitLen; a
    // value whose highest bit lies above it is returned unchanged and fails the later signed range
    // check.
    long highestOneBit = Long.highestOneBit(longVal);
        
    if (bitLen == BIT_8 && highestOneBit == HIGHEST_BIT_8) {

      return onePaddingBit8 | longVal;

    } else if (bitLen == BIT_16 && highestOneBit == HIGHEST_BIT_16) {

      return onePaddingBit16 | longVal;

    } else if (bitLen == BIT_32 && highestOneBit == HIGHEST_BIT_32) {

      return onePaddingBit32 | longVal;

    } else if (bitLen == BIT_64 && highestOneBit == HIGHEST_BIT_64) {
      
      // A 64-bit pattern already carries its sign in the long, so it needs no padding.
      return longVal;

    } else {

      return longVal;
    }
  }


  private long fromUnsignedBin(String value) throws MapperException {
    return fromUnsignedBase(value, BASE_BIN);
  }


  private long fromUnsignedOct(String value) throws MapperException {
    return fromUnsignedBase(value, BASE_OCT);
  }


  private long fromUnsignedHex(String value) throws MapperException {
    return fromUnsignedBase(value, BASE_HEX);
  }


  private long fromUnsignedBase(
      String value
      , int base) throws MapperException {
    try {

      // A value using all 64 bits comes back negative here.
      return Long.parseUnsignedLong(value, base);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }
  }


  /**
   * 符号付き10進数のbit-Widthを"auto"が指定された場合に求めます。
   * 10進数の「標準的な」の符号付きintegerのbit-Widthである64bitを
   * 上限とします。
   *
   * @param longVal 入力値
   * @return 入力値が取りうる最も狭いbit-Width
   */
  private int decideOnBitBySignedDec(long longVal) {

    // Example: 32768 is past the 16-bit maximum 32767, so 32 is returned.
    if (SIGNED_MIN_BIT_8 <= longVal && longVal <= SIGNED_MAX_BIT_8) {

      return BIT_8;

    } else if (SIGNED_MIN_BIT_16 <= longVal && longVal <= SIGNED_MAX_BIT_16) {

      return BIT_16;

    } else if (SIGNED_MIN_BIT_32 <= longVal && longVal <= SIGNED_MAX_BIT_32) {

      return BIT_32;

    } else {

      return BIT_64;
    }
  }


  /**
   * 符号無し10進数の入力値が取りうる一番狭いbit-Widthを"auto"が
   * 指定された場合に求めます。
   *
   * @param longVal 入力値（0以上）
   * @return 入力値が取りうる最も狭いbit-Width
   */
  private int decideOnBitByUnsignedDec(long longVal) {

    return decideOnBitByBitInUse(longVal);
  }


  /**
   * 負でない値のbit-widthを"auto"が指定された場合に、
   * 実際に使用されているbitをもとにbit-widthを求めます。
   *
   * @param longVal 入力値（0以上）
   * @return 入力値が取りうる最も狭いbit-Width
   */
  private int decideOnBitByBitInUse(long longVal) {

    // A negative value here comes from an unsigned parse that set bit 63, so only 64 bits can hold
    // it.
    if (longVal < 0) {

      return 64;
    }

    // Thresholds are the unsigned maxima, e.g. 0x1ff gives 16 because it exceeds 0xff.
    long used8Bit = 0xff;
    if (longVal <= used8Bit) {

      return BIT_8;
    }

    long used16Bit = 0xffff;
    if (longVal <= used16Bit) {

      return BIT_16;
    }

    long used32Bit = 0xff_ff_ff_ffL;
    if (longVal <= used32Bit) {

      return BIT_32;
    }

    return BIT_64;
  }


  /**
   * 2進数文字列のbit-Widthを"auto"が指定された場合に、文字列の長さから求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   */
  private int decideOnBitByBinWithLeadingZeros(String value) {

    int maxLenBit8 = 8;
    int maxLenBit16 = 16;
    int maxLenBit32 = 32;

    return decideOnBitByValueLength(
        value.length(), maxLenBit8, maxLenBit16, maxLenBit32);
  }


  /**
   * 2進数文字列のbit-Widthを"auto"が指定された場合に、値から求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   * @throws MapperException
   */
  private int decideOnBitByBin(String value) throws MapperException {

    long longVal;

    try {

      // The pattern check has already run, so a failure here means more than 64 binary digits.
      longVal = Long.parseUnsignedLong(value, BASE_BIN);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }

    return decideOnBitByBitInUse(longVal);
  }


  /**
   * 8進数文字列のbit-Widthを"auto"が指定された場合に、文字列の長さから求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   * @throws MapperException
   */
  private int decideOnBitByOctWithLeadingZeros(String value)
      throws MapperException {

    int maxLenBit8 = 3;
    int maxLenBit16 = 6;
    int maxLenBit32 = 11;

    return decideOnBitByValueLength(
        value.length(), maxLenBit8, maxLenBit16, maxLenBit32);
  }


  /**
   * 8進数文字列のbit-Widthを"auto"が指定された場合に、値から求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   * @throws MapperException
   */
  private int decideOnBitByOct(String value) throws MapperException {

    long longVal;

    try {

      longVal = Long.parseUnsignedLong(value, BASE_OCT);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }

    return decideOnBitByBitInUse(longVal);
  }


  /**
   * 16進数文字列のbit-Widthを"auto"が指定された場合に、文字列の長さから求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   */
  private int decideOnBitByHexWithLeadingZeros(String value) {

    int maxLenBit8 = 2;
    int maxLenBit16 = 4;
    int maxLenBit32 = 8;

    return decideOnBitByValueLength(
        value.length(), maxLenBit8, maxLenBit16, maxLenBit32);
  }


  /**
   * 16進数文字列のbit-Widthを"auto"が指定された場合に、値から求めます。
   * 8/16/32/64bitのいずれかとします。
   *
   * @param value 入力文字列
   * @return 入力値が取りうる最も狭いbit-Width
   * @throws MapperException
   */
  private int decideOnBitByHex(String value) throws MapperException {

    long longVal;

    try {

      longVal = Long.parseUnsignedLong(value, BASE_HEX);

    } catch (Exception e) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }

    return decideOnBitByBitInUse(longVal);
  }


  /**
   * 文字列の桁数から、"auto"が指定された場合のbit-Widthを求めます。
   * 8/16/32/64bitのいずれかとします。
   */
  private int decideOnBitByValueLength(
      int valLen
      , int maxLenBit8
      , int maxLenBit16
      , int maxLenBit32) {

    // Limits are inclusive digit counts; anything longer than the 32-bit limit gets 64, and a
    // length too long even for 64 is caught by the later length validation.
    if (valLen <= maxLenBit8) {

      return BIT_8;

    } else if (valLen <= maxLenBit16) {

      return BIT_16;

    } else if (valLen <= maxLenBit32) {

      return BIT_32;

    } else {

      return BIT_64;
    }
  }


  private String toSignedDec(long longVal) {

    return Long.toString(longVal);
  }


  private String toUnsignedDec(long longVal) {

    return Long.toUnsignedString(longVal);
  }


  /**
   * 2進数文字列に変換します。
   *
   * @param longVal 変換元の10進整数
   * @param bitLen 出力文字列のbit長
   * @return 2進数文字列
   */
  private String toBin(long longVal, int bitLen) {

    return toBase(longVal, bitLen, Long::toBinaryString);
  }


  /**
   * 2進数文字列を左ゼロ埋めして変換します。
   *
   * @param longVal 変換元の10進整数
   * @param bitLen 出力文字列のbit長
   * @return 左ゼロ埋めしているときの2進数文字列
   */
  private String toBinWithLeadingZeros(long longVal, int bitLen) {

    String binStr = toBin(longVal, bitLen);

    // leftPad only adds zeros up to bitLen; a string already that long is left as it is.
    return StringUtils.leftPad(binStr, bitLen, "0");
  }


  private String toOct(long longVal, int bitLen) {

    return toBase(longVal, bitLen, Long::toOctalString);
  }


  private String toOctWithLeadingZeros(long longVal, int bitLen) {

    String octStr = toOct(longVal, bitLen);

    // 8進数は1桁3bitなので、桁数はbitLen/3の切り上げとする
    return StringUtils.leftPad(octStr, (bitLen + 2)/3, "0");
  }


  private String toHex(long longVal, int bitLen, boolean upperCase) {

    String hex = toBase(longVal, bitLen, Long::toHexString);

    return upperCase ? hex.toUpperCase() : hex;
  }


  private String toHexWithLeadingZeros(
      long longVal
      , int bitLen
      , boolean upperCase) {

    String hexStr = toHex(longVal, bitLen, upperCase);

    // Each hex digit is 4 bits, so 8 bits pad to 2 digits and 64 bits to 16.
    return StringUtils.leftPad(hexStr, bitLen/4, "0");
  }


  /**
   * 値を指定の進法の文字列表現で返します。
   * 負の値はbitLenより上位のbitを除去してから変換します。
   */
  private static String toBase(
      long longVal
      , int bitLen
      , java.util.function.Function<Long, String> toBaseString) {

    // Non-negative values convert directly; negatives are masked first, so -1 at 16 bits becomes
    // 0xffff before formatting.
    if (longVal < 0) {

      longVal = maskOffHigherBits(longVal, bitLen);
    }

    return toBaseString.apply(longVal);
  }


  /**
   * bitLenより上位のbitを値から除去します。
   * 引数のbitにbit-Widthを整数のbitLenとして与えます。
   */
  private static long maskOffHigherBits(long longVal, int bit) {

    long maskBit8 = 0xff;
    long maskBit16 = 0xffff;
    long maskBit32 = 0xff_ff_ff_ffL;

    // Widths other than 8, 16 or 32 keep all 64 bits, which the Long string methods print as the
    // two's-complement pattern.
    if (bit == 8) {

      return maskBit8 & longVal;

    } else if (bit == 16) {

      return maskBit16 & longVal;

    } else if (bit == 32) {

      return maskBit32 & longVal;

    } else {

      return longVal;
    }
  }


  /**
   * 64bitの符号無し整数はサポートしないのでエラーとします。
   */
  private void checkUnsigned64bit(boolean sign, int bitLen)
      throws MapperException {

    // Unsigned 64-bit values above Long.MAX_VALUE cannot be held as a positive long or output as a
    // Long, so that combination is refused.
    if (!sign && bitLen == 64) {

      throw new MapperException(
          getMessage(MSG_UNSIGNED_LONG_NOT_SUPPORTED));
    }
  }


  /**
   * 2進数の入力値文字列の長さが、"Bit"プロパティに指定したbit-Widthに
   * 収まっているかをチェックします。
   */
  private void validateBinSizeByValueLength(
      String value
      , int bitLen) throws MapperException {

    validateBaseSizeByValueLength(value, bitLen);
  }


  /**
   * 8進数の入力値文字列の長さが、"Bit"プロパティに指定したbit-Widthに
   * 収まっているかをチェックします。
   */
  private void validateOctSizeByValueLength(
      String value
      , int bitLen) throws MapperException {

    validateBaseSizeByValueLength(value, (bitLen + 2)/3);
  }


  /**
   * 16進数の入力値文字列の長さが、"Bit"プロパティに指定したbit-Widthに
   * 収まっているかをチェックします。
   */
  private void validateHexSizeByValueLength(
      String value
      , int bitLen) throws MapperException {

    validateBaseSizeByValueLength(value, bitLen/4);
  }


  /**
   * 入力値の文字列表現が、"Bit"プロパティに指定したbit-Widthに収まっているか
   * チェックします。
   */
  private void validateBaseSizeByValueLength(
      String value
      , int digitLen) throws MapperException {

    // digitLen is the largest digit count for the width, already converted from bits by the
    // caller.
    if (value.length() > digitLen) {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }
  }


  /**
   * 符号付き整数値が{@code bitLen}に対して収まっているかをチェックします。
   */
  private void validateSignedValueSize(
      String value
      , long longVal
      , int bitLen) throws MapperException {

    // A 64-bit signed width accepts every long, and a width outside 8, 16, 32 and 64 always
    // reaches the exception.
    if (bitLen == BIT_8 && SIGNED_MIN_BIT_8<=longVal && longVal<=SIGNED_MAX_BIT_8) {

      return;

    } else if (bitLen == BIT_16 && SIGNED_MIN_BIT_16<=longVal && longVal<=SIGNED_MAX_BIT_16) {

      return;

    } else if (bitLen == BIT_32 && SIGNED_MIN_BIT_32<=longVal && longVal<=SIGNED_MAX_BIT_32) {

      return;

    } else if (bitLen == BIT_64) {

      return;

    } else {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }
  }


  /**
   * 符号無し整数値が{@code bitLen}に対して収まっているかをチェックします。
   */
  private void validateUnsignedValueSize(
      String value
      , long longVal
      , int bitLen) throws MapperException {

    // Negatives are rejected with their own message before the range check; any width other than
    // 8, 16 or 32 ends in the exception.
    checkNegativeValue(longVal);

    if (bitLen == BIT_8 && longVal <= UNSIGNED_MAX_BIT_8) {

      return;

    } else if (bitLen == BIT_16 && longVal <= UNSIGNED_MAX_BIT_16) {

      return;

    } else if (bitLen == BIT_32 && longVal <= UNSIGNED_MAX_BIT_32) {

      return;

    } else {

      throw new MapperException(
          getMessage(MSG_SIZE_LIMIT_EXCEEDED_ON_SPECIFIED_BIT, value));
    }
  }


  /**
   * 2進数を表わしているかをチェックします。
   *
   * @param value 入力文字列
   * @throws MapperException
   */
  private void validateBinStr(String value) throws MapperException {

    validateBaseStr(value, binPat);
  }


  /**
   * 8進数を表わしているかをチェックします。
   *
   * @param value 入力文字列
   * @throws MapperException
   */
  private void validateOctStr(String value) throws MapperException {

    validateBaseStr(value, octPat);
  }


  /**
   * 10進数を表わしているかをチェックします。
   *
   * @param value 入力文字列
   * @throws MapperException
   */
  private void validateDecStr(String value) throws MapperException {

    validateBaseStr(value, decPat);
  }

  /**
   * 16進数を表わしているかをチェックします。
   *
   * @param value 入力文字列
   * @throws MapperException
   */
  private void validateHexStr(String value) throws MapperException {

    validateBaseStr(value, hexPat);
  }


  /**
   * 入力値の文字列表現が入力時の進法を表現しているかチェックします。
   *
   * @param value 入力文字列
   * @param pat 入力時の進法表現に応じたパターン
   * @throws MapperException
   */
  private void validateBaseStr(String value, Pattern pat)
      throws MapperException {

    Matcher m = pat.matcher(value);

    // find with ^ and $ anchors matches only when the whole string fits, so an empty string or a
    // stray character fails.
    if (!m.find()) {

      throw new MapperException(
          getMessage(MSG_INVALID_VALUE_ON_SPECIFIED_BASE, value));
    }
  }


  /**
   * 0以上の整数であるかをチェックします。
   */
  private void checkNegativeValue(long longVal)
      throws MapperException {

    if (longVal < 0) {

      throw new MapperException(
          getMessage(MSG_NEGATIVE_VALUE_NOT_ALLOWED, String.valueOf(longVal)));
    }
  }


  /**
   * 小数部を持たない整数値であることをチェックします。
   */
  private boolean isInteger(BigDecimal bd) {
    // Stripping trailing zeros makes the scale count real fraction digits: 5.0 gets scale 0 and
    // passes, 1E+3 has scale -3 and passes, 1.5 has scale 1 and fails.
    return bd.stripTrailingZeros().scale() <= 0;
  }
}
