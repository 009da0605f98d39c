package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;

import org.w3c.dom.Element;

/**
 * XSLT Extension Element를 위한 Provider<br>
 * Handling the IPEX extension namespace URI.
 */
public class IPEXInstructionExtensionElementProvider
implements InstructionExtensionElementProvider {
    /**
     * Codes 1 to 10 belong to the execute group, 11 to 22 to the output group and 23 to 24 to the
     * while group, so every value is distinct across the three groups.
     */
    public static final short INVALID_COMMAND_ON_EXECUTE = 1;
    public static final short NO_COMMAND_ON_EXECUTE = 2;
    public static final short INVALID_OUTPUT_ON_EXECUTE = 3;
    public static final short INVALID_ERROR_ON_EXECUTE = 4;
    public static final short UNKNOWN_ATTRIBUTE_ON_EXECUTE = 5;
    public static final short FAIL_OPEN_PIPE_ON_EXECUTE = 6;
    public static final short FAIL_FORK_ON_EXECUTE = 7;
    public static final short FAIL_READ_OUTPUT_ON_EXECUTE = 8;
    public static final short INVALID_RESULT_ON_EXECUTE = 9;
    public static final short INVALID_SELECT_ON_EXECUTE = 10;

    public static final short INVALID_METHOD_ON_OUTPUT = 11;
    public static final short INVALID_VERSION_ON_OUTPUT = 12;
    public static final short INVALID_OMITXMLDECLARATION_ON_OUTPUT = 13;
    public static final short INVALID_STANDALONE_ON_OUTPUT = 14;
    public static final short INVALID_CDATASECTIONELEMENTS_ON_OUTPUT = 15;
    public static final short INVALID_INDENT_ON_OUTPUT = 16;
    public static final short INVALID_MEDIATYPE_ON_OUTPUT = 17;
    public static final short INVALID_FILE_ON_OUTPUT = 18;
    public static final short NO_FILE_ON_OUTPUT = 19;
    public static final short FAIL_OPEN_FILE_ON_OUTPUT = 20;
    public static final short FAIL_WRITE_FILE_ON_OUTPUT = 21;
    public static final short UNKNOWN_ATTRIBUTE_ON_OUTPUT = 22;

    public static final short INVALID_TEST_ON_WHILE = 23;
    public static final short UNKNOWN_ATTRIBUTE_ON_WHILE = 24;

    /**
     * 객체 생성
     */
    public IPEXInstructionExtensionElementProvider() {
    }

    // com.pelvonia.ipex.xslt.InstructionExtensionElementProvider 인터페이스
    public InstructionExtensionElement getInstruction(Element elem) {
        // Casts to ElementImpl for its namespace and local-name checks, so any other Element
        // implementation raises ClassCastException here.
        if (((ElementImpl)elem).isNamespaceURI("http://www.pelvonia.com/ipex")) {
            if (((ElementImpl)elem).isLocalName("execute")) {
                return new InstructionExtensionElementExecute((ElementImpl)elem);
            } else if (((ElementImpl)elem).isLocalName("output")) {
                return new InstructionExtensionElementOutput((ElementImpl)elem);
            }
        }

        // Null means this provider does not handle the element: either it is in another namespace
        // or its local name in the IPEX namespace is unknown.
        return null;
    }

    public boolean isAvailable(Name name) {
        // name.first holds the namespace URI and name.second the local name, both as Strings. A
        // null namespace returns false before the local name is read.
        if (name.first != null && ((String)name.first).equals("http://www.pelvonia.com/ipex")) {
            String strLocalName = (String)name.second;

            if (strLocalName.compareTo("execute") == 0 ||
                    strLocalName.compareTo("output") == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Top-level elements need no setup, so this body is empty.
     */
    public void onTopLevelElement(Element elem) {
    }
}
