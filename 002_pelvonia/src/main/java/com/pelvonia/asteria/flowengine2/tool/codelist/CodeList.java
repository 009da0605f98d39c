/*
 * Reads error-code definitions from an XML message file and turns them into ErrorCode objects, and
 * renders them through a Velocity template from the command line. read picks the parser by file
 * extension: .xmsg files are scanned for error elements, and any other file is read as a resource
 * file whose category holds message elements. Both paths build a code string of the form
 * prefix_type_number through createCode and append entries to the caller's list. main exposes a
 * CodeList instance to the template as codelist, so the template decides which files get read.
 */
package com.pelvonia.asteria.flowengine2.tool.codelist;

import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CodeList {
    public List<ErrorCode> read(String filepath) {
        return read(filepath, null);
    }

    /**
     * Parse and XPath failures are printed and swallowed, so the caller gets whatever was
     * collected so far, or an empty list when the file could not be parsed. The prefix is only
     * used for resource files.
     */
    public List<ErrorCode> read(String filepath, String prefix) {
        ArrayList<ErrorCode> ret = new ArrayList<ErrorCode>();
        File f = new File(filepath);
        try {
            Document doc = DOMUtil.newInstance().parse(f);
            if (filepath.endsWith(".xmsg")) {
                buildXmsg(doc, ret);
            } else {
                buildResource(doc, prefix, ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ProcessorException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void buildXmsg(Document doc, List<ErrorCode> list) {
        NodeList nlist = doc.getElementsByTagName("error");
        if (nlist == null || nlist.getLength() == 0) {
            return;
        }
        for (int i = 0; i < nlist.getLength(); i++) {
            Element elError = (Element)nlist.item(i);
            Element elCode = DOMUtil.getChild(elError, "code");
            Element elMessage = DOMUtil.getChild(elError, "message");
            Element elDesc = DOMUtil.getChild(elError, "description");
            // For a missing attribute, getAttribute returns an empty string rather than null, so
            // prefix and type are null here only when there is no code element.
            String prefix = elCode != null ? elCode.getAttribute("source") : null;
            String type = elCode != null ? elCode.getAttribute("type") : null;
            String num = (elCode != null ? DOMUtil.getChildText(elCode) : null);
            String msg = (elMessage != null ? DOMUtil.getChildText(elMessage)  : null);
            String desc = (elDesc != null ? DOMUtil.getChildText(elDesc) : null);
            if (prefix == null || type == null || num == null || msg == null) {
                continue;
            }
            String code = createCode(prefix, type, num);
            ErrorCode ec = new ErrorCode(code, msg, desc);
            // The flag is set only when the attribute exists; Boolean.valueOf gives true only for
            // "true" in any letter case.
            if (elError.getAttributeNode("document") != null) {
                ec.setDocument(Boolean.valueOf(elError.getAttribute("document")));
            }
            list.add(ec);
        }
    }

    private void buildResource(Document doc, String prefix, List<ErrorCode> list)
    throws ProcessorException {
        StringBuilder buf = new StringBuilder();
        // Without a prefix, the first category is taken with /resource/category[1]; with prefix
        // FE, the path is /resource/category[prefix/text()='FE'].
        buf.append("/resource/category[");
        if (prefix == null) {
            buf.append("1] ");
        } else {
            buf.append("prefix/text()='").append(prefix).append("']");
        }
        XPathUtil xpath = XPathUtil.newInstance();
        Element elCategory = (Element)xpath.selectSingleNode(doc, buf.toString());
        if (elCategory == null) {
            return;
        }
        if (prefix == null) {
            prefix = xpath.evalString(elCategory, "prefix/text()");
            if (prefix == null) {
                return;
            }
        }

        // Matches message elements at any depth under the category, not only direct children.
        NodeList nlist = elCategory.getElementsByTagName("message");
        if (nlist == null || nlist.getLength() == 0) {
            return;
        }
        for (int i = 0; i < nlist.getLength(); i++) {
            Element elMessage = (Element)nlist.item(i);
            // Only the Japanese description and format are used; a message without a Japanese
            // format is skipped.
            Element elDesc = (Element)xpath.selectSingleNode(elMessage, "description[@lang='ja']");
            Element elFormat = (Element)xpath.selectSingleNode(elMessage, "format[@lang='ja']");
            String num = elMessage.getAttribute("code");
            String msg = (elFormat != null ? DOMUtil.getChildText(elFormat) : null);
            String desc = (elDesc != null ? DOMUtil.getChildText(elDesc) : null);
            if (num.length() == 0 || msg == null) {
                continue;
            }
            String code = createCode(prefix, num);
            ErrorCode ec = new ErrorCode(code, msg, desc);
            if (elDesc != null) {
                ArrayList<String> pList = new ArrayList<String>();
                // Collects the p1, p2 and p3 attributes in order and leaves out empty ones, so p1
                // and p3 without p2 give two params.
                for (int j = 0; j < 3; j++) {
                    String param = elDesc.getAttribute("p" + Integer.toString(j + 1));
                    if (param.length() > 0) {
                        pList.add(param);
                    }
                }
                if (pList.size() > 0) {
                    String[] params = new String[pList.size()];
                    pList.toArray(params);
                    ec.setParams(params);
                }
            }
            if (elMessage.getAttributeNode("document") != null) {
                ec.setDocument(Boolean.valueOf(elMessage.getAttribute("document")));
            }
            list.add(ec);
        }
    }

    /**
     * The numeric value picks the type letter: below 1000 is I, 1000 to 1999 is W, 2000 to 8999 is
     * E, and 9000 and up is F; for example, "1500" gives W.
     */
    private String createCode(String prefix, String num) {
        int n = Integer.parseInt(num);
        String type = null;
        if (n < 1000) {
            type = "I";
        } else if (n < 2000) {
            type = "W";
        } else if (n < 9000) {
            type = "E";
        } else {
            type = "F";
        }
        return createCode(prefix, type, num);
    }

    /**
     * Left-pads the original string to four digits, so prefix FE, type E and num "42" give
     * FE_E_0042; strings of four or more characters are kept as they are.
     */
    private String createCode(String prefix, String type, String num) {
        if (num.length() == 1) {
            num = "000" + num;
        } else if (num.length() == 2) {
            num = "00" + num;
        } else if (num.length() == 3) {
            num = "0" + num;
        }
        return prefix + "_" + type + "_" + num;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java " + CodeList.class.getName() + " vmfile outfile [encoding]");
            return;
        }
        File vmFile = new File(args[0]);
        File outFile = new File(args[1]);
        // The same encoding decodes the template and writes the output.
        String enc = "Windows-31J";
        if (args.length > 2) {
            enc = args[2];
        }
        Template t = InlineVelocity.getTemplate(new String(FileUtil.readFile(vmFile), enc));
        VelocityContext context = new VelocityContext();
        context.put("codelist", new CodeList());
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outFile), enc);
        try {
            t.merge(context, writer);
        } finally {
            writer.close();
        }
    }
}
