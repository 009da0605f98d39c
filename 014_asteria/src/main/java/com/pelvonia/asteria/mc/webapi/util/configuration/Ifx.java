/*
 * Loads an IFX file and keeps an IfxProcess for each process element under its processes element.
 * setPorts shifts the file's ports by a range offset using the ConfigurationUtils helpers, and
 * write saves the changed document. Subclasses choose the process type by overriding
 * createIfxProcess, which runs during construction.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Ifx extends XmlConfiguration {

    protected List<IfxProcess> _ifxProcessList = new ArrayList<IfxProcess>();

    public Ifx(String filename) throws ConfigurationException {
        super(filename);
        parse();
    }

    /**
     * An unknown id is an error rather than null: ConfigurationException 5201 carries the file
     * name and the id.
     */
    public IfxProcess getIfxProcess(String processId) throws ConfigurationException {
        for (IfxProcess ifxProcess : _ifxProcessList) {
            if (ifxProcess.getId().equals(processId))
                return ifxProcess;
        }
        throw new ConfigurationException(5201, getFileName(), processId);
    }

    private void parse() throws ConfigurationException {
        read();

        // Server Element
        Node root = getDocument().getDocumentElement();

        // Processes Element for Ifx Process
        Element processes = DOMUtil.getChild(root, "processes");
        // A file whose root has no processes child is rejected with error 5202.
        if (processes == null)
            throw new ConfigurationException(5202, getFileName());

        NodeList processList = processes.getChildNodes();
        for (int i = 0; i < processList.getLength(); i++) {
            Node node = processList.item(i);
            // Text, comments and other elements among the children are skipped; only elements
            // named process are kept.
            if (node.getNodeType() == Element.ELEMENT_NODE && node.getNodeName().equals("process"))
                _ifxProcessList.add(createIfxProcess((Element) node));
        }
    }

    /**
     * Called from parse inside the constructor, so an override runs before the subclass
     * constructor body and must not depend on subclass fields.
     */
    protected IfxProcess createIfxProcess(Element process) throws ConfigurationException {
        return new IfxProcess(process, this);
    }

    @Override
    public void write() throws ConfigurationException {
        super.write();
    }

    public void setPorts(int port) throws ConfigurationException {
        setStandAlonePort(port);
        for (IfxProcess ifxProcess : _ifxProcessList) {
            // A process without a port accepter parameter is left unchanged.
            String oldPort = ifxProcess.getAccepterParamText("port");
            if (oldPort != null) {
                // A plain number is shifted directly. When parsing fails, the first digit run
                // inside the text is shifted instead, so "host:8080" becomes "host:28080" for a
                // range of 20000.
                try {
                    ifxProcess.setAccepterParamText("port", ConfigurationUtils.calculatePort(oldPort, port));
                }catch(Exception e){
                    ifxProcess.setAccepterParamText("port", ConfigurationUtils.replacePortInString(oldPort, port));
                }
            }
        }
    }

    /**
     * The control port (<standalone><control port>, where framework.Main reads it) is changed only
     * when the root has a standalone child.
     */
    protected void setStandAlonePort(int port) {
        Element root = getDocument().getDocumentElement();
        Element standalone = DOMUtil.getChild(root, "standalone");
        if (standalone != null) {
            Element control = DOMUtil.getChild(standalone, "control");
            if (control != null) {
                // An empty or non-numeric port attribute makes calculatePort throw
                // NumberFormatException, which this method does not catch.
                control.setAttribute("port", ConfigurationUtils.calculatePort(control.getAttribute("port"), port));
            }
        }
    }
}
