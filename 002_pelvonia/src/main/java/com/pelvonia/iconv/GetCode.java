package com.pelvonia.iconv;

/**
 * One direction of a code table: maps a code to a code, 0 meaning "no mapping".
 */
abstract class GetCode {
  abstract int getCode(int c);
}
