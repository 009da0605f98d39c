package com.pelvonia.imime;

/**
 * Byte sequences used when writing and scanning MIME content (ASCII).
 */
interface Const
{
  /** CR LF, the line break. */
  public static final byte[] B_CRLF   = { 13, 10 };
  /** "--", which precedes a boundary and follows the closing one. */
  public static final byte[] B_HH     = { 45, 45 };
  /** CR LF "--", written before every boundary but the first. */
  public static final byte[] B_CRLFHH = { 13, 10, 45, 45 };
  /** "--" CR LF, which ends the closing boundary. */
  public static final byte[] B_HHCRLF = { 45, 45, 13, 10 };
  /** "=" CR LF, the quoted-printable soft line break. */
  public static final byte[] B_EQCRLF = { 61, 13, 10 };
}
