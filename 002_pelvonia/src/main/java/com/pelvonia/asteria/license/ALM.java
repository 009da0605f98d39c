package com.pelvonia.asteria.license;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.log.Category;
import com.pelvonia.log.Logger;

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

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Single instance holding the license keys read from license.txt. The public static methods all
 * delegate to that instance.
 */
public class ALM {
    // Perpetual License Index
    private static final int LIC_INDEX_PERPETUAL = 1;

    // Subscription License Index
    private static final int LIC_INDEX_SUBSCRIPTION = 2;

    // Communication License Index
    private static final int LIC_INDEX_COMMUNICATION = 3;

    // Core License Index
    private static final int LIC_INDEX_CORE = 9;
    
    // Core Standard License Index
    private static final int LIC_INDEX_STANDARD = 11;
    
    // Core Double Plus License Index
    private static final int LIC_INDEX_COREDOUBLEPLUS = 13;

    // License Set ID (bit mask)
    public static final int LIC_SET_ALL = 0xffff;
    /**
     * Set bits split by item index. FLOW selects indexes up to LIC_INDEX_COREDOUBLEPLUS (13),
     * ADAPTER selects indexes above 13, and LIC_SET_ALL selects both.
     */
    public static final int LIC_SET_FLOW = 0x0001;
    public static final int LIC_SET_ADAPTER = 0x0002;

    /**
     * Created when the class initializes, so license.txt is read on first use of any ALM member. A
     * missing file gives an empty key list, not an error.
     */
    private static final ALM alm = new ALM();

    private Category category;
    private ArrayList<LicenseKey> licenseKeys;
    private VelocityEngine velocity;

    /**
     * @throws LicenseException  if any error in license
     */
    public static void checkFlowServiceLicense() throws LicenseException {
        // Only the core index is tested here. The standard-license fallback in isEffective(String)
        // does not apply.
        if (!alm.isEffective(LIC_INDEX_CORE)) {
            throw new LicenseException("Flow Service License Not Effective");
        }
    }

    /**
     * Returns the effective license keys of all license sets.
     * 
     * @return  license key names
     */
    public static String[] getLicense() {
        return getLicense(LIC_SET_ALL);
    }

    /**
     * @deprecated
     * Returns the effective license keys of the given license set.
     * 
     * @param licenseSet license set bit mask
     * @return  license key names
     */
    @Deprecated
    public static String[] getLicense(int licenseSet) {
        return alm.getLicenses(licenseSet);
    }

    /**
     * Get display names of license (all license).
     * @return display names
     */
    public static String[] getLicenseDispNames() {
        return getLicenseDispNames(LIC_SET_ALL);
    }

    /**
     * Get display names of license in the given license set.
     * @param licenseSet license set bit mask
     * @return display names
     */
    public static String[] getLicenseDispNames(int licenseSet) {
		return getLicenseDispNames(licenseSet, null);
	}

    /**
     * Get display names of license in the given license set.
     * @param licenseSet license set bit mask
     * @param localeLang   locale language, or null for the default
     * @return display names
     */
    public static String[] getLicenseDispNames(int licenseSet, String localeLang) {
		return alm.getDispNames(licenseSet, localeLang);
	}

    /**
     * @param featureName  Feature Name (Flow Name for Flow Engine accesses)
     * @throws LicenseException  if any error in license, or invalid feature name
     */
    public static void check(String featureName) throws LicenseException {
        // Feature names unknown to LicenseItems cause an exception rather than a false result.
        if (!alm.isEffective(featureName)) {
            throw new LicenseException(featureName + " Not Effective");
        }
    }

    /**
     * @param index  Feature Number of the feature
     * @throws LicenseException  if any error in license
     */
    public static void check(int index) throws LicenseException {
        if (!alm.isEffective(index)) {
            throw new LicenseException("Index [" + index + "] Not Effective");
        }
    }

    /**
     * Returns the latest expiry time of the perpetual and subscription license keys.
     *
     * @return latest expiry time,
     *  null: a key without expiry date exists, or no such key
     */
    public static Date getLatestExpiryTime() {
        return alm.doGetLatestExpiryTime();
    }

    /**
     * Prints the license list to the standard output.
     */
    public static void print() {
        print(System.out);
    }

    /**
     * Writes the license list to a file.
     *
     * @param filePath path of the output file
     * @throws IOException
     */
    public static void print(String filePath) throws IOException {
        // print(OutputStream) swallows write errors, so this throws only when the file cannot be
        // opened.
        FileOutputStream fos = new FileOutputStream(filePath);
        print(fos);
        fos.close();
    }
    
    public static void printLicenseList(String filePath) {
    	try {
            // A null template name selects the template for the default locale, falling back to
            // licenselist.vm. Failures are printed, never thrown.
            alm.applyTemplate(filePath, null);
    	} catch(ResourceNotFoundException e) {
            e.printStackTrace();
    	} catch(ParseErrorException e) {
            e.printStackTrace();
    	} catch(Exception e) {
            e.printStackTrace();
    	}
    }

    /**
     * Writes the license list to the given stream.
     *
     * @param os
     *            output stream
     * @see java.io.OutputStream
     */
    public static void print(OutputStream os) {
        // Uses the platform default charset. The given stream is closed on return, and write
        // errors are swallowed, so output may be partial.
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);
        try {
            String[] ls = getLicenseDispNames(LIC_SET_ALL, null);
            for (int i = 0; i < ls.length; i++) {
                bw.write(ls[i]);
                bw.newLine();
            }
            bw.close();
        } catch (IOException e) {
        } finally {
        	try {
                osw.close();
        	} catch(IOException e) {
        	}
        }
    }

    /**
     * @param actionKey action key
     * @return index of the action key, -1 if not registered
     */
    public static int getActionKeyIndex(String actionKey) {
        return LicenseItems.getIndexOf(actionKey);
    }

    /**
     * @return registered license keys
     */
    public static LicenseKey[] getLicenseKeys() {
        return alm.getRegisteredKeys();
    }

    /**
     * Reloads the license keys from license.txt.
     */
    public static void reload() {
        reload(false);
    }

    /**
     * Reloads the license keys from license.txt.
     *
     * @param outputMessage whether to log messages about the keys
     * @see #reload()
     */
    public static void reload(boolean outputMessage) {
        // Rebuilds the key list from the file. Keys removed from the file stop being effective.
        alm.init(outputMessage);
    }

    private ALM() {
        init(true);
    }

    /**
     * licenseKeys is replaced before reading, so an unreadable or missing file leaves no keys
     * registered. The logger and Velocity engine are recreated too.
     */
    private synchronized void init(boolean outputMessage) {
        category = Logger.getLogger(this.getClass());

        licenseKeys = new ArrayList<LicenseKey>();

        String licenseFilePath = PathManager.getSystemLicensePath()
                + PathManager.separator + "license.txt";
        try (BufferedReader br = new BufferedReader(new FileReader(
                licenseFilePath));) {

	            // Only the text before the first whitespace is the key, e.g. "ABCD-1234 note"
	            // registers "ABCD-1234". Lines whose first character fails isValidChar are
	            // ignored.
	            String line = br.readLine();
	            while (line != null) {
	                // lines not starting with a valid key character are skipped
	                if (line.length() != 0 && LicenseKey.isValidChar(line.charAt(0))) {
	                    // the key ends at the first whitespace
	                    for (int i = 0; i < line.length(); i++) {
	                        if (Character.isWhitespace(line.charAt(i))) {
	                            line = line.substring(0, i);
	                            break;
	                        }
	                    }
	                    if (line.length() > 0) {
	                        registerKeyString(line, outputMessage);
	                    }
	                }
	                line = br.readLine();
	            }
        } catch (FileNotFoundException e) {
            // no license file
        } catch (IOException e) {
        }

        // Templates are resolved on the classpath, and Velocity log output goes to NullLogChute.
        // An init failure is ignored and surfaces later in applyTemplate.
        velocity = new VelocityEngine();
        velocity.setProperty("resource.loader", "classpath");
        velocity.setProperty("classpath.resource.loader.class",
        		"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("runtime.log", "velocity2.log");
        velocity.setProperty("runtime.log.logsystem.class",
        		"org.apache.velocity.runtime.log.NullLogChute");

        try {
        	velocity.init();
        } catch(Exception e) {
        	
        }
    }

    /**
     * Expired keys are logged and dropped. Keys with a future expiry date are kept with a warning.
     * Keys rejected by the LicenseKey constructor are skipped. Keys are masked in every message.
     */
    private void registerKeyString(String keyString, boolean outputMessage) {
        try {
            LicenseKey key = new LicenseKey(keyString);

            if (key.getExpired()) {
                if (outputMessage) {
                    category.info("License Key has expired on "
                            + key.getExpiryDateByString() + " : "
                            + maskLicenseKey(keyString));
                }
            } else {
                if (key.getExpiryDate() != null) {
                    if (outputMessage) {
                        category.warn("License Key will expire on "
                                + key.getExpiryDateByString() + " : "
                                + maskLicenseKey(keyString));
                    }
                }
                licenseKeys.add(key);
            }
        } catch (LicenseException e) {
            if (outputMessage) {
                category.info("Invalid License Key: " + maskLicenseKey(keyString));
            }
        }
    }

    /**
     * @param featureName
     *            an action key value
     * @throws LicenseException
     */
    private boolean isEffective(String featureName) throws LicenseException {
        // Indexes always come from the default-language license items.
        int index = LicenseItems.getIndexOf(featureName);

        if (index == -1) {
            throw new LicenseException(featureName + " Not Registered");
        }

        boolean isEffective = isEffective(index);
        
        // Core double plus is also effective with the standard license
        if (!isEffective && index == LIC_INDEX_COREDOUBLEPLUS) {
        	isEffective = isEffective(LIC_INDEX_STANDARD);
        }

        return isEffective;
    }

    /**
     * @param index
     *            a feature number
     */
    private boolean isEffective(int index) {
        // A feature is effective when any registered key grants its index. Expired keys were never
        // registered.
        Iterator<LicenseKey> keys = licenseKeys.iterator();
        while (keys.hasNext()) {
            LicenseKey key = keys.next();
            if (key.isLicenseEffective(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see #getLicense()
     */
    private String[] getLicenses(int licenseSet) {
        ArrayList<String> list = new ArrayList<String>();
        Iterator<String> keys = LicenseItems.getKeyIterator();

        // call isEffective() only once
        boolean isEffectiveStandard = isEffective(LIC_INDEX_STANDARD);

        while (keys.hasNext()) {
            String key = keys.next();
            int index = LicenseItems.getIndexOf(key);

            if (index == LIC_INDEX_COMMUNICATION) {
                // communication license is excluded
                continue;
            }

            // license set filter 
            if ((((licenseSet & LIC_SET_FLOW) != 0 && index <= LIC_INDEX_COREDOUBLEPLUS)
                    || ((licenseSet & LIC_SET_ADAPTER) != 0 && index > LIC_INDEX_COREDOUBLEPLUS))) {
            	
            	// core double plus also counts when the standard license is effective
            	if (isEffective(index) || (index == LIC_INDEX_COREDOUBLEPLUS && isEffectiveStandard)) {
            		// license set matched
                	list.add(key);
            	}
            }

        }
        String[] license = new String[list.size()];
        return list.toArray(license);
    }

    /**
     * @see #getLicense()
     */
    private String[] getDispNames(int licenseSet, String language) {
		List<String> list = new ArrayList<String>();
        Iterator<String> keys = LicenseItems.getKeyIterator();

        while (keys.hasNext()) {
            String key = keys.next();
            int index = LicenseItems.getIndexOf(key);

            if (index == LIC_INDEX_COMMUNICATION) {
                // communication license is excluded
                continue;
            }

            // license set filter 
            if (((licenseSet & LIC_SET_FLOW) != 0 && index <= LIC_INDEX_COREDOUBLEPLUS)
                    || (licenseSet & LIC_SET_ADAPTER) != 0 && index > LIC_INDEX_COREDOUBLEPLUS) {            	
            	// license set matched and effective
            	if (isEffective(index)) {
	            	// Null when the key has no item in the map for the requested language.
	            	list.add(LicenseItems.getDispName(key, language));
            	}
            }
        }
        String[] license = new String[list.size()];
        return list.toArray(license);
	}

    private LicenseKey[] getRegisteredKeys() {
        // New array on each call, but the LicenseKey objects are the registered ones.
        LicenseKey[] keys = new LicenseKey[licenseKeys.size()];
        return licenseKeys.toArray(keys);
    }

    private void applyTemplate(String outputTo, String templateName) throws ResourceNotFoundException, ParseErrorException, Exception {
    	// e.g. "com/pelvonia/asteria/license".
    	String templatePath = this.getClass().getPackage().getName().replace('.', '/');
    	// Order: explicit name, then the default-locale template, then licenselist.vm.
    	String templateFileName = (templateName != null ? templateName : getTemplate(templatePath));
    	if(templateFileName == null) templateFileName = templatePath + "/licenselist.vm";
    	
    	Template template = null;
    	try {
        	template = velocity.getTemplate(templateFileName, "utf-8");    		
    	} catch(ResourceNotFoundException e) {
        	// A named template that cannot be found falls back to licenselist.vm.
        	template = velocity.getTemplate(templatePath + "/licenselist.vm", "utf-8");    		
    	}
    	
		VelocityContext ctx = new VelocityContext();
		// Templates see "keys" (registered keys) and "adapters" (adapter display names, sorted).
		ctx.put("keys", getLicenseKeys());
		String[] adapters = getLicenseDispNames(LIC_SET_ADAPTER);
		Arrays.sort(adapters);
		ctx.put("adapters", adapters);
		
        File f = new File(outputTo);
        
        // Parent directories are created before the writability checks.
        File parent = f.getAbsoluteFile().getParentFile();
        if (!parent.exists()) {
        	parent.mkdirs();
        }

        if (f.exists() && f.isDirectory()) {
            throw new IOException(f.toString() + " is a directory.");
        } else if (f.exists() && !f.canWrite()) {
            throw new IOException("File " + f.toString() + " is not writable.");
        }
        
        // Always written as UTF-8, replacing any existing file content.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "utf-8")) {
            template.merge(ctx, writer);
        }
    }

    private String getTemplate(String basePath) {
    	Locale defaultLocale = Locale.getDefault();
        // e.g. default locale ja_JP gives "/com/pelvonia/asteria/license/licenselist_ja_JP.vm".
        // If absent, "licenselist_ja.vm" is tried next.
        String templateFileName = "/" + basePath + "/licenselist_" + defaultLocale.getLanguage() + "_" + defaultLocale.getCountry() + ".vm";
        InputStream is = getClass().getResourceAsStream(templateFileName);
        // The stream is opened only to test that the resource exists.
        if (is != null) {
        	try {
				is.close();
			} catch (IOException e) {
			}
        	return templateFileName;
        }
        templateFileName = "/" + basePath + "/licenselist_" + defaultLocale.getLanguage() + ".vm";
        is = getClass().getResourceAsStream(templateFileName);
        if (is != null) {
        	try {
				is.close();
			} catch (IOException e) {
			}
        	return templateFileName;
        }   	
    	// Null tells the caller to use licenselist.vm.
    	return null;
    }

    /**
     * Only keys granting perpetual or subscription count. One such key without an expiry date
     * makes the result null at once.
     */
    private Date doGetLatestExpiryTime() {
        GregorianCalendar targetCal = null;

        for (LicenseKey key : licenseKeys) {
            if (key.isLicenseEffective(LIC_INDEX_PERPETUAL)
                    || key.isLicenseEffective(LIC_INDEX_SUBSCRIPTION)) {
                GregorianCalendar cal = key.getExpiryDate();
                if (cal == null) {
                    return null;
                }
                // The later date wins.
                if (targetCal == null || cal.compareTo(targetCal) > 0) {
                    targetCal = cal;
                }
            }
        }

        // Null when no perpetual or subscription key is registered.
        return (targetCal == null) ? null : targetCal.getTime();
    }

    /**
     * Masks ASCII letters and digits before the last '-', e.g. "AB12-CD34-EF56" becomes
     * "XXXX-XXXX-EF56". Without a '-' after the first character the key is returned unchanged.
     */
    protected String maskLicenseKey(String key) {
        int index = key.lastIndexOf('-');
        if (index > 0) {
            return key.substring(0, index).replaceAll("[A-Za-z0-9]", "X") 
                    + key.substring(index);
        }
        return key;
    }

}
