package com.pelvonia.asteria.monitor.util.csv;

import com.google.gson.annotations.SerializedName;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;

/**
 * Entry of Csv File
 * 
 * Entry Info <br>
 * - Status - Enum : Installed, Downloaded <br>
 * - Name - String : Name of the Adapter <br>
 * - Date - String : Date of Download/Install in format (ISO8601). <br>
 * - Build - String : Build ID, supposed to be a number <br>
 * - Version - String : Version of the Adapter <br>
 * - Type - Enum : option, internal, third-party, experimental <br>
 * - License bit - int <br>
 */
public class AdapterCsvInfo {

	/**
	 * A license bit of -1 means none is needed, and -2 means it is not yet known.
	 */
	public static final int NO_NEED_LICENSE_BIT = -1;
	public static final int UNKNOWN_LICENSE_BIT = -2;

	/**
	 * Status of the adapter
	 * <li>INSTALLED : adapter is installed
	 * <li>DOWNLOADED : adapter is downloaded
	 * <li>DOWNLOADED_UPLOAD : adapter is downloaded by upload
	 * <li>DOWNLOADED_DOWNLOAD : adapter is downloaded by download
	 * <li>DOWNLOADED_UPDATE : adapter is downloaded by update
	 */
	public enum Status {
		INSTALLED("installed"), DOWNLOADED("downloaded"), DOWNLOADED_UPLOAD("downloaded(upload)"),
		DOWNLOADED_DOWNLOAD("downloaded(download)"), DOWNLOADED_UPDATE("downloaded(update)");

		private final String text;

		Status(final String text) {
			this.text = text;
		}

		/**
		 * Case-insensitive match on the CSV text. Null gives null, and unknown text throws
		 * IllegalArgumentException.
		 */
		public static Status fromString(String text) {
			if (text != null) {
				for (Status s : Status.values()) {
					if (text.equalsIgnoreCase(s.text)) {
						return s;
					}
				}
				throw new IllegalArgumentException("Status " + text + " not found");
			}
			return null;
		}

		@Override
		public String toString() {
			return this.text;
		}
	}

	/**
	 * Type of the adapter
	 * <li>OPTION : Standard Option
	 * <li>INTERNAL : Internal Adapter
	 * <li>THIRD_PARTY : Third Party Product Adapter
	 * <li>EXPERIMENTAL : Experimental Feature Adapter
	 */
	public enum Type {
		@SerializedName("option")
		OPTION,
		@SerializedName("internal")
		INTERNAL,
		@SerializedName("third-party")
		THIRD_PARTY,
		@SerializedName("experimental")
		EXPERIMENTAL;

		public static Type fromString(String text) {
			if (text == null) {
				return null;
			}
			for (Type t : Type.values()) {
				if (text.equalsIgnoreCase(t.toString())) {
					return t;
				}
			}
			throw new IllegalArgumentException("Type " + text + " not found");
		}

		@Override
		public String toString() {
			String result = null;
			try {
				result = Type.class.getField(this.name()).getAnnotation(SerializedName.class).value();
			} catch (NoSuchFieldException | SecurityException e) {
				// result stays null
			}
			return result;
		}
	}

	private Status status;
	private String name;
	private String version;
	private String build;
	private String date;
	private Type type;
	/**
	 * Stays -1 (no license needed) when only the name is given.
	 */
	private int licenseBit = -1;

	public AdapterCsvInfo(String name) {
		this.name = name;
	}

	public AdapterCsvInfo(String[] array) {
		// The field order must match toStringArray. A non-integer license bit throws
		// NumberFormatException.
		this(Status.fromString(array[0]), array[1], array[2], array[3], array[4], array[5], Integer.parseInt(array[6]));
	}

	public AdapterCsvInfo(Status status, String name, String version, String build, String date, String type, int licenseBit) {
		super();
		this.status = status;
		this.name = name;
		this.version = version;
		this.build = build;
		this.date = date;
		this.type = Type.fromString(type);
		this.licenseBit = licenseBit;
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * @return the current id
	 */
	public String getId() {
		// For example, OPTION and "X" give "option#X". A null type throws NullPointerException.
		return getType().toString() + "#" + getName();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the build
	 */
	public String getBuild() {
		return build;
	}

	/**
	 * @param build the build to set
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	/**
	 * Check if the build is later
	 *
	 * @param build the build id to compare to
	 * @return True if the current build is considered later than the other. Else
	 *         False
	 */
	public boolean isLaterThan(String build) {
		// Compares numerically when both parse, so "10" is later than "9". Otherwise it uses
		// string order, where "10" is not later than "9a".
		try {
			return Integer.parseInt(this.build) > Integer.parseInt(build);
		} catch (NumberFormatException e) {
			return this.build.compareTo(build) > 0;
		}
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return -1: no need license bit -2: unknown license bit
	 */
	public int getLicenseBit() {
		return licenseBit;
	}

	public void setLicenseBit(int licenseBit) {
		this.licenseBit = licenseBit;
	}

	public boolean isLicenseValid() {
		// Only positive bits are checked, so -1, -2 and 0 count as valid. A LicenseException from
		// the check means invalid.
		if (licenseBit > 0) {
			try {
				ALM.check(licenseBit);
			} catch (LicenseException e) {
				return false;
			}
		}
		return true;
	}

	public String[] toStringArray() {
		// status and type must be set; other null fields are written as "null".
		return new String[] { status.toString(), name, version, build, date, type.toString(), String.valueOf(licenseBit) };
	}
}
