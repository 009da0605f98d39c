package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base writer for an "RS" XML container file that records the stream type; each content writer
 * defines the result object. Life cycle: startStream, writes, then quit. Once closed, it never
 * reopens.
 */
abstract class FbStreamWriter {
    // Внешние кодировки
    protected static final String ENCODING = "utf-8";
    protected static final String XML_VERSION = "1.0";
    /**
     * Derived from XML_VERSION in the static block below, so it is true only when that constant is
     * "1.1".
     */
    protected static boolean IS_XML_11 = false; // По умолчанию XML 1.0 

    static {
        // Проверка на использование кодировки XML 1.1
        if(XML_VERSION.equals("1.1")) {
            IS_XML_11 = true;
        } else {
            IS_XML_11 = false;
        }
    }

    private static XMLOutputFactory XML_FACTORY = XMLOutputFactory.newInstance();

    private static final String IGNORE_THRESHOLDS_PROPERTY_NAME="asteria.hcstream.ignore.thresholds";
    protected static final boolean IGNORE_THRESHOLDS_PROPERTY_VALUE;

    static {
        // Read once, when the class loads; changing the system property later has no effect. A
        // missing value, or anything but "true" (any case), gives false.
        IGNORE_THRESHOLDS_PROPERTY_VALUE=readIgnoreThresholdsProperty();
    }

    private static boolean readIgnoreThresholdsProperty(){
        String prop=System.getProperty(IGNORE_THRESHOLDS_PROPERTY_NAME);
        if(prop!=null)
            return Boolean.parseBoolean(prop);
        
        return false;
    }
    
    // Поля класса
    int _streamType;    // тип потока
    int _recordCount = 0;   // количество записей
    String _filePath = null;    // путь к файлу
    XMLStreamWriter _xmlWriter; // провайдер записи в xml
    boolean _writingStarted = false; // признак начальной записи
    boolean _closed = false;
    private boolean _protected = false; // признак защищенности (для files strategy)

    String _logMainDir = null; // папка для логов

    /**
     * Closed by closeStreams, from quit and also from finalize.
     */
    OutputStream _fileStream = null; // дескрипторы потоков, используются для закрытия потоков в finalize()

    /**
     * Конструктор класса
     * @param streamType    Тип потока
     */
    protected FbStreamWriter(int streamType) {
        _streamType = streamType;
    }

    protected FbStreamWriter(int streamType, String filePath) {
        this(streamType);
        _filePath = filePath;
    }

    /**
     * Начало процесса записи в файл контейнера
     */
    protected void startStream() throws StreamException {
        // Only the first call opens the file; later calls before quit do nothing.
        try {
            // Проверяем, не был ли поток закрыт
            if (_closed)
                throw new StreamException(new IllegalStateException("FbStreamWriter closed"));

            // === код, открывающий файл ===
            if (!_writingStarted) {
                // Without a path, logs go to the default directory and createFile chooses the
                // file.
                if (_filePath==null) _logMainDir = StreamDataStrategyFB.StreamDataFbLogFile.DEFAULT_LOG_DIR;
                File logfile = StreamDataStrategyFB.StreamDataFbLogFile.createFile(_filePath);

                _fileStream = new BufferedOutputStream(new FileOutputStream(logfile));

                // Replaced by the absolute path of the created file, so getLogFile and the content
                // file path are derived from it.
                _filePath = logfile.getAbsolutePath();

                _xmlWriter = XML_FACTORY.createXMLStreamWriter(_fileStream, ENCODING);

                _xmlWriter.writeStartDocument(ENCODING, XML_VERSION);
                // === конец блока ===

                _xmlWriter.writeStartElement("RS");
                XMLRecordTool.writeStreamType(_xmlWriter, _streamType);
                _writingStarted = true;
            }
        } catch (XMLStreamException | IOException e) {
            // Closes and deletes whatever was created, unless the result is already protected.
            clean();
            throw new StreamException(e);
        }
    }

    /**
     * Завершение процесса записи в файл контейнера
     */
    protected void quit() {
        // Repeated calls are no-ops once closed.
        if(_closed) return;
        
        try {
            // === код, завершающий файл ===
            if(_writingStarted && _xmlWriter!=null) {
                // Ends the "RS" element opened in startStream.
                _xmlWriter.writeEndElement();
                _xmlWriter.writeEndDocument();
                _xmlWriter.flush();
            }
                        
            _closed=true;
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e.toString());
        } finally {
            // Runs even if ending the document fails.
            closeStreams();
        }
    }
    
    protected void closeStreams() {
        try {
            if (_xmlWriter != null) {
                // An XMLStreamWriter does not close its underlying stream, so _fileStream is
                // closed separately below. Close errors are ignored.
                _xmlWriter.close();
            }

        } catch (XMLStreamException e) {
            // do nothing
        }

        try {
            if (_fileStream != null) {
                _fileStream.close();
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Возвращает результированный объект
     *
     * @param streamType Тип потока
     * @return Возвращает выходной контейнер ресурсов
     * @throws StreamException В случае ошибочной работы функции
     */
    protected StreamDataObject getStreamObject(int streamType) throws StreamException {
        // The container must be complete before a result object refers to it.
        quit();
        
        StreamDataObject streamObject = doGetStreamObject(streamType);
        
        // From here on, clean() no longer deletes the files, because they belong to the returned
        // object.
        _protected = true;
        
        return streamObject;
    }

    protected int getRecordCount() {
        return _recordCount;
    }
    
    /*
    *   Типа абстрактной функции
    */
    protected abstract StreamDataObject doGetStreamObject(int streamType) throws StreamException;
     

    protected StreamDataStrategyFB.StreamDataFbLogFile getLogFile() {
        return new StreamDataStrategyFB.StreamDataFbLogFile(_filePath, _logMainDir);
    }

    /**
     * Грохнуть файлы в случае ошибки
     */
    protected void clean() {
        quit();

        // Files are deleted only before they are handed over by getStreamObject.
        if (!_protected) getLogFile().clean();
    }

    @Override
    protected void finalize() {
        // Only releases handles; files are not deleted here.
        closeStreams();
    }   
  
}
