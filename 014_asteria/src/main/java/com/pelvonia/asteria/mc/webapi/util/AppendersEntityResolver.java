package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the system ids of entities in the log configuration files (the appender definitions)
 * as paths under the install directory. Returning null lets the parser fall back to its default
 * resolution.
 */
public class AppendersEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        File file = new File(PathManager.getInstallPath() + PathManager.separator + systemId);
        if (file.exists() && file.isFile()) {
            InputSource is = new InputSource(new FileInputStream(file));
            is.setSystemId(file.toURI().toString());
            return is;
        }
        return null;
    }
}
