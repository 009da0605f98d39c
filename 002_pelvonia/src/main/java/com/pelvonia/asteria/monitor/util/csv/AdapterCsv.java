package com.pelvonia.asteria.monitor.util.csv;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.monitor.util.json.Release;
import com.pelvonia.asteria.monitor.util.releasejson.AdapterJsonInfo;
import com.pelvonia.asteria.monitor.util.releasejson.ReleaseJsonUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Adapter Csv File, which helps to save and read the CSV file and to read the
 * installed and downloaded adapters from the release json.
 * 
 * <ul>
 * <li>Sync reading, Writing
 * <li>Get installed adapters via Csv file
 * <li>Get downloaded adapters via Csv file
 * <li>Write adapter status to Csv file after downloading adapter
 * </ul>
 * 
 * @see AdapterCsvInfo Class for Entry of Csv file
 */
public class AdapterCsv {
	/**
	 * The columns are status, name, version, build, date, type and license bit, in the order of
	 * AdapterCsvInfo.toStringArray.
	 */
	private static final int CSV_ITEM_COUNT = 7;
	private static final String CSV_SEPERATOR = ",";
	private static final String ADAPTERS_STATUS_CSV = "AdaptersStatus.csv";
	private static final List<String> SYSTEM_COMPONENTS = Arrays
			.asList(new String[] { "CoreComponents", "CorePlusComponents", "StandardComponents" });
	/**
	 * Serializes access within this JVM, while the FileChannel locks cover other processes.
	 * Locking the same file twice from one JVM would throw OverlappingFileLockException.
	 */
	private static Object _fileLock = new Object();

	/**
	 * The prefix is matched case-sensitively with startsWith. "downloaded" also selects
	 * "downloaded(upload)" and the other downloaded states, and "" selects every line.
	 */
	private static List<AdapterCsvInfo> readAdapters(String prefix, boolean isNameUnique) throws IOException {
		List<AdapterCsvInfo> list = new ArrayList<>();
		// Lines without exactly seven fields are skipped. Because split drops trailing empty
		// strings, an empty last field also drops the line. A line whose status, type or license
		// bit can't be parsed throws instead.
		Stream<AdapterCsvInfo> stream = readCsvFile().stream().filter(str -> str.startsWith(prefix)) // select
																										// installed
																										// or
																										// downloaded
				.map(str -> Arrays.stream(str.split(CSV_SEPERATOR)).map(String::trim).toArray(String[]::new))
				.filter(array -> array.length == CSV_ITEM_COUNT) // check format
				.map(array -> new AdapterCsvInfo(array))
				.filter(info -> !SYSTEM_COMPONENTS.contains(info.getName())); // exclude
																				// SYSTEM_COMPONENTS

		if (isNameUnique) {
			// Keeps one row per name. Builds compare as AdapterCsvInfo.isLaterThan does, so "10" beats
			// "9", and on equal builds the later line wins. The result order follows the map, not the file.
			list = stream.collect(Collectors.toMap(AdapterCsvInfo::getName, // key : name
					info -> info, // value : info
					(info1, info2) -> info1.isLaterThan(info2.getBuild()) ? info1 : info2) // combine
																										// : if
																										// same
																										// name,
																										// choose
																										// latest
																										// build
			).values().stream().collect(Collectors.toList());
		} else {
			list = stream.collect(Collectors.toList());
		}
		return list;
	}

	/**
	 * Check of the file existence , if not exists create file
	 * 
	 * @throws IOException
	 */
	public static void createAdapterCsvIfNotExist() throws IOException {
		Path csvFile = getCsvPath();
		// The check and the creation happen under one lock, so two threads can't both create the
		// file.
		synchronized (_fileLock) {
			// if file not exists, create file
			if (!Files.exists(csvFile)) {
				// a fresh data folder has no system/updates yet
				Files.createDirectories(csvFile.getParent());
				createCsvFile(generateCsvContent());
			}
		}
	}

	/**
	 * Read csv file and get installed adapters
	 * 
	 * @return list of installed adapters
	 * @throws IOException File read error
	 */
	public static List<AdapterCsvInfo> getInstalledAdapters() throws IOException {
		return readAdapters(AdapterCsvInfo.Status.INSTALLED.toString(), true);
	}

	/**
	 * Read csv file and get downloaded adapters
	 * 
	 * @return list of downloaded adapters
	 * @throws IOException File read error
	 */
	public static List<AdapterCsvInfo> getDownloadedAdapters() throws IOException {
		return readAdapters(AdapterCsvInfo.Status.DOWNLOADED.toString(), true);
	}

	private static Path getCsvPath() {
		return Paths.get(PathManager.getSystemUpdatesPath(), ADAPTERS_STATUS_CSV);
	}

	/**
	 * Sync read of target csv file
	 * 
	 * @return content of file in list
	 * @throws IOException
	 */
	public static List<String> readCsvFile() throws IOException {
		synchronized (_fileLock) {
			Path csvFile = getCsvPath();
			try (FileChannel fc = FileChannel.open(csvFile, StandardOpenOption.READ)) {
				// Shared lock over the whole file. Opening for READ throws NoSuchFileException if
				// the file is absent.
				fc.lock(0, Long.MAX_VALUE, true);
				return Files.readAllLines(csvFile);
			}
		}
	}

	/**
	 * Write data into csv of target file
	 * 
	 * @param infos list of adapter information
	 * @throws IOException
	 */
	public static void createCsvFile(List<AdapterCsvInfo> infos) throws IOException {
		synchronized (_fileLock) {
			// With CREATE but without TRUNCATE_EXISTING, writing starts at offset 0 and any bytes
			// beyond the new content stay.
			try (FileChannel fc =
					FileChannel.open(getCsvPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
				fc.lock();
				fc.write(ByteBuffer.wrap(concatCsvInfoListToString(infos).getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	/**
	 * Append new lines to csv file
	 * 
	 * @param infos
	 * @throws IOException
	 */
	public static void appendCsvLine(List<AdapterCsvInfo> infos) throws IOException {
		synchronized (_fileLock) {
			Path csvPath = getCsvPath();
			// Nothing is appended when the file is missing; it is not created here.
			if (!Files.exists(csvPath)) {
				return;
			}
			try (FileChannel fc =
					FileChannel.open(csvPath, StandardOpenOption.APPEND, StandardOpenOption.WRITE)) {
				fc.lock();
				// The file content never ends in a line separator, so one is written before the
				// new rows.
				fc.write(ByteBuffer.wrap(System.lineSeparator().getBytes()));
				fc.write(ByteBuffer.wrap(concatCsvInfoListToString(infos).getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	/**
	 * Overwrite the file using list
	 * 
	 * @param infos
	 * @throws IOException
	 */
	public static void overwriteCsvFile(List<AdapterCsvInfo> infos) throws IOException {
		synchronized (_fileLock) {
			// Without CREATE, a missing file throws NoSuchFileException.
			try (FileChannel fc = FileChannel.open(getCsvPath(), StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE)) {
				fc.lock();
				fc.write(ByteBuffer.wrap(concatCsvInfoListToString(infos).getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	/**
	 * Convert the information list into a string.
	 * 
	 * @param list the list for convert to the string
	 * @return the string that represent each element in the list
	 */
	private static String concatCsvInfoListToString(List<AdapterCsvInfo> list) {
		// Rows are joined with no separator after the last, and an empty list gives an empty
		// string.
		return list.stream().map(csvInfo -> csvInfo.toStringArray()).map(array -> String.join(CSV_SEPERATOR, array))
				.collect(Collectors.joining(System.lineSeparator()));
	}

	/**
	 * Get the list of installed and downloaded adapters from the release json
	 * 
	 * @return the list of installed and downloaded
	 * @throws IOException
	 */
	private static List<AdapterCsvInfo> generateCsvContent() throws IOException {
		// Installed rows come first, then downloaded ones. All start at UNKNOWN_LICENSE_BIT so
		// that updateAdapterLicenseBits can fill them later.
		List<AdapterJsonInfo> installedAdapters = ReleaseJsonUtil.readReleaseJsonInstalledAdapters();
		List<AdapterJsonInfo> downloadedAdapters = ReleaseJsonUtil.readReleaseJsonDownloadedAdapters();

		Stream<AdapterCsvInfo> stream1 = installedAdapters.stream()
				.map(info -> new AdapterCsvInfo(AdapterCsvInfo.Status.INSTALLED, info.getName(), info.getVersion(),
						info.getBuild(), info.getFileDate(), info.getAdapterType().toString(), AdapterCsvInfo.UNKNOWN_LICENSE_BIT));

		Stream<AdapterCsvInfo> stream2 = downloadedAdapters.stream()
				.map(info -> new AdapterCsvInfo(AdapterCsvInfo.Status.DOWNLOADED, info.getName(), info.getVersion(),
						info.getBuild(), info.getFileDate(),
						info.getAdapterType().toString(), AdapterCsvInfo.UNKNOWN_LICENSE_BIT));

		return Stream.of(stream1, stream2).flatMap(s -> s).collect(Collectors.toList());
	}

	/**
	 * Write the download adapter list into AdaptersStatus.csv
	 * 
	 * @param list   Download Adapter List
	 * @param status status written for each adapter
	 */
	public static void updateDownloadAdapterCsv(List<Release> list,
			AdapterCsvInfo.Status status) throws IOException {
		// One timestamp is shared by all rows of this call.
		String currentTime = getTimeStringWithZone();
		List<AdapterCsvInfo> infos = list.stream().filter(release -> "adapter".equals(release.getType()))
				.map(release -> new AdapterCsvInfo(status, release.getName(), release.getVersion(),
						release.getBuild(), currentTime,
						release.getAdapterType(), AdapterCsvInfo.UNKNOWN_LICENSE_BIT))
				.collect(Collectors.toList());
		// Skips the append when no release has type "adapter".
		if (infos != null && infos.size() > 0) {
			AdapterCsv.appendCsvLine(infos);
		}
	}

	/**
	 * Current time with zone, truncated to seconds
	 * 
	 * @return format string
	 */
	private static String getTimeStringWithZone() {
		// For example, 10:15:30.789 becomes 10:15:30, and toString appends the offset and the zone
		// id in brackets.
		return ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/**
	 * Fills license bits only for rows still at UNKNOWN_LICENSE_BIT whose name is in the map, so
	 * known bits are never changed.
	 */
	public static void updateAdapterLicenseBits(Map<String, Integer> licenseBitMap) {
		// I/O failures, including a missing file, leave the file unchanged and are not reported.
		try {
			List<AdapterCsvInfo> list = AdapterCsv.readAdapters("", false);
			boolean needUpdate = false;
			for (AdapterCsvInfo info : list) {
				if (info.getLicenseBit() == AdapterCsvInfo.UNKNOWN_LICENSE_BIT
						&& licenseBitMap.containsKey(info.getName())) {
					info.setLicenseBit(licenseBitMap.get(info.getName()));
					needUpdate = true;
				}
			}
			if (needUpdate) {
				// Writes back only what readAdapters returned, so SYSTEM_COMPONENTS rows and lines
				// without seven fields leave the file.
				overwriteCsvFile(list);
			}
		} catch (IOException e) {
			// ignore
		}
	}
}
