/*
 * Builds a map from integer message code to message format text by reading an XML document whose
 * root element holds category elements, each with a class child and a messages child. The
 * constructors fix the category filter and the language key once. The File and InputStream
 * overloads parse through DOMUtil and pass the Document to load(Document). That method picks the
 * categories to read and hands each one's messages element to processMessages, which passes every
 * message element to processMessage to choose one format text per code.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResourceLoader {
  private static final String A_CODE = "code";
  private static final String A_LANG = "lang";
  private static final String E_CATEGORY = "category";
  private static final String E_CLASS = "class";
  private static final String E_MESSAGES = "messages";
  private static final String E_MESSAGE = "message";
  private static final String E_FORMAT = "format";
  /**
   * Class names of the categories to load; null means every category is read.
   */
  private String[] _targets;
  /**
   * The exact value a format's lang attribute must equal: either a bare language or
   * language_country.
   */
  private String _language;

  private static boolean isTarget(Node node, String name) {
    return DOMUtil.isQName(node, null, name);
  }

  public ResourceLoader() {
    this(null);
  }
  public ResourceLoader(String[] targets) {
    this(targets, Locale.getDefault());
  }
  public ResourceLoader(String[] targets, Locale locale) {
    this(targets, locale.getLanguage(), locale.getCountry());
  }
  public ResourceLoader(String[] targets, String language) {
    _targets = targets;
    _language = language;
  }
  public ResourceLoader(String[] targets, String language, String country) {
    _targets = targets;
    if (StringUtil.isEmpty(country)) {
      _language = language;
    } else {
      // For example language "ko" with country "KR" gives "ko_KR", so a format tagged only
      // lang="ko" does not match and the untagged default is used instead.
      _language = language + "_" + country;
    }
  }

  public Map load(File f) throws IOException, ProcessorException {
    return load(DOMUtil.newInstance().parse(f));
  }

  public Map load(InputStream is) throws IOException, ProcessorException {
    return load(DOMUtil.newInstance().parse(is));
  }

  public Map load(Document doc) {
    Map map = new HashMap();
    Element elResource = doc.getDocumentElement();
    for (Node node = elResource.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (isTarget(node, E_CATEGORY)) {
        boolean bTarget = false;
        // When targets are given, a category with no class child, or with null class text, is
        // skipped; class names compare case-sensitively.
        if (_targets == null) {
          bTarget = true;
        } else {
          Element elClass = DOMUtil.getChildNS(node, null, E_CLASS);
          String clazz = (elClass != null)? DOMUtil.getChildText(elClass): null;
          if (clazz != null) {
            for (int i = 0; i < _targets.length; i++) {
              if (clazz.equals(_targets[i])) {
                bTarget = true;
                break;
              }
            }
          }
        }
        if (bTarget) {
          // Codes are keys in one shared map, so a later category overwrites an earlier entry with
          // the same code.
          processMessages(map, DOMUtil.getChildNS(node, null, E_MESSAGES));
        }
      }
    }
    return map;
  }

  private void processMessages(Map map, Element elMessages) {
    if (elMessages == null) return;
    for (Node node = elMessages.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (isTarget(node, E_MESSAGE)) {
        processMessage(map, (Element)node);
      }
    }
  }

  private void processMessage(Map map, Element elMessage) {
    int code = 0;
    try {
      // A missing or non-numeric code attribute makes parseInt throw, and the whole message is
      // dropped.
      code = Integer.parseInt(elMessage.getAttribute(A_CODE));
    } catch (NumberFormatException e) {
      return;
    }
    String lang = _language;
    String def = null;
    String msg = null;
    for (Node node = elMessage.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (isTarget(node, E_FORMAT)) {
        Element elFormat = (Element)node;
        // A format without a lang attribute is the fallback, and if there are several the last one
        // wins; a matching format with text ends the search at once.
        if (elFormat.getAttributeNode(A_LANG) == null) {
          def = DOMUtil.getChildText(elFormat);
        } else if (elFormat.getAttribute(A_LANG).equals(lang)) {
          msg = DOMUtil.getChildText(elFormat);
          if (msg != null) {
            break;
          }
        }
      }
    }
    // With no matching format and no fallback, the code is left out of the map.
    if (msg == null) msg = def;
    if (msg != null) {
      map.put(new Integer(code), msg);
    }
  }

  /**
   * Prints the map loaded for the Common and Function categories from a fixed file, using the
   * default locale.
   */
  public static void main(String[] args) throws Exception {
    String[] targets = new String[] {"Common", "Function"};
    ResourceLoader loader = new ResourceLoader(targets);
    System.out.println(loader.load(new File("C:/depot/myworks/flowbuilder2/conf/sdk/FunctionMsg.xml")));
  }
}
