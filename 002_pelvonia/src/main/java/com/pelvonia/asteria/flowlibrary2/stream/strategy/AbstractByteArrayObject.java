package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.util.Pair;

import java.io.IOException;

/**
 * Source of bytes for parsing fixed-length records.
 */
abstract class AbstractByteArrayObject {

  AbstractByteArrayObject() {
  }

  /**
   * Returns the bytes to parse and the position to continue at. rowSpos is the position in the
   * array returned by the previous call (0 on the first call). When no bytes remain, the returned
   * position equals the array length.
   */
  abstract Pair<byte[], Integer> nextData(int rowSpos) throws IOException;
}
