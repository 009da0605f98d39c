package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.sdk;

import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedDirectoryUpload;
import software.amazon.awssdk.transfer.s3.model.DirectoryUpload;
import software.amazon.awssdk.transfer.s3.model.FailedFileUpload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadDirectoryRequest;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.utils.SdkAutoCloseable;

/**
 * S3TransferManager with server-side encryption for directory uploads and an upload of a chosen
 * file list. The S3 client given to the builder is not closed by close.
 */
public class AsteriaS3TransferManager implements SdkAutoCloseable {
	/** Separator of the key parts, as in the SDK's directory upload */
	private static final String DELIMITER = "/";
	/** Number of files of a file list uploaded at the same time */
	private static final int FILE_LIST_CONCURRENCY = 10;

	private final S3TransferManager _manager;

	private AsteriaS3TransferManager(S3TransferManager manager) {
		_manager = manager;
	}

	public static Builder builder() {
		return new Builder();
	}

	public FileUpload uploadFile(UploadFileRequest request) {
		return _manager.uploadFile(request);
	}

	public DirectoryUpload uploadDirectory(AsteriaUploadDirectoryRequest request) {
		UploadDirectoryRequest.Builder builder = UploadDirectoryRequest.builder()
				.bucket(request.bucket())
				.source(request.source())
				.s3Delimiter(DELIMITER);
		if (!StringUtil.isEmpty(request.s3Prefix())) {
			builder.s3Prefix(request.s3Prefix());
		}
		if (request.serverSideEncryption()) {
			builder.uploadFileRequestTransformer(b -> b.putObjectRequest(
					encrypt(b.build().putObjectRequest())));
		}
		return _manager.uploadDirectory(builder.build());
	}

	/**
	 * Uploads the files of the list, a few at a time. The returned upload completes when every
	 * file is done; failed files are listed in its failedTransfers.
	 */
	public DirectoryUpload uploadFileList(AsteriaUploadFileListRequest request) {
		List<UploadFileRequest> requests = new ArrayList<UploadFileRequest>();
		for (File file : request.fileList()) {
			PutObjectRequest put = PutObjectRequest.builder()
					.bucket(request.bucket())
					.key(getKey(request.s3Prefix(), request.source(), file))
					.build();
			if (request.serverSideEncryption()) {
				put = encrypt(put);
			}
			requests.add(UploadFileRequest.builder().source(file).putObjectRequest(put).build());
		}

		List<FailedFileUpload> failed = Collections.synchronizedList(new ArrayList<FailedFileUpload>());
		Iterator<UploadFileRequest> it = requests.iterator();
		List<CompletableFuture<Void>> workers = new ArrayList<CompletableFuture<Void>>();
		for (int i = 0; i < FILE_LIST_CONCURRENCY && i < requests.size(); i++) {
			workers.add(uploadNext(it, failed));
		}
		CompletableFuture<CompletedDirectoryUpload> future = CompletableFuture
				.allOf(workers.toArray(new CompletableFuture[workers.size()]))
				.thenApply(v -> CompletedDirectoryUpload.builder().failedTransfers(failed).build());
		return new FileListUpload(future);
	}

	/**
	 * Uploads the next file of the iterator, then the one after it when that is done, until the
	 * iterator is empty.
	 */
	private CompletableFuture<Void> uploadNext(Iterator<UploadFileRequest> it, List<FailedFileUpload> failed) {
		UploadFileRequest request;
		synchronized (it) {
			if (!it.hasNext()) {
				return CompletableFuture.completedFuture(null);
			}
			request = it.next();
		}
		CompletableFuture<?> upload;
		try {
			upload = _manager.uploadFile(request).completionFuture();
		} catch (RuntimeException e) {
			upload = new CompletableFuture<Object>();
			upload.completeExceptionally(e);
		}
		return upload.handle((result, e) -> {
			if (e != null) {
				failed.add(FailedFileUpload.builder().request(request).exception(unwrap(e)).build());
			}
			return null;
		}).thenComposeAsync(v -> uploadNext(it, failed));
	}

	private static Throwable unwrap(Throwable e) {
		while ((e instanceof CompletionException || e instanceof ExecutionException) && e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	private static PutObjectRequest encrypt(PutObjectRequest request) {
		return request.toBuilder().serverSideEncryption(ServerSideEncryption.AES256).build();
	}

	/**
	 * The path of the file relative to the source directory, its parts joined with "/", after
	 * the prefix. A file outside the source directory keeps its name only.
	 */
	private static String getKey(String prefix, Path source, File file) {
		Path path = file.toPath().toAbsolutePath().normalize();
		Path relative;
		try {
			relative = source.toAbsolutePath().normalize().relativize(path);
			if (relative.startsWith("..")) {
				relative = path.getFileName();
			}
		} catch (IllegalArgumentException e) {
			relative = path.getFileName();
		}

		StringBuilder key = new StringBuilder();
		if (!StringUtil.isEmpty(prefix)) {
			key.append(prefix);
			if (!prefix.endsWith(DELIMITER)) {
				key.append(DELIMITER);
			}
		}
		for (int i = 0; i < relative.getNameCount(); i++) {
			if (i > 0) {
				key.append(DELIMITER);
			}
			key.append(relative.getName(i).toString());
		}
		return key.toString();
	}

	@Override
	public void close() {
		_manager.close();
	}

	private static class FileListUpload implements DirectoryUpload {
		private final CompletableFuture<CompletedDirectoryUpload> _future;

		FileListUpload(CompletableFuture<CompletedDirectoryUpload> future) {
			_future = future;
		}

		@Override
		public CompletableFuture<CompletedDirectoryUpload> completionFuture() {
			return _future;
		}

		@Override
		public String toString() {
			return _future.toString();
		}
	}

	public static class Builder {
		private S3AsyncClient _s3Client;

		public Builder s3Client(S3AsyncClient s3Client) {
			_s3Client = s3Client;
			return this;
		}

		public AsteriaS3TransferManager build() {
			return new AsteriaS3TransferManager(S3TransferManager.builder().s3Client(_s3Client).build());
		}
	}
}
