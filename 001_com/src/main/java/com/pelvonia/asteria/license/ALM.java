/*
 * Holds the license keys read from license.txt under the system license path in one static
 * instance, and answers feature checks, license name lists and expiry queries from them. The
 * instance is built when the class is initialized: init reads each key line, keeps keys that parse
 * and have not expired in licenseKeys, and sets up a Velocity engine that loads templates from the
 * classpath. A license index counts as effective when any kept key reports it effective, and the
 * static check methods throw LicenseException otherwise. reload rebuilds the key list, and
 * reloadIfUpdated does so only when the file's modification time differs from the one recorded by
 * the last init.
 */
package com.pelvonia.asteria.license;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Category;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ALM
{
	/**
	 * Indexes are passed to LicenseItems and LicenseKey.isLicenseEffective; getLicenses and
	 * getDispNames treat indexes up to LIC_INDEX_ENTERPRISE as the flow set and higher ones as the
	 * adapter set.
	 */
	private static final int LIC_INDEX_PERPETUAL = 1;
	private static final int LIC_INDEX_SUBSCRIPTION = 2;
	private static final int LIC_INDEX_COMMUNICATION = 3;
	private static final int LIC_INDEX_CORE = 9;
	private static final int LIC_INDEX_COREPLUS = 10;
	private static final int LIC_INDEX_STANDARD = 11;
	private static final int LIC_INDEX_ENTERPRISE = 12;
	
	/**
	 * Bit masks for the set argument; LIC_SET_ALL has both the flow and the adapter bit, so it
	 * selects every index except LIC_INDEX_COMMUNICATION.
	 */
	public static final int LIC_SET_ALL		= 0x0000FFFF;
	public static final int LIC_SET_FLOW 	= 0x00000001;
	public static final int LIC_SET_ADAPTER = 0x00000002;
	
	private static final int LIC_VERSION_6	= 6;
	
	/**
	 * Created during class initialization with messages on, so expiry warnings and invalid-key
	 * notices are logged once at load; later reloads through reload() are silent.
	 */
	private static final ALM alm = new ALM();
	
	public static void checkFlowServiceLicense()
		throws LicenseException
	{
		// The flow service is gated on the core index alone.
		if (!alm.isEffective(LIC_INDEX_CORE))
			throw new LicenseException("Flow Service License Not Effective");
	}
	
	public static String[] getLicense()
	{
		return getLicense(LIC_SET_ALL);
	}
	
	public static String[] getLicense(int set)
	{
		return alm.getLicenses(set);
	}
	
	public static String[] getLicenseDispNames()
	{
		return getLicenseDispNames(LIC_SET_ALL);
	}
	
	public static String[] getLicenseDispNames(int set)
	{
		return getLicenseDispNames(set, null);
	}
	
	/**
	 * Returns the display names of the effective licenses in the given set
	 * (flow, adapter, all), localized for the given language.
	 */
	public static String[] getLicenseDispNames(int set, String language)
	{
		return alm.getDispNames(set, language);
	}
	
	public static void check(String featureName)
		throws LicenseException
	{
		// An unknown feature name does not yield false here; isEffective(String) throws its own
		// "Not Registered" LicenseException.
		if (!alm.isEffective(featureName))
			throw new LicenseException(featureName + " Not Effective");
	}
	
	public static void check(int index)
		throws LicenseException
	{
		if (!alm.isEffective(index))
			throw new LicenseException("Index [" + index + "] Not Effective");
	}
	
	public static Date getLatestExpiryTime()
	{
		return alm.doGetLatestExpiryTime();
	}

	public static void print()
	{
		print(System.out);
	}
	
	/**
	 * FileOutputStream creates or truncates the file before the names are written one per line.
	 */
	public static void print(String filePath)
		throws IOException
	{
		FileOutputStream fos = new FileOutputStream(filePath);
		print(fos);
		fos.close();
	}
	
	/**
	 * Renders the license list template for the default locale into filePath; every failure is
	 * printed to standard error and not rethrown.
	 */
	public static void printLicenseList(String filePath)
	{
		try {
			alm.applyTemplate(filePath, null);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		} catch (ParseErrorException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void print(OutputStream os)
	{
		// Closing bw also closes osw and os; the finally block closes osw again for the case where
		// writing failed, and IO errors are dropped either way.
		OutputStreamWriter osw = new OutputStreamWriter(os);
		BufferedWriter bw = new BufferedWriter(osw);
		try{
			for (String l : alm.getLicenseDispNames(LIC_SET_ALL)) {
				bw.write(l);
				bw.newLine();
			}
			bw.close();
		}
		catch (IOException e) {
		}
		finally {
			try {
				osw.close();
			}
			catch (IOException e) {
			}
		}
	}
	
	public static int getActionKeyIndex(String actionKey)
	{
		// Yields -1 for an unregistered key, the value isEffective(String) treats as not
		// registered.
		return LicenseItems.getIndexOf(actionKey);
	}
	
	public static LicenseKey[] getLicenseKeys()
	{
		return alm.getRegisteredKeys();
	}
	
	public static void reload()
	{
		reload(false);
	}
	public static void reload(boolean outputMessage)
	{
		alm.init(outputMessage);
	}
	/**
	 * Reloads the license keys when license.txt changed since they were last read.
	 */
	public static void reloadIfUpdated()
	{
		// File.lastModified gives 0 for a missing file, so deleting license.txt after a load
		// triggers a reload that leaves no keys.
		if (licenseFile().lastModified() != alm.licenseFileModified) {
			reload(false);
		}
	}
	private static File licenseFile()
	{
		return new File(PathManager.getSystemLicensePath() + PathManager.separator + "license.txt");
	}
		
	private Category category;
	private ArrayList<LicenseKey> licenseKeys;
	private VelocityEngine velocity;
	/**
	 * Recorded at the start of init, before reading, so a change written while the file is being
	 * read still differs on the next reloadIfUpdated.
	 */
	private long licenseFileModified;
	
	private ALM()
	{
		init(true);
	}
	
	/**
	 * Gives the lowest licensed version among kept keys, or Integer.MAX_VALUE when none are kept.
	 */
	private int getMinimumVersion() {
		int minVersion = Integer.MAX_VALUE;

		for (LicenseKey key : licenseKeys) {
			int version = key.getLicensedVersion();
			if (version < minVersion) {
				minVersion = version;
			}
		}
		return minVersion;
	}
	
	private synchronized void init(boolean outputMessage)
	{
		category = Category.getInstance(getClass());
		// A fresh list replaces the old one, so a missing or unreadable file leaves no keys and
		// every check then fails.
		licenseKeys = new ArrayList<>();
		licenseFileModified = licenseFile().lastModified();
		
		String licenseFilePath = PathManager.getSystemLicensePath() + PathManager.separator + "license.txt";
		try (BufferedReader br = new BufferedReader(new FileReader(licenseFilePath))) {
			String line = br.readLine();
			while (line != null) {
				// Only lines starting with a valid key character are read as keys; the key ends at
				// the first whitespace, so "AB12-CD34 note" registers "AB12-CD34".
				if (line.length() != 0 && LicenseKey.isValidChar(line.charAt(0)))
				{
					for (int i = 0; i < line.length(); i++)
						if (Character.isWhitespace(line.charAt(i))) {
							line = line.substring(0, i);
							break;
						}
					if (line.length() > 0)
						registerKeyString(line, outputMessage);
				}
				line = br.readLine();
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		
		// Velocity is rebuilt on every init with logging sent to NullLogChute; init failures are
		// ignored, so template problems only surface in applyTemplate.
		velocity = new VelocityEngine();
		velocity.setProperty("resource.loader", "classpath");
		velocity.setProperty("classpath.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		velocity.setProperty("runtime.log", "velocity2.log");
		velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		try {
			velocity.init();
		} catch (Exception e) { }
	}
	
	private void registerKeyString(String keyString, boolean outputMessage)
	{
		try {
			LicenseKey key = new LicenseKey(keyString);
			// Expired keys are logged and dropped; unexpired keys with an expiry date are kept
			// with a warning, keys without one are kept silently.
			if (key.getExpired())
			{
				if (outputMessage)
					category.info("License Key has expired on " +
							key.getExpiryDateByString() + " : " + maskLicenseKey(keyString));
			}
			else
			{
				if( key.getExpiryDate() != null) {
					if (outputMessage)
						category.warn( "License Key will expire on " +
								key.getExpiryDateByString() + " : " + maskLicenseKey( keyString));
				}
				licenseKeys.add(key);
			}
		}
		catch (LicenseException e) {
			// A key string LicenseKey rejects is dropped and only its masked form is logged.
			if (outputMessage)
				category.info("Invalid License Key: " + maskLicenseKey(keyString));
		}
	}
	
	private boolean isEffective(String featureName)
		throws LicenseException
	{
		int index = LicenseItems.getIndexOf(featureName);
		if (index == -1)
			throw new LicenseException(featureName + " Not Registered");
		return isEffective(index);
	}
	
	/**
	 * True as soon as any kept key covers the index; with no keys it is false for every index.
	 */
	private boolean isEffective(int index)
	{
		for (LicenseKey key : licenseKeys) {
			if (key.isLicenseEffective(index))
				return true;
		}
		return false;
	}
	
	private String[] getLicenses(int licenseSet)
	{
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> keys = LicenseItems.getKeyIterator();
		while (keys.hasNext())
		{	
			String key = keys.next();
			int index = LicenseItems.getIndexOf(key);
			// Communication is left out of every set. The nested tests skip an index its set bit
			// does not select: with LIC_SET_FLOW (1), index 11 is kept and 20 skipped; with
			// LIC_SET_ADAPTER (2), 20 is kept and 11 skipped.
			if (index == LIC_INDEX_COMMUNICATION) continue;
			
			// flow licenses have indexes up to ENTERPRISE, adapters above it
			if (((licenseSet & LIC_SET_FLOW) == 0) || (index > LIC_INDEX_ENTERPRISE))
				if (((licenseSet & LIC_SET_ADAPTER) == 0) || (index <= LIC_INDEX_ENTERPRISE))
					continue;
			
			if (isEffective(index))
				list.add(key);
		}
		String[] license = new String[list.size()];
		return list.toArray(license);
	}
	
	/**
	 * Returns the display names of the effective licenses in the given set
	 * (flow, adapter, all), localized for the given language.
	 */
	private String[] getDispNames(int licenseSet, String language)
	{
		List<String> list = new ArrayList<>();
		Iterator<String> keys = LicenseItems.getKeyIterator();
		while (keys.hasNext())
		{	
			String key = keys.next();
			int index = LicenseItems.getIndexOf(key);
			if (index == LIC_INDEX_COMMUNICATION) continue;
			
			// flow licenses have indexes up to ENTERPRISE, adapters above it
			if (((licenseSet & LIC_SET_FLOW) == 0) || (index > LIC_INDEX_ENTERPRISE))
				if (((licenseSet & LIC_SET_ADAPTER) == 0) || (index <= LIC_INDEX_ENTERPRISE))
					continue;
			
			// Same selection as getLicenses, but collects LicenseItems display names; the
			// overloads without a language pass null.
			if (isEffective(index))
				list.add(LicenseItems.getDispName(key, language));
		}
		String[] license = new String[list.size()];
		return list.toArray(license);
	}
	
	private LicenseKey[] getRegisteredKeys()
	{
		LicenseKey[] keys = new LicenseKey[licenseKeys.size()];
		return licenseKeys.toArray(keys);
	}
	
	/**
	 * Every letter and digit before the last '-' becomes X, so "AB12-CD34-EF56" logs as
	 * "XXXX-XXXX-EF56"; a key with no '-' or only a leading one is returned unmasked.
	 */
	protected String maskLicenseKey(String key) {
		int index = key.lastIndexOf('-');
		if (index > 0)
			return key.substring(0, index).replaceAll("[A-Za-z0-9]", "X") + key.substring(index);
		return key;
	}

	private void applyTemplate(String outputTo, String templateName)
		throws ResourceNotFoundException, ParseErrorException, Exception
	{
		// Template names are classpath paths under the package directory, such as
		// com/pelvonia/asteria/license/licenselist.vm.
		String templatePath = getClass().getPackage().getName().replace('.', '/');
		// Choice order: the explicit name, then a locale template found by getTemplate, then
		// licenselist.vm; a chosen template Velocity cannot find also falls back to
		// licenselist.vm.
		String templateFileName = templateName != null ? templateName : getTemplate(templatePath);
		if( templateFileName == null) {
			templateFileName = templatePath + "/licenselist.vm";
		}
		
		Template template = null;
		try {
			template = velocity.getTemplate(templateFileName, "utf-8");
		}
		catch(ResourceNotFoundException e) {
			template = velocity.getTemplate(templatePath + "/licenselist.vm", "utf-8");
		}
		
		VelocityContext ctx = new VelocityContext();
		// The template sees "keys", all kept LicenseKey objects, and "adapters", the effective
		// adapter display names in sorted order.
		ctx.put("keys", getLicenseKeys());
		
		String[] adapters = getLicenseDispNames(LIC_SET_ADAPTER);
		Arrays.sort(adapters);
		ctx.put("adapters", adapters);
		
		File f = new File(outputTo);
		// The parent comes from the absolute path so a bare file name still has a directory to
		// create.
		File parent = f.getAbsoluteFile().getParentFile(); 
		if(!parent.exists()){
			parent.mkdirs();
		}
		
		if( f.exists() && f.isDirectory() ) {
			throw new IOException(f.toString()+" is a directory.");
		}
		if( f.exists() && !f.canWrite() ) {
			throw new IOException("File "+f.toString()+" is not writable.");
		}
		
		try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "utf-8")) {
			template.merge(ctx, writer);
		}
	}
	
	/**
	 * For a default locale ja_JP it tries /<base>/licenselist_ja_JP.vm, then
	 * /<base>/licenselist_ja.vm, returning the first found or null; each stream is opened only to
	 * test existence and closed at once.
	 */
	private String getTemplate(String basePath) {
		Locale defaultLocale = Locale.getDefault();
		InputStream is = null;
		// filename : [templatePath]/licenselist_[lang]_[country].vm
		String templateFileName = "/"+basePath 
				+ "/licenselist_"+defaultLocale.getLanguage()
				+ "_"+defaultLocale.getCountry()+".vm";
		is = getClass().getResourceAsStream(templateFileName);
		if(is != null) {
			try { is.close(); } catch(IOException e) {}
			return templateFileName;
		}
		
		// filename : [templatePath]/licenselist_[lang].vm
		templateFileName = "/"+ basePath + "/licenselist_"+defaultLocale.getLanguage() + ".vm";
		is = getClass().getResourceAsStream(templateFileName);
		if(is != null) {
			try { is.close(); } catch(IOException e) {}
			return templateFileName;
		}
		
		return null;
	}
	
	private Date doGetLatestExpiryTime()
	{
		GregorianCalendar targetCal = null;
		
		for(LicenseKey key : licenseKeys) {
			
			// Only keys effective for the perpetual or subscription index count toward the result.
			if(!key.isLicenseEffective(LIC_INDEX_PERPETUAL) && !key.isLicenseEffective(LIC_INDEX_SUBSCRIPTION)){
				continue;
			}// skip keys without a perpetual or subscription license
			
			GregorianCalendar cal = key.getExpiryDate();

			// no expiry date: never expires
			if(cal == null){
				// One counted key without an expiry date makes the whole result null, the same
				// value as when no key counts.
				return null;
			}
			
			// compareTo above zero means cal is later, so of two counted keys the later expiry
			// wins.
			if( targetCal == null || cal.compareTo(targetCal) > 0) {
				targetCal = cal;
			}
		}
		return targetCal == null ? null : targetCal.getTime();
	}
}
