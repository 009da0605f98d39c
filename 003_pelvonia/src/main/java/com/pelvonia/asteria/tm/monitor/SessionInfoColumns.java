/*
 * Column info for the session table, kept as one shared instance that stores its selected columns
 * in the user profile under a separate key for each default-locale language.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;

import java.util.Locale;

public class SessionInfoColumns extends ConfigurableColumnInfo {
	private static SessionInfoColumns _instance = new SessionInfoColumns();

	public static ConfigurableColumnInfo getInstance() {
		return _instance;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructor

	public SessionInfoColumns() {
		super("_session");
	}

	/* (1-1)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#setupProfile(com.pelvonia.asteria.gui.profile.UserProfile)
	 */
	public void setupProfile(UserProfile profile) {
		// The key ends with the default locale's language, e.g. SessionTable.SelectedColumns.en,
		// so each UI language keeps its own column selection.
		this.loadSelectedColumnNames(profile, "SessionTable.SelectedColumns." + Locale.getDefault().getLanguage());
	}

	/* (1-2)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#collectProfile(com.pelvonia.asteria.gui.profile.UserProfile)
	 */
	public void collectProfile(UserProfile profile) {
		// Saves under the same key that setupProfile reads, so load and save stay paired.
		this.saveSelectedColumnNames(profile, "SessionTable.SelectedColumns." + Locale.getDefault().getLanguage());
	}

	/* (1-3)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#getTitle()
	 */
	@Override
	public String getTitle() {
		return UI.LABEL_SESSION_TAB;
	}

}
