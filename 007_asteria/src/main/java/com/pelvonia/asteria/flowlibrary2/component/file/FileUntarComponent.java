/*
 * Unpacks a single tar archive, plain or gzip- or bzip2-compressed, into a directory as a flow
 * component built on FileOperationComponent. The base class supplies the resolved source list to
 * processFileList, which rejects wildcard use, picks the destination and calls doExtract.
 * doExtract opens a decompressing stream chosen by getTarInputStream, and dearchive walks the
 * entries, checking each target path against the destination and the overwrite rule before writing
 * directories or files. Stream failures are reported under message code "10" with the source path.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 *  Untar file 콤포넌트.
 *  
 *
 */
public class FileUntarComponent extends FileOperationComponent {
    /**
     * Suffixes used only by getTarInputStream to guess the compression when the type is auto.
     */
    private static final String EXTENSION_GZ = ".tar.gz"; //$NON-NLS-1$
    private static final String EXTENSION_BZ2 = ".tar.bz2"; //$NON-NLS-1$
    
    private static final String COMPRESS_TYPE_AUTO = "auto"; //$NON-NLS-1$
    private static final String COMPRESS_TYPE_NONE = "none"; //$NON-NLS-1$
    private static final String COMPRESS_TYPE_GZIP = "gzip"; //$NON-NLS-1$
    private static final String COMPRESS_TYPE_BZ2 = "bz2"; //$NON-NLS-1$
    
    private static final String ENCODING_UTF8 = "utf-8"; //$NON-NLS-1$
            
    /**
     * Message codes for ComponentExceptionByMessageCode; STATE_DEST_ALREADY_EXIST is the state
     * registered for FileAlreadyExistException.
     */
    private static final String ERROR_DEST_ALREADY_EXIST = "3"; //$NON-NLS-1$
    private static final String ERROR_USE_WILDCARD = "4"; //$NON-NLS-1$
    private static final String ERROR_FAIL_CREATE_DEST_DIR = "5"; //$NON-NLS-1$
    private static final String ERROR_SRC_IS_DIRECTORY = "6"; //$NON-NLS-1$

    private static final int STATE_DEST_ALREADY_EXIST = 2;

    /**
     * Compared with _overWrite.getIndex(); 1 lines up with OWS_ERROR, the second enumeration added
     * in the constructor.
     */
    private static final int OW_ERROR = 1;
    private static final String OWS_OVERWRITE = "Overwrite"; //$NON-NLS-1$
    private static final String OWS_ERROR = "Error"; //$NON-NLS-1$
    
    public static final String COMPONENT_NAME = "UntarFile"; //$NON-NLS-1$
    
    /*확장속성 정의*/
    private StringProperty _dest = new StringProperty("To", false, true); //$NON-NLS-1$
    private EnumProperty _type =
            new EnumProperty("ArchiveType", true, true, COMPRESS_TYPE_AUTO); //$NON-NLS-1$
    private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE); //$NON-NLS-1$
    private StringProperty _encoding =
            new StringProperty("Encoding", true, true, ENCODING_UTF8); //$NON-NLS-1$
    private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false); //$NON-NLS-1$
    private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST); //$NON-NLS-1$
    
    /**
     * Untar file 콤포넌트 생성자.
     * 
     */
    public FileUntarComponent() {
        _overWrite.addEnumeration(OWS_OVERWRITE);
        _overWrite.addEnumeration(OWS_ERROR);

        // auto is both the default and the first choice; getTarInputStream turns it into one of
        // the other three.
        _type.addEnumeration(COMPRESS_TYPE_AUTO);
        _type.addEnumeration(COMPRESS_TYPE_NONE);
        _type.addEnumeration(COMPRESS_TYPE_GZIP);
        _type.addEnumeration(COMPRESS_TYPE_BZ2);
        
        registerProperty(_dest);
        registerProperty(_type);
        registerProperty(_overWrite);
        registerProperty(_encoding);
        registerProperty(_deleteSource);
        registerProperty(_fileAlreadyExist);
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
     * 하나의 원본 파일을 압축을 푸는 메소드.
     *  
     * @param fileList 소스 파일 목록
     * @param context 콘텍스트
     * @param bUseWildcard 와일드 카드사용 여부
     * @throws FlowException tar파일을 푸는 과정 중 오류가 발생한 경우
     * @see com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent#processFileList(java.util.List, com.pelvonia.asteria.flowengine2.execute.ExecuteContext, boolean)
     */
    protected void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard) throws FlowException {
         // Only one archive per run is supported, so a wildcard source is refused before anything
         // is touched.
         if (bUseWildcard) {
             throw new ComponentExceptionByMessageCode(this, ERROR_USE_WILDCARD);
         }
    
         // Only the first resolved file is extracted.
         File src = (File)fileList.get(0);
         
         if (src.isDirectory()) {
             throw new ComponentExceptionByMessageCode(this, ERROR_SRC_IS_DIRECTORY, src.getAbsolutePath());
         }
         
         String destPath = _dest.strValue();
         File dest = null;
         if (StringUtil.isEmpty(destPath)) {
             // Example: source "/in/pkg.tar" with no To value extracts into "/in".
             dest = src.getParentFile();
         } else {
             dest = getFile(this, context, _homeMode, destPath);
         }
         // The destination directory is created before extraction so entry paths can be built
         // beneath it.
         if (!dest.exists() && !dest.mkdirs()) {
             throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, dest.getAbsolutePath());
         }
        try {
            doExtract(src, dest, _type.strValue(), _overWrite.getIndex());
        } catch (IOException | CompressorException e) {
            // IOException here also covers the entry-outside-target rejection thrown by dearchive.
            ComponentExceptionByMessageCode ce = new ComponentExceptionByMessageCode(this, "10", src.getAbsolutePath()); //$NON-NLS-1$
            ce.setOriginalException(e);
            throw ce;
        }
    
        // Runs only if doExtract returned without throwing, so a failed extraction keeps the
        // source.
        if (_deleteSource.booleanValue()) {
            for (int i = 0; i < fileList.size(); i++) {
                FileUtil.deleteRecursive((File) fileList.get(i));
            }
        }
    }

    /**
     * Closing the tar stream also closes the decompressor and file stream beneath it.
     */
    private void doExtract(File src, File dest, String type, int ow) throws FlowException, IOException, CompressorException {
        try (TarArchiveInputStream tais = new TarArchiveInputStream(getTarInputStream(src, type),
                _encoding.strValue())) {
            dearchive(dest, tais, ow);
        }
    }
    
    /**
     * With auto, detection is by name only: "a.tar.gz" is read as gzip, "a.tar.bz2" as bzip2, and
     * "a.tgz" or "a.tar" as an uncompressed tar.
     */
    private InputStream getTarInputStream(File src, String type) throws CompressorException,
            FileNotFoundException, 
            FlowException {
        CompressorStreamFactory factory = new CompressorStreamFactory();
        
        // Buffering wraps the raw file stream before any decompressor is layered on it.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src));
        
        String fileName = src.getName();
        if (type.equals(COMPRESS_TYPE_AUTO)) {
            if (fileName.endsWith(EXTENSION_GZ)) {
                type = COMPRESS_TYPE_GZIP;
            } else if (fileName.endsWith(EXTENSION_BZ2)) {
                type = COMPRESS_TYPE_BZ2;
            } else {
                type = COMPRESS_TYPE_NONE;
            }
        }
        if (type.equals(COMPRESS_TYPE_GZIP)) {
            return factory.createCompressorInputStream("gz", bis);
        }
        else if (type.equals(COMPRESS_TYPE_BZ2)) {
            return factory.createCompressorInputStream("bzip2", bis);
        } else {
            return bis;
        }
    }

    private void dearchive(File dest, TarArchiveInputStream tais, int ow) throws IOException, FlowException {
        TarArchiveEntry entry = null;
        while ((entry = tais.getNextEntry()) != null) {
            // Entry names are appended to the destination as given, so "dir/a.txt" lands at
            // "<dest>/dir/a.txt".
            String destPath = dest.getPath() + File.separator + entry.getName();
            File destFile = new File(destPath);
            // 대상 디렉토리 밖으로 풀리는 엔트리(../ 등)는 거부
            if (!destFile.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath())) {
                throw new IOException("Entry is outside of the target directory: " + entry.getName()); //$NON-NLS-1$
            }
            // Checked before anything is written for this entry, so a conflict stops extraction at
            // that entry and leaves earlier entries in place.
            detectOverwriteError(destFile, ow, entry.isDirectory());
            if (entry.isDirectory()) {
                // An already existing directory is accepted; only a failed mkdirs is an error.
                if (!destFile.exists() && !destFile.mkdirs()) {
                    throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, destFile.getAbsolutePath());
                }
            } else {
                dearchiveFile(destFile, tais);
                // Set after dearchiveFile has closed the output stream, so the timestamp from the
                // archive is what remains.
                destFile.setLastModified(entry.getLastModifiedDate().getTime());
            }
        }
    }

    private void detectOverwriteError(File destFile, int ow, boolean isDirectory)
            throws ComponentExceptionByMessageCode {
        // Example: an existing directory "a" meeting a file entry "a" fails even in Overwrite mode
        // because the kinds differ, while an existing directory meeting a directory entry passes
        // in Overwrite mode.
        if (destFile.exists() && (ow == OW_ERROR || destFile.isDirectory() != isDirectory)) {
            throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFile.getPath(), STATE_DEST_ALREADY_EXIST);
        }
    }

    private void dearchiveFile(File destFile, TarArchiveInputStream tais) throws IOException, FlowException {
        // Parents are created here too, because archives need not list a directory entry before
        // the files inside it.
        if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
            throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, destFile.getParentFile().getAbsolutePath());
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
            // The tar stream reports end of data at the end of the current entry, so the copy
            // writes exactly this entry's bytes.
            IOUtils.copy(tais, bos);
        }
    }


}
