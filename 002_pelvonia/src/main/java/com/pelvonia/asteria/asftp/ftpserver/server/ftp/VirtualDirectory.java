package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The file view of one user: virtual paths start at "/" which is the physical root directory.
 * Paths are normalized, so ".." never leaves the root.
 */
public class VirtualDirectory {

    private static final String NEWLINE = "\r\n";

    private String mstRoot = new File(".").getAbsolutePath();
    private String mstCurrDir = "/";
    private boolean mbWritePerm = false;

    public VirtualDirectory() {
    }

    /**
     * Sets the physical root and moves to "/".
     */
    public void setRootDirectory(String root) throws IOException {
        mstRoot = new File(root).getCanonicalPath();
        mstCurrDir = "/";
    }

    public String getRootDirectory() {
        return mstRoot;
    }

    public void setWritePermission(boolean perm) {
        mbWritePerm = perm;
    }

    public boolean getWritePermission() {
        return mbWritePerm;
    }

    public String getCurrentDirectory() {
        return mstCurrDir;
    }

    /**
     * Absolute virtual path of the given name, relative names taken from the current directory.
     * For example "../b" in "/a/c" gives "/a/b"; ".." at "/" stays "/".
     */
    public String getAbsoluteName(String name) {
        if (name == null || name.trim().length() == 0) {
            return mstCurrDir;
        }
        name = name.replace('\\', '/');
        String path = name.startsWith("/") ? name : mstCurrDir + "/" + name;
        ArrayList<String> parts = new ArrayList<String>();
        for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens();) {
            String tok = st.nextToken();
            if (tok.equals(".")) {
                continue;
            }
            if (tok.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
                continue;
            }
            parts.add(tok);
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append('/').append(p);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * Physical file of the given virtual name.
     */
    public File getPhysicalFile(String name) {
        String abs = getAbsoluteName(name);
        return abs.equals("/") ? new File(mstRoot) : new File(mstRoot, abs.substring(1).replace('/', File.separatorChar));
    }

    public String getPhysicalName(String name) {
        return getPhysicalFile(name).getAbsolutePath();
    }

    /**
     * Virtual path of a physical file under the root, or null when it lies outside.
     */
    public String getVirtualName(File file) {
        String path = file.getAbsolutePath();
        if (!path.startsWith(mstRoot) || (path.length() > mstRoot.length() && !mstRoot.endsWith(File.separator)
                && path.charAt(mstRoot.length()) != File.separatorChar)) {
            return null;
        }
        String rest = path.substring(mstRoot.length()).replace(File.separatorChar, '/');
        return rest.length() == 0 ? "/" : (rest.startsWith("/") ? rest : "/" + rest);
    }

    /**
     * Moves to the given directory; false when it does not exist.
     */
    public boolean changeDirectory(String dir) {
        String abs = getAbsoluteName(dir);
        if (!getPhysicalFile(abs).isDirectory()) {
            return false;
        }
        mstCurrDir = abs;
        return true;
    }

    public boolean hasReadPermission(String name) {
        return getPhysicalFile(name).canRead();
    }

    /**
     * Writing needs the user's write permission; the root itself is never changed.
     */
    public boolean hasWritePermission(String name) {
        return mbWritePerm && !getAbsoluteName(name).equals("/");
    }

    /**
     * Writes a long listing ("ls -l" form) of a directory, or one line for a file. Returns false
     * when the name does not exist.
     */
    public boolean printList(String name, Writer out) throws IOException {
        File file = getPhysicalFile(name);
        if (!file.exists()) {
            return false;
        }
        File[] files = file.isDirectory() ? file.listFiles() : new File[] { file };
        if (files == null) {
            return true;
        }
        Arrays.sort(files);
        for (File f : files) {
            out.write(listLine(f));
            out.write(NEWLINE);
        }
        return true;
    }

    /**
     * Writes the names of a directory's entries, one a line. Returns false when the name does
     * not exist.
     */
    public boolean printNList(String name, Writer out) throws IOException {
        File file = getPhysicalFile(name);
        if (!file.exists()) {
            return false;
        }
        File[] files = file.isDirectory() ? file.listFiles() : new File[] { file };
        if (files == null) {
            return true;
        }
        Arrays.sort(files);
        for (File f : files) {
            out.write(f.getName());
            out.write(NEWLINE);
        }
        return true;
    }

    private String listLine(File f) {
        StringBuilder sb = new StringBuilder(80);
        sb.append(f.isDirectory() ? 'd' : '-');
        sb.append(f.canRead() ? 'r' : '-');
        sb.append(f.canWrite() && mbWritePerm ? 'w' : '-');
        sb.append(f.isDirectory() ? 'x' : '-');
        sb.append("------");
        sb.append("   1 ftp      ftp ");
        String size = String.valueOf(f.isDirectory() ? 0 : f.length());
        for (int i = size.length(); i < 12; i++) {
            sb.append(' ');
        }
        sb.append(size).append(' ');
        sb.append(formatDate(f.lastModified())).append(' ');
        sb.append(f.getName());
        return sb.toString();
    }

    /**
     * "MMM dd HH:mm" within the last six months, "MMM dd  yyyy" otherwise.
     */
    private static String formatDate(long time) {
        long now = System.currentTimeMillis();
        String pattern = Math.abs(now - time) < 180L * 24 * 60 * 60 * 1000 ? "MMM dd HH:mm" : "MMM dd  yyyy";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }
}
