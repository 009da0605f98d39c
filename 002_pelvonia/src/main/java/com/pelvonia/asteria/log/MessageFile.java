/*
 * Loads numbered messages from an XML file into a map keyed by code and formats them with up to
 * three arguments. Each error element needs a code element with source and type attributes and
 * integer text, plus a non-empty message; anything else makes the constructor throw LogException.
 * Lookups return either the bare filled-in text or the same text prefixed by a header of source,
 * type and four-digit code. getMessageFile caches instances by file name in a shared map.
 * getMessageResource builds a locale-specific file name and loads a fresh instance on every call.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

public class MessageFile {
    public static final String EXT_MESSAGEFILE = "xmsg";
    /**
     * Cache used only by getMessageFile; access is guarded by synchronizing on the map itself.
     */
    private static Map<String, MessageFile> _filemap =
        new HashMap<String, MessageFile>();
    /**
     * Filled once in the constructor; when a code repeats, the last entry read is kept.
     */
    private Map<Integer, MessageInfo> _messagemap =
        new HashMap<Integer, MessageInfo>();

    public static MessageFile getMessageFile(String filename)
    throws LogException {
        // The lock covers both lookup and load, so two threads asking for the same file load it
        // once. A failed load throws before put, so nothing is cached for that name.
        synchronized (_filemap) {
            MessageFile mfile = _filemap.get(filename);
            if (mfile != null) return mfile;
            mfile = new MessageFile(filename, null);
            _filemap.put(filename, mfile);
            return mfile;
        }
    }

    public static MessageFile getMessageResource(String basename)
    throws LogException {
        return getMessageResource(basename, null);
    }

    public static MessageFile getMessageResource(String basename, Locale locale)
    throws LogException {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // For example, basename "msg" becomes "msg.xmsg", which ResourceManager resolves with the
        // locale.
        String fileName =
            new StringBuilder(basename).append('.')
                .append(EXT_MESSAGEFILE).toString();
        // Not cached: each call reads and parses the file again.
        return new MessageFile(fileName, locale);
    }

    private MessageFile(String fileName, Locale locale) throws LogException {
        Document doc = null;
        Element rootElem = null;
        try (InputStream inputStream =
            ResourceManager.getInstance().getResourceStreamByFileName(
                fileName,
                locale)) {
            SAXBuilder builder =
                new SAXBuilder(new XMLReaderSAX2Factory(
                    false,
                    "org.apache.xerces.parsers.SAXParser")
                );
            // External entities and DTDs are never loaded.
            builder.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = builder.build(inputStream);
            rootElem = doc.getRootElement();
        } catch (Exception e) {
            // Any failure opening or parsing the file is wrapped in a LogException.
            throw new LogException("Can not read message file", e);
        }
        Element errorsElem = rootElem.getChild("errors");
        if (errorsElem == null) {
            throw new LogException("Invalid message file");
        }
        List<Element> errorList = errorsElem.getChildren("error");
        // A file must hold at least one error entry.
        if (errorList == null || errorList.size() == 0) {
            throw new LogException("Invalid message file");
        }
        Iterator<Element> i = errorList.iterator();
        while (i.hasNext()) {
            Element errorElem = i.next();
            Element codeElem = errorElem.getChild("code");
            Element messageElem = errorElem.getChild("message");
            if ((codeElem == null) || (messageElem == null)) {
                throw new LogException("Invalid message file");
            }
            String message = messageElem.getText();
            String source = codeElem.getAttributeValue("source");
            String type = codeElem.getAttributeValue("type");
            String code = codeElem.getText();
            if ((source == null) || (source.length() == 0) ||
                (type == null) || (type.length() == 0) ||
                (code == null) || (code.length() == 0) ||
                (message == null) || (message.length() == 0)) {
                throw new LogException("Invalid message file");
            }
            int codeno = 0;
            try {
                // Code text that is not an integer fails the whole file, not just that entry.
                codeno = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                throw new LogException("Invalid message file", e);
            }
            Integer codeint = codeno;
            _messagemap.put(
                codeint,
                new MessageInfo(
                    source,
                    type,
                    codeno,
                    message
                )
            );
        }
    }

    /**
     * Returns null for an unknown code, as every public lookup here does.
     */
    public String getHeaderMessage(int code) {
        MessageInfo m = getMessageObject(code);
        if (m == null) {
            return null;
        }
        return getHeaderMessage(m);
    }

    public String getFormatMessage(int code) {
        return getFormatMessage(code, null, null, null);
    }

    public String getFormatMessage(int code, Object o1) {
        return getFormatMessage(code, o1, null, null);
    }

    public String getFormatMessage(int code, Object o1, Object o2) {
        return getFormatMessage(code, o1, o2, null);
    }

    public String getFormatMessage(int code, Object o1, Object o2, Object o3) {
        MessageInfo m = getMessageObject(code);
        if (m == null) {
            return null;
        }
        // For example, source "LOG", type "E", code 7 and text "Disk %1 full" with o1 "C" give
        // "LOG_E_0007: Disk C full".
        return getHeaderMessage(m).concat(getFormatString(m, o1, o2, o3));
    }

    public String getFormatString(int code) {
        return getFormatString(code, null, null, null);
    }

    public String getFormatString(int code, Object o1) {
        return getFormatString(code, o1, null, null);
    }

    public String getFormatString(int code, Object o1, Object o2) {
        return getFormatString(code, o1, o2, null);
    }

    public String getFormatString(int code, Object o1, Object o2, Object o3) {
        MessageInfo m = getMessageObject(code);
        if (m == null) {
            return null;
        }
        return getFormatString(m, o1, o2, o3);
    }

    public String getMessage(int code) {
        MessageInfo m = getMessageObject(code);
        return m == null ? null : m.getMessage();
    }

    /**
     * Builds the header "source_type_nnnn: " with the code padded to four digits.
     */
    private static String getHeaderMessage(MessageInfo minfo) {
        String ecode =
            "000".concat(Integer.toString(minfo.getCode()));
        // Keeps the last four characters: code 7 gives "0007", while 12345 gives "2345".
        ecode = ecode.substring(ecode.length() - 4);
        return new StringBuilder(16).append((minfo.getSource()))
            .append('_').append(minfo.getType())
            .append('_').append(ecode).append(": ").toString();
    }

    /**
     * Replaces "%N" with the N-th argument and "%%" with "%".
     */
    private static String getFormatString(
        MessageInfo m, Object o1, Object o2, Object o3
    ) {
        StringBuilder buff = new StringBuilder(80);
        String message = m.getMessage();
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            switch (c) {
            case '%' :
                // A trailing '%' is copied as is.
                if (i + 1 >= message.length()) {
                    buff.append(c);
                    break;
                }
                c = message.charAt(i + 1);
                if (c == '%') {
                    buff.append(c);
                    i++;
                    break;
                }
                // i jumps past the '%' and the first digit and any following digits are gathered.
                // i is then stepped back by one because the for loop adds one; for "%1 x" the next
                // character read is the space.
                if ((c >= '0') && (c <= '9')) {
                    StringBuilder numbuff = new StringBuilder(8);
                    numbuff.append(c);
                    i += 2;
                    if (i < message.length()) {
                        c = message.charAt(i);
                        do {
                            if ((c >= '0') && (c <= '9')) {
                                numbuff.append(c);
                                i++;
                            } else {
                                break;
                            }
                        } while (i < message.length());
                    }
                    i--;
                    int n = 0;
                    try {
                        // Only an overflowing number fails to parse; n then stays 0, which maps to
                        // null and writes "{null}".
                        n = Integer.parseInt(numbuff.toString());
                    } catch (NumberFormatException e) {
                    }
                    String s = getNumberString(n, o1, o2, o3);
                    // A missing or null argument is written as "{null}".
                    buff.append(s == null ? "{null}" : s);
                    break;
                }
                buff.append(c);
                break;
            default :
                buff.append(c);
            }
        }
        return buff.toString();
    }

    /**
     * Returns the n-th argument (1-based); array arguments count element by element.
     */
    private static String getNumberString(int n, Object o1, Object o2, Object o3) {
        // %0 never matches an argument.
        if (n == 0) {
            return null;
        }
        Object o = null;
        for (int i = 0; i < 3; i++) {
            Object oo = null;
            switch (i) {
            case 0 : oo = o1; break;
            case 1 : oo = o2; break;
            case 2 : oo = o3; break;
            }
            // Scanning stops at the first null argument, so arguments after a null are never
            // reached.
            if (oo == null) {
                break;
            }
            // Each element of an array takes one position: with o1 {"a","b"} and o2 "c", %3 counts
            // down through a and b and yields "c".
            if (oo instanceof Object[]) {
                Object[] oa = (Object[]) oo;
                for (int j = 0; j < oa.length; j++) {
                    o = oa[j];
                    if (--n == 0) {
                        break;
                    }
                }
            } else {
                n--;
                o = oo;
            }
            if (n == 0) {
                return o == null ? null : o.toString();
            }
        }
        // Past the last counted argument the result is null.
        return null;
    }

    /**
     * Reads under the map's lock.
     */
    private MessageInfo getMessageObject(int code) {
        MessageInfo info;
        synchronized (_messagemap) {
            info = _messagemap.get(code);
        }
        return info;
    }
}
