package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk;

import java.nio.file.Path;

/**
 * Uploads every file under a local directory to a bucket. Keys are the paths relative to the
 * directory, joined with "/" and put after the prefix.
 */
public class AsteriaUploadDirectoryRequest {
	private final String _bucket;
	private final String _s3Prefix;
	private final Path _source;
	private final boolean _serverSideEncryption;

	private AsteriaUploadDirectoryRequest(Builder builder) {
		_bucket = builder._bucket;
		_s3Prefix = builder._s3Prefix;
		_source = builder._source;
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

	/** @return true when the objects are stored with SSE-S3 (AES256) encryption */
	public boolean serverSideEncryption() {
		return _serverSideEncryption;
	}

	public static class Builder {
		private String _bucket;
		private String _s3Prefix;
		private Path _source;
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

		public Builder serverSideEncryption(boolean serverSideEncryption) {
			_serverSideEncryption = serverSideEncryption;
			return this;
		}

		public AsteriaUploadDirectoryRequest build() {
			return new AsteriaUploadDirectoryRequest(this);
		}
	}
}
