/*
 * Packs a file or a whole directory tree into a tar archive, optionally gzip- or bzip2-compressed,
 * as a flow component driven by registered properties. init copies the AllowAbsolute and
 * AllowUpDir flags into the path resolver that execute then uses for both the source and the
 * destination. execute validates the source, derives and normalises the destination name, applies
 * the overwrite rule, then calls doCompress. doCompress stacks a file stream, an optional
 * compressor and a tar stream, and walks the source recursively through archive, archiveDir and
 * archiveFile. Failures surface as ComponentExceptionByMessageCode carrying the message codes
 * declared below.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 *  TarFile 콤포넌트.
 *  
 *
 */
public class FileTarComponent extends SimpleComponent {

    /**
     * Suffixes chosen by getCompressFileExtension; execute appends one to the destination name
     * when it does not already end with it.
     */
    private static final String EXTENSION_TAR = ".tar"; //$NON-NLS-1$
    private static final String EXTENSION_GZ = ".tar.gz"; //$NON-NLS-1$
    private static final String EXTENSION_BZ2 = ".tar.bz2"; //$NON-NLS-1$
    
    /**
     * Values of the ArchiveType enumeration; getCompressFileExtension and getCompressOutputStream
     * compare the selected string against these.
     */
    private static final String COMPRESS_TYPE_NONE = "none"; //$NON-NLS-1$
    private static final String COMPRESS_TYPE_GZIP = "gzip"; //$NON-NLS-1$
    private static final String COMPRESS_TYPE_BZ2 = "bz2"; //$NON-NLS-1$
    
    private static final String ENCODING_UTF8 = "utf-8"; //$NON-NLS-1$
    
    /**
     * Message codes handed to ComponentExceptionByMessageCode; the STATE_ values are the states
     * that the two ExceptionProperty fields register for.
     */
    private static final String ERROR_FILE_NOT_FOUND = "2"; //$NON-NLS-1$
    private static final String ERROR_DEST_ALREADY_EXIST = "3"; //$NON-NLS-1$
    private static final String ERROR_FAIL_CREATE_DEST_DIR = "4"; //$NON-NLS-1$
    private static final String ERROR_FAIL_CREATE_ZIP_FILE = "5"; //$NON-NLS-1$
    
    private static final int STATE_FILE_NOT_FOUND = 1;
    private static final int STATE_DEST_ALREADY_EXIST = 2;

    /**
     * Compared with _overWrite.getIndex(); 1 lines up with OWS_ERROR, the second enumeration the
     * constructor adds after OWS_OVERWRITE.
     */
    private static final int OW_ERROR = 1;
    private static final String OWS_OVERWRITE = "Overwrite"; //$NON-NLS-1$
    private static final String OWS_ERROR = "Error"; //$NON-NLS-1$
    
    public static final String COMPONENT_NAME = "TarFile"; //$NON-NLS-1$
    
    /**
     * Resolves the From and To strings into files; init sets whether absolute paths and
     * parent-directory steps are allowed.
     */
    protected PathResolverProperty _homeMode = 
            new PathResolverProperty("HomeDirectory", "Relative");   //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Source path, which may name a single file or a directory; execute rejects it when empty.
     */
    private StringProperty _source = new StringProperty("From", true, true); //$NON-NLS-1$
    /**
     * Optional destination; when empty, execute builds it from the source path plus the archive
     * suffix.
     */
    private StringProperty _dest = new StringProperty("To", false, true); //$NON-NLS-1$
    private EnumProperty _type =
            new EnumProperty("ArchiveType", true, true, COMPRESS_TYPE_NONE); //$NON-NLS-1$
    private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE); //$NON-NLS-1$
    private StringProperty _encoding =
            new StringProperty("Encoding", true, true, ENCODING_UTF8); //$NON-NLS-1$
    private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false); //$NON-NLS-1$
    private BooleanProperty _allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true); //$NON-NLS-1$
    private BooleanProperty _allowUpDir = new BooleanProperty("AllowUpDir", false, false, true); //$NON-NLS-1$
    
    private ExceptionProperty _fileNotFound = new ExceptionProperty("FileNotFoundException", STATE_FILE_NOT_FOUND); //$NON-NLS-1$
    private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST); //$NON-NLS-1$
    
    /**
     * TarFile 콤포넌트 생성자.
     * 
     */
    public FileTarComponent() {
        getInputConnector().setAcceptType(1023);
        getOutputConnector().setAcceptType(1023);
        
        // Enumeration order matters: index 0 is Overwrite and index 1 is Error, matching OW_ERROR.
        _overWrite.addEnumeration(OWS_OVERWRITE);
        _overWrite.addEnumeration(OWS_ERROR);

        _type.addEnumeration(COMPRESS_TYPE_NONE);
        _type.addEnumeration(COMPRESS_TYPE_GZIP);
        _type.addEnumeration(COMPRESS_TYPE_BZ2);


        registerProperty(_source);
        registerProperty(_dest);
        registerProperty(_type);
        registerProperty(_homeMode);
        registerProperty(_allowAbsolute);
        registerProperty(_allowUpDir);
        registerProperty(_overWrite);
        registerProperty(_encoding);
        registerProperty(_deleteSource);
        registerProperty(_fileNotFound);
        registerProperty(_fileAlreadyExist);
    }
    /**
     * 경로 해석 옵션(절대 경로, 상위 디렉토리 허용 여부)을 설정한다.
     * 
     * @param context 콘텍스트
     * @throws FlowException 예외가 발생했을 경우
     */
    public void init(ExecuteContext context) throws FlowException {
        // Pushes both flags into _homeMode so every later getFile call in execute honours them.
        _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
        _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
    }
    /**
     * 콤포넌트 이름.
     * 
     * @return 콤포넌트 이름
     * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#getComponentName()
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    public String getLicenseStr() {

        return "plan-coreplus"; //$NON-NLS-1$
    }

    /**
     * 콤포넌트 실행부분.
     * 
     * @param context 콘텍스트
     * @return 성공 여부
     * @throws FlowException 실행중 예외가 발생한 경우
     * @see com.pelvonia.asteria.flowlibrary2.component.SimpleComponent#execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
     */
    public boolean execute(ExecuteContext context) throws FlowException {
        // An empty source is reported the same way as a missing file, before any path resolution
        // is attempted.
        if (StringUtil.isEmpty(_source.strValue())) {
            throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
        }
        File source = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
        
        if (!source.exists()) {
            throw new ComponentExceptionByMessageCode(this, ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
        }
        
        String destFilePath = _dest.strValue();
        if (StringUtil.isEmpty(destFilePath)) {
            // Example: source "data/logs" with type gzip and no To value gives "data/logs.tar.gz".
            destFilePath = _source.strValue() + getCompressFileExtension(_type.strValue());
        } 
        File dest = FileOperationComponent.getFile(this, context, _homeMode, destFilePath);
        
        // The suffix is forced even onto an explicit To value: "out/backup.tgz" with gzip becomes
        // "out/backup.tgz.tar.gz", and "x.tar.gz" with type none becomes "x.tar.gz.tar".
        String extension = getCompressFileExtension(_type.strValue());
        if (!dest.getName().endsWith(extension)) {
            dest = new File(dest.getParentFile(), dest.getName() + extension);
        }

        int ow = _overWrite.getIndex();
        
        // An existing directory at the destination is always an error; an existing file is an
        // error only in Error mode and is otherwise replaced when doCompress opens it.
        if (dest.exists()) {
            if (ow == OW_ERROR || dest.isDirectory()) {
                throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFilePath, STATE_DEST_ALREADY_EXIST);
            }
        } else {
            // Missing parent directories are created up front so the FileOutputStream in
            // doCompress can open the file.
            File parent = dest.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
            }   
        }
        
        try {
            doCompress(source, dest, _type.strValue());
        } catch (IOException | CompressorException e) {
            // Both I/O and compressor failures become the same message code, with the cause
            // attached for diagnosis.
            ComponentExceptionByMessageCode ce = new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_ZIP_FILE, dest);
            ce.setOriginalException(e);
            throw ce;
        }
        
        // Deletion happens only after doCompress has returned without throwing, so a failed
        // archive leaves the source in place.
        if (_deleteSource.booleanValue())
            FileUtil.deleteRecursive(source);

        passStream();
        return true;
    }
    
    /**
     * Closing the tar stream at the end of the try block finishes the archive and closes the
     * buffered, compressor and file streams beneath it in turn.
     */
    private void doCompress(File src, File dest, String type)
            throws IOException, CompressorException, PropertyException {
        try (TarArchiveOutputStream taos = new TarArchiveOutputStream(
                getCompressOutputStream(type, new FileOutputStream(dest)), _encoding.strValue())) {
            // 파일 크기가 8GB 이상인 경우 지원(POSIX 형식)
            taos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // 파일 이름이 100Byte 이상인 경우 지원(POSIX 형식)
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // An empty base path makes the source's own name the top-level entry, e.g. directory
            // "logs" yields entries such as "logs/a.txt".
            archive(src, taos, "");
        }
    }
    
    /**
     * Anything other than gzip or bz2, including none, maps to the plain ".tar" suffix.
     */
    private String getCompressFileExtension(String compressType) {
        if (compressType.equals(COMPRESS_TYPE_GZIP)) {
            return EXTENSION_GZ;
        } else if (compressType.equals(COMPRESS_TYPE_BZ2)) {
            return EXTENSION_BZ2;
        } else {
            return EXTENSION_TAR;
        }
    }

    private OutputStream getCompressOutputStream(String compressType, FileOutputStream fileStream)
            throws IOException, 
            CompressorException {
        // "gz" and "bzip2" are the CompressorStreamFactory names for gzip and bzip2; for none the
        // file stream is used directly.
        CompressorStreamFactory factory = new CompressorStreamFactory();
        Object o;
        OutputStream stream = null;
        if (compressType.equals(COMPRESS_TYPE_GZIP)) {
            o = factory.createCompressorOutputStream("gz", fileStream);
        } else if (compressType.equals(COMPRESS_TYPE_BZ2)) {
            o = factory.createCompressorOutputStream("bzip2", fileStream);
        } else {
            o = fileStream;
        }
        
        // A buffer is added on top in every case so the tar stream's small block writes do not
        // reach the file or compressor one at a time.
        return new BufferedOutputStream((OutputStream) o);
    }

    /**
     * Recursion dispatch: directories add their name to the entry path, while files become leaf
     * entries under that path.
     */
    private void archive(File src, TarArchiveOutputStream taos, String basePath) throws IOException {
        if (src.isDirectory()) {
            archiveDir(src, taos, basePath);
        } else {
            archiveFile(src, taos, basePath);
        }
    }
    
    private void archiveDir(File dir, TarArchiveOutputStream taos, String basePath) throws IOException {
        File[] files = dir.listFiles();

        // Only an empty directory gets its own entry, such as "logs/empty/" with a trailing slash
        // that marks it as a directory; non-empty directories appear only through the paths of
        // their children.
        if (files.length == 0) {
            // 빈 디렉토리인 경우의 처리
            TarArchiveEntry entry = new TarArchiveEntry(basePath + dir.getName() + "/");
            entry.setModTime(dir.lastModified());
            taos.putArchiveEntry(entry);
            taos.closeArchiveEntry();
        } else {
            for (File file : files) {
                // Each level appends the directory name and "/", so nesting "logs/2024/a.txt"
                // produces the entry name "logs/2024/a.txt".
                archive(file, taos, basePath + dir.getName() + "/");
            }
        }
    }

    private void archiveFile(File file, TarArchiveOutputStream taos, String dir) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(dir + file.getName());
        // The tar header records the size before the data, so it must be set before
        // putArchiveEntry, and the bytes copied must match it or closing the entry fails.
        entry.setSize(file.length());
        entry.setModTime(file.lastModified());

        taos.putArchiveEntry(entry);
        try (FileInputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, taos);
        } finally {
            // Closing in finally ends the entry even when reading the file fails, before the
            // exception reaches doCompress.
            taos.closeArchiveEntry();
        }
    }


}
