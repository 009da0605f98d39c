/*
 * Extracts one or more zip archives into a single destination directory as a flow component.
 * processFileList resolves the destination and creates it if absent. It then hands each source
 * file to doExtract, which scans the archive and rejects it when any entry would land outside the
 * destination, and otherwise extracts all entries or those matching Filenames. Source files are
 * deleted only after every archive has been extracted, because any failure throws out of the loop
 * first.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import ipworkszip.IPWorksZipException;
import ipworkszip.ZIPFile;
import ipworkszip.ZIPFileList;
import ipworkszip.Zip;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Extracts zip archives into a destination directory.
 * @see FileZipComponent
 */
public class FileUnzipComponent extends FileOperationComponent {

    private static final String DEST_ALREADY_EXIST = "3";
    private static final String FAIL_CREATE_DEST_DIR = "4";
    private static final String INVALID_ZIP_FILE = "5";

    private static final String OWS_NONE = "Never";
    private static final String OWS_OVERWRITE = "Force";
    private static final int STATE_ALREADY_EXIST = 2;

    /**
     * These are compared with _overWrite.getIndex(), so they must follow the order the constructor
     * adds the enumerations: 'Never' is 0 and 'Force' is 1.
     */
    private static final int OW_NONE = 0;
    private static final int OW_OVERWRITE = 1;

    public static final String COMPONENT_NAME = "UnzipFile";
    public String getComponentName(){
        return COMPONENT_NAME;
    }

    private StringProperty _dest
        = new StringProperty("To", true, true);

    private StringProperty _pattern
        = new StringProperty("Filenames", false, true);

    private PasswordProperty _password
        = new PasswordProperty("Password", false, true);

    private EnumProperty _overWrite
        = new EnumProperty("Overwrite", true, true, OWS_NONE);

    private BooleanProperty _deleteSource
        = new BooleanProperty("DeleteSource", true, true, false);

    private ExceptionProperty _fileAlreadyExist
        = new ExceptionProperty("FileAlreadyExistException",
            STATE_ALREADY_EXIST);

    private static final String ENCRYPTION_KEY = "ZIP";

    /**
     * Constructor
     */
    public FileUnzipComponent() {
        // The order of these two addEnumeration calls fixes the index values that processFileList
        // reads.
        _password.setKey(ENCRYPTION_KEY);
        _overWrite.addEnumeration(OWS_NONE);
        _overWrite.addEnumeration(OWS_OVERWRITE);

        registProperty(_dest);
        registProperty(_pattern);
        registProperty(_password);
        registProperty(_overWrite);
        registProperty(_deleteSource);
        registProperty(_fileAlreadyExist);
    }

    /**
     * Unzip File List
     * 
     * @param fileList
     * @param context
     * @param useWildcard
     * @throws FlowException
     * @throws IOException
     */
    @Override
    protected void processFileList(
            List fileList,
            ExecuteContext context,
            boolean useWildcard)
        throws FlowException, IOException {

        String pattern = _pattern.strValue();
        String password = _password.strValue();
        int ow = _overWrite.getIndex();

        // An existing directory is reused and an existing plain file raises code 3. A missing path
        // is created with any missing parents, and code 4 is raised if mkdirs fails.
        File destBase = getFile(this, context, _homeMode, _dest.strValue());

        if (destBase.exists()) {
            if (destBase.isDirectory()) {
                // OK
            } else {
                throw new ComponentExceptionByMessageCode(this,
                        DEST_ALREADY_EXIST,
                        _dest.strValue(),
                        STATE_ALREADY_EXIST);
            }
        } else {
            if (!destBase.mkdirs()) {
                throw new ComponentExceptionByMessageCode(this,
                        FAIL_CREATE_DEST_DIR,
                        _dest.strValue());
            }
        }

        // Without a wildcard only the first list entry is extracted. With one, every listed file
        // goes to the same destination, so a later archive may meet files an earlier one wrote,
        // and the overwrite flag decides what happens.
        if (!useWildcard) {
            File src = (File) fileList.get(0);
            doExtract(src, destBase, pattern, password, ow);
        } else {
            for (int i = 0; i < fileList.size(); i++) {
                File src = (File) fileList.get(i);
                doExtract(src, destBase, pattern, password, ow);
            }
        }

        // This is reached only when all extractions returned normally, and the loop covers the
        // whole list, not just the entries extracted above.
        if (_deleteSource.booleanValue()) {
            for (int i = 0; i < fileList.size(); i++) {
                deleteRecursive((File)fileList.get(i));
            }
        }
    }

    private void doExtract(
            File src,
            File dest,
            String pattern,
            String password,
            int ow)
        throws IOException, FlowException {

        // A directory cannot be an archive, so it fails with code 5 before the library is touched.
        if (src.isDirectory()) {
            throw new ComponentExceptionByMessageCode(this, INVALID_ZIP_FILE, src);
        }

        Zip zip = ZipUtil.getZip();
        try {
            zip.setArchiveFile(src.getCanonicalPath());
            zip.setExtractToPath(dest.getCanonicalPath());

            // Only set a password when one is given
            if (password != null && password.length() > 0) {
                zip.setPassword(password);
            }
            zip.setOverwriteFiles(ow == OW_OVERWRITE);

            // Every entry must resolve inside the destination directory
            File destDir = dest.getCanonicalFile();
            // scan reads the entry list without extracting, so the whole archive is checked before
            // any file is written. Relative names resolve under the canonical destination and
            // absolute names are kept as they are. Every entry is checked, even those the pattern
            // would skip.
            zip.scan();
            ZIPFileList files = zip.getFiles();
            for (int i = 0; i < files.size(); i++) {
                ZIPFile zipFile = files.get(i);
                String name = zipFile.getDecompressedName();
                File target = new File(name);
                if (!target.isAbsolute()) {
                    target = new File(destDir, name);
                }
                if (!isInside(destDir, target)) {
                    throw new ComponentExceptionByMessageCode(this, INVALID_ZIP_FILE,
                                                              src + ", " + name);
                }
            }

            // Extract
            if (pattern == null || pattern.length() == 0) {
                zip.extractAll();
            } else {
                zip.extract(pattern);
            }
        } catch (IPWorksZipException e) {
            throw new ComponentExceptionByMessageCode(this, INVALID_ZIP_FILE,
                                                      src + ", " + e.getLocalizedMessage());
        }
    }

    /**
     * Compares canonical paths, so '..' segments are resolved first. The separator is appended
     * before the prefix test: with base /out, both /out/a and /out pass, but /outside/a fails
     * because it does not start with '/out/'.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}
