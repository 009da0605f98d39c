/*
 * Filters names in a directory listing, accepting any name that is not in a set of excluded names;
 * a null set accepts every name.
 */
package com.pelvonia.asteria.flowengine2.jar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

class ExternalJarFilter
        implements FilenameFilter
{
    private long _checkTime;
    private Set<String> _excludeNames;

    public ExternalJarFilter(long checkTime, Set<String> excludes)
    {
        this._checkTime = checkTime;
        // The set is kept by reference, so later changes to it change which names are accepted.
        this._excludeNames = excludes;
    }

    public long getCheckTime() {
        return this._checkTime;
    }

    public void setCheckTime(long checkTime) {
        this._checkTime = checkTime;
    }

    @Override
	public boolean accept(File dir, String name)
    {
    	// Only the bare name is checked with the set's contains; dir is ignored.
    	if ((this._excludeNames == null) || (!(this._excludeNames.contains(name))))
    		return true;

        return false;
    }
}
