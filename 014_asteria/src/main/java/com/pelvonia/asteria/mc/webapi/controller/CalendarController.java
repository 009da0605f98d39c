/*
 * REST endpoints for managing named holiday calendars stored by the scheduler service through
 * SchedulerClient. The class is restricted to ADMINISTRATOR, and list, show and export carry extra
 * method-level role annotations. Each endpoint first checks that the Scheduler service is running.
 * Holiday dates move in one shape: a map from a year string to an array of date strings. show and
 * export write that shape, and create, update and import read it through updateByHolidayList.
 * Writes call notifyChange after the calendar is stored. Export writes a JSON file and zips it
 * into calendar.zip in the download directory, and import unzips an upload and reads the JSON
 * back.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.jobscheduler.SchedulerClient;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.reader.JsonReader;
import com.pelvonia.asteria.mc.webapi.reader.Reader;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.FileContents;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.writer.JSONWriter;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.LocalDate;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Calendar Resource Controller
 */
@McApiRoleClass(roles=McAccessRole.ADMINISTRATOR)
public class CalendarController extends ControllerBase {

	/**
	 * A fixed name, so every export writes to the same path. Both zip and getZipFile resolve it
	 * against the download directory.
	 */
	private static final String ZIP_FILE = "calendar.zip";

	public CalendarController() {
	}


	//////////////////////////////////////////////////////////////////////
	// API
	//////////////////////////////////////////////////////////////////////

	@Api(url = "/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void list() throws RestException {

	    logInfo(1201, false);
	    
		try {
            checkServiceRunning("Scheduler");
            
			SchedulerClient client = new SchedulerClient();
			String[] calendars = client.getHolidayList();
			
			// Sorting by natural String order gives the caller an alphabetical list that does not
			// depend on the scheduler's order.
			Arrays.sort(calendars);
			
			DataArray<String> calendarArray = new StringArray();
			for (String name : calendars) {
				calendarArray.add(name);
			}
			DataMap data = new DataMap();
			data.putDataArray("calendar", calendarArray);

			getContext().setResponseContents(new SuccessResponse(data));
			
		} catch (ASOAPException | ASOAPFaultException e) {
			// SOAP failures are mapped to a REST error by the base class. An
			// IllegalStateException, which can come from creating the client, becomes 5104.
			throwCommonException(e);
		} catch (IllegalStateException e) {
            throw new RestException(5104, e);
        }

        logInfo(1202, false);
	}
	
	@Api(url = "/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void show() throws RestException {
		String name = getParameter("name", true);
		Integer year = getParameterAsInt("year");
		
        logInfo(1203, name, true);
        
		try {
            // 전체 년도 조회
		    boolean isGetAllYears = year == 0;
		    
            checkServiceRunning("Scheduler");
            
			SchedulerClient client = new SchedulerClient();

			// An unknown name is rejected with 4004 before the calendar is fetched.
			if (!client.existHoliday(name)) {
				throw new RestException(4004);
			}
			
			Holiday holidayInfo = client.getHoliday(name);
			LocalDate[] holidays = holidayInfo.getSpecificHolidays();

			DataArray<String> holidayArray = null;
			DataMap info = new DataMap();
			
			// With year 2025, only dates in 2025 are kept. With year 0, every date is grouped by
			// its year, for example {"2024":[...],"2025":[...]}.
			for (LocalDate date : holidays) {
			    // 특정 년도만 조회 설정시
			    if (isGetAllYears || date.getYear() == year) {
	                String yearString = String.valueOf(date.getYear());
	                // The first date of a year creates that year's array and stores it in info.
	                // Later dates of the same year are found again here and appended, in the order
	                // getSpecificHolidays returns them.
	                holidayArray = info.getStringArray(yearString);
	                if (holidayArray == null) {
	                    holidayArray = new StringArray();
	                    info.putDataArray(yearString, holidayArray);
	                }
	   				holidayArray.add(date.toString());
			    }
			}
			
			DataMap data = new DataMap();
			data.putDataMap("calendar", info);
			
			getContext().setResponseContents(new SuccessResponse(data));
			
		} catch (ASOAPException | ASOAPFaultException e) {
			throwCommonException(e);
        } catch (IllegalStateException e) {
            throw new RestException(5104, e);
        }

        logInfo(1204, name, true);
	}
	
	
	@Api(url = "/create", httpMethod = HttpMethod.POST)
	public void create() throws RestException {
		try {
			DataMap requestData = getRequestContentsAsDataMap();

			DataMap calendarMap = requestData.getDataMap("calendar", true);
			
			String name = calendarMap.getString("name", true);
			
            logInfo(1205, name, false);
			
            checkServiceRunning("Scheduler");
			
			SchedulerClient client;
			try {
				client = new SchedulerClient();
			} catch (IllegalStateException e) {
				throw new RestException(5104, e);
			}

			Holiday holidayInfo = new Holiday();
			
			DataMap holidayMap = calendarMap.getDataMap("list");
		    if (holidayMap != null) {
                // The key "list" is passed through only so that errors name the field that caused
                // them.
                updateByHolidayList(holidayMap, holidayInfo, "list");
			}
		    
			DataMap ruleMap = calendarMap.getDataMap("rule");
            if (ruleMap != null) {
                // 적용년도
                int numberOfYears = ruleMap.getNumber("numberOfYears", true).intValue();

                // Rule dates always start from the current calendar year. With numberOfYears 3 and
                // a current year Y, endYear is Y+2, and the range runs from startYear month 0 day
                // 1 to endYear month 11 day 31.
                Calendar calendar = Calendar.getInstance();
                int startYear = calendar.get(Calendar.YEAR);
                int endYear = startYear + numberOfYears - 1;
                
                LocalDate startDate = new LocalDate(startYear, 0, 1); 
                LocalDate endDate = new LocalDate(endYear, 11, 31);
                
                // 요일
                DataArray<String> daysOfWeekArray = ruleMap.getStringArray("daysOfWeek");
                if (daysOfWeekArray != null) {
                    for(String dayOfWeek : daysOfWeekArray.getList()) {
                        Integer dayOfWeekInCalendar = CommonUtils.getDayOfWeekAsInt(dayOfWeek);
                        // One unknown day name fails the whole request with 2101. The weekdays
                        // already applied to holidayInfo are lost because setHoliday is never
                        // reached.
                        if(dayOfWeekInCalendar == null) {
                            throw new RestException(2101, "daysOfWeek");
                        }
                        // Each accepted weekday is marked across the same date range, so rule
                        // holidays add to any dates already taken from "list".
                        holidayInfo.setWeekHoliday(dayOfWeekInCalendar, startDate, endDate);
                    }
                }
                
                // 국경일
                Boolean hasNationalHoliday = ruleMap.getBoolean("nationalHoliday");
                // An absent nationalHoliday value is null, and this comparison treats it as false.
                if(Boolean.TRUE.equals(hasNationalHoliday)) {
                    Locale locale = CommonUtils.getLocaleByString(ruleMap.getString("locale"));
                    holidayInfo.setLocaleHoliday(locale, startDate, endDate);
                }
            }

			// Update Calendar
			client.setHoliday(name, holidayInfo);
			
			// The notice comes after setHoliday, so anything reacting to it finds the stored
			// calendar.
			notifyChange();
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1206, name, false);
			
		} catch (ASOAPException | ASOAPFaultException | DataException | AsteriaClientException | IllegalStateException e) {
			throwCommonException(e);
		}
	}
	
	@Api(url = "/update", httpMethod = HttpMethod.POST)
	public void update() throws RestException {
		try {
			DataMap requestData = getRequestContentsAsDataMap();

			DataMap holidayMap = requestData.getDataMap("calendar", true);
			
	        // Unlike create, update reads the calendar name from a request parameter and the dates
	        // from the body's "calendar" map.
	        String name = getParameter("name", true);
	        
            logInfo(1207, name, false);
			
            checkServiceRunning("Scheduler");
			
			SchedulerClient client;
			try {
				client = new SchedulerClient();
			} catch (IllegalStateException e) {
				throw new RestException(5104, e);
			}
            
			if (!client.existHoliday(name)) {
				throw new RestException(4004);
			}
			
			Holiday holidayInfo = client.getHoliday(name);
			
	        // The calendar is changed in place, so only the years named in the request are
	        // replaced and all other years keep their dates.
	        updateByHolidayList(holidayMap, holidayInfo, "calendar");
	        
			// Update Calendar
			client.setHoliday(name, holidayInfo);
			
			notifyChange();
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1208, name, false);
			
		} catch (ASOAPException | ASOAPFaultException | DataException | AsteriaClientException | IllegalStateException e) {
			throwCommonException(e);
		}
	}

	@Api(url = "/delete", httpMethod = HttpMethod.POST)
	public void delete() throws RestException {
		try {
	        String name = getParameter("name", true);
	        
            logInfo(1209, name, false);
			
            checkServiceRunning("Scheduler");
            
			SchedulerClient client = new SchedulerClient();

			// Deleting a name that does not exist gives 4004 rather than succeeding silently.
			if (!client.existHoliday(name)) {
				throw new RestException(4004);
			}
			
			// Delete Calendar
			client.removeHoliday(name);
			
			notifyChange();
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));

            logInfo(1210, name, false);
			
		} catch (ASOAPException | ASOAPFaultException | AsteriaClientException e) {
			throwCommonException(e);
		} catch (IllegalStateException e) {
            throw new RestException(5104, e);
        }
	}

	@Api(url = "/export", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.OPERATOR})
	public void exportCalendar() throws RestException {
		String name = getParameter("name", true);
		
        logInfo(1211, name, true);
		
        checkServiceRunning("Scheduler");

		try {
			SchedulerClient client = new SchedulerClient();

			if (!client.existHoliday(name)) {
				throw new RestException(4004);
			}
			
			Holiday holidayInfo = client.getHoliday(name);
			LocalDate[] holidays = holidayInfo.getSpecificHolidays();
			
			DataArray<String> holidayArray = null;
			DataMap info = new DataMap();
			
			// Unlike show, every year is exported. The map is placed under "list", the same key
			// create and import read.
			for (LocalDate date : holidays) {
				String yearString = String.valueOf(date.getYear());
				holidayArray = info.getStringArray(yearString);
				if (holidayArray == null) {
					holidayArray = new StringArray();
					info.putDataArray(yearString, holidayArray);
				}
				holidayArray.add(date.toString());
			}

			DataMap calendarMap = new DataMap();
			calendarMap.putString("name", name);
			calendarMap.putDataMap("list", info);
			
			DataMap data = new DataMap();
			data.putDataMap("calendar", calendarMap);
			
			JSONWriter writer = new JSONWriter();
			writer.writeWithoutResultProperty(data);
			
			// json file 생성
			File downloadDir = CommonUtils.getDownloadDir();
			// The temporary JSON file has a fixed name and is removed in the finally block below.
			File jsonFile = new File(downloadDir.toPath().resolve("calendar_1.json").toString());
			try {
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jsonFile))) {
					// The JSON is written as UTF-8 bytes, and import decodes it as UTF-8.
					byte[] bytes = writer.toString().getBytes("utf-8");
					bos.write(bytes);
				}
				
				// json file zip 압축
				List<File> calendarFileList = new ArrayList<File>();
				calendarFileList.add(jsonFile);
				// A false result and an exception inside zip both end as 5006.
				boolean isSuccess = zip(calendarFileList);
				
				if (!isSuccess) {
					throw new RestException(5006);
				}
				
				// The response carries the zip file itself. The zip stays in the download
				// directory, and only the JSON file is deleted.
				getContext().setResponseContents(new FileContents(getZipFile()));
			} finally {
				// Runs on success and on failure, so a failed export leaves no JSON file behind.
				jsonFile.delete();
			}
			
            logInfo(1212, name, true);
			
		} catch (ASOAPException | ASOAPFaultException | IOException e) {
			throwCommonException(e);
		}
	}

	@Api(url = "/import", httpMethod = HttpMethod.POST)
	public void importCalendar() throws RestException {
        logInfo(1213, false);
        
        checkServiceRunning("Scheduler");

		try {
			String jsonData = "";
            UploadManager manager = new UploadManager(getContext().getRequest(), 
                                                      PathManager.getTempUploadFolderPath().toFile());
            try {
                // The upload is initialized before the file is read, and terminate in the finally
                // block runs whether reading succeeds or fails.
                manager.initialize();
                File uploadFile = manager.getUploadFile("filedata", true);

                // MC Directory - unzip uploaded file
                String unzipDirPath = PathManager.getTempUploadFolderPath().resolve("calendar").toString();
                File unzipDir = new File(unzipDirPath);
                // The extraction directory is created once and reused by later imports. If it
                // cannot be created, the import fails with 5008.
                if (!unzipDir.exists()) {
                    if (!unzipDir.mkdirs()) {
                        throw new RestException(5008, unzipDir.getAbsolutePath());
                    }
                }
                
                Zip zip = new Zip();
                zip.decompressStandard(uploadFile, unzipDir);
                
                // The code expects the archive to hold one directory with the JSON file as its
                // first entry. It takes the first entry at each level and ignores any others.
                File calendarDataDir = unzipDir.listFiles()[0];
                File jsonFile = calendarDataDir.listFiles()[0];
                
                // one entry
                jsonData = new String(FileUtil.readFile(jsonFile), StandardCharsets.UTF_8);
                
                // Removes what was extracted but keeps unzipDir for the next import.
                jsonFile.delete();
                calendarDataDir.delete();
            } finally {
                manager.terminate();
            }
			
			Reader reader = new JsonReader();
			// From here the import follows create's "list" path, but it has no "rule" handling.
			// Because it starts from a new Holiday, a calendar with the same name is overwritten
			// with only the imported dates.
			DataMap requestData = reader.read(jsonData);

			DataMap calendarMap = requestData.getDataMap("calendar", true);
			
			String name = calendarMap.getString("name", true);
			SchedulerClient client = new SchedulerClient();

			Holiday holidayInfo = new Holiday();
			
			DataMap holidayMap = calendarMap.getDataMap("list");
		    if (holidayMap != null) {
                updateByHolidayList(holidayMap, holidayInfo, "list");
			}

			// Update Calendar
			client.setHoliday(name, holidayInfo);
			
			notifyChange();
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
			
			
		} catch (ASOAPException | ASOAPFaultException | DataException | IOException e) {
			throwCommonException(e);
		}

        logInfo(1214, false);
	}

	
	//////////////////////////////////////////////////////////////////////
	// Implementation
	//////////////////////////////////////////////////////////////////////

	private void updateByHolidayList(DataMap holidayMap, Holiday holidayInfo, String key)
			throws RestException {
		try {
			// Each key must be a year string whose value is an array of date strings. A key such
			// as "abc" fails parseInt and becomes 2103, naming the caller's key and "number".
			for (String year : holidayMap.keySet()) {
				DataArray<String> holidays = holidayMap.getStringArray(year);

				List<String> holidayList = new ArrayList<String>();
				
				for(String dateString : holidays.getList()) {
					// Parsing and then formatting puts each date into one standard form. An
					// unparsable date raises DataParseException (2306) before that year's existing
					// dates are reset.
					holidayList.add(CommonUtils.formatDate(CommonUtils.parseDate(dateString)));
				}
				
				// specific holiday reset
				int intYear = Integer.parseInt(year);
				// For example, if the calendar holds two 2024 dates and the request sends "2024"
				// with one date, the two are removed here and only the sent date remains for 2024.
				for(LocalDate holiday : holidayInfo.getSpecificHolidays()) {
					if(holiday.getYear() == intYear) {
						holidayInfo.resetSpecificHoliday(holiday);
					}
				}
				
				// specific holiday set
				for(String holiday : holidayList) {
	                LocalDate date = new LocalDate(holiday);
	                holidayInfo.setSpecificHoliday(date);
				}
			}
		} catch (NumberFormatException e) {
			throw new RestException(2103, key, "number");
		} catch (DataParseException e) {
			throw new RestException(2306, e);
		}
	}
	
	private void notifyChange() throws AsteriaClientException, RestException {
		// Tells the flow admin client that "Holiday" data changed. An AsteriaClientException
		// reaches the endpoint's catch block.
		getFlowAdminClient().notifyChange("Holiday");
	}
	
	/**
	 * Compress the given files into the calendar zip file
	 * 
	 * @param fileList
	 *            list of files to compress
	 * @return whether the compression succeeded
	 * @throws RestException 
	 */
	public boolean zip(List<File> fileList) throws RestException {
		try {
			File[] fileArray = fileList.toArray(new File[fileList.size()]);

			// The path comes from getZipFile, so the archive is written to the same file the
			// export returns.
			String zipFilePath = getZipFile().getCanonicalPath();

			// The result of Zip.zipFiles is returned as it is. Any exception, including one from
			// resolving the path, becomes 5006.
			return Zip.zipFiles(fileArray, "calendar", zipFilePath);
		} catch (Exception e) {
			throw new RestException(5006, e);
		}
	}

	/**
	 * The file exported
	 * 
	 * @return the calendar zip file in the download directory
	 * @throws IOException
	 */
	public File getZipFile() throws IOException {
		// The path is computed again on each call from the download directory and ZIP_FILE, so zip
		// and exportCalendar agree without sharing any state.
		File downloadDir = CommonUtils.getDownloadDir();
		String zipFilePath = downloadDir.toPath().resolve(ZIP_FILE).toString();
		return new File(zipFilePath);
	}

}
