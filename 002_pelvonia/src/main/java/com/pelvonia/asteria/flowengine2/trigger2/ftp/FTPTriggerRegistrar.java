/*
 * Keeps a properties file that lists, for each owner, the directories watched by FTP triggers.
 * Each register, unregister or update rewrites the whole file from the trigger manager's current
 * "ftp" triggers. Unregister, and an update that changes the directory, pass the old trigger so
 * that its entry is left out. Enabling or disabling a trigger never touches the file.
 */
package com.pelvonia.asteria.flowengine2.trigger2.ftp;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerRegistrar;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * FTPTrigger 등록 Trigger Manager 등록/삭제/업데이트 될 때 호출된다.
 * 소유자별 FTPTrigger 디렉토리 정보를 저장한다.
 */
public class FTPTriggerRegistrar implements TriggerRegistrar {
    private static final String CONF_FILENAME = "ftptrigger.conf";

    /**
     * TriggerRegistrar interface
     */
    public void register(Trigger t) throws TriggerException {
        // Nothing is excluded; the file is rebuilt from whatever triggers the manager holds at
        // this moment.
        doSave(null);
    }

    /**
     * TriggerRegistrar interface
     */
    public void unregister(Trigger t) throws TriggerException {
        // The removed trigger is skipped by key, so it drops out of the file even if the manager
        // still lists it.
        doSave(t);
    }

    /**
     * TriggerRegistrar interface
     */
    public void update(Trigger oldTrigger, Trigger newTrigger) throws TriggerException {
        FTPTrigger ot = (FTPTrigger) oldTrigger;
        FTPTrigger nt = (FTPTrigger) newTrigger;

        // When the directory is unchanged, nothing is excluded; otherwise the old trigger is
        // skipped by key while the file is rebuilt.
        if (ot.getDir().equals(nt.getDir())) {
            ot = null;
        }

        doSave(ot);
    }

    /**
     * TriggerRegistrar interface
     */
    public boolean setEnabled(Trigger t, boolean b) throws TriggerException {
        // Always accepts the change without rewriting the file, so disabled triggers still appear
        // in it.
        return true;
    }

    private void doSave(Trigger delTrigger) {
        // Trigger의 FTP 루트 정보 수집
        Properties props = new Properties();
        TriggerManager tm = FlowEngine.getTriggerManager();
        Trigger[] ts = tm.getTriggers("ftp");
        for (int i = 0; i < ts.length; i++) {
            FTPTrigger ft = (FTPTrigger) ts[i];
            if (delTrigger == null || !delTrigger.getKey().equals(ft.getKey())) {
                String dir = ft.getDir();
                // A trailing "*" marks a watch that includes subdirectories: "/in" becomes "/in*".
                if (ft.isRunWithSubDirectory()) {
                    dir += "*";
                }
                String key = ft.getOwnerName();
                String value = props.getProperty(key);
                if (value == null) {
                    value = dir;
                }
                else {
                    // Several directories for one owner are joined with File.pathSeparator, e.g.
                    // "p1=/in:/out*" on Unix.
                    value = value + File.pathSeparator + dir;
                }
                props.setProperty(key, value);
            }
        }

        // 저장하기
        File f = new File(PathManager.getDataConfPath(), CONF_FILENAME);
        try {
            // The file is overwritten on each save, and the stream is closed in finally even when
            // store fails.
            FileOutputStream os = new FileOutputStream(f);
            try {
                props.store(os, "FTPTrigger settings");
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            // Write failures are only logged; callers get no TriggerException.
            TriggerManager.getLogger().error(e);
        }
    }
}
