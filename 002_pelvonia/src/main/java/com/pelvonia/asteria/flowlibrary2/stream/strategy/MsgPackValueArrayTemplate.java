/*
 * Serializes a Value array with MessagePack as its length, then for each element an int type index
 * and its payload, and reads that layout back. Indexes 1 to 7 stand for Boolean, Long, Double,
 * BigDecimal, String, Date and byte[]; any other index fails with IOException in both directions.
 * A null element is written as index 5 with a nil string, so it reads back as a String Value
 * holding null, not as null. read returns null at end of input.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.value.Value;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.type.ValueType;
import org.msgpack.unpacker.Unpacker;

public class MsgPackValueArrayTemplate extends AbstractTemplate<Value[]> {

  @Override
  public void write(Packer packer, Value[] value, boolean required) throws IOException {
    try {
      int arrayLength = value.length;
      packer.write(arrayLength);

      for (int i = 0; i < arrayLength; i++) {
        if (value[i] == null) {
          packer.write(5);
          packer.write((String) null);
        } else {
          // The payload is cast from getValue to the class for its index, so a stored object of
          // another class throws ClassCastException, which the outer catch wraps.
          int typeIndex = value[i].getType().getIndex();
          packer.write(typeIndex);

          switch (typeIndex) {
          case 1:
            packer.write((Boolean) value[i].getValue());
            break;
          case 2:
            packer.write((Long) value[i].getValue());
            break;
          case 3:
            packer.write((Double) value[i].getValue());
            break;
          case 4:
            packer.write((BigDecimal) value[i].getValue());
            break;
          case 5:
            packer.write((String) value[i].getValue());
            break;
          case 6:
            packer.write((Date) value[i].getValue());
            break;
          case 7:
            packer.write((byte[]) value[i].getValue());
            break;
          default:
            throw new IOException();
          }
        }
      }

    } catch (IOException e) {
      // IOExceptions pass through unchanged and every other Throwable is wrapped, so write only
      // throws IOException.
      throw e;
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }

  @Override
  public Value[] read(Unpacker unpacker, Value[] to, boolean required) throws IOException {
    try {
      int arrayLength = unpacker.readInt();
      if (to == null || to.length != arrayLength) {
        to = new Value[arrayLength]; // 引数の配列サイズが一致しなければ無条件に生成する
      }
      for (int i = 0; i < arrayLength; i++) {
        int typeIndex = unpacker.readInt();
        boolean nil = false;
        // A nil payload is consumed here, before the switch, so each case just builds a typed null
        // Value instead of reading one.
        if (unpacker.getNextType() == ValueType.NIL) {
          nil = true;
          unpacker.readNil();
        }

        Value value = null;
        switch (typeIndex) {
        case 1:
          if (nil) {
            value = new Value((Boolean) null);
          } else {
            value = new Value(unpacker.readBoolean());
          }
          break;
        case 2:
          if (nil) {
            value = new Value((Long) null);
          } else {
            value = new Value(unpacker.readLong());
          }
          break;
        case 3:
          if (nil) {
            value = new Value((Double) null);
          } else {
            value = new Value(unpacker.readDouble());
          }
          break;
        case 4:
          if (nil) {
            value = new Value((BigDecimal) null);
          } else {
            value = new Value(unpacker.read(BigDecimal.class));
          }
          break;
        case 5:
          if (nil) {
            value = new Value((String) null);
          } else {
            value = new Value(unpacker.readString());
          }
          break;
        case 6:
          if (nil) {
            value = new Value((Date) null);
          } else {
            value = new Value(unpacker.read(Date.class));
          }
          break;
        case 7:
          if (nil) {
            value = new Value((byte[]) null);
          } else {
            value = new Value(unpacker.readByteArray());
          }
          break;
        default:
          throw new IOException();
        }

        // A reused array's existing elements are updated in place through setValue, so anyone
        // holding them sees the new content.
        if (to[i] == null) { // すべて書き込むが nullの場合だけ生成する
          to[i] = value;
        } else {
          to[i].setValue(value);
        }
      }
      return to;

    } catch (EOFException e) {
      // This applies even when EOF comes partway through an array, so a cut-off record also yields
      // null.
      return null; // EOFのときだけ例外、ストリームの終了をnullで返す

    } catch (IOException e) {
      throw e;
    } catch (Throwable e) {
      throw new IOException(e);
    }
  }
}
