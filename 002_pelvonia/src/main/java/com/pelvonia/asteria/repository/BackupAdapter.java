/*
 * Keeps timestamped copies of repository files: when a listener event with code 3 arrives, the
 * named file under the repository's base directory is copied into a "backup" folder under the
 * repository directory, and the outcome is logged.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

public class BackupAdapter implements RepositoryListener {

	public void fireEvent(int event, Repository rep, User user, String filename) throws RepositoryException {
		if (event == 3) {
			File src = new File(rep.getBaseDirectory(), filename);
			// A missing source is skipped before the backup folder is created.
			if (!src.exists()) return;
			
			File bkDir = new File (rep.getRepositoryDirectory(), "backup");
			if (!bkDir.exists()) bkDir.mkdirs();
			
			try {
				// The millisecond suffix gives each copy its own name, e.g. flow.xml becomes
				// flow.xml.<millis>, so earlier copies are kept.
				File dest = new File(bkDir, src.getName() + "." + Long.toString(System.currentTimeMillis()));
				if (FileUtil.copy(src, dest)) {
					rep.getLogger().info(11, 
										 new Object[] { filename, dest.getName()});	
				}
			} catch (IOException e) {
				rep.getLogger().error(
						2103,
						new Object[] { filename, e });
			}
		}
	}

}
