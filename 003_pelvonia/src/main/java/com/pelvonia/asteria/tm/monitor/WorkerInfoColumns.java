/*
 * Column info for the worker table, built on RequestInfoColumns and shared as one instance
 * returned by getInstance. It adds the worker tab title and stores the selected columns in the
 * user profile separately for each language.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;

import java.util.Locale;

/**
 * worker request column에 대한 정보를 갖는다.
 */
public class WorkerInfoColumns extends RequestInfoColumns {
	/**
	 * Created eagerly when the class loads.
	 */
	private static WorkerInfoColumns _instance = new WorkerInfoColumns();

	public static ConfigurableColumnInfo getInstance() {
		return _instance;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructor

	public WorkerInfoColumns() {
		super("_worker", true);
	}

	/* (1-1)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#setupProfile(com.pelvonia.asteria.gui.profile.UserProfile)
	 */
	public void setupProfile(UserProfile profile) {
		// The key uses the RequestTable prefix plus the default locale's language, e.g.
		// RequestTable.SelectedColumns.en; collectProfile writes the same key, so load and save
		// stay paired.
		this.loadSelectedColumnNames(profile, "RequestTable.SelectedColumns." + Locale.getDefault().getLanguage());
	}

	/* (1-2)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#collectProfile(com.pelvonia.asteria.gui.profile.UserProfile)
	 */
	public void collectProfile(UserProfile profile) {
		this.saveSelectedColumnNames(profile, "RequestTable.SelectedColumns." + Locale.getDefault().getLanguage());
	}

	/* (1-3)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableColumnInfo#getTitle()
	 */
	@Override
	public String getTitle() {
		return UI.LABEL_WORKER_TAB;
	}

}
