/*
 * Keeps a single registry that maps a connection type key such as "ftp" to the ConnectionConverter
 * class that handles it, a connection type name, and connection metadata per language. The first
 * getInstance call fills it: eight built-in converters, then every Connection element found in the
 * XCN definitions of component jars from two library folders, then the generic converter. Each
 * jar-defined connection also gets its entry Struct class added to the connection entry factory
 * and its two icons copied into the web images folder. Lookups then return the converter, the type
 * name or the metadata for a key.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.connection.definition.parse.ConnectionMetadataParser;
import com.pelvonia.asteria.mc.webapi.connection.definition.parse.DefaultPropertyFactory;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConnectionConverterManager {
    
    /**
     * Destination for copied connection icons; it must also already hold generic.png and
     * generic_selected.png, which are the fallback copy sources.
     */
    private static final String IMAGE_DIR = PathManager.getSystemWebappsPath() + "/mc/htdocs/images/settings/connection/";
    private static final String GENERIC_NORMAL_ICON = "generic.png";
    private static final String GENERIC_SELECTED_ICON = "generic_selected.png";
    
    private static ConnectionConverterManager _instance;
    /**
     * Static and insertion-ordered, so getSupportedTypes lists types in registration order; the
     * single instance keeps all of its state in this map.
     */
    private static Map<String, ConverterInfo> _converterInfoMap = new LinkedHashMap<>();
    
    /**
     * If init throws, getInstance leaves _instance null, so the next call runs init again on top
     * of the entries already put into the static map.
     */
    private ConnectionConverterManager() throws RestException {
        init();
    }
    
    /**
     * Synchronized so concurrent first calls build the registry only once.
     */
    public static synchronized ConnectionConverterManager getInstance() throws RestException {
        if (_instance == null) {
            _instance = new ConnectionConverterManager();
        }
        return _instance;
    }
    
    private void init() throws RestException {
        registerClass("rdb", RdbConnectionConverter.class, "RDBConnection");
        registerClass("http", HttpConnectionConverter.class, "HTTPConnection");
        registerClass("ftp", FtpConnectionConverter.class, "FTPConnection");
        registerClass("smtp", SmtpConnectionConverter.class, "SMTPConnection");
        registerClass("pop3", Pop3ConnectionConverter.class, "POP3Connection");
        registerClass("imap4", Imap4ConnectionConverter.class, "IMAP4Connection");
        registerClass("queue", QueueConnectionConverter.class, "QueueConnection");
        registerClass("jndi", JndiConnectionConverter.class, "JNDIConnection");
        
        // One parser, with its property factory, is reused for every jar and every language.
        ConnectionMetadataParser parser = new ConnectionMetadataParser(new DefaultPropertyFactory());
        // A jar connection named like a built-in key keeps the built-in converter class and only
        // gains metadata; any jar entry named generic is replaced by the put that follows.
        initializeWithFlowComponentJarFile(parser);
        
        // generic connection 은 다른 모든 Type 이 처리된 후 제일 마지막에 등록한다.
        registerClass("generic", GenericConnectionConverter.class, "CommonConnection");
    }
    
    /**
     * Scans every jar the JarManager lists; for each jar it parses the XCN definition of each
     * Const.LANG language the jar has, then copies icons for the connection names seen. The first
     * failure stops the scan of all remaining jars.
     */
    private void initializeWithFlowComponentJarFile(ConnectionMetadataParser parser) throws RestException {
        JarManager jm = getJarManager();
        File[] jars = jm.getFileList();

        for (File jar : jars) {
            try (FlowJarFile flowJarFile = new FlowJarFile(jar)) {
                // Names are collected over all languages of this jar, so a connection defined in
                // English and another language gets its icons copied once.
                Set<String> connectionIds = new HashSet<>();
                for (Const.LANG lang : Const.LANG.values()) {
                    JarEntry xcn = flowJarFile.getXCNEntry(lang.name());
                    if (xcn != null) {
                        try {
                            parse(parser, flowJarFile.getDocument(xcn), lang, connectionIds);
                        } catch (ProcessorException pe) {
                            // Parse and definition errors become code 5601; I/O errors from
                            // reading, icon copying or closing the jar become 5602.
                            throw new RestException(5601, pe);
                        } catch (DefinitionException de) {
                            throw new RestException(5601, de);
                        }
                    }
                }
                for (String connectionId : connectionIds) {
                    copyIcon(flowJarFile, connectionId);
                }
            } catch (IOException e) {
                throw new RestException(5602, e);
            }
        }
    }
    
    /**
     * Copies "<id>.png" and "<id>_selected.png" into IMAGE_DIR. For id "foo" it looks for foo.png
     * and foo_selected.png. The icons are used only as a pair: if either is missing, both targets
     * become copies of the generic icons. Existing files are overwritten; IMAGE_DIR lies in the
     * install folder's webapps.
     */
    private void copyIcon(FlowJarFile flowJarFile, String connectionId) throws IOException {
        String normalIconName = connectionId + ".png";
        String selectedIconName = connectionId + "_selected.png";
        JarEntry normalIconEntry = null;
        JarEntry selectedIconEntry = null;
        
        Iterator it = flowJarFile.getConnectionIconEntries();
        while (it.hasNext()) {
            JarEntry entry = (JarEntry) it.next();
            // Compares only the last path element, so an entry named icons/foo.png matches
            // foo.png.
            String fileName = new File(entry.getName()).getName();
            if (fileName.equals(normalIconName)) {
                normalIconEntry = entry;
            } else if (fileName.equals(selectedIconName)) {
                selectedIconEntry = entry;
            }
            
            // Stops scanning as soon as both icons of the pair are found.
            if (normalIconEntry != null && selectedIconEntry != null) {
                break;
            }
        }
        
        // 모두 찾은 경우에만 처리하고, 하나라도 누락된 경우는 general icon 설정
        if (normalIconEntry != null && selectedIconEntry != null) {
            Files.copy(flowJarFile.getInputStream(normalIconEntry), new File(IMAGE_DIR, normalIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(flowJarFile.getInputStream(selectedIconEntry), new File(IMAGE_DIR, selectedIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(new File(IMAGE_DIR, GENERIC_NORMAL_ICON).toPath(), new File(IMAGE_DIR, normalIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(new File(IMAGE_DIR, GENERIC_SELECTED_ICON).toPath(), new File(IMAGE_DIR, selectedIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private JarManager getJarManager() {
        JarManager jm = new JarManager();
        // Jars come from the components folder under the system library path and from the
        // component library path.
        jm.addTargetDirectory(new File(PathManager.getSystemLibraryPath() + PathManager.separator + "components"));
        jm.addTargetDirectory(new File(PathManager.getComponentLibraryPath()));
        return jm;
    }

    private void parse(ConnectionMetadataParser parser, Document doc, Const.LANG lang, Set<String> connectionIds) throws DefinitionException {
        Element el = doc.getDocumentElement();
        // A document whose root element is in another namespace is skipped without error.
        if (!"http://www.pelvonia.com/asteria/flowengine/definition".equals(el.getNamespaceURI())) {
            return;
        }
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children of the root are examined, so Connection elements nested deeper
            // are not registered.
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("Connection")) {
                Element element = (Element) node;
                ConnectionMetadata metadata = parser.parse(element);
                registerMetaData(metadata, lang);
                addEntryFactory(metadata);
                connectionIds.add(metadata.getName());
            }
        }
    }
    
    /*
     * StructFactory 에 직접 등록한다.
     */
    private void addEntryFactory(ConnectionMetadata metadata) throws DefinitionException {
        StructFactory entryFactory = ConnectionManager.getConnectionEntryFactory();
        try {
            // The class named by getEntry must be loadable and extend Struct;
            // ClassNotFoundException becomes a DefinitionException, while a non-Struct class makes
            // asSubclass throw ClassCastException, which is not caught here.
            entryFactory.addMapType(metadata.getName(), Class.forName(metadata.getEntry()).asSubclass(Struct.class));
        } catch (ClassNotFoundException e) {
            throw new DefinitionException(e);
        }
    }
    
    /**
     * Merges metadata of the same name from different languages into one ConverterInfo; a second
     * definition in the same language replaces the first.
     */
    private void registerMetaData(ConnectionMetadata metadata, Const.LANG lang) {
        String type = metadata.getName();
        ConverterInfo info = _converterInfoMap.get(type);
        if (info == null) {
            // Jar-defined types use MetadataConnectionConverter and take their own name as the
            // connection type name.
            info = new ConverterInfo(MetadataConnectionConverter.class, type);
        }
        info.putMetadata(lang, metadata);
        _converterInfoMap.put(type, info);
    }
    
    private void registerClass(String type, Class<? extends ConnectionConverter> clz, String connectionType) {
        // Replaces any entry under the same key, dropping metadata stored there.
        _converterInfoMap.put(type, new ConverterInfo(clz, connectionType));
    }

    public boolean isSupportedType(String type) {
        return (_converterInfoMap.get(type) != null);
    }
    
    public Set<String> getSupportedTypes() {
        // Returns the map's live key view, not a copy.
        return _converterInfoMap.keySet();
    }
    
    /**
     * Precondition: type is registered, as isSupportedType checks; getConverterByType has the same
     * precondition.
     */
    public String getConnectionType(String type) {
        return _converterInfoMap.get(type).getConnectionType();
    }
    
    private Class<? extends ConnectionConverter> getConverterClassByType(String type) {
        return _converterInfoMap.get(type).getConverterClass();
    }
    
    /**
     * Metadata-driven types are built through their ConnectionMetadata constructor with the
     * English metadata; all other types through a public no-argument constructor. Reflection
     * failures in the first case become RestException 5102; InstantiationException and
     * IllegalAccessException pass through.
     */
    public ConnectionConverter getConverterByType(String type) throws InstantiationException, IllegalAccessException, RestException {
        Class<? extends ConnectionConverter> clazz = getConverterClassByType(type);
        if (clazz == MetadataConnectionConverter.class) {
            ConnectionMetadata metadata = getConnectionMetadata(type);
            try {
                return clazz.getConstructor(ConnectionMetadata.class).newInstance(metadata);
            } catch (InvocationTargetException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
                throw new RestException(5102, e);
            }
        } else {
            return getConverterClassByType(type).newInstance();
        }
    }
    
    public ConnectionMetadata getConnectionMetadata(String type) {
        // Uses the English metadata.
        return getConnectionMetadata(type, Const.LANG.en.name());
    }
    
    public ConnectionMetadata getConnectionMetadata(String type, String locale) {
        ConverterInfo info = _converterInfoMap.get(type);
        if (info == null) {
            return null;
        }
        // locale must be an exact Const.LANG constant name, else valueOf throws
        // IllegalArgumentException; null is returned when the type is unknown or has no metadata
        // in that language, which holds for built-ins unless a jar adds metadata under their key.
        return info.getConnectionMetadata(Const.LANG.valueOf(locale));
    }
    
    public String getRequiredLicense(String type) {
        ConnectionMetadata metadata = getConnectionMetadata(type);
        // Requires English metadata for the type; built-in types have none unless a jar supplied
        // it under the same key.
        return metadata.getRequiredLicense();
    }
    
    /**
     * Per-type record; the metadata map starts empty and is filled only by registerMetaData.
     */
    private static class ConverterInfo {
        
        private Class<? extends ConnectionConverter> _converterClass;
        private String _connectionType;
        private Map<Const.LANG, ConnectionMetadata> _metadataMap = new HashMap<>();
        
        public ConverterInfo(Class<? extends ConnectionConverter> converterClass, String connectionType) {
            _converterClass = converterClass;
            _connectionType = connectionType;
        }
        
        public Class<? extends ConnectionConverter> getConverterClass() {
            return _converterClass;
        }
        
        public String getConnectionType() {
            return _connectionType;
        }
        
        public void putMetadata(Const.LANG lang, ConnectionMetadata metadata) {
            _metadataMap.put(lang, metadata);
        }
        
        public ConnectionMetadata getConnectionMetadata(Const.LANG lang) {
            return _metadataMap.get(lang);
        }
    }
}
