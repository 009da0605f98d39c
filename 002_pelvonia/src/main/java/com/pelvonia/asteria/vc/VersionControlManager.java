/*
 * Declares the operations a version control back end offers. These are settings for ignored and
 * lock-requiring file patterns, the user's email and name, one method per command (add, commit,
 * update, log, lock, diff, the branch operations and more) and a final release. Each command
 * method takes its own command object and returns a CommandResult or throws
 * VersionControlException, so callers handle the result of every operation the same way.
 * Implementations must supply all of these methods; the interface provides no defaults.
 */
package com.pelvonia.asteria.vc;

import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.BranchCreate;
import com.pelvonia.asteria.vc.command.BranchDelete;
import com.pelvonia.asteria.vc.command.BranchList;
import com.pelvonia.asteria.vc.command.BranchMerge;
import com.pelvonia.asteria.vc.command.Checkout;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.Cleanup;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.GetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.Ignore;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.MkDir;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Resolve;
import com.pelvonia.asteria.vc.command.Revert;
import com.pelvonia.asteria.vc.command.SetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.command.Status;
import com.pelvonia.asteria.vc.command.Unlock;
import com.pelvonia.asteria.vc.command.Update;

import java.io.IOException;

public interface VersionControlManager
{

    //get default
    public String getIgnorePatterns()
        throws IOException;
    //set as default
    public void setIgnorePatterns(String pat)
        throws VersionControlException;

    /**
     * The lock-pattern getter and setter declare no checked exception, unlike the ignore-pattern
     * pair above, so an implementation cannot report a failure here through
     * VersionControlException.
     */
    public String getNeedsLockPatterns();
    public void setNeedsLockPatterns(String pat);

    /**
     * Takes the email before the name; since both are String, swapping them still compiles and
     * goes unnoticed.
     */
    public void setUserDetails(String email, String name)
        throws VersionControlException;

    public CommandResult add(Add cmd)
        throws VersionControlException;

    public CommandResult initRepository(InitRepository cmd)
    throws VersionControlException;

    public CommandResult update(Update cmd)
        throws VersionControlException;

    public CommandResult commit(Commit cmd)
        throws VersionControlException;

    /**
     * The method is named list but takes a FileList command, the type imported from the command
     * package.
     */
    public CommandResult list(FileList cmd)
        throws VersionControlException;

    public CommandResult status(Status cmd)
        throws VersionControlException;

    public CommandResult delete(Delete cmd)
        throws VersionControlException;

    public CommandResult move(Move cmd)
        throws VersionControlException;

    public CommandResult revert(Revert cmd)
        throws VersionControlException;

    public CommandResult log(Log cmd)
        throws VersionControlException;

    public CommandResult lock(Lock cmd)
        throws VersionControlException;

    public CommandResult unlock(Unlock cmd)
        throws VersionControlException;


    /**
     * Ignore handling has three entry points: ignore itself, plus a getter and a setter for a
     * directory-level ignore property. Each takes its own command type.
     */
    public CommandResult ignore(Ignore cmd)
        throws VersionControlException;
    public CommandResult getDirIgnoreProperty(GetDirIgnoreProperty cmd)
        throws VersionControlException;
    public CommandResult setDirIgnoreProperty(SetDirIgnoreProperty cmd)
        throws VersionControlException;


    /**
     * Generic property access, with command types separate from the directory ignore property
     * methods above.
     */
    public CommandResult getProperty(GetProperty cmd)
        throws VersionControlException;
    public CommandResult setProperty(SetProperty cmd)
        throws VersionControlException;

    public CommandResult diff(Diff cmd)
        throws VersionControlException;

    public CommandResult export(Export cmd)
        throws VersionControlException;

    public CommandResult mkdir(MkDir cmd)
        throws VersionControlException;

    public CommandResult resolve(Resolve cmd)
        throws VersionControlException;

    public CommandResult cleanup(Cleanup cmd)
        throws VersionControlException;

    public CommandResult replace(Replace cmd)
        throws VersionControlException;

    public CommandResult stash(Stash cmd)
        throws VersionControlException;

    /**
     * Two checkout methods exist, one taking CheckoutBranch and one taking Checkout; the command
     * type decides which one a caller must use.
     */
    public CommandResult checkoutBranch(CheckoutBranch cmd)
        throws VersionControlException;

    public CommandResult checkout(Checkout cmd)
        throws VersionControlException;

    /**
     * The four branch operations (create, delete, list and merge) each take their own command type
     * and follow the same result and exception shape.
     */
    public CommandResult branchCreate(BranchCreate cmd)
        throws VersionControlException;

    public CommandResult branchDelete(BranchDelete cmd)
        throws VersionControlException;

    public CommandResult branchList(BranchList cmd)
        throws VersionControlException;

    public CommandResult branchMerge(BranchMerge cmd)
        throws VersionControlException;

    /**
     * Takes nothing, returns nothing and declares no checked exception, so a failure can only
     * surface as an unchecked exception.
     */
    public void release();
}
