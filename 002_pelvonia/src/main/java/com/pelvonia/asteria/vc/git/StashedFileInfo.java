package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.vc.ChangedFileInfo;

/**
 * Holds description of stashed file
 */
class StashedFileInfo extends ChangedFileInfo
{
    private static final long serialVersionUID = -1680811058556514362L;
    
    /**
     * Change type that StashEntry.isUnversioned tests for to mark an unversioned stash.
     */
    public final static char TYPE_UNVERSIONED = 'U';

	/**
	 * Create a stashed file entry
	 */
	public StashedFileInfo(String path, char changeType, String copyPath, long copyRevision)
	{
        super(path, changeType, copyPath, copyRevision);
	}   
}
