/*
 * Static helpers for moving, copying, deleting, creating and reading files. The create methods
 * build missing parent directories first and overwrite an existing file. copyFile, and moveFile
 * when asked, write to a fresh name chosen by getUniqueOutputFile instead.
 */
package com.pelvonia.asteria.usutils.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Returns the file actually used, which may differ from dest when a unique name was chosen, or
     * null if the rename failed.
     */
    public static File moveFile(File source, File dest, boolean createUniqueNameIfNecessary) {
        if (createUniqueNameIfNecessary) {
            dest = getUniqueOutputFile(dest);
        }
        if (source.renameTo(dest)) {
            return dest;
        } else {
            return null;
        }
    }

    public static void copyFile(File source, File dest) throws IOException {
        // The copy never replaces a readable destination; it goes to the first free numbered name
        // instead.
        dest = getUniqueOutputFile(dest);

        FileInputStream fis = new FileInputStream(source);
        FileOutputStream fos = new FileOutputStream(dest);
        byte[] bytes = new byte[4096];
        int read;
        while ((read = fis.read(bytes)) != -1) {
            fos.write(bytes, 0, read);
        }

        fis.close();
        fos.close();
    }

    /**
     * The suffix is always added to the original name. For example, with report.txt and
     * report.txt-1 both present, the loop tries report.txt-1, then report.txt-2, and returns the
     * latter.
     */
    public static File getUniqueOutputFile(File dest) {
        int index = 1;
        File orig = dest;
        while (dest.canRead()) {
            dest = new File(dest.getParent(), orig.getName() + "-" + (index++));
        }
        return dest;
    }

    public static void delete(File file, boolean recurse) throws IOException {
        // Children are removed first, since File.delete cannot remove a non-empty directory.
        if (file.isDirectory() && recurse) {
            File[] files = file.listFiles();
            for (int i=0; i<files.length; i++) {
                delete(files[i], recurse);
            }
        }
        file.delete();
    }

    public static synchronized void createDirectory(File path) {
        path.mkdirs();
    }

    public static File createFile(File file, byte[] contents) throws IOException {
        return createFile(file.getParentFile(), file.getName(), contents);
    }

    /**
     * A null contents array still creates the file, or truncates an existing one, to zero length.
     */
    public static File createFile(File path, String name, byte[] contents) throws IOException {
        createDirectory(path);
        File file = new File(path, name);
        FileOutputStream output = new FileOutputStream(file);
        if (contents != null) {
            output.write(contents);
        }
        output.close();
        return file;
    }

    public static File createFile(File path, String name, InputStream contents) throws IOException {
        createDirectory(path);
        File file = new File(path, name);
        try (FileOutputStream output=new FileOutputStream(file);) {
            if (contents != null) {
                byte[] bytes = new byte[4096];
                int read;
                while ((read = contents.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
            }
        } finally {
            if (contents != null) {
                contents.close();
            }
        }
        return file;
    }

    /**
     * fullpath은 상대 경로를 포함한다고 가정한다.
     * 즉 나중에 File.getCanonicalFile을 통해 정식 경로를 구한다.
     */
    public static File createFile(String fullpath, byte[] contents) throws IOException {
        // Canonicalising resolves relative segments such as ".." against the working directory
        // before the parent is split off.
        File file = new File(fullpath).getCanonicalFile();
        return createFile(new File(file.getParentFile().getPath()), file.getName(), contents);
    }

    /**
     * File objects에 대한 팩토리이다.
     * child가 절대 경로인 경우 new File(child)를, 그렇지 않은 경우 new File(parent, child)를
     * 캐노니컬 형식으로 변경하여 반환한다.
     * @param parent 부모
     * @param child 자식 컴포넌트
     * @return 캐노니컬 경로를 갖는 새로운 File 객체. 실패하면 null.
     */
    public static File makeFile(String parent, String child) {
        File childFile = new File(child);
        File ret = null;

        // An absolute child ignores parent. Otherwise, for example, parent /data and child
        // logs/../a.txt canonicalise to /data/a.txt.
        if (childFile.isAbsolute()) {
            ret = new File(child);
        } else {
            ret = new File(parent, child);
        }
        try {
            return ret.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and returns its bytes.
     */
    public static byte[] readFile(String fullpath) throws IOException {
        FileInputStream input = new FileInputStream(fullpath);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int n;
        while ((n = input.read(buf)) != -1) {
            output.write(buf, 0, n);
        }
        input.close();
        return output.toByteArray();
    }
}
