/*
 * Builds the log viewer pages from the log API's file list, which maps each log type to the names
 * of its files. For system logs the names are turned into date strings per type, newest first, and
 * passed to the template as JSON next to a case-insensitively sorted list of types. Application
 * log data is passed through as JSON unchanged. Both actions call the API directly, turn a logout
 * signal into NotLoginException, and render with the raw data when the call fails.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.log.LogManager;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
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
	/**
	 * Shared yyyy-MM-dd formatter; strings in this form sort in date order, which parseFileList
	 * relies on when it sorts in reverse.
	 */
	private static DateTimeFormatter _formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public LogSearchController() {
		store("topMenu", TopMenu.status);
		store("firstMenu", StatusMenu.log);
	}

	//return-> value(list->type(file name)+data->file list by type)
	public void system() throws McException {
		store("secondMenu", LogStatusMenu.system);

		ApiGet apiGet = new ApiGet("/log/system/file/list");
		ApiResponse response = apiGet.execute(getRequestInfo(), getSessionId(), getLocale());
		// An expired session is raised as NotLoginException before anything is stored or rendered.
		if(response.isNecesaryLogout()) {
			throw new NotLoginException();
		}

		store("success", response.isSuccess());
		if(response.isSuccess()) {
			setLogData(response);
		} else {
			store("data", response.getData());
		}

		render("/status/log/system/index.vm");
	}

	//return-> value(list->type(file name)+data->file list by type)
	public void application() throws McException {
		store("secondMenu", LogStatusMenu.application);

		ApiGet apiGet = new ApiGet("/log/application/file/list");
		ApiResponse response = apiGet.execute(getRequestInfo(), getSessionId(), getLocale());
		if(response.isNecesaryLogout()) {
			throw new NotLoginException();
		}

		store("success", response.isSuccess());
		if(response.isSuccess()) {
			setApplicationData(response);
		} else {
			store("data", response.getData());
		}

		render("/status/log/application/index.vm");
	}

	/**
	 * Orders strings by their lowercased form, so type names sort case-insensitively.
	 */
	public class SortIgnoreCase implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o1.toLowerCase().compareTo(o2.toLowerCase());
		}
	}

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

			// The list gets one slot more than the file count because the current file can add two
			// dates.
			List<String> dateList = new ArrayList<String>(fileNameArray.size() + 1);
			for (String fileName : fileNameArray.getList()) {
				// The current file, named exactly type plus .log in any case, stands for today,
				// and also for the day it was last written if that was before today.
				if (fileName.equalsIgnoreCase(type + LOG_FILE_SUFFIX)) {
					dateList.add(LocalDateTime.now().format(_formatter));

					String realLogDate = getRealCurrentLogDate(fileName);
					if(realLogDate != null) {
						dateList.add(realLogDate);
					}
				} else {
					// A rotated file keeps its date after the suffix and one separator character:
					// for app.log.X, lastIndexOf gives 3, plus 4 plus 1 is 8, and the substring
					// from 8 is X.
					dateList.add(fileName.substring(fileName.lastIndexOf(LOG_FILE_SUFFIX) + LOG_FILE_SUFFIX.length() + 1));
				}
			}

			String[] dateArray = dateList.toArray(new String[dateList.size()]);
			// Reverse string order puts the newest date first.
			Arrays.sort(dateArray, Collections.reverseOrder());

			DataArray<String> fileDateArray = new StringArray();
			fileDateArray.add(dateArray);
			result.putDataArray(type, fileDateArray);
		}

		return result;
	}

	private String getRealCurrentLogDate(String fileName) {
		try {
			Path filePath = Paths.get(LogManager.getLogFileDirectory().getPath(), fileName);
			// A missing, non-regular or empty file contributes no extra date.
			if (Files.exists(filePath) == false || Files.isRegularFile(filePath) == false
					|| Files.size(filePath) == 0L) {
				return null;
			}

			long lastModified = Files.getLastModifiedTime(filePath).toMillis();
			long today = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

			// today is local midnight in epoch milliseconds; a file written since then is already
			// covered by the date added for today.
			if (lastModified >= today) {
				return null;
			}

			return Instant.ofEpochMilli(lastModified).atZone(ZoneId.systemDefault()).format(_formatter);
		} catch (IOException | RestException e) {
			// A read failure or a log-directory failure is printed and treated as no extra date.
			e.printStackTrace();
			return null;
		}
	}

	private void setApplicationData(ApiResponse response) {
		DataMap data = response.getData();

		List<String> typeList = new ArrayList<>(data.keySet());

		// With no types, both values are stored as empty strings instead of a JSON text.
		if(typeList.size() > 0) {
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
}
