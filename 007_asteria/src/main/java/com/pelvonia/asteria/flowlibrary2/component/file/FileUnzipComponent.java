/*
 * Extracts one or more zip archives, optionally password-protected and filtered by a glob pattern,
 * into a destination directory as a flow component built on FileOperationComponent. getFileList
 * narrows the base class's source list to zip files, including zip files found under source
 * directories. processFileList then prepares the destination and filename charset and calls
 * doExtract for each archive. extractFilesWithOverwriteOption writes each entry, skipping entries
 * that already exist unless Force is selected.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.FilenameEncodingProperty;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * UnzipFile 콤포넌트.
 *  
 */
public class FileUnzipComponent extends FileOperationComponent {
    /**
     * Message codes passed to ComponentExceptionByMessageCode.
     */
    private static final String DEST_ALREADY_EXIST = "3";
    private static final String FAIL_CREATE_DEST_DIR = "4";
    private static final String INVALID_ZIP_FILE = "5";
    private static final String INVALID_ENCODING = "6";

    /**
     * Overwrite choices; OW_OVERWRITE (1) lines up with Force, the second enumeration added in the
     * constructor.
     */
    private static final String OWS_NONE = "Never";
    private static final String OWS_OVERWRITE = "Force";

    private static final int STATE_ALREADY_EXIST = 2;
    private static final int OW_OVERWRITE = 1;

    public static final String COMPONENT_NAME = "UnzipFile";

    private static final String ENCRYPTION_KEY = "ZIP";
    
    // 타겟 디렉토리
    private final StringProperty _dest;
    
    // 해제하려는 파일 이름
    private final StringProperty _pattern;
    
    // 패스워드
    private final PasswordProperty _password;

    // 중복파일 옵션
    private final EnumProperty _overWrite;

    // 압축해제 후 ZIP파일 삭제여부 옵션
    private final BooleanProperty _deleteSource;
    
    // destination 파일 이미 존재
    private final ExceptionProperty _fileAlreadyExist;

    // Filename Encoding 설정
    private FilenameEncodingProperty _filenameEncodingProperty;

    public FileUnzipComponent() {
        _dest = new StringProperty("To", true, true);
        // Optional glob applied to entry names inside each archive; empty means extract every
        // entry.
        _pattern = new StringProperty("Filenames", false, true);
        _password = new PasswordProperty("Password", false, true);
        _password.setKey(ENCRYPTION_KEY);

        _overWrite = new EnumProperty("Overwrite", true, true, OWS_NONE);
        _deleteSource = new BooleanProperty("DeleteSource", true, true, false);
        _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_ALREADY_EXIST);
        // Charset used to decode entry names; processFileList turns an unusable value into the
        // INVALID_ENCODING error.
        _filenameEncodingProperty = new FilenameEncodingProperty("FilenameEncoding", true, true, StandardCharsets.UTF_8);

        _overWrite.addEnumeration(OWS_NONE);
        _overWrite.addEnumeration(OWS_OVERWRITE);

        registerProperty(_dest);
        registerProperty(_pattern);
        registerProperty(_password);
        registerProperty(_overWrite);
        registerProperty(_deleteSource);
        registerProperty(_fileAlreadyExist);
        registerProperty(_filenameEncodingProperty);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    public String getLicenseStr() {
        return "plan-coreplus";
    }

    protected void processFileList(List<File> fileList, ExecuteContext context, boolean bUseWildcard)
            throws FlowException, IOException {
        // _pattern 속성 추출
        String pattern = _pattern.strValue();
        // _password 속성 추출
        String password = _password.strValue();
        // _overWrite 속성 추출
        int ow = _overWrite.getIndex();
        // _dest 경로 처리
        File destBase = getFile(this, context, _homeMode, _dest.strValue());

        // destBase가 디렉토리 존재 여부 확인 및 생성
        if (destBase.exists()) {
            // An existing non-directory at the destination is reported as already existing; a
            // missing destination is created with its parents.
            if (!destBase.isDirectory()) {
                throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(),
                        STATE_ALREADY_EXIST);
            }
        } else {
            if (!destBase.mkdirs()) {
                throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
            }
        }

        Charset charset;

        // Resolved once before the loop, so a bad encoding fails before any archive is opened.
        try {
            charset = _filenameEncodingProperty.getCharset();
        } catch (Exception e) {
            throw new ComponentExceptionByMessageCode(this, INVALID_ENCODING, _filenameEncodingProperty.strValue());
        }

        List<File> unzipedFileList = new ArrayList<>();

        // A ZipException stops the loop with INVALID_ZIP_FILE; archives processed before it stay
        // extracted.
        for (File src : fileList) {
            try {
                doExtract(src, destBase, pattern, password, ow == OW_OVERWRITE, charset);
                unzipedFileList.add(src);
            } catch (ZipException e) {
                throw new ComponentExceptionByMessageCode(this, INVALID_ZIP_FILE, src + ", " + e.getLocalizedMessage());
            }
        }

        // 파일 삭제
        if (_deleteSource.booleanValue()) {
            for (File file : unzipedFileList) {
                FileUtil.deleteRecursive(file);
            }
        }
    }

    @Override
    protected List<File> getFileList(File source) throws FlowException {
        List<File> fileList = super.getFileList(source);
        List<File> zipFileList = new ArrayList<>();

        // .zip, .ZIP, .Zip 모두 허용 및 .zip, .ZIP, .Zip 아닌 파일 형식 처리
        for (File file : fileList) {
            if (file.isDirectory()) {
                // Directories are searched recursively for the three spellings .zip, .ZIP and
                // .Zip.
                String[] paths = {file.getAbsolutePath() + "/**/*.zip", file.getAbsolutePath() + "/**/*.ZIP",
                        file.getAbsolutePath() + "/**/*.Zip"};
                zipFileList.addAll(FileUtil.getFileList(paths));
            } else if (hasZipExtension(file)) {
                zipFileList.add(file);
            }
        }

        return zipFileList;
    }

    protected void doExtract(File src, File dest, String pattern, String password, boolean overwrite, Charset charset)
            throws IOException {
        char[] zipPassword = null;
        // 암호화된 zip 파일 처리
        if (!StringUtil.isEmpty(password)) {
            zipPassword = password.toCharArray();
        }

        try (ZipFile zipFile = new ZipFile(src, zipPassword)) {
            zipFile.setCharset(charset);

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();

            // The canonical path is used both for the existence check and as the extraction
            // target, so both refer to the same location.
            String destPath = dest.getCanonicalPath();

            if (StringUtil.isEmpty(pattern)) {
                extractFilesWithOverwriteOption(zipFile, fileHeaders, destPath, overwrite);
            } else {
                String pattern2 = "glob:" + pattern;

                PathMatcher matcher = FileSystems.getDefault().getPathMatcher(pattern2);

                List<FileHeader> filteredHeaders =
                        fileHeaders.stream()
                                .filter(fileHeader -> matcher.matches(Paths.get(fileHeader.getFileName())))
                                .toList();

                extractFilesWithOverwriteOption(zipFile, filteredHeaders, destPath, overwrite);
            }
        }
    }

    private boolean hasZipExtension(File file) {
        return file.getName().toLowerCase().endsWith(".zip");
    }

    private void extractFilesWithOverwriteOption(ZipFile zipFile, List<FileHeader> fileHeaders, String destPath,
            boolean overwrite)
            throws IOException {
        for (FileHeader fileHeader : fileHeaders) {
            File extractedFile = new File(destPath, fileHeader.getFileName());
            // Without overwrite an existing target is skipped silently instead of raising the
            // already-exists error.
            if (overwrite || !extractedFile.exists()) {
                zipFile.extractFile(fileHeader, destPath);
            }
        }
    }

}
