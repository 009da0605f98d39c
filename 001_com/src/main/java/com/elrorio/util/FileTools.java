/*
 * Static helpers for the local file system: creating, copying, renaming and deleting files and
 * directory trees, listing and counting entries, summing sizes, comparing contents byte by byte,
 * reading the last lines of a file and building relative paths. The recursive java.io methods walk
 * trees through File.listFiles and treat a null listing as a non-directory or unreadable entry.
 * Other methods use java.nio DirectoryStream and Files.walkFileTree. The Safe methods swallow
 * every exception, while deleteFile, setLastModified, createDirectory and renameFile turn a false
 * result from the File API into an IOException. The class has no mutable state and cannot be
 * instantiated.
 */
package com.elrorio.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class FileTools {

    /**
     * Ready-made filters that can be passed to File.listFiles; each FileFilter has a
     * FilenameFilter twin that rebuilds the File from the parent directory and the name before
     * testing it.
     */
    public static final FileFilter FILE_FILTER = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    };

    public static final FilenameFilter FILE_NAME_FILTER = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isFile();
        }
    };

    public static final FileFilter DIRECTORY_FILTER = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    public static final FilenameFilter DIRECTORY_NAME_FILTER = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isDirectory();
        }
    };

    /**
     * Accepts every entry, for use with countDirectoryEntries or Files.newDirectoryStream when no
     * filtering is wanted.
     */
    public static final DirectoryStream.Filter<Path> ACCEPT_ALL_FILTER = new DirectoryStream.Filter<Path>() {

        @Override
        public boolean accept(Path entry) {
            return true;
        }
    };

    /**
     * Any failure while resolving the canonical path, such as an IOException, is rethrown
     * unchecked as an IllegalArgumentException.
     */
    public static File canonical(File target) {
        try {
            return target.getCanonicalFile();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static File createDirectory(String path) throws IOException {
        return createDirectory(new File(path));
    }

    /**
     * An existing directory is returned unchanged; if the path names an existing regular file,
     * isDirectory is false and mkdirs also fails, so an IOException is thrown.
     */
    public static File createDirectory(File path) throws IOException {
        if (path.isDirectory()) {
            return path;
        }

        boolean created = path.mkdirs();
        if (!created) {
            throw new IOException(String.format("Error creating directory: %s.", path));
        }

        return path;
    }

    /**
     * Returns only the result of deleting the victim itself, so a failed child deletion shows up
     * only as a false result for the parent. Without recursive, a non-empty directory stays in
     * place and false is returned.
     */
    public static boolean delete(File victim, boolean recursive) {
        Parameters.assertNotNull(victim);

        if (victim.isDirectory()) {
            File[] files = victim.listFiles();
            if (files != null && files.length > 0 && recursive) {
                for (File file : files) {
                    delete(file, true);
                }
            }
        }

        return victim.delete();
    }

    /**
     * A missing file is a no-op rather than an error.
     */
    public static void deleteFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        boolean deleted = file.delete();
        if (!deleted) {
            throw new IOException(String.format("Error deleting file '%s'.", file));
        }
    }

    public static void deleteFileSafe(File file) {
        deleteFileSafe(file.toPath());
    }

    public static void deleteFileSafe(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The regexp must match the whole file name, as String.matches requires: ".*\\.tmp" deletes
     * "a.tmp" but not "a.tmp.bak". Only files are visited, so directories are kept. Any error ends
     * the walk silently and keeps the deletions already made.
     */
    public static void deleteFilesSafe(
        Path directory,
        final String regexp
    ) {
        try {
            Files.walkFileTree(
                directory,
                new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(
                        Path file,
                        BasicFileAttributes attrs
                    ) throws IOException {
                        if (file.getFileName().toString().matches(regexp)) {
                            deleteFileSafe(file);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                }
            );
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void setLastModified(
        File file,
        long time
    ) throws IOException {
        boolean success = file.setLastModified(time);
        if (!success) {
            throw new IOException("Error setting file last modified date.");
        }
    }

    public static void setLastModifiedSafe(
        File file,
        long time
    ) {
        try {
            setLastModified(file, time);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Counts only the direct children accepted by the filter, without descending. A missing path
     * or a regular file gives 0 instead of an exception.
     */
    public static int countDirectoryEntries(
        Path path,
        DirectoryStream.Filter<? super Path> filter
    ) throws IOException {
        if (!Files.isDirectory(path)) {
            return 0;
        }

        int count = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, filter)) {
            for (@SuppressWarnings("unused") Path ignored : stream) {
                count++;
            }
        }

        return count;
    }

    public static void copyDirectory(
        File source,
        File destination
    ) throws IOException {
        // The destination is created first, so an empty source still yields an empty destination
        // directory.
        createDirectory(destination);

        File[] entries = source.listFiles();
        if (entries == null) {
            throw new IOException("Error reading directory contents.");
        }

        for (File entry : entries) {

            File destinationEntry = new File(destination, entry.getName());

            // Entries that are neither files nor directories are skipped.
            if (entry.isFile()) {
                IOTools.copy(entry, destinationEntry);
            } else if (entry.isDirectory()) {
                copyDirectory(entry, destinationEntry);
            }
        }
    }

    public static void renameFile(
        File source,
        File destination
    ) throws IOException {
        boolean renamed = source.renameTo(destination);
        if (!renamed) {
            throw new IOException(
                String.format(
                    "Error renaming file '%s' to '%s'.",
                    source,
                    destination
                )
            );
        }
    }

    /**
     * Searches below the directory for entries whose name equals the given one exactly and deletes
     * each match recursively. A matching directory is removed without being searched further. The
     * starting directory's own name is never compared.
     */
    public static void delete(String name, File directory) {
        File[] files = directory.listFiles();

        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            if (file.getName().equals(name)) {
                delete(file, true);
            } else if (file.isDirectory()) {
                delete(name, file);
            }
        }
    }

    /**
     * Removes the contents but keeps the directory itself; individual failures are ignored.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();

        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            delete(file, true);
        }
    }

    public static byte[] getTail(
        String file,
        int lines,
        byte[] sep
    ) throws IOException {
        RandomAccessFile reader = new RandomAccessFile(file, "r");
        try {
            Buffer buf = new Buffer(lines * 70);
            // Bytes are collected from the end of the file, so a multi-byte separator shows up
            // reversed in the buffer and the reversed form is what endsWith must look for.
            byte[] inversedSep = new StringBuffer(new String(sep, Charset.defaultCharset()))
                .reverse()
                .toString()
                .getBytes(Charset.defaultCharset());
            long filePos = reader.length() - 1;
            // Capped at the file length so that a file shorter than the separator is read without
            // error; an empty file reads nothing here and returns no bytes.
            byte[] last = new byte[(int) Math.min(sep.length, reader.length())];
            reader.seek(reader.length() - last.length);
            reader.readFully(last);
            if (!Arrays.equals(last, sep)) {
                lines--;
            }
            // Runs lines + 1 passes when the file ends with the separator, the first one taking
            // that separator, and lines passes otherwise. Reading stops early at the start of the
            // file.
            for (; lines >= 0 && filePos >= 0; lines--) {
                do {
                    reader.seek(filePos);
                    int ch = reader.read();
                    buf.append((byte) ch);
                    filePos--;
                } while (!buf.endsWith(inversedSep) && filePos >= 0);
            }
            buf.reverse();
            // The last pass stops just after reading the separator before the first wanted line,
            // which is removed here; when reading reached the start of the file there is no such
            // separator.
            if (buf.startsWith(sep)) {
                buf.delete(0, sep.length);
            }
            return buf.toByteArray();
        } finally {
            IOTools.close(reader);
        }
    }

    /**
     * For a path that cannot be listed, such as a regular file, its own length is returned.
     * Otherwise the lengths of the direct files are summed, and subdirectories add to the total
     * only when recursive is true.
     */
    public static long getLength(
        File file,
        boolean recursive
    ) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }

        long total = 0;
        for (int i = 0; i < files.length; i++) {
            File candidate = files[i];
            if (candidate.isFile()) {
                total += candidate.length();
            } else if (recursive) {
                total += getLength(candidate, recursive);
            }
        }

        return total;
    }

    /**
     * Returns -1 when both files hold the same bytes; otherwise returns the count of leading bytes
     * that match, which is the offset of the first difference. "abc" against "abd" gives 2, "ab"
     * against "abc" gives 2, and a directory on either side gives 0.
     */
    public static long compareFiles(
        File fileA,
        File fileB
    ) throws IOException {
        if (fileA.isDirectory() || fileB.isDirectory()) {
            return 0;
        }

        try (InputStream inA = Files.newInputStream(fileA.toPath())) {
            try (InputStream inB = Files.newInputStream(fileB.toPath())) {
                BufferedInputStream inOne = new BufferedInputStream(inA);
                BufferedInputStream inTwo = new BufferedInputStream(inB);

                long pos = 0;
                while (true) {
                    int readOne = inOne.read();
                    int readTwo = inTwo.read();
                    if (!((readOne != -1) && (readTwo != -1) && (readOne == readTwo))) {
                        break;
                    }
                    pos++;
                }

                return pos == fileA.length() && pos == fileB.length() ?
                    -1 : pos;
            }
        }
    }

    /**
     * Returns the last component of a path string after trimming, removing surrounding quotes and
     * dropping one trailing separator: "\"C:\\dir\\sub\\\"" gives "sub". A lone "/" or "\" is
     * returned as is. When both kinds of separator appear, the text after the last '/' is
     * returned.
     */
    public static String getDirectoryName(String path) {
        path = path.trim();
        if (path.startsWith("\"")) {
            path = path.substring(1, path.lastIndexOf("\""));
        }

        if (path.equals("/") || path.equals("\\")) {
            return path;
        }

        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.indexOf("/") != -1) {
            return path.substring(path.lastIndexOf("/") + 1);
        }

        if (path.indexOf("\\") != -1) {
            return path.substring(path.lastIndexOf("\\") + 1);
        }

        return path;
    }

    /**
     * Collects the absolute paths of empty directories below dir, not including dir itself. A
     * non-empty directory is searched recursively instead of being added.
     */
    public static Vector getEmptyDirList(File dir) {
        Vector vector = new Vector();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                File entry = entries[i];

                if (entry.isDirectory()) {
                    File[] children = entry.listFiles();

                    if (children != null && children.length == 0) {
                        String path = entry.getAbsolutePath();
                        vector.add(path);
                    } else {
                        vector.addAll(getEmptyDirList(entry));
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Returns the absolute path strings of every non-directory entry in the tree; a path that
     * cannot be listed yields an empty Vector.
     */
    public static Vector listFiles(File dir) {
        Vector ret = new Vector();
        File[] entries = dir.listFiles();

        if (entries == null) {
            return ret;
        }

        for (int i = 0; i < entries.length; i++) {
            File entry = entries[i];

            if (entry.isDirectory()) {
                ret.addAll(listFiles(entry));
            } else {
                ret.add(entry.getAbsolutePath());
            }
        }
        return ret;
    }

    /**
     * Directories are descended into rather than passed to the filter. When a directory cannot be
     * listed, the path itself is tested, so a plain file given as dir comes back in the list if
     * the filter accepts it.
     */
    public static List listFiles(
        File dir,
        FileFilter filter
    ) {
        List ret = new LinkedList();
        File[] entries = dir.listFiles();

        if (entries == null) {
            if (filter.accept(dir)) {
                ret.add(dir);
            }
            return ret;
        }

        for (int i = 0; i < entries.length; i++) {
            File entry = entries[i];

            if (entry.isDirectory()) {
                ret.addAll(listFiles(entry, filter));
            } else {
                if (filter.accept(entry)) {
                    ret.add(entry);
                }
            }
        }
        return ret;
    }

    /**
     * Entries come in directory-stream order, and when recursive is true each directory is
     * followed at once by its whole subtree. A path that is not a directory makes
     * newDirectoryStream throw.
     */
    public static List<Path> contentOf(Path directory, boolean recursive) throws Exception {
        List<Path> paths = new LinkedList<Path>();
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            for (Path path : directoryStream) {
                paths.add(path);
                if (recursive && Files.isDirectory(path)) {
                    List<Path> subPaths = contentOf(path, true);
                    paths.addAll(subPaths);
                }
            }
        }
        return paths;
    }

    /**
     * Both paths are canonicalized, the shared leading folders are removed, and the rest of
     * filePath is joined with '/'. When isFile is true, the file's own name is left out. Leftover
     * folders of the home path add nothing, so no ".." steps are produced.
     */
    public static String getRelativePath(
        File homeDirectory,
        File filePath,
        boolean isFile
    ) throws IOException {
        List homelist = getPathList(homeDirectory);
        List filelist = getPathList(filePath);

        return matchPathLists(homelist, filelist, isFile);
    }

    public static String getRelativePath(
        File homeDirectory,
        File filePath
    ) throws IOException {
        return getRelativePath(homeDirectory, filePath, true);
    }

    public static String normalizeFilename(
        String filename,
        char substitute
    ) {
        // Each of / \ < > : " | ? * is replaced by the substitute: "a/b:c" with '_' becomes
        // "a_b_c".
        return filename.replaceAll("[/\\\\<>:\"|?*]", Character.toString(substitute));
    }

    /**
     * When the os.name property starts with "MAC" in any case, the directories under /Volumes are
     * used; an empty /Volumes listing yields an empty array, and only a null listing falls back to
     * File.listRoots.
     */
    public static File[] roots() {
        String os = System.getProperty("os.name");
        return os != null && os.toUpperCase().startsWith("MAC") ?
            macRoots() :
            File.listRoots();
    }

    private static File[] macRoots() {
        File[] roots = new File("/Volumes").listFiles(DIRECTORY_FILTER);
        return roots != null ? roots : File.listRoots();
    }

    /**
     * Names are stored leaf first and end with the filesystem root, whose name is empty, so
     * matchPathLists walks both lists from their last element.
     */
    private static List getPathList(File file) throws IOException {
        List list = new LinkedList();
        File parent = file.getCanonicalFile();

        while (parent != null) {
            list.add(parent.getName());
            parent = parent.getParentFile();
        }

        return list;
    }

    private static String matchPathLists(
        List homeList,
        List filePathList,
        boolean isFile
    ) {
        StringBuilder path = new StringBuilder();
        int i = homeList.size() - 1;
        int j = filePathList.size() - 1;

        // Steps back from the roots while the names agree; afterwards j indexes the first folder
        // of the file path that is not shared. For home /a/b and file /a/b/c/d.txt, the lists [b,
        // a, ""] and [d.txt, c, b, a, ""] leave j at 1, which gives "c" for a file and "c/d.txt"
        // otherwise.
        for (; (i >= 0) && (j >= 0) && homeList.get(i).equals(filePathList.get(j)); i--, j--) {
            ;
        }
        /*
         * first eliminate common root
         */

        int top = (isFile) ? 1 : 0;

        for (; j >= top; j--) {
            path.append(filePathList.get(j));
            // add separator '/', between
            // folder names
            if (j > top) {
                path.append('/');
            }
        }

        // return "relative" path
        return path.toString();
    }

    private FileTools() {
    }
}
