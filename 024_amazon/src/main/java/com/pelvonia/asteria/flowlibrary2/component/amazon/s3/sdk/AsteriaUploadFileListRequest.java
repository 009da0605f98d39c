package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uploads a given list of local files to a bucket. Keys are the file paths relative to the source
 * directory, joined with "/" and put after the prefix, as in a directory upload.
 */
public class AsteriaUploadFileListRequest {
	private final String _bucket;
	private final String _s3Prefix;
	private final Path _source;
	private final List<File> _fileList;
	private final boolean _serverSideEncryption;

	private AsteriaUploadFileListRequest(Builder builder) {
		_bucket = builder._bucket;
		_s3Prefix = builder._s3Prefix;
		_source = builder._source;
		_fileList = Collections.unmodifiableList(new ArrayList<File>(builder._fileList));
		_serverSideEncryption = builder._serverSideEncryption;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String bucket() {
		return _bucket;
	}

	public String s3Prefix() {
		return _s3Prefix;
	}

	public Path source() {
		return _source;
	}

	public List<File> fileList() {
		return _fileList;
	}

	/** @return true when the objects are stored with SSE-S3 (AES256) encryption */
	public boolean serverSideEncryption() {
		return _serverSideEncryption;
	}

	public static class Builder {
		private String _bucket;
		private String _s3Prefix;
		private Path _source;
		private List<File> _fileList = new ArrayList<File>();
		private boolean _serverSideEncryption;

		public Builder bucket(String bucket) {
			_bucket = bucket;
			return this;
		}

		public Builder s3Prefix(String s3Prefix) {
			_s3Prefix = s3Prefix;
			return this;
		}

		public Builder source(Path source) {
			_source = source;
			return this;
		}

		public Builder fileList(List<File> fileList) {
			_fileList = fileList;
			return this;
		}

		public Builder serverSideEncryption(boolean serverSideEncryption) {
			_serverSideEncryption = serverSideEncryption;
			return this;
		}

		public AsteriaUploadFileListRequest build() {
			return new AsteriaUploadFileListRequest(this);
		}
	}
}
