/*
 * Downloads archive files into a store directory, checks their MD5, and later places them in a
 * version/build/name tree under the system archives path. downloadAndSave streams a GET response
 * into saveAsar, which writes the file, rereads it to compute the digest and deletes it on a
 * mismatch. expandAsars reads updates/release.json from each .asar or .zip in the archives
 * directory. It unzips .asar files into their target directory, moves .zip files there whole, and
 * returns the parsed releases. deleteAsars removes the archive files left at the top level. Path
 * checks reject names or entries that would resolve outside their target directory.
 */
package com.pelvonia.asteria.monitor.net;

import com.google.gson.Gson;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpClientStream;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponseStream;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.monitor.util.json.AdapterLinkInfo;
import com.pelvonia.asteria.monitor.util.json.Release;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class AsarUtil {
	
	private static final String 			ALGORITHM		= "MD5";
	private static final String 			ASAR_SUFFIX		= ".asar";
	private static final String 			DATA_DIR_ZIP_SUFFIX	= ".zip";
	private static final Gson _gson = new Gson();
	
	/**
	 * Synchronized on the class so two saves cannot interleave their writes and digest checks.
	 */
	public static synchronized void saveAsar(Path storeDir, String fileName, String md5, InputStream stream) throws IOException {

		try {
			Path baseDir = storeDir.toAbsolutePath().normalize();
			Path asarFile = baseDir.resolve(fileName).normalize();
			// Normalizing first turns a name like "../x" into a path outside baseDir, which is
			// rejected. An empty name resolves to baseDir itself and is rejected too.
			if (!asarFile.startsWith(baseDir) || asarFile.equals(baseDir)) {
				throw new IOException("Invalid file name [" + fileName + "]");
			}
			// Overwrites any earlier copy. The stream is read to its end but not closed, so the
			// caller still owns it.
			Files.copy(stream, asarFile, StandardCopyOption.REPLACE_EXISTING);

			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			try (DigestInputStream dis = new DigestInputStream(Files.newInputStream(asarFile), messageDigest))
			{
				byte[] bytes = new byte[8192];
				
				// read through the file so the digest is computed
				while (dis.read(bytes) != -1);

				byte[] md5Digest = messageDigest.digest();
	            // Signum 1 keeps the value positive, and %032x pads with leading zeros. A digest
	            // starting with byte 0x0a therefore still gives 32 lowercase hex characters. The
	            // comparison is case-sensitive, so md5 must be lowercase.
	            BigInteger bigInt = new BigInteger(1, md5Digest);
	            String md5String = String.format("%032x", bigInt);
	            
	            if(!md5String.equals(md5)) {
					Files.delete(asarFile);
					throw new IOException("Failed check of a digest md5 [" + md5 + "]", null);
	            }
			}
		}
		catch (NoSuchAlgorithmException e) {
		}
		catch (IOException e) {
			// Every IOException, including the digest mismatch above, is rewrapped with this
			// message, and the original is kept as the cause.
			throw new IOException("Failed save a file of asar.", e);
		}
	}
	
	public static String	downloadAndSave(AdapterLinkInfo info, Path storeDir) throws IOException, HttpClientException {

		// Fixed to HTTP/1.1, so the Connection: close header below is always added.
		HttpVersion httpVersion = HttpVersion.HTTP_11;
		
		HttpRequest request;
		try {
			request = new HttpRequest(HttpMethod.GET, new URI(info.getUrl()).toURL());
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		
		if(httpVersion == HttpVersion.HTTP_11) {
			request.getHeaders().addHeader(new HttpHeader("Connection", "close"));
		}
		
		request.setHttpVersion(httpVersion);
		request.setFollowsRedirects(true);
		request.setApacheRetryCount(0);
		HttpClientStream client = HttpClientFactory.createHttpClientStream(true, false);

		try {
			HttpResponseStream stream = (HttpResponseStream)client.execute(request);
			InputStream bodyStream = stream.getBodyAsStream();
			if(bodyStream == null) {
				// A null body stream is treated as a failed request, and the response's recorded
				// exception is thrown in its place.
				throw stream.getLastException();
			}
			
			// The saved file must match the md5 from the link info, or saveAsar deletes it and
			// throws.
			saveAsar(storeDir, info.getFileName(), info.getMd5(), bodyStream);
			
			return info.getFileName();
		}
		finally {
			// Released in finally, so the client is freed after success, a thrown request failure
			// or a saveAsar error.
			client.release();
		}
	}

	public static List<Release> expandAsars() throws Exception {
		
		File archiveDir = new File(PathManager.getSystemArchivesPath());

		File[] archiveFiles = archiveDir.listFiles(getAsarFilter());	
		List<Release> asarList = new ArrayList<Release>();

		if(archiveFiles != null) {
			// These values replace the release's own version and build for third-party adapters.
			String serverVersion = ProductInfo.getVersion(1);
			String serverBuildNo = ProductInfo.getVersion(2);

			for (File archiveFile : archiveFiles) {
				String archiveFileName = archiveFile.getName();
				String asarDirName = "";
				String asarVersion = "";
				String asarBuildNo = "";
					
				Release releaseJson = null;

				try {
					releaseJson = getReleaseJsonFromAsar(archiveFile);
					asarDirName = releaseJson.name;

					// Third-party adapters are filed under the running server's version and build.
					// For example, a release of type adapter and adapter type third-party lands in
					// archives/serverVersion/serverBuild/name.
					if(releaseJson.getType().equalsIgnoreCase("adapter")
							&& releaseJson.getAdapterType().equalsIgnoreCase("third-party")) {
						asarVersion = serverVersion;
						asarBuildNo = serverBuildNo;
					}
					else {
						asarVersion = releaseJson.version;
						asarBuildNo = releaseJson.build;
					}
				} 
				catch (Exception e) {
					throw e;
				}

				// A missing or empty name, version or build stops the whole run. Archives already
				// handled stay expanded, and later ones are left untouched.
				if (asarDirName == null || asarDirName.length() == 0
						|| asarVersion == null || asarVersion.length() == 0
						|| asarBuildNo == null || asarBuildNo.length() == 0) {
					throw new Exception("ASAR file is invalid. " + archiveFileName);
				}

				File versionDir = new File(archiveDir, asarVersion);
				File buildNoDir = new File(versionDir, asarBuildNo);
				File asarDir = new File(buildNoDir, asarDirName);
				// Canonical checks stop values such as ".." or names containing separators from
				// placing the tree outside the archives directory or collapsing a level.
				if (!isInside(archiveDir, versionDir) || !isInside(versionDir, buildNoDir)
						|| !isInside(buildNoDir, asarDir)) {
					throw new Exception("ASAR file is invalid. " + archiveFileName);
				}
					
				// An existing directory for the same version, build and name is removed first, so
				// no files from an older copy survive.
				if (asarDir.exists()) {
					if(!FileUtil.deleteRecursive(asarDir)) {
						throw new Exception("Faild delete a old ASAR dir. " + asarDir.getPath());
					}
				}
				asarDir.mkdirs();
	
				// Because .zip files are moved out of the archives directory, deleteAsars no
				// longer sees them at the top level.
				if (archiveFileName.endsWith(ASAR_SUFFIX)) {
					try {
						unzip(archiveFile, asarDir);
					} 
					catch (IOException e) {
						throw new Exception("ASAR file is invalid. " + archiveFileName, e);
					}
				} else {
					try {
						Files.move(archiveFile.toPath(), asarDir.toPath().resolve(archiveFileName), StandardCopyOption.REPLACE_EXISTING);
					}
					catch (IOException e) {
						throw new Exception("Failed to move DATA_DIR zip file. " + archiveFileName, e);
					}
				}

				if (releaseJson != null) {
					asarList.add(releaseJson);
				}
			}
		}
		return asarList;
	}
	
	/**
	 * Only top-level .asar and .zip files are removed. The delete result is not checked, so a file
	 * that cannot be removed simply stays.
	 */
	public static void deleteAsars() {

		File archiveDir = new File(PathManager.getSystemArchivesPath());
		File[] archiveFiles = archiveDir.listFiles(getAsarFilter());
		
		if(archiveFiles != null) {
			for (File archiveFile : archiveFiles) {
				archiveFile.delete();
			}
		}
	}
	
	private static boolean isInside(File parent, File child) throws IOException {
		// The added separator makes a sibling prefix fail: /a/ar is not inside /a/arch, and no
		// directory counts as inside itself.
		return child.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator);
	}

	private static FilenameFilter getAsarFilter() {
		
		FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir,String name) {
				// Both suffixes are accepted here; expandAsars tells them apart again by suffix.
				return (name.endsWith(ASAR_SUFFIX) || name.endsWith(DATA_DIR_ZIP_SUFFIX));
			}
		};
		
		return filter;
	}
	
	private static void unzip(File zipFile, File expandDir) throws ZipException, IOException {
		
		try(ZipFile inZipFile = new ZipFile(zipFile)){
			
		    // The trailing separator makes an entry such as "../dirX/f" fail the prefix test even
		    // when dirX starts with this directory's name.
		    String expandDirPath = expandDir.getCanonicalPath() + File.separator;
		    ZipEntry zipEntry;
		    Enumeration<? extends ZipEntry> enumZip = inZipFile.entries();
		    while(enumZip.hasMoreElements()) {
		        zipEntry = enumZip.nextElement();
		 
		        File oFile = new File(expandDir, zipEntry.getName());
		        // reject entries that would be written outside the expand directory
		        if (!oFile.getCanonicalPath().startsWith(expandDirPath)) {
		            throw new IOException("Invalid zip entry. " + zipEntry.getName());
		        }
		 
		        // A directory entry only creates its directory; the files inside come as separate
		        // entries.
		        if (zipEntry.isDirectory()){
		            oFile.mkdir();
		            continue;
		        }
		        else {
		        	// Parents are created for file entries as well, since an archive need not list
		        	// directory entries before their files.
		        	if(!oFile.getParentFile().exists()) {
		        		oFile.getParentFile().mkdirs();
		        	}
		        }
		 
		        try(BufferedInputStream in = new BufferedInputStream(inZipFile.getInputStream(zipEntry));
		            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(oFile));){
		 
		            byte[] buffer = new byte[1024];
		            int readSize = 0;
		 
		            while((readSize = in.read(buffer)) != -1) out.write(buffer, 0, readSize);
		        }
		    }
		}
	}

	private static Release getReleaseJsonFromAsar(File zipFile) throws ZipException, IOException {

		Release release;

		try(ZipFile inZipFile = new ZipFile(zipFile)){

			// Release metadata is read from this fixed entry path. Its name, type, version and
			// build decide where expandAsars places the archive.
			ZipEntry zipEntry = inZipFile.getEntry("updates/release.json");
			try(BufferedReader br =  new BufferedReader(new InputStreamReader(inZipFile.getInputStream(zipEntry), "utf-8"))) {
				release = _gson.fromJson(br, Release.class);
			}
		}
		return release;
	}
}
