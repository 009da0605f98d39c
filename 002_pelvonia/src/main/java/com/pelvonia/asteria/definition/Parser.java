/*
 * Parses definition XML with SAX into a list of Struct objects. Each parse call builds a fresh
 * XMLReader and DefinitionHandler, hands the handler the target types gathered through addTarget
 * and the StructFactory that creates structs, and returns the handler's struct list once the
 * reader finishes.
 */
package com.pelvonia.asteria.definition;

import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class Parser {
    /**
     * Target type names. The same list object is handed to every handler, so targets added before
     * a parse call are the ones that call sees.
     */
    private ArrayList<String>	_targetList = new ArrayList<String>();
    private StructFactory		_factory = null;

    public Parser() {
        this(new StructFactory());
    }

    public Parser(StructFactory factory) {
        _factory = factory;
    }

    public void addTarget(String type) {
        _targetList.add(type);
    }

    public List<Struct> parse(File file) throws IOException, SAXException {
        XMLReader reader = SAXUtil.newInstance().newXMLReader();
        DefinitionHandler handler = new DefinitionHandler(_targetList, _factory);
        reader.setContentHandler(handler);

        InputStream fileStream = new FileInputStream(file);
        try {
            // The buffered wrapper replaces the variable so the finally block closes it. That also
            // closes the underlying file stream, even when parsing throws.
            fileStream = new BufferedInputStream(fileStream);
            reader.parse(new InputSource(fileStream));

            return handler.getStructList();
        } finally {
            fileStream.close();
        }

    }

    /**
     * The caller's stream is buffered but not closed here, so the caller keeps ownership of it.
     */
    public List<Struct> parse(InputStream inputStream) throws IOException, SAXException {
        XMLReader reader = SAXUtil.newInstance().newXMLReader();
        DefinitionHandler handler = new DefinitionHandler(_targetList, _factory);
        reader.setContentHandler(handler);

        reader.parse(new InputSource(new BufferedInputStream(inputStream)));

        return handler.getStructList();
    }
}
