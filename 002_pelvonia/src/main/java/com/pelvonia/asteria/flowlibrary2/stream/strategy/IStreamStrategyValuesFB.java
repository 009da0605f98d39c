/*
 * Turns a strategy's header, records and footer into one pull-based InputStream, and lets a caller
 * write bytes that a child thread parses back into a StreamDataObject.
 * FbInputStreamValues.fillNextBytes steps a state machine through getHeaderBytes, getRecord,
 * getRecordAsBytes with nextRecord, and getFooterBytes, carrying bytes that did not fit into the
 * next call. PipedInOutStream feeds a PipedOutputStream to a fresh strategy's create running on
 * its own thread. That thread stores its result, failure and finished flag in fields the writing
 * side reads once closeOutputStream has waited for it.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public interface IStreamStrategyValuesFB extends IStreamStrategyValues {
  default byte[] getHeaderBytes(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
    return new byte[]{};
  }
  byte[] getRecordAsBytes(com.pelvonia.asteria.flowlibrary2.stream.Record record, StreamProperties streamProperties) throws StreamException;
  default byte[] getFooterBytes(StreamContent streamContent, StreamProperties streamProperties) throws StreamException {
    return new byte[]{};
  }

  default InputStream getValuesDataInputStream(StreamContent streamContent, StreamProperties streamProperties) {

    return new FbInputStreamValues(this, streamContent, streamProperties);
  }

  class FbInputStreamValues extends FbInputStream {
    /**
     * States run in this order: header once, record_init once, record_process once per record,
     * footer once, then end; record_init yields no bytes, so with no records the output is just
     * header and footer.
     */
    private enum Status {
      header, record_init, record_process, footer, end
    };

    private IStreamStrategyValuesFB _streamStrategy;
    StreamContent _streamContent;
    private StreamProperties _streamProperties;

    private Status _fillInStatus;
    /**
     * Bytes already produced but not yet delivered; an empty array means the next loop step asks
     * the state machine for more.
     */
    private byte[] _toProcess = null;
    private com.pelvonia.asteria.flowlibrary2.stream.Record _record = null;

    FbInputStreamValues(IStreamStrategyValuesFB stream, StreamContent streamContent, StreamProperties streamProperties) {
      _streamStrategy = stream;
      _streamContent = streamContent;
      _streamProperties = streamProperties;

      _fillInStatus = Status.header;
    }

    /**
     * Writes into buffer from startPos to endPos inclusive, so endPos - startPos + 1 bytes are
     * wanted, and returns how many were written. Example: a 10-byte request with a 4-byte header
     * and a 12-byte first record writes the 4 header bytes and 6 record bytes, and keeps 6 bytes
     * in _toProcess for the next call.
     */
    @Override
    protected int fillNextBytes(byte[] buffer, int startPos, int endPos) throws IOException {
      try {
        // One buffer serves the whole call: only the last value can overflow, because an overflow
        // fills the request and ends the loop.
        ByteArrayOutputStream remainder = new ByteArrayOutputStream();
        // 今回の呼び出しで書き込んだバイト数
        int processed = 0;
        // 現在書き込み開始位置
        int curStartPos = startPos;
        while (processed < endPos - startPos + 1 && _fillInStatus != Status.end) {
          byte[] value;
          // 前回書き込み時処理できなかったbyte配列があれば再利用
          if (_toProcess != null && _toProcess.length > 0) {
            value = _toProcess;
          } else {
            switch (_fillInStatus) {
            case header:
              value = _streamStrategy.getHeaderBytes(_streamContent, _streamProperties);
              _fillInStatus = Status.record_init;
              break;
            case record_init:
              _record = _streamStrategy.getRecord(_streamContent, _streamProperties);
              if (_record == null) {
                _fillInStatus = Status.footer;
              } else {
                _fillInStatus = Status.record_process;
              }
              value = null;
              break;
            case record_process:
              value = _streamStrategy.getRecordAsBytes(_record, _streamProperties);
              _record = _record.nextRecord();
              if (_record == null) {
                _fillInStatus = Status.footer;
              }
              break;
            case footer:
              value = _streamStrategy.getFooterBytes(_streamContent, _streamProperties);
              _fillInStatus = Status.end;
              break;
            default:
              // 到達しない想定
              value = null;
              break;
            }
          }
          // Every non-null value, even an empty header, replaces _toProcess, and an empty
          // remainder turns it into an empty array.
          if (value != null) {
            // 現在書き込み位置から処理できるbyte配列を取得
            int copyLength = processBytes(buffer, curStartPos, endPos, value, remainder);
            processed += copyLength;
            curStartPos += copyLength;
            // 処理できなかったbyte配列を保持
            _toProcess = remainder.toByteArray();
          }
        }
        // 一度も書き込まずに終了した場合はEOF扱い
        if (processed > 0 || _fillInStatus != Status.end) {
          // Reaching end during a call still returns the bytes written, and the next call then
          // finds end at once and returns -1; a zero-length request returns 0 unless end was
          // already reached.
          return processed;
        }
        return -1;
      } catch (StreamException e) {
        throw new IOException(e);
      }
    }

    /**
     * Releases only the pending record's resources; after the last record _record is null and
     * close does nothing.
     */
    @Override
    public void close() throws IOException {
      if (_record != null) {
        // 未処理データを切り捨てるため、後始末のみ実施
        _record.closeResources();
      }
    }

    // buffer のstartPos から、bufferに書き込める分のbyteを処理。
    // 1度に処理しきれなかった分を重複して処理しないために記録。
    private int processBytes(byte[] buffer, int startPos, int endPos, byte[] value, ByteArrayOutputStream remainder) {
      // 実際に処理するデータサイズ
      int copyLength = value.length;
      // 現在処理可能なサイズ
      int requestedLength = endPos - startPos + 1;

      // Example: startPos 6 and endPos 9 give requestedLength 4, so a 10-byte value copies 4 bytes
      // and writes the other 6 to remainder.
      if (requestedLength < value.length) {
        copyLength = requestedLength;
      }

      // データをコピー
      System.arraycopy(value, 0, buffer, startPos, copyLength);

      // 未処理データの保持
      if (copyLength < value.length) {
        remainder.write(value, copyLength, value.length - copyLength);
      }

      // 処理したデータ数を返す
      return copyLength;
    }
  }

  class PipedInOutStream {
    private OutputStream _pipedOutputStream = null;
    /**
     * Set on success and in each catch below, so the wait in closeOutputStream ends whether create
     * returns or throws a StreamException, IOException or RuntimeException.
     */
    private boolean _pipedParsingThreadFinished = false;
    private StreamDataObject _pipedParsingThreadResult = null;
    private Exception _pipedParsingThreadException = null;

    OutputStream getOutputStream(IStreamStrategyValuesFB strategyInst, StreamProperties streamProperties) throws IOException {
      PipedOutputStream pos = new PipedOutputStream() { // PipedOutputStreamを上書き
        // Once the parsing thread has stored a failure, every further write throws it, an
        // IOException as is and anything else wrapped, so the writer learns that parsing stopped.
        @Override
        public void write(int b) throws IOException {
          if(_pipedParsingThreadException != null) {
            if(_pipedParsingThreadException instanceof IOException) {
              throw (IOException)_pipedParsingThreadException;
            } else {
              throw new IOException(_pipedParsingThreadException);
            }
          }

          super.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          if(_pipedParsingThreadException != null) {
            if(_pipedParsingThreadException instanceof IOException) {
              throw (IOException)_pipedParsingThreadException;
            } else {
              throw new IOException(_pipedParsingThreadException);
            }
          }

          super.write(b, off, len);
        }

      };
      try {
        PipedInputStream is = new PipedInputStream(pos);
        // 後続ストラテジは入力ストリームから読み込むため、子スレッドで処理を行う
        final IStreamStrategyValuesFB threadStrategy = (IStreamStrategyValuesFB)strategyInst.newInstance();
        Thread thread = new Thread() {
          @Override
          public void run() {
            try {
              _pipedParsingThreadResult = threadStrategy.create(is, streamProperties);
              _pipedParsingThreadFinished = true;
            } catch(StreamException e) {
              _pipedParsingThreadException = e;
              _pipedParsingThreadFinished = true;
            } catch(IOException e) {
              _pipedParsingThreadException = e;
              _pipedParsingThreadFinished = true;
            } catch(RuntimeException e) {
              _pipedParsingThreadException = e;
              _pipedParsingThreadFinished = true;
            }
          }
        };
        thread.start();
      } catch(IOException e) {
        pos.close();
        pos = null;
        throw e;
      }

      _pipedOutputStream = pos;

      return pos;
    }

    /**
     * Closing gives the reading thread end of input; the loop then polls every 100 ms until the
     * thread has stored a result or a failure.
     */
    void closeOutputStream() throws StreamException {
      try {
        if(_pipedOutputStream != null) {
          _pipedOutputStream.flush();
          _pipedOutputStream.close();
        }

        while(!_pipedParsingThreadFinished) {
          Thread.sleep(100);
        }
      } catch(IOException e) {
        throw new StreamException(e);
      } catch(InterruptedException e) {
        throw new StreamException(e);
      }
    }

    boolean isFinished() {
      return _pipedParsingThreadFinished;
    }

    /**
     * A StreamException from create is returned as is, an IOException or RuntimeException is
     * wrapped, and null means no failure has been stored.
     */
    StreamException getException() {
      if(_pipedParsingThreadException != null) {
        if(_pipedParsingThreadException instanceof StreamException) {
          return (StreamException)_pipedParsingThreadException;
        } else {
          return new StreamException(_pipedParsingThreadException);
        }
      }

      return null;
    }

    StreamDataObject getResult() {
      return _pipedParsingThreadResult;
    }

    /**
     * Does the same close and wait as closeOutputStream with its failure ignored, then cleans the
     * parsed result if create produced one.
     */
    void clean() {
      try {
        closeOutputStream();
      } catch(StreamException e) {
        // ignore
      }

      if(_pipedParsingThreadResult != null) {
        _pipedParsingThreadResult.clean();
      }
    }
  }

}
