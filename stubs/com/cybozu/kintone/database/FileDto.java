/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

/**
 * One file of a FILE field as the REST API returns it
 * ({"contentType": ..., "fileKey": ..., "name": ..., "size": "123"}).
 */
public class FileDto {
    private String contentType;
    private String fileKey;
    private String name;
    private long size;

    public FileDto() {
    }

    public FileDto(String contentType, String fileKey, String name, long size) {
        this.contentType = contentType;
        this.fileKey = fileKey;
        this.name = name;
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
