package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.util.Pair;

// Wrapper for a byte array so its byte contents can be iterated through
// with minimal copying of the array.
class StandardByteArray extends AbstractByteArrayObject {

  byte[] data;

  StandardByteArray(byte[] data) {
    super();
    this.data = data;
  }

  @Override
  Pair<byte[], Integer> nextData(int rowSpos) {
    return new Pair<>(data, rowSpos);
  }
}
