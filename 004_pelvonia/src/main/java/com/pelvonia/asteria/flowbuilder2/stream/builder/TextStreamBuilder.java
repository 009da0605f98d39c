/*
 * Edits a stream as plain text and rebuilds stream data from it through the stream factory for its
 * type code. The encoding comes from the stream definition's Encoding property, or defaults to
 * utf-8 for type 64. When stream data is requested, the factory gets the definition's properties,
 * and empty text gives an empty stream. Otherwise the text is passed either as a string or as
 * encoded bytes, depending on the type.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.gui.property.Property;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextStreamBuilder implements StreamBuilder {

  private int _type;

  private JScrollPane _scroll;
  private JTextArea _text;

  /**
   * Used to encode the text into bytes for type 64, and passed to the factory when there is no
   * stream definition.
   */
  private String _encoding = null;
  private StreamDefinition _streamDef = null;

  public TextStreamBuilder(StreamDefinition sd) {
    // The type constructor runs first, so its utf-8 default is set before the Encoding property
    // check can replace it.
    this(sd.getStreamType());
    _streamDef = sd;

    Property encProp = sd.getProperty("Encoding");
    if (encProp != null) {
      _encoding = encProp.getValueAsString();
    }
  }

  public TextStreamBuilder(int type) {
    _type = type;
    _text = new JTextArea();
    _text.setWrapStyleWord(true);
    _scroll = new JScrollPane(_text);

    if (type == 64) {
      _encoding = "utf-8";
    }
  }

  public int getType() {
    return _type;
  }

  public Component getEditorComponent() {
    return _scroll;
  }

  public boolean isEditable() {
    return _text.isEditable();
  }

  public void setEditable(boolean editable) {
    _text.setEditable(editable);
  }

  public StreamDataObject getStreamData() throws StreamException {
    StreamFactory factory = StreamFactory.getInstance(_type);

    // With a stream definition, every one of its properties goes to the factory; without one, only
    // the encoding is passed, and only when it is set.
    if (_streamDef != null) {
      for (Iterator it = _streamDef.getProperties(); it.hasNext();) {
        Property p = (Property) it.next();
        try {
          factory.addProperty(p.getName(), p.getValueAsString());
        }
        catch (CompileException e1) {
        }
      }
    }
    else {
      if (_encoding != null) {
        try {
          factory.addProperty("Encoding", _encoding);
        }
        catch (CompileException e) {
        }
      }
    }

    String text = _text.getText();
    // Empty text returns the factory's empty stream before any type-specific creation is tried.
    if (text == null || text.length() == 0) {
      return factory.createEmptyStream();
    }
    StreamDataObject is = null;

    switch (_type) {
      case 2:
      case 4:
      case 32:
      case 256:
      // These type codes build the stream from the string itself through the text factory.
      case 512:
        is = ( (StreamFactoryText) factory).create(text);
        break;
      case 64:
        // The text is encoded with _encoding, and an unknown charset name is rethrown as a
        // StreamException.
        try {
          is = factory.create(text.getBytes(_encoding));
        }
        catch (UnsupportedEncodingException e) {
          throw new StreamException(e);
        }
        break;
      case 128:
        is = factory.create(text.getBytes());
        break;
    }

    // Type codes not listed in the switch leave no stream, so they also fall back to an empty
    // stream.
    if (is == null) {
      is = factory.createEmptyStream();
    }

    return is;
  }

  public void setStreamData(StreamDataObject data) {
    try {
      _text.setText(data.strValue());
    }
    catch (StreamException e) {
    }
  }

}
