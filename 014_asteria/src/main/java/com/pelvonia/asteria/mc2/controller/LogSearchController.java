/*
 * Builds the system and application log pages. Each action calls a log-listing API and throws
 * NotLoginException when the response demands logout. On success it converts the response into a
 * sorted list of log types plus a JSON string for the template; on failure it stores the raw
 * response data instead. For system logs, each file name becomes a date string, and the current
 * file is resolved against the local system log directory.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.mc.webapi.writer.Writer;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogSearchController extends ControllerBase {
	private static final String LOG_FILE_SUFFIX = ".log";
	private static DateTimeFormatter _formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public LogSearchController() {
		store("topMenu", TopMenu.status);
		store("firstMenu", StatusMenu.log);
	}

	public void system() throws McException {
		store("secondMenu", LogStatusMenu.system);
		ApiGet get = new ApiGet("/log/system/file/list");
		ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
		// The logout check comes before any page data is stored, so an expired session never
		// reaches rendering.
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}

		store("success", response.isSuccess());
		if (response.isSuccess()) {
			setLogData(response);
		} else {
			// On failure the template gets the raw DataMap rather than JSON text, so the template
			// must handle both shapes under "data".
			store("data", response.getData());
		}
		render("/status/log/system/index.vm");
	}

	public void application() throws McException {
		store("secondMenu", LogStatusMenu.application);

		ApiGet get = new ApiGet("/log/application/file/list");
		ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
		if (response.isNecesaryLogout()) {
			throw new NotLoginException();
		}
		store("success", response.isSuccess());
		if (response.isSuccess()) {
			setApplicationData(response);
		} else {
			store("data", response.getData());
		}
		render("/status/log/application/index.vm");
	}

	/**
	 * The response maps each log type to its file names; the types go to "list" case-insensitively
	 * sorted and the per-type dates go to "data" as JSON.
	 */
	private void setLogData(ApiResponse response) {
		DataMap data = response.getData();
		List<String> typeList = new ArrayList<>(data.keySet());
		Collections.sort(typeList, new SortIgnoreCase());

		DataMap dateMap = parseFileList(data);

		Writer writer = new JSONWriter();
		writer.write(dateMap);
		store("list", typeList);
		store("data", writer.toString());
	}

	private DataMap parseFileList(DataMap data) {
		DataMap result = new DataMap();
		for (String type : data.keySet()) {
			DataArray<String> fileNameArray = data.getStringArray(type);
			// One extra slot because the current log file can contribute two entries: today and
			// its real last-modified date.
			List<String> dateList = new ArrayList<>(fileNameArray.size() + 1);
			for (String fileName : fileNameArray.getList()) {
				// The file named exactly type + ".log", ignoring case, is the live file; rotated
				// files carry a suffix after ".log".
				if (fileName.equalsIgnoreCase(type + LOG_FILE_SUFFIX)) {
					dateList.add(LocalDateTime.now().format(_formatter));
					String realLogDate = getRealCurrentLogDate(fileName);
					if (realLogDate != null) {
						dateList.add(realLogDate);
					}
				} else {
					// Takes the text after ".log" and skips one separator character, e.g.
					// "app.log.1": lastIndexOf is 3, 3 + 4 + 1 = 8, giving "1".
					dateList.add(fileName.substring(fileName.lastIndexOf(LOG_FILE_SUFFIX) + LOG_FILE_SUFFIX.length() + 1));
				}
			}

			String[] dateArray = dateList.toArray(new String[dateList.size()]);
			// yyyy-MM-dd strings order lexicographically the same as chronologically, so reverse
			// order lists the newest date first.
			Arrays.sort(dateArray, Collections.reverseOrder());

			DataArray<String> fileDateArray = new StringArray();
			fileDateArray.add(dateArray);
			result.putDataArray(type, fileDateArray);
		}
		return result;
	}

	/**
	 * Returns the live file's last-modified day only when it falls before today, because the live
	 * file can still hold an earlier day's entries. It returns null if the file is missing, not a
	 * regular file, empty, modified today, or unreadable.
	 */
	private String getRealCurrentLogDate(String fileName) {
		try {
			Path filePath = Paths.get(PathManager.getSystemLogPath(), fileName);

			if (Files.exists(filePath) && Files.isRegularFile(filePath) && Files.size(filePath) != 0) {
				long lastModified = Files.getLastModifiedTime(filePath).toMillis();

				// Local midnight at the start of today, in epoch milliseconds, using the system
				// default zone.
				long today = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

				if (lastModified >= today) {
					return null;
				}

				return Instant.ofEpochMilli(lastModified).atZone(ZoneId.systemDefault()).format(_formatter);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Application data is passed to the template as JSON unchanged. With no types, both keys are
	 * set to empty strings so the template still finds defined values.
	 */
	private void setApplicationData(ApiResponse response) {
		DataMap data = response.getData();

		List<String> typeList = new ArrayList<>(data.keySet());
		if (typeList.size() > 0) {
			Collections.sort(typeList, new SortIgnoreCase());

			Writer writer = new JSONWriter();
			writer.write(data);
			store("list", typeList);
			store("data", writer.toString());
		} else {
			store("list", "");
			store("data", "");
		}
	}

	/**
	 * Orders by lowercased text, so "Error" and "error" compare equal and "b" sorts before "C".
	 */
	public class SortIgnoreCase implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o1.toLowerCase().compareTo(o2.toLowerCase());
		}
	}

}
