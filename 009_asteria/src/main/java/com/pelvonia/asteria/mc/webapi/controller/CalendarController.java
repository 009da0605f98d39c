/*
 * Manages the holiday calendars held by the Scheduler service over REST. It lists calendar names,
 * shows dates grouped by year, creates calendars from explicit date lists and weekly or
 * national-holiday rules, replaces per-year date lists, deletes calendars, exports them as zipped
 * JSON, imports that zip back, and computes a locale's national holidays for one year. Every
 * endpoint except the national-holiday listing first calls checkServiceRunning("Scheduler") and
 * then talks to an ExternalSchedulerClient. Create, update, delete and import call notifyChange
 * only after the scheduler call succeeds. Export and import share one JSON shape, written by
 * createJsonFile and read back through updateByHolidayList: {"calendar":{"name":...,
 * "list":{year:[dates]}}}.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.iframework.PathManager;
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
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Create, update, delete and import carry only this class-level role, while the read and export
 * endpoints also name other roles through McApiRoleMethod.
 */
@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class CalendarController extends ControllerBase {
	// Every export writes to this same file name in the download directory, so each export targets
	// the same path.
	private static final String ZIP_FILE = "calendar.zip";
	// updateByHolidayList parses dates with this pattern after normalizing them through
	// CommonUtils, so the strings that CommonUtils.formatDate produces must follow it.
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // Returns {"calendar":[names]}, with the names sorted in natural String order whatever order
    // the scheduler returns them in.
    @Api(url = "/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void list() throws RestException  {
    	logInfo(1201, false);
        try {
            this.checkServiceRunning("Scheduler");
            SchedulerClient client = new ExternalSchedulerClient();

            String[] calendars = client.getHolidayList();
            Arrays.sort(calendars);

            DataArray<String> calendarArray = new StringArray();
            for (String name : calendars) {
                calendarArray.add(name);
            }

            DataMap data = new DataMap();
            data.putDataArray("calendar", calendarArray);
            this.getContext().setResponseContents(new SuccessResponse(data));
		} catch (SchedulerException e) {
			throwCommonException(e);
		} catch (IllegalStateException e) {
			// Only the construction of ExternalSchedulerClient is expected to raise
			// IllegalStateException here, and it is reported as 5104 rather than going through
			// throwCommonException.
			throw new RestException(5104, e);  // Failed to retrieve a Scheduler service client.
        }
        // The closing log entry is written only when no exception left the try block.
        logInfo(1202, false);
    }

    /**
     * Show DefaultCalendar information.
     * 
     * @throws RestException 
     */
    @Api(url = "/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void show() throws RestException {  
    	// The name is required, and a year of 0 means all years.
    	String name = this.getParameter("name", true);
    	Integer year = this.getParameterAsInt("year");
    	logInfo(1203, name, true);

        try {
        	// Set flag as whether select all years.
        	boolean isGetAllYears = year == 0;

        	this.checkServiceRunning("Scheduler");
            SchedulerClient client = new ExternalSchedulerClient();

            // The existence check comes before getHoliday so that an unknown name yields 4004
            // rather than a scheduler error.
            if (!client.existHoliday(name)) {
            	throw new RestException(4004);
            }

            Holiday holidayInfo = client.getHoliday(name);
            LocalDate[] holidays = holidayInfo.getSpecificHolidays();
            // holidayArray is reassigned for every matching date; it only holds whichever year
            // bucket the current date belongs to.
            DataArray<String> holidayArray = null;
            DataMap info = new DataMap();

            // If you select a certain year, you acquire only its year.
            for (LocalDate date : holidays) {

            	// No year chosen, or the years match.
            	if (isGetAllYears || date.getYear() == year) {
                    String yearString = String.valueOf(date.getYear());
                    // Dates are grouped into one array per year key. For example, stored dates
                    // Y-01-01, Y-05-03 and (Y+1)-01-01 give {"Y":[two dates],"Y+1":[one date]}
                    // when year is 0, and only the "Y" entry when year is Y.
                    holidayArray = info.getStringArray(yearString);
                    if (holidayArray == null) {
                        holidayArray = new StringArray();
                        info.putDataArray(yearString, holidayArray);
                    }

                    // LocalDate.toString gives ISO yyyy-MM-dd text.
                    holidayArray.add(date.toString());
            	}
            }

            DataMap data = new DataMap();
            data.putDataMap("calendar", info);
            this.getContext().setResponseContents(new SuccessResponse(data));

		} catch (SchedulerException e) {
			throwCommonException(e);
		} catch (IllegalStateException e) {
			throw new RestException(5104, e);
        }

    	logInfo(1204, name, true);
    }

    /**
     * Create a calendar.
     * 
     * @throws RestException 
     */
    @Api(url = "/create", httpMethod = HttpMethod.POST)
    public void create() throws RestException {  

    	try {
	    	// Get Request Data Map.
	        DataMap requestData = this.getRequestContentsAsDataMap();

	        // calendar key data.
	        DataMap calendarMap = requestData.getDataMap("calendar", true);
	        // The name is required and taken from the body. Create never calls existHoliday, so
	        // the name goes to setHoliday whatever is already stored under it.
	        String name = calendarMap.getString("name", true);
	        logInfo(1205, name, false);

	        this.checkServiceRunning("Scheduler");
	        SchedulerClient client = null;
	        // The client is built in its own try so that a failure here becomes 5104 instead of
	        // reaching the generic handler below.
	        try {
	        	client = new ExternalSchedulerClient();
	        } catch (IllegalStateException e) {
	        	throw new RestException(5104, e);  // Failed to retrieve a Scheduler service client.
	        }

	        // Create starts from an empty Holiday. Explicit list dates are applied first, then
	        // rule-generated dates are added to the same object.
	        Holiday holidayInfo = new Holiday();

	        // "Enumeration" of a particular date.
	        DataMap holidayMap = calendarMap.getDataMap("list");
	        if (holidayMap != null) {
	            // "list" is passed so that any parse error names the field the client actually
	            // sent.
	            this.updateByHolidayList(holidayMap, holidayInfo, "list");
	        }

	        // Auto "Enumeration"
	        DataMap ruleMap = calendarMap.getDataMap("rule");
	        if (ruleMap != null) {

	            // You get the number of years.
	            int numberOfYears = ruleMap.getNumber("numberOfYears", true).intValue();
	            Calendar calendar = Calendar.getInstance();

	            int startYear = calendar.get(Calendar.YEAR);
	            // The rule covers whole calendar years starting with the current year. For
	            // example, with current year Y and numberOfYears 3, the range runs from Jan 1 of Y
	            // to Dec 31 of Y+2.
	            int endYear = startYear + numberOfYears - 1;

	            LocalDate startDate = LocalDate.of(startYear, 1, 1);
	            LocalDate endDate = LocalDate.of(endYear, 12, 31);

	            // Weekly Holidays
	            DataArray<String> daysOfWeekArray = ruleMap.getStringArray("daysOfWeek");
	            if (daysOfWeekArray != null) {
	               for (String dayOfWeek : daysOfWeekArray.getList()) {
	                  // An unrecognised day name aborts the whole request with 2101 before
	                  // setHoliday, so nothing is stored.
	                  Integer dayOfWeekInCalendar = CommonUtils.getDayOfWeekAsInt(dayOfWeek);
	                  if (dayOfWeekInCalendar == null) {
	                     throw new RestException(2101, "daysOfWeek");
	                  }
	                  holidayInfo.setWeekHoliday(dayOfWeekInCalendar, startDate, endDate);
	               }
	            }

	            // National Holidays
	            Boolean hasNationalHoliday = ruleMap.getBoolean("nationalHoliday");
	            // Boolean.TRUE.equals treats an absent nationalHoliday flag (null) as false.
	            if (Boolean.TRUE.equals(hasNationalHoliday)) {
		            Locale locale = CommonUtils.getLocaleByString(ruleMap.getString("locale"));
		            holidayInfo.setLocaleHoliday(locale, startDate, endDate);
	            }
	        }
	        // The calendar is stored only after all list and rule processing has succeeded, and
	        // other components are notified only after storing.
	        client.setHoliday(name, holidayInfo);

            // Notify a change to the Calendar.
            this.notifyChange();

	        DataMap data = new DataMap();
	        this.getContext().setResponseContents(new SuccessResponse(data));
	    	logInfo(1206, name, false);

    	} catch (DataException | SchedulerException | IllegalStateException | AsteriaClientException e) {
        	throwCommonException(e);
        }
    }

    /**
     * Updates a Default Calendar.
     * 
     * @throws RestException 
     */
    @Api(url = "/update", httpMethod = HttpMethod.POST)
    public void update() throws RestException {

    	try {
	        // Get Request Data Map.
	        DataMap requestData = this.getRequestContentsAsDataMap();
	        // Unlike create, the "calendar" object here is the year-to-dates map itself, and the
	        // calendar name comes from the query parameter.
	        DataMap holidayMap = requestData.getDataMap("calendar", true);
	        String name = this.getParameter("name", true);
	        logInfo(1207, name, false);

	        this.checkServiceRunning("Scheduler");
	        SchedulerClient client = null;
	        try {
	        	client = new ExternalSchedulerClient();
	        } catch (IllegalStateException e) {
	        	throw new RestException(5104, e);  // Failed to retrieve a Scheduler service client.
	        }

	        if (!client.existHoliday(name)) {
	        	throw new RestException(4004);
	        }

	        // The stored calendar is loaded and modified, so years that are absent from the
	        // request keep their dates.
	        Holiday holidayInfo = client.getHoliday(name);
	        // "calendar" is passed as the key so that a bad year key is reported against the field
	        // the client sent.
	        this.updateByHolidayList(holidayMap, holidayInfo, "calendar");
	        client.setHoliday(name, holidayInfo);

            // Notify a change to the Calendar.
            this.notifyChange();

            DataMap data = new DataMap();
            this.getContext().setResponseContents(new SuccessResponse(data));
	    	logInfo(1208, name, false);

    	} catch (DataException | SchedulerException | AsteriaClientException | IllegalStateException e) {
        	throwCommonException(e);
        }
    }

    @Api(url = "/delete", httpMethod = HttpMethod.POST)
    public void delete() throws RestException {
    	try {
	        String name = this.getParameter("name", true);
	        logInfo(1209, name, false);

	        this.checkServiceRunning("Scheduler");
	        // An IllegalStateException from this constructor is handled by the 5104 catch below.
	        SchedulerClient client = new ExternalSchedulerClient();
	        if (!client.existHoliday(name)) {
	        	throw new RestException(4004);
	        }
			// Existence is checked first so that deleting an unknown name reports 4004.
			client.removeHoliday(name);

            // Notify a change to the Calendar.
            this.notifyChange();

			DataMap data = new DataMap();
			this.getContext().setResponseContents(new SuccessResponse(data));
	    	logInfo(1210, name, false);
    	} catch (SchedulerException | AsteriaClientException e) {
    		throwCommonException(e);
        } catch (IllegalStateException e) {
        	throw new RestException(5104, e);  // Failed to retrieve a Scheduler service client.
        }
    }

    @Api(url = "/export", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void exportCalendar() throws RestException {
    	String name = this.getParameter("name", true);
    	logInfo(1211, name, true);

    	// This call sits outside the try, so its failure propagates directly instead of going
    	// through throwCommonException.
    	this.checkServiceRunning("Scheduler");
    	try {
    		SchedulerClient client = new ExternalSchedulerClient();

    		if (!client.existHoliday(name)) {
	        	throw new RestException(4004);
	        }

    		// A single-name array lets one export reuse the same zip path as the export of all
    		// calendars.
    		String[] holidayList = { name };
    		this.exportCalendars(holidayList);
    		logInfo(1212, name, true);
    	} catch (SchedulerException | IOException e) {
    		throwCommonException(e);
    	}
    }

    @Api(url = "/all/export", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void exportAllCalendars() throws RestException {
    	logInfo(1213, false);

    	this.checkServiceRunning("Scheduler");
    	try {
    		SchedulerClient client = new ExternalSchedulerClient();
            // The names come straight from the scheduler, so exportCalendars fetches each one
            // without a separate existence check.
            String[] holidayList = client.getHolidayList();
            this.exportCalendars(holidayList);
            logInfo(1214, false);
    	} catch (SchedulerException | IOException e) {
    		throwCommonException(e);
    	}
    }

    @Api(url = "/import", httpMethod = HttpMethod.POST)
    public void importCalendar() throws RestException {
        logInfo(1215, false);

        this.checkServiceRunning("Scheduler");
        try {
        	// Get upload files.
            UploadManager manager = new UploadManager(getContext().getRequest(), PathManager.getTempUploadFolderPath().toFile());

            File unzipDir;
            try {
            	manager.initialize();
            	// The multipart field "filedata" is required.
            	File uploadFile = manager.getUploadFile("filedata", true);

    			// Create a directory for decompression
            	String unzipDirPath = PathManager.getTempUploadFolderPath().resolve("calendar").toString();
            	unzipDir = new File(unzipDirPath);
            	if (!unzipDir.exists() && !unzipDir.mkdirs()) {
            		throw new RestException(5008, unzipDir.getAbsolutePath());
            	}

    			// Uncompression
            	new Zip().decompressStandard(uploadFile, unzipDir);
            } finally {
    			manager.terminate();
    		}

            // calendar data unzip directory
            File calendarDataDir = unzipDir.listFiles()[0];
            try {

            	// calendar data list
            	for (File jsonFile : calendarDataDir.listFiles()) {

            		// Get text data.
            		byte[] byteData;
    				try {
						byteData = FileUtil.readFile(jsonFile);
					} catch (IOException e) {
						throw new RestException(5001, jsonFile.getPath(), e);
					}
            		// Decoding as UTF-8 matches the encoding createJsonFile uses on export.
            		String jsonData = new String(byteData, "utf-8");

            		// Obtain data map information.
	    	        Reader reader = new JsonReader();
	    	        DataMap requestData = reader.read(jsonData);
	    	        DataMap calendarMap = requestData.getDataMap("calendar", true);
	    	        String name = calendarMap.getString("name", true);

	    	        // Only the "list" section is read, which is the only calendar content
	    	        // createJsonFile writes. The result is passed to setHoliday without an
	    	        // existence check, as in create.
	    	        Holiday holidayInfo = new Holiday();

	    	        // "Enumeration" of a particular date.
	    	        DataMap holidayMap = calendarMap.getDataMap("list");
	    	        if (holidayMap != null) {
	    	            this.updateByHolidayList(holidayMap, holidayInfo, "list");
	    	        }

	    	        SchedulerClient client = new ExternalSchedulerClient();
	    	        client.setHoliday(name, holidayInfo);

            		// Notify a change to the Calendar.
            		this.notifyChange();
            	}
            } finally {
            	// Delete the folder that expanded the calendar data.
            	FileUtil.deleteRecursive(calendarDataDir);
            }

            // Complete.
            DataMap data = new DataMap();
            this.getContext().setResponseContents(new SuccessResponse(data));
        } catch (DataException | SchedulerException | IOException e) {
    		throwCommonException(e);
    	}
        logInfo(1216, false);
    }

    @Api(url = "/nationalHolidays/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void nationalHolidaysList() throws RestException {
    	// The locale is optional; the year is required.
    	String localeParam = this.getParameter("locale");

    	// Gets the target year of the national holiday to obtain.
    	Integer year = this.getParameterAsInt("year", true);
    	logInfo(1217, year, true);

    	try {
	    	// Covers the whole year.
	        LocalDate startDate = LocalDate.of(year, 1, 1);
	        LocalDate endDate = LocalDate.of(year, 12, 31);

	        Locale locale = CommonUtils.getLocaleByString(localeParam);

	        // No scheduler client is involved here, since the dates are computed directly by the
	        // static Holiday.getLocaleHoliday for the requested locale and year.
	        List<LocalDate> holidays = Holiday.getLocaleHoliday(locale, startDate, endDate);

	        DataArray<String> holidayArray = new StringArray();
	        for (LocalDate date : holidays) {
	            holidayArray.add(date.toString());
	        }

	        DataMap info = new DataMap();
	        String yearString = String.valueOf(year);
	        // The response uses the same {"calendar":{year:[dates]}} shape as show, so a client
	        // can render both the same way.
	        info.putDataArray(yearString, holidayArray);

	        DataMap data = new DataMap();
	        data.putDataMap("calendar", info);
	        this.getContext().setResponseContents(new SuccessResponse(data));
	    	logInfo(1218, year, false);
    	} catch (IllegalStateException e) {
    		// There is no client construction here, so IllegalStateException goes to
    		// throwCommonException instead of becoming 5104.
    		throwCommonException(e);
    	}
    }

    /**
     * "Enumeration" a specific date from the list.
     * 
     * @throws RestException 
     */
    private void updateByHolidayList(DataMap holidayMap, Holiday holidayInfo, String key) throws RestException {
    	 try {
			// Each key is a year and its value holds that year's full replacement list. Years are
			// processed one at a time, so an error in a later year leaves earlier years already
			// replaced in holidayInfo.
			for (String year : holidayMap.keySet()) {

				 // List Update
				 DataArray<String> holidays = holidayMap.getStringArray(year);
				 List<String> holidayList = new ArrayList<String>();
				 for (String dateString : holidays.getList()) {
				      // Every date of the year is parsed and reformatted before anything is reset,
				      // so a bad date (DataParseException, 2306) leaves that year's stored dates
				      // untouched.
				      holidayList.add(CommonUtils.formatDate(CommonUtils.parseDate(dateString)));
				 }

				 // Reinitializing data.
				 int intYear = Integer.parseInt(year);
				 // All dates of the year are reset and the new ones then set, which replaces the
				 // year wholesale. For example, stored {Y-01-01, Y-05-03} plus a request
				 // {"Y":["Y-12-31"]} leaves only Y-12-31, and an empty array clears year Y.
				 for (LocalDate holiday : holidayInfo.getSpecificHolidays()) {
					if (holiday.getYear() == intYear) {
						holidayInfo.resetSpecificHoliday(holiday);
					}
				}

				 // Update data.
				 for (String holiday : holidayList) {
					 LocalDate date = LocalDate.parse(holiday, DATE_TIME_FORMATTER);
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
        // Sends a "Holiday" change notice through the flow admin client, and any failure surfaces
        // as AsteriaClientException.
        this.getFlowAdminClient().notifyChange("Holiday");
    }

    // Any exception from path resolution or zipping becomes 5006. exportCalendars also treats a
    // false return as 5006.
    public boolean zip(List<File> fileList) throws RestException {
    	try {
    		File[] fileArray = fileList.toArray(new File[fileList.size()]);
            String zipFilePath = getZipFile().getCanonicalPath();
            return Zip.zipFiles(fileArray, "calendar", zipFilePath);

        } catch (Exception e) {
        	throw new RestException(5006, e);
        }
    }

    // Resolves ZIP_FILE inside CommonUtils.getDownloadDir, so it returns the same path on every
    // call.
    public File getZipFile() throws IOException {
    	File downloadDir = CommonUtils.getDownloadDir();
        String zipFilePath = downloadDir.toPath().resolve(ZIP_FILE).toString();
        return new File(zipFilePath);
    }

    // Files are named calendar_1.json, calendar_2.json and so on by position, so file names never
    // depend on calendar names; the real name travels inside the JSON.
    private void exportCalendars(String[] holidayList) throws RestException, SchedulerException, IOException {
    	List<File> calendarFileList = new ArrayList<File>();

    	SchedulerClient client = new ExternalSchedulerClient();

    	int count = 0;
		for (String holidayName : holidayList) {
			count++;
			String fileName = "calendar_" + String.valueOf(count) + ".json";
    		Holiday holidayInfo = client.getHoliday(holidayName);
    		File jsonFile = this.createJsonFile(holidayInfo, holidayName, fileName);
    		calendarFileList.add(jsonFile);
		}

    	// The finally block deletes the temporary JSON files whether or not zipping succeeded. The
    	// zip itself stays in place so that FileContents can serve it as the response.
    	try {
            boolean isSuccess = this.zip(calendarFileList);
            if (!isSuccess) {
            	throw new RestException(5006);
            }

            this.getContext().setResponseContents(new FileContents(getZipFile()));
    	} finally {
    		for (File calendarFile : calendarFileList) {
    			calendarFile.delete();
    		}
    	}
    }

    // Groups the specific dates by year exactly as show does and wraps them with the name under
    // "calendar", producing the shape that create and import read back.
    private File createJsonFile(Holiday holidayInfo, String holidayName, String fileName) throws IOException {
        LocalDate[] holidays = holidayInfo.getSpecificHolidays();
        DataArray<String> holidayArray = null;
        DataMap info = new DataMap();
        for (LocalDate date : holidays) {
            String yearString = String.valueOf(date.getYear());
            holidayArray = info.getStringArray(yearString);
            if (holidayArray == null) {
                holidayArray = new StringArray();
                info.putDataArray(yearString, holidayArray);
            }

            holidayArray.add(date.toString());
        }

        // create calendar data map.
        DataMap calendarMap = new DataMap();
        calendarMap.putString("name", holidayName);
        calendarMap.putDataMap("list", info);

        DataMap data = new DataMap();
        data.putDataMap("calendar", calendarMap);

    	JSONWriter writer = new JSONWriter();
        writer.writeWithoutResultProperty(data);

        File downloadDir = CommonUtils.getDownloadDir();
        // The file goes into the download directory, alongside the zip that will collect it.
        File jsonFile = new File(downloadDir.toPath().resolve(fileName).toString());
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jsonFile))) {
        	// The JSON is written as UTF-8, which importCalendar assumes when decoding.
        	byte[] bytes = writer.toString().getBytes("utf-8");
            bos.write(bytes);
        }
        return jsonFile;
    }
}
