/*
 * Receives notices, each tagged with the acting user, that files were reverted, added or deleted,
 * and that an update finished.
 */
package com.pelvonia.asteria.vc;

import com.pelvonia.asteria.security.aac.User;

import java.io.File;

public interface VcProjectUpdater
{

    public void notifyReverted(User user, File list);

    public void notifyAdded(User user, File list);

    public void notifyDeleted(User user, File list);

    public void notifyUpdateCompleted(User user);

}
