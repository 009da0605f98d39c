/*
 * Records one stash as a log entry plus the branch it came from; the hash and changed files go to
 * the LogEntry constructor, and toString and isUnversioned read them back through inherited
 * accessors.
 */
package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;

import java.util.Date;
import java.util.List;

public class StashEntry extends LogEntry
{ 
    private static final long serialVersionUID = 9072829478208409742L;

    private String _branch;
    
    /**
     * Create a new stash entry
     */
    public StashEntry(Date date, String msg, String branch, String hash, List<ChangedFileInfo> orginalFi)
    {
        super(null, date, msg, hash, orginalFi);
        _branch = branch;
    }
    
    public String getBranch()
    {
        return _branch;
    }

    protected void setBranch(String branch)
    {
        this._branch = branch;
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Joins revision, date, branch and message with single spaces, then appends each changed
        // file after a newline and a tab; a null list adds nothing after the message.
        buf.append(this.getRevision());
        buf.append(" ").append(this.getDate());
        buf.append(" ").append(_branch);
        buf.append(" ").append(this.getMessage());
        List<ChangedFileInfo> list = this.getChangedFiles();
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                buf.append("\n\t").append(list.get(i));
            }
        }
        return buf.toString();
    }
    
    public boolean isUnversioned()
    {
        // Delegates to the inherited isType check, passing StashedFileInfo's 'U' unversioned type
        // code.
        return this.isType(StashedFileInfo.TYPE_UNVERSIONED); 
    }
}
