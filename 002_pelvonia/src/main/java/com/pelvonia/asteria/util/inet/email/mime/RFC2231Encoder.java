package com.pelvonia.asteria.util.inet.email.mime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides utility methods to decode and encode MIME headers per RFC 2231 specifications.
 */
public class RFC2231Encoder
{
   private static final char MARKER_CHAR = '*'; 
   private static final String MARKER_STRING = "*";
   private static final String ENC_LANG_SEP = "'";    
   private static final char ENCODING_CHAR = '%';
   private static final char EQUALS = '=';
   private static final String NON_ATTRIBUTE_CHARS;
   private static final int MAX_LENGTH = 75;
   private static final char SPACE = ' ';
   private static final String SEPARATOR = "; ";
   
   
   static {
      StringBuilder buf = new StringBuilder();
      for( int i=0; i<33; i++ ) {
         buf.append((char)i);
      }
      buf.append(MARKER_CHAR);
      buf.append(ENC_LANG_SEP);
      buf.append(ENCODING_CHAR);
      buf.append(MimeHeaderAttr.TSPECIALS);
      NON_ATTRIBUTE_CHARS = buf.toString();
   }
   
   
   /**
    * Decodes the given string containing percent-encoded octets into the actual octet values.
    */
   private static byte[] decode( String str )
      throws UnsupportedEncodingException
   {
      ByteBuffer buf = new ByteBuffer( str.length() );
      
      int start = 0;
      int ndx;
      
      // for each percent
      while( (ndx=str.indexOf(ENCODING_CHAR,start)) != -1 )
      {
         // append to buffer any prior unencoded characters
         buf.append( str.substring(start,ndx).getBytes("us-ascii") );
         
         // get the octet value and append to buffer
         String octetStr=str.substring(ndx+1,ndx+3);
         buf.append( (byte)Integer.parseInt(octetStr,16) );
         
         // update indicies for the next pass
         start = ndx+3;
      }
      buf.append( str.substring(start).getBytes("us-ascii") );
      return buf.toByteArray();
   }
   
   
   /**
    * Encodes the given byte as a percent-encoded representation if needed.
    */
   private static String encode( byte b )
   {
      StringBuilder buf = new StringBuilder();
      // non-ASCII octets are always percent-encoded
      int octet = b & 0xFF;
      if( octet > 0x7F || NON_ATTRIBUTE_CHARS.indexOf(octet) != -1 )
      {
         buf.append(ENCODING_CHAR);
         String num = Integer.toString(octet,16);
         if( num.length() == 1 ) {
            buf.append('0');
         }
         buf.append( num );
      }
      else {
         buf.append( (char)b );
      }
      return buf.toString();
   }
   
   
   private static class MergedAttributeInfo
   {
      public String _name;
      public String _encoding;
      public List<String> _values = new ArrayList<String>();
   }
   
   
   /**
    * Decodes the RFC 2231 encoded header attributes contained in the given header.
    * If the header does not contain any such attributes this method is a no-op.
    */
   public static void decode( MimeHeader header )
      throws UnsupportedEncodingException, MimeException
   {
      /*
       * Hash of new header attributes with name key, value MergedAttributeInfo.
       */
      HashMap<String,MergedAttributeInfo> mergedAttrInfos = new HashMap<String,MergedAttributeInfo>();
      
      /*
       * Hash of new header attributes that are not multi-valued, name being the key,
       * and the MimeHeaderAttr itself being the value.
       */
      Map<String,MimeHeaderAttr> newAttrs = new HashMap<String,MimeHeaderAttr>();
      
      
      Map<String,MimeHeaderAttr> attrsMap = header.getAttributes();
      Set<Map.Entry<String,MimeHeaderAttr>> attrs = attrsMap.entrySet();
      for( Map.Entry<String,MimeHeaderAttr> entry : attrs )
      {
         MimeHeaderAttr attr = entry.getValue();
         
         
         // if we don't contain the marker character then this attribute doesn't need further processing
         String name = attr.getName();
         if( name.indexOf(MARKER_CHAR) != -1 )
         {
            StringTokenizer tok = new StringTokenizer(name,MARKER_STRING);
            String actualName = tok.nextToken();
            
            int ordinal = 0;
            String encoding = null;
            String lang = null; 
            String actualValue = attr.getValue();
            
            /*
             * Determine the ordinal for this attribute section.
             * We have three cases to consider:
             * 
             *    Name              Value
             * 1. title*: ISO..     
             * 2. title*0*: ISO..   
             * 3. title*1: ccc..
             */
            if( tok.hasMoreTokens() ) 
            {
               String ordinalString = tok.nextToken();
               ordinal = Integer.parseInt( ordinalString );
            }
            
            
            if( ordinal == 0 && name.endsWith(MARKER_STRING) )
            {
               StringTokenizer vtok = new StringTokenizer(attr.getValue(),ENC_LANG_SEP);
               encoding = vtok.nextToken();
               lang = vtok.nextToken();  // ***lang not currently used
               if( !vtok.hasMoreTokens() ) {
                  actualValue = lang;
                  lang = null;
               }
               else {
                  actualValue = vtok.nextToken();
               }
            }
            
            
            MergedAttributeInfo info = mergedAttrInfos.get(actualName);
            if( info == null )
            {
               info = new MergedAttributeInfo();
               info._name = actualName;
               mergedAttrInfos.put( actualName, info );
            }
            if( ordinal == 0 ) {
               info._encoding = encoding;
            }
            if( ordinal < info._values.size() && info._values.get(ordinal) != null ) {
               throw new MimeException( "Duplicate attribute part "+ordinal+" for attribute \""+actualName+"\" of header \""+header.getName() );
               //*** would be nice if we included body part information
            }
            
            // ensure we have an element for our ordinal
            if( ordinal >= info._values.size() ) {
               int missing = (ordinal-info._values.size())+1;
               for( int i=0; i<missing; i++ ) {
                  info._values.add( null );
               }
            }
            // a part without a trailing '*' is literal text, so its '%' must survive the decoding below
            if( !name.endsWith(MARKER_STRING) ) {
               actualValue = actualValue.replace( "%", "%25" );
            }
            info._values.set( ordinal, actualValue );
         }
         else {
            // normal attribute, add directly
            newAttrs.put( attr._name.toLowerCase(), attr );
         }
      }
      
      
      if( mergedAttrInfos.size() == 0 ) {
         return;
      }
      
      
      // now combine all merged attribute part values into a completely merged attr with proper value
      Iterator<MergedAttributeInfo> attrIter = mergedAttrInfos.values().iterator();
      while( attrIter.hasNext() )
      {
         MergedAttributeInfo info = attrIter.next();
         StringBuilder mergedValue = new StringBuilder();
         for( int i=0; i<info._values.size(); i++ )
         {
            String thisValue = info._values.get(i);
            if( thisValue == null ) {
               throw new MimeException( "Missing value "+i+" for attribute \""+info._name+"\" of header \""+header.getName()+"\"" );
               //*** would be nice if we included body part information
            }
            mergedValue.append( thisValue );
         }
         
         byte[] bytes = decode( mergedValue.toString() );
         String encoding = info._encoding != null? info._encoding : "us-ascii";
         MimeHeaderAttr newAttr = new MimeHeaderAttr( info._name, new String(bytes,encoding) );
         newAttrs.put( newAttr._name.toLowerCase(), newAttr );
      }
      
      
      header._attrs = newAttrs;
   }
   
   
   private static boolean canEncode( String str, String encoding )
   {
      try {
         byte[] bytes = str.getBytes( encoding );
         return new String(bytes,encoding).equals(str);
      }
      catch( UnsupportedEncodingException e ) {
         return false;
      }
   }
   
   
   /**
    * Encodes the given attribute specification according to RFC 2231 at this time the given name and value must
    * be parseable by {@link MimeHeaderAttr} (i.e. the name must have no whitespace, etc.).
    */
   public static String encode( MimeHeaderAttr attr )
      throws MimeException, UnsupportedEncodingException
   {
      if( attr._encoding != null )
      {
         // encode if value length is too large (longer than MAX_LEN given name length) or other characters
         // (currently this does NOT include chars for non-default encoding, i.e. caller must provide useable strings).
         int nonEncodedLen = attr._name.length()+1/*equals*/ + attr._value.length();
         if( nonEncodedLen > MAX_LENGTH || (attr._encoding != null && !canEncode(attr._value,"us-ascii")) )
         {
            int ordinal = 0;
            int ndx=0;
            byte[] value = attr.getValue().getBytes( attr._encoding );
            StringBuilder ret = new StringBuilder();

            // encode into multiple numbered parts, the first one carrying the charset
            while( ndx < value.length )
            {
               StringBuilder thisLine = new StringBuilder( 5+MAX_LENGTH );
               thisLine.append( attr._name );
               thisLine.append( MARKER_CHAR );
               thisLine.append( Integer.toString(ordinal++) );
               thisLine.append( MARKER_CHAR );
               thisLine.append( EQUALS );
               
               if( ordinal == 1 ) {
                  thisLine.append( attr._encoding );
                  thisLine.append( ENC_LANG_SEP );
                  thisLine.append( ENC_LANG_SEP );
               }
               
               while( ndx < value.length && thisLine.length() < MAX_LENGTH-3 ) {
                  thisLine.append( encode(value[ndx++]) );
               }
               
               if( ret.length() > 0 ) {
                  ret.append( SPACE );
               }
               ret.append( thisLine.toString() );
               if( ndx < value.length ) {
                  ret.append( SEPARATOR );
               }
            }
            
            return ret.toString();
         }
      }
      
      return attr._name+"="+attr._value;
   }
}
