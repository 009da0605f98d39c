package com.pelvonia.asteria.monitor.util.json;

/**
 * Where one adapter archive can be downloaded, as answered by the update server: the URL, the file
 * name the archive is saved under ("name-version.build.asar") and its MD5 checksum.
 */
public class AdapterLinkInfo {

    public String url;
    public String fileName;
    public String md5;

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMd5() {
        return md5;
    }
}
