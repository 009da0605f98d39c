/*
 * IFX file in which processes with id MC-HTTPD or MC-SSL are loaded as McIfxProcess and all others
 * as plain IfxProcess.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.McIfxProcess;

import org.w3c.dom.Element;

public class McIfx extends Ifx {

    public McIfx(String filename) throws ConfigurationException {
        super(filename);
    }

    @Override
    protected IfxProcess createIfxProcess(Element process) throws ConfigurationException {
        String id = process.getAttribute("id");
        // Ids are compared exactly and case-sensitively.
        if (id.equals("MC-HTTPD") || id.equals("MC-SSL"))
            return new McIfxProcess(process, this);
        else
            return new IfxProcess(process, this);

    }

    public McIfxProcess getMcIfxProcess(String id) throws ConfigurationException {
        // An unknown id throws ConfigurationException 5201, and an id whose process is not an
        // McIfxProcess throws ClassCastException.
        return (McIfxProcess)getIfxProcess(id);
    }
}
