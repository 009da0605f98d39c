/*
 * Decodes an alphanumeric license key into a product type, salt, expiry day, version, trial flag
 * and a field of licensed action bits. The constructor removes dashes and reads the rest as a
 * base-32 number into bytes, trimmed to a multiple of five. It then runs decode 2100 times,
 * swapping source and target buffers each round. It reads ten header bytes in fixed order, and the
 * remaining bytes are action bits queried by a 1-based index. Dates are whole days counted from
 * 2001-01-01 in the local time zone.
 */
package com.pelvonia.asteria.license;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class LicenseKey
{
  /**
   * Three-letter codes compared against the first three decoded bytes of a key.
   */
  public static final String PRODUCT_WARPSTANDARD     = "aws";
  public static final String PRODUCT_WARPENTERPRISE   = "awe";
  public static final String PRODUCT_WARPCORE         = "awc";
  public static final String PRODUCT_WARPCOREPLUS     = "awp";
  public static final String PRODUCT_WARPCOREDOUBLEPLUS = "awd";
  public static final String PRODUCT_ADDITIONALLICENSE = "lic";

  /**
  *  라이선스 비트 앞에 오는 기본 데이터 길이 (바이트).
  */
  final static int baseLength = 10;

  /**
  *  블럭 길이. 키 문자열은 2^blockLength 진수로 해석되고, 바이트 길이는 이 값의 배수로 맞춰짐.
  */
  final static int blockLength = 5;

  /**
  *  최소한의 블럭수.
  */
  final static int minBlockCount = 5;

  /**
  *  decode 반복 횟수. 값을 크게 하면 시간이 더 걸림.
  */
  final static int ITER    = 2100;

  /**
  *  길이가 홀수일 때 decode 에서 가운데 바이트에 XOR 되는 값
  */
  final static byte BYTE    = (byte)0xAA;

  /**
  *  trial 라이선스의 만료일이 오늘로부터 가질 수 있는 최대 일수.
  */
  final static int trialMaxDays = 365;

  /**
  *  trial 라이선스의 salt 상위 바이트.
  */
  final static int trialSaltHiByte         = 0;

  static private final String[] types = 
  {
    PRODUCT_WARPSTANDARD, PRODUCT_WARPENTERPRISE, 
    PRODUCT_WARPCORE, PRODUCT_WARPCOREPLUS, PRODUCT_WARPCOREDOUBLEPLUS, PRODUCT_ADDITIONALLICENSE
  };
  
  /**
   * Index 0 selects the most significant bit, so bit numbers run from the top of each byte.
   */
  static final private byte[] masks = { (byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01 };
  /**
   * Midnight of January 1, 2001 (month 0) in the default time zone; every day index is measured
   * from here.
   */
  static final private long day0 = new GregorianCalendar(2001, 0, 1).getTimeInMillis();
  
  static private HashMap<String, String> productNames = new HashMap<String, String>();
  
  static
  {
    productNames.put(PRODUCT_WARPSTANDARD, "ASTERIA Warp Standard");
    productNames.put(PRODUCT_WARPENTERPRISE, "ASTERIA Warp Enterprise");
    productNames.put(PRODUCT_WARPCORE, "ASTERIA Warp Core");
    productNames.put(PRODUCT_WARPCOREPLUS, "ASTERIA Warp Core+");
    productNames.put(PRODUCT_WARPCOREDOUBLEPLUS, "ASTERIA Warp Core++");
    productNames.put(PRODUCT_ADDITIONALLICENSE, "ASTERIA Warp Additional License");
  }
  
  static boolean isValidChar(char ch)
  {
    return('0'<=ch && ch<='9' || 'A'<=ch && ch<='Z');
  }

  /**
   * Returns the shared constant instead of the argument, or null for an unknown code.
   */
  static String getProductType(String type)
  {
    for (int i=0;i<types.length;i++)
    {
      if (types[i].equals(type)) return(types[i]);
    }
    return null;
  }
  
  static String getProductName(String type)
  {
    return(productNames.get(type));
  }
  
  //date(day) converter (2001-01-01 를 기준으로 계산)
  //local timezone
  static int getDateIndex(GregorianCalendar cal)
  {
    if (cal==null) return(0);
    // Integer division truncates, so any time during day 1 maps to 1; a null calendar maps to 0,
    // which elsewhere means no expiry.
    return((int)((cal.getTimeInMillis()-day0)/(24*3600L*1000L)));
  }
  
  //local timezone
  static GregorianCalendar getDateFromIndex(int index)
  {
    GregorianCalendar cal = new GregorianCalendar();
    // The cast to long keeps index times milliseconds from overflowing int.
    long time = day0+((long)index)*24L*3600L*1000L;
    cal.setTimeInMillis(time);
    return(cal);
  }
  
  static int getTodayIndex()
  {
    return(getDateIndex((GregorianCalendar)GregorianCalendar.getInstance()));
  }
  
  /**
  * byte array bit rotation.
  * array 의 offset 부터 byteLength 바이트를 direction 비트만큼 회전한다.
  * big endian.
  */
  static void rotate( byte[] array, int offset, int byteLength, int direction )
  {
    byte[] buffer = new byte[byteLength];
    for( int i=0;i<byteLength;i++ ) buffer[i] = 0;
    // Java division truncates toward zero, so -17 gives byteDirection -2 and bitDirection -1; the
    // next two lines adjust these to -3 and 7, and -3*8+7 = -17.
    int byteDirection = direction/8;
    int bitDirection  = direction%8;
    if( byteDirection<0 ) byteDirection--; // byteDirection -1 특이 케이스 
    if( bitDirection<0  ) bitDirection+=8;
    
    for( int i=0;i<byteLength;i++ )
    {
      int dIndex = i+byteDirection;
      while( dIndex<0 ) dIndex+=byteLength;
      dIndex = dIndex%byteLength;
      byte b = array[i+offset];
      // Widened to an unsigned value so the right shift brings in zeros instead of sign bits.
      int bit = (b<0)?b+256:b; // bit는 unsigned byte임
      // Each source byte is split across buffer[dIndex] and the next byte, and the byte cast drops
      // bits shifted above 8.
      buffer[dIndex]   |= (byte)(bit>>>bitDirection);
      dIndex++;
      dIndex = dIndex%byteLength;
      buffer[dIndex]   |= (byte)(bit<<(8-bitDirection));
    }
    System.arraycopy(buffer, 0, array, offset, byteLength );
  }
  
  /**
  *  array 는 bitSinificant하다고 생각해서 bit 번호는 최상위 비트부터이다.
  */
  private static boolean getBit( byte[] array, int index )
  {
    int byteIndex = index/8;
    int bitIndex  = index%8;
    byte b = array[byteIndex];
    byte mask = masks[bitIndex];
    return( (b&mask)!=0 );
  }
  
  /**
  * array bit array 중에서 적당한 offset의 있는 비트 값을 해당 값으로 설정
  */
  static void setBit( byte[] array, int index, boolean set )
  {
    int byteIndex = index/8;
    int bitIndex  = index%8;
    byte b = array[byteIndex];
    byte mask = masks[bitIndex];
    if( set )
    {
      array[byteIndex] = (byte)(b|mask);
    }
    else
    {
      array[byteIndex] = (byte)(b&(~mask));
    }
  }
  
  /**
  * 이 함수도 side effect 이다. (src 를 회전한 뒤 그 정보를 이용하여 dst 를 세팅함)
  * 만약 src의 길이가 홀수라면 dst[halfLength]의 값은 src의 마지막 요소와 rest 에 의해 결정된다.
  */
  private static void decode( byte[] src, byte[] dst, byte rest )
  {
    int halfLength	= src.length/2;
    int mod		= src.length%2;
    int secondStart	= halfLength+mod;
    // Rotates (len*3)/4 bytes starting at offset 5 in place; for a 20-byte key this is bytes 5 to
    // 19.
    rotate( src, blockLength, (src.length*3)/4, -17 ); 
    
    // For a 20-byte key, half is 10: dst[i] = src[i]^src[10+i] and dst[10+i] = src[i].
    for(int i=0;i<halfLength;i++)
    {
      byte b = src[i];
      dst[i]           = (byte)(b^src[halfLength+i]);
      dst[secondStart+i] = b;
    }
    if( mod==1 )
    {
      // 홀수면 가운데 바이트를 채운다.
      dst[halfLength] = (byte)(src[src.length-1]^rest);
    }
  }
  
  private String keyString;
  
  private byte[] keyData;
  
  private String productType;
  
  private int version;
  
  private int salt;
  
  private int expDateIndex;
  
  private byte trial;
  
  private int actionCount;
  
  public LicenseKey( String keyString ) throws LicenseException
  {
    this.keyString = keyString;
    
    // initialize keyData
    byte[] src = parseKeyString(keyString);
    // Both buffers are overwritten in turn by the loop below, including the in-place rotate on the
    // source.
    byte[] dst = new byte[src.length];
    
    byte[] data=dst;
    // After each round data points to the latest output, and the two arrays swap roles for the
    // next round.
    for(int i=0;i<ITER;i++)
    {
      decode(src, dst, (byte)BYTE);
      data=dst;
      dst=src;
      src=data;
    }
    keyData = data;
    
    int index=3; // product type length
    // Bytes are decoded with the platform default charset before being matched against the product
    // codes.
    String type = new String(keyData,0,index);
    
    productType = getProductType(type);
    if (productType==null)
    {
      throw new LicenseException("Invalid Product Type:"+type);
    }
    
    // Salt is a big-endian unsigned 24-bit value (0 to 16777215), and the expiry is an unsigned
    // 16-bit day count.
    salt  = getUInt(keyData[index++])*256*256;
    salt += getUInt(keyData[index++])*256;
    salt += getUInt(keyData[index++]);
    expDateIndex  = getUInt(keyData[index++])*256;
    expDateIndex += getUInt(keyData[index++]);
    version = getUInt(keyData[index++]);
    // Kept as a raw byte; only the value 1 counts as trial.
    trial = keyData[index++];
    
    // A trial key needs an expiry no more than 365 days ahead; a past date gives a negative
    // difference and passes here.
    if (isTrial() && ( expDateIndex==0 || (expDateIndex-getTodayIndex())>trialMaxDays) )
    {
      throw new LicenseException("Invalid Trial License");
    }
    
    // Every byte after the header holds eight action bits; a 20-byte key gives 10 bytes, or 80
    // actions.
    actionCount = (keyData.length-index)*8;
  }
  
  public String getProductType()
  {
    return(this.productType);
  }
  
  public String getProductName()
  {
    return(getProductName(this.productType));
  }
  
  public int getActionCount()
  {
    return(this.actionCount);
  }
  
  public boolean isLicenseEffective( int index )
  {
    // Valid indexes are 1 to actionCount; for example, index 9 reads bit 88, the top bit of byte
    // 11.
    if (index>this.actionCount) return(false);
    return(getBit(this.keyData, index-1+8*baseLength));
  }
  
  public String getExpiryDateByString()
  {
    return(getExpiryDateByString(null));
  }
  
  /**
  * 만료일을 포맷을 따라서 return
  * 만료일이 설정되지 않은 경우, 빈 문자열 ("") 이 리턴됨.
  * 특정 포맷이 없으면, yyyy-MM-dd 로 리턴.
  */
  public String getExpiryDateByString(String format)
  {
    if (getExpiryDate()==null) return("");
    // A non-null format is passed straight to SimpleDateFormat.
    SimpleDateFormat f = (format==null)?new SimpleDateFormat("yyyy-MM-dd"):new SimpleDateFormat(format);
    return(f.format(getExpiryDate().getTime()));
  }
  
  public GregorianCalendar getExpiryDate()
  {
    if (expDateIndex==0) return(null);
    return(getDateFromIndex(expDateIndex));
  }
  
  /**
  * 만료일이 0 (not expire) 인 경우  false
  */
  public boolean getExpired()
  {
    if (expDateIndex==0) return(false);
    // Strictly less than today, so a key is still unexpired on its expiry day itself.
    return(expDateIndex<getTodayIndex());
  }
  
  public String getKeyString()
  {
    return(this.keyString);
  }
  
  public int getLicensedVersion()
  {
    return(this.version);
  }
  
  public boolean isTrial()
  {
    return( trial==1 );
  }
  
  /**
  * alphanumeric 문자열을 바이트 배열로 바꿔줌
  * @throws LicenseException
  */
  private byte[] parseKeyString(String key) throws LicenseException
  {
    // A null key fails here, before the try block, so it is not wrapped in LicenseException.
    StringBuffer sb = new StringBuffer(key.length());
    for (int i=0;i<key.length();i++)
    {
      char ch = key.charAt(i);
      if (ch=='-')
      {
        continue;
      }
      else
      {
        sb.append(ch);
      }
    }
    try
    {
      // Radix 32 accepts digits and the letters a to v in either case; any other character is
      // wrapped as "Invalid Key String".
      BigInteger bigInt = new BigInteger(sb.toString(), (1<<blockLength));
      // Two's complement output can carry a leading zero sign byte, and leading zero digits of the
      // key leave no bytes.
      byte[] data = bigInt.toByteArray();
      if (data.length < 15)
      {
        throw new LicenseException("Invalid Key length");
      }
      
      // 앞쪽에 붙은 여분의 바이트는 제거한다.
      int mod = data.length%blockLength;
      if( mod==0 ) return(data);
      byte[] trimmed = new byte[data.length-mod]; // 앞쪽 mod 바이트를 버리고 나머지를 옮긴다.
      System.arraycopy(data, mod, trimmed, 0, trimmed.length );
      return( trimmed );
    }
    catch (LicenseException ex)
    {
      // Rethrown as is, so the length error is not wrapped by the generic handler below.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new LicenseException("Invalid Key String", ex);
    }
  }
  
  /**
  * byte to unsigned int
  */
  private int getUInt(byte b)
  {
    // Maps signed bytes to 0 to 255; for example, -1 becomes 255.
    int i = b;
    if (i<0) i+=256;
    return(i);
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer(300);
    sb.append("  Product Type: ");
    sb.append(getProductName(this.productType));
    if (isTrial())
    {
      sb.append(" (Trial)");
    }
    else
    {
      // For non-trial keys, action bit 2 is shown as a subscription marker.
      if (this.isLicenseEffective(2))
      {
        sb.append(" (Subscription)");
      }
    }
    
    sb.append("\n   Expiry Date: ");
    if (expDateIndex==0)
    {
      sb.append("NO EXPIRE");
    }
    else
    {
      GregorianCalendar expDate = getDateFromIndex(expDateIndex);
      // Uses the locale's short date style, unlike the yyyy-MM-dd default of
      // getExpiryDateByString.
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
      sb.append(df.format(expDate.getTime()));
    }
    
    sb.append("\n       Version: ");
    sb.append(this.version);
    
    sb.append("\n          Salt: ");
    sb.append(this.salt);
    
    sb.append("\n  License Bits:\n        ");
    for (int i=1;i<=actionCount;i++)
    {
      if (this.isLicenseEffective(i))
      {
        sb.append('1');
      }
      else
      {
        sb.append('0');
      }
      // Puts a space after every ten bits and a new line after bits 20, 70, 120 and so on, so the
      // first row has 20 bits and later rows 50.
      if ((i%10)==0) sb.append(" ");
      if ((i%50)==20) sb.append("\n        ");
    }
    sb.append("\n");
    
    return(sb.toString());
  }
}
