/*
 * Builds and holds a single registry that maps a connection type key to the converter class,
 * connection type name and per-language metadata used by the web API. getInstance creates the
 * instance once and runs init. init registers the built-in converters, then scans component jars
 * for XCN connection definitions. For each definition found, init registers its metadata,
 * registers its entry class with ConnectionManager's struct factory and copies its icons into the
 * settings image folder. The lookup methods later read the shared static map to answer type
 * queries and to create a converter for a type by reflection.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.Const.LANG;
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
     * This relative path resolves against the process working directory; copyIcon reads the
     * generic icons from it and writes connection icons into it.
     */
    private static final String IMAGE_DIR = "webapps/mc/htdocs/images/settings/connection/";
    private static final String GENERIC_NORMAL_ICON = "generic.png";
    private static final String GENERIC_SELECTED_ICON = "generic_selected.png";
    private static ConnectionConverterManager _instance;
    /**
     * LinkedHashMap keeps registration order, so getSupportedTypes lists built-ins first, then
     * jar-defined connections, then "generic". Re-putting a key that is already present keeps its
     * original position.
     */
    private static Map<String, ConverterInfo> _converterInfoMap = new LinkedHashMap<String, ConverterInfo>();


    private ConnectionConverterManager() throws RestException {

        init();
    }


    /**
     * Synchronized so concurrent first calls run init only once. If init throws, _instance stays
     * null and the next call runs init again over the same static map, where each put overwrites
     * the earlier entry for its key.
     */
    public static synchronized ConnectionConverterManager getInstance() throws RestException {

        if(_instance == null) {
            _instance = new ConnectionConverterManager();
        }

        return _instance;
    }


    /**
     * Order matters here: a jar connection whose name matches a built-in key only adds metadata to
     * that built-in's info and keeps its converter class.
     */
    private void init() throws RestException {

        registerClass("rdb", RdbConnectionConverter.class, "RDBConnection");
        registerClass("http", HttpConnectionConverter.class, "HTTPConnection");
        registerClass("ftp", FtpConnectionConverter.class, "FTPConnection");
        registerClass("smtp", SmtpConnectionConverter.class, "SMTPConnection");
        registerClass("pop3", Pop3ConnectionConverter.class, "POP3Connection");
        registerClass("imap4", Imap4ConnectionConverter.class, "IMAP4Connection");
        registerClass("queue", QueueConnectionConverter.class, "QueueConnection");
        registerClass("jndi", JndiConnectionConverter.class, "JNDIConnection");

        ConnectionMetadataParser parser = new ConnectionMetadataParser(new DefaultPropertyFactory());
        initializeWithFlowComponentJarFile(parser);

        // Registered after the jar scan, so this replaces any jar-defined connection named
        // "generic", including its metadata.
        registerClass("generic", GenericConnectionConverter.class, "CommonConnection");
    }


    /**
     * Any parse failure becomes RestException 5601 and any I/O failure becomes 5602. Either one
     * aborts the rest of the scan and the whole init.
     */
    private void initializeWithFlowComponentJarFile(ConnectionMetadataParser parser) throws RestException {

        JarManager jarManager = getJarManager();

        FlowJarFile flowJarFile;
        for (File jar : jarManager.getFileList()) {
            // Try-with-resources closes the jar after its icons are copied, so flowJarFile must
            // not be used past this block.
            try (FlowJarFile jarFile = new FlowJarFile(jar)) {
                flowJarFile = jarFile;

                // Names are collected across all locale files, and the set removes duplicates. A
                // connection defined in several locales therefore gets its icons copied only once
                // per jar.
                Set<String> connectionIds = new HashSet<String>();
                for (LANG locale : LANG.values()) {
                    JarEntry xcnEntry = flowJarFile.getXCNEntry(locale.name());
                    if (xcnEntry != null) {
                        try {
                            parse(parser, flowJarFile.getDocument(xcnEntry), locale, connectionIds);
                        } catch (ProcessorException e) {
                            throw new RestException(5601, e);
                        } catch (DefinitionException e) {
                            throw new RestException(5601, e);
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
     * Entries are matched by file name alone, so their directory inside the jar is ignored. For
     * example, connectionId "abc" looks for "abc.png" and "abc_selected.png", and the loop stops
     * as soon as both are found.
     */
    private void copyIcon(FlowJarFile flowJarFile, String connectionId) throws IOException {

        String normalIconName = connectionId + ".png";
        String selectedIconName = connectionId + "_selected.png";
        JarEntry normalIconEntry = null;
        JarEntry selectedIconEntry = null;
        Iterator<JarEntry> it = flowJarFile.getConnectionIconEntries();
        while (it.hasNext()) {
            JarEntry entry = it.next();
            File file = new File(entry.getName());
            String fileName = file.getName();
            if (fileName.equals(normalIconName)) {
                normalIconEntry = entry;
            } else if (fileName.equals(selectedIconName)) {
                selectedIconEntry = entry;
            }

            if (normalIconEntry != null && selectedIconEntry != null) {
                break;
            }
        }

        // The jar icons are used only when both are present. If either is missing, both generic
        // icons are copied under the connection's names, so the folder always holds a matching
        // pair. REPLACE_EXISTING overwrites copies left by earlier runs.
        if (normalIconEntry != null && selectedIconEntry != null) {
            Files.copy(flowJarFile.getInputStream(normalIconEntry), new File(IMAGE_DIR, normalIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(flowJarFile.getInputStream(selectedIconEntry), new File(IMAGE_DIR, selectedIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(new File(IMAGE_DIR, GENERIC_NORMAL_ICON).toPath(), new File(IMAGE_DIR, normalIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(new File(IMAGE_DIR, GENERIC_SELECTED_ICON).toPath(), new File(IMAGE_DIR, selectedIconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }


    /**
     * Scans two directories: the components folder under the system library path, then the user
     * component library path.
     */
    private JarManager getJarManager() {

        JarManager jarManager = new JarManager();
        // Add core component library path
        jarManager.addTargetDirectory(new File(PathManager.getSystemLibraryPath() + PathManager.separator + "components"));
        // Add user component library path
        jarManager.addTargetDirectory(new File(PathManager.getComponentLibraryPath()));

        return jarManager;
    }


    private void parse(ConnectionMetadataParser parser, Document doc, LANG lang, Set<String> connectionIds) throws DefinitionException {

        Element el = doc.getDocumentElement();
        // Documents whose root is outside the flow engine definition namespace are skipped
        // silently, with no error.
        if (!"http://www.pelvonia.com/asteria/flowengine/definition".equals(el.getNamespaceURI())) {
            return;
        }

        // Only direct children of the root are visited, so Connection elements nested deeper are
        // never registered.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (node.getLocalName().equals("Connection")) {
                Element element = (Element) node;
                ConnectionMetadata metadata = parser.parse(element);

                // Metadata is registered before the entry class. If addEntryFactory throws, the
                // metadata stays in the map but the name is not added, and the exception aborts
                // init.
                registerMetaData(metadata, lang);

                addEntryFactory(metadata);

                connectionIds.add(metadata.getName());
            }
        }
    }


    private void addEntryFactory(ConnectionMetadata metadata) throws DefinitionException {

        // Registers the entry class named by the metadata under the connection name in
        // ConnectionManager's shared factory. A class that is missing or is not a Struct becomes a
        // DefinitionException, which the caller maps to 5601.
        StructFactory entryFactory = ConnectionManager.getConnectionEntryFactory();
        try {
            entryFactory.addMapType(metadata.getName(), Class.forName(metadata.getEntry()).asSubclass(Struct.class));
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new DefinitionException(e);
        }
    }


    private void registerMetaData(ConnectionMetadata metadata, LANG lang) {

        String type = metadata.getName();
        ConverterInfo info = _converterInfoMap.get(type);
        // A new type gets MetadataConnectionConverter, and its connection name serves as both key
        // and connectionType. An existing type keeps its class, and each locale fills its own
        // slot.
        if (info == null) {
            info = new ConverterInfo(MetadataConnectionConverter.class, type);
        }
        info.putMetadata(lang, metadata);
        _converterInfoMap.put(type, info);
    }


    private void registerClass(String type, Class<? extends ConnectionConverter> clz, String connectionType) {

        _converterInfoMap.put(type, new ConverterInfo(clz, connectionType));
    }


    public boolean isSupportedType(String type) {

        return _converterInfoMap.get(type) != null ? true : false;
    }


    public Set<String> getSupportedTypes() {

        // Returns the map's live key view, not a copy, so removing from it would drop
        // registrations.
        return _converterInfoMap.keySet();
    }


    public String getConnectionType(String type) {

        return _converterInfoMap.get(type).getConnectionType();
    }


    private Class<? extends ConnectionConverter> getConverterClassByType(String type) {

        return _converterInfoMap.get(type).getConverterClass();
    }


    public ConnectionConverter getConverterByType(String type) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, SecurityException, IllegalArgumentException, RestException {

        Class<? extends ConnectionConverter> clazz = getConverterClassByType(type);
        // Metadata-backed types get a new converter built around their English metadata.
        // Reflection errors in that branch become RestException 5102. Other types need a no-arg
        // constructor, and their InstantiationException and IllegalAccessException propagate as
        // declared.
        if (clazz == MetadataConnectionConverter.class) {
            ConnectionMetadata metadata = getConnectionMetadata(type);
            try {
                return clazz.getConstructor(ConnectionMetadata.class).newInstance(metadata);
            } catch (InvocationTargetException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
                throw new RestException(5102, e);
            }
        } else {
            return getConverterClassByType(type).getDeclaredConstructor().newInstance();
        }
    }


    public ConnectionMetadata getConnectionMetadata(String type) {

        return getConnectionMetadata(type, LANG.en.name());
    }


    public ConnectionMetadata getConnectionMetadata(String type, String locale) {

        // Returns null for an unregistered type. It also returns null when no metadata is stored
        // for the locale, as with built-ins registered only through registerClass. LANG.valueOf
        // throws IllegalArgumentException when locale is not the name of a LANG constant.
        ConverterInfo info = _converterInfoMap.get(type);
        if (info == null) {
            return null;
        }

        return info.getConnectionMetadata(LANG.valueOf(locale));
    }


    public String getRequiredLicense(String type) {

        // The license is read from the English metadata only.
        ConnectionMetadata metadata = getConnectionMetadata(type);
        return metadata.getRequiredLicense();
    }


    /**
     * Holds one entry per type key. For built-ins registered through registerClass the metadata
     * map stays empty; registerMetaData fills one slot per locale.
     */
    private static class ConverterInfo {
        private Class<? extends ConnectionConverter> _converterClass;
        private String _connectionType;
        private Map<LANG, ConnectionMetadata> _metadataMap = new HashMap<>();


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


        public void putMetadata(LANG lang, ConnectionMetadata metadata) {

            _metadataMap.put(lang, metadata);
        }


        public ConnectionMetadata getConnectionMetadata(LANG lang) {

            return _metadataMap.get(lang);
        }
    }
}
