/*
 * Represents an S3 bucket, folder or object as a java.io.File so that file-oriented UI code can
 * handle it. The constructor takes parent as the bucket name and child as the key, and setters can
 * override both later. isFile and isDirectory depend only on the _isFile flag, never on the local
 * disk, so an instance counts as a directory until setFile(true) is called.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import java.io.File;

public class S3File extends File {

	private String	_bucketName;
	private String	_keyName;
	private String	_parentName;
	private String	_bucketCreateDate;
	/**
	 * Independent of _isFile: a bucket still reports isDirectory true unless setFile(true) is
	 * called.
	 */
	private boolean	_isBucket = false;
	private boolean _isFile = false;

	public S3File(String parent, String child) {
		// The File path built from parent and child serves only as a label; the overrides below
		// never consult the disk.
		super(parent, child);
		_bucketName = parent;
		_keyName = child;
	}

	public String getBucketName() {
		return _bucketName;
	}

	public void setBucketName(String bucketName) {
		_bucketName = bucketName;
	}

	public String getKeyName() {
		return _keyName;
	}

	public void setKeyName(String keyName) {
		_keyName = keyName;
	}

	public String getParentName() {
		return _parentName;
	}

	public void setParentName(String parentName) {
		_parentName = parentName;
	}

	public boolean isBucket() {
		return _isBucket;
	}

	public void setBucket(boolean isBucket) {
		_isBucket = isBucket;
	}

	@Override
	public boolean isFile() {
		return _isFile;
	}

	@Override
	public boolean isDirectory() {
		// Derived from the same flag as isFile, so exactly one of the two is true.
		return !isFile();
	}

	public void setFile(boolean isFile) {
		_isFile = isFile;
	}

	public String getBucketCreateDate() {
		return _bucketCreateDate;
	}

	public void setBucketCreateDate(String bucketCreateDate) {
		_bucketCreateDate = bucketCreateDate;
	}

}
