/*
 * Runs and persists a timed job schedule. A background thread waits on the shared item list and
 * runs each item whose next execution time has passed. The constructor loads holiday files and
 * then schedule files from a directory, brings overdue items up to date, and starts the thread.
 * Public methods change items, holidays or service pauses while holding the list's monitor, and
 * call notifyAll so the waiting thread works out its timeout again. When no usable directory was
 * given, items and holidays are kept only in memory.
 */
package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.jobscheduler.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ScheduleManager {
    /**
     * Type-safe constant with exactly two instances, so values can be compared by identity.
     */
    public static final class Status {
        public static final Status RUNNING = new Status("Running");
        public static final Status STOP    = new Status("Stop");

        private String _name;

        private Status(String name) {
            _name = name;
        }

        /**
         * Gives the name in brackets, for example "Status(Running)".
         */
        public String toString() {
            return new StringBuilder(64).append("Status(")
                                        .append(_name)
                                        .append(')')
                                        .toString();
        }
    }

    /**
     * Worker thread started by the constructor and stopped by terminate(); all of its work on
     * items happens inside the _itemlist monitor.
     */
    class ManagerThread extends Thread {
        /**
         * Volatile so a flag set from terminate() on another thread is seen on the next loop
         * check.
         */
        private volatile boolean _bexit = false;

        public void run() {
            mainLoop();
        }

        public void exit() {
            _bexit = true;
        }

        private void mainLoop() {
            try {
                // The first item is read outside the lock only to compute the first timeout; the
                // inner loop below fetches it again under the lock.
                ScheduleItem execitem = _itemlist.getNextExecItem();
                long now = 0;

                while (!_bexit) {
                    try {
                        synchronized (_itemlist) {
                            // A timeout of zero with no pending item makes wait(0) block until a
                            // notifyAll from a change to the schedule.
                            long timeout = 0;

                            if (execitem != null) {
                                now = System.currentTimeMillis();
                                timeout = execitem.getNextExecDatetime().getTime() - now;
                                // wait(0) would block with no time limit, so a due time of exactly
                                // now becomes -1, which skips the wait; any overdue item also
                                // gives a negative value and runs at once.
                                if (timeout == 0) timeout = -1;
                            }

                            if (timeout >= 0) {
                                _itemlist.wait(timeout);
                            }

                            // Takes the time after waking so that every item due by then runs in
                            // this pass. For example, items due at 1000 and 1000 with a later one
                            // at 5000, and now at 1002: the first two run and the loop stops at
                            // the third.
                            now = System.currentTimeMillis();

                            while ((execitem = _itemlist.getNextExecItem()) != null) {
                                if (execitem.getNextExecDatetime().getTime() <= now) {
                                    execitem.execute(now);
                                } else {
                                    // The first item that is not yet due stops the pass and stays
                                    // in execitem, so its time sets the next timeout.
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException exInterrupt) {
                    } catch (Throwable t) {
                        // Any failure in an item is logged here and the loop keeps going; an
                        // interrupt is swallowed so the loop checks _bexit again.
                        Logger.instance.error(2011, t);
                    }
                }

            } finally {
                Logger.instance.debug(14);
            }
        }
    }
    
    /**
     * File extension of schedule definitions, matched without regard to case by ScxFilenameFilter.
     */
    static final String EXT_SCHEDULE = "scx";

    /** 休日の拡張子 */
    static final String EXT_HOLIDAY = "holiday";

    /**
     * Set only through setDebugMode() and read through isDebugMode().
     */
    private boolean _debugmode = false;

    /** スケジュールアイテムリスト。実行スレッドの管理を含む */
    private ScheduleItemList _itemlist = null;

    /** 休日管理リスト */
    private HolidayManager _holidayman = new HolidayManager();

    /**
     * Created here and only handed out through getExecQueue().
     */
    private ScheduleExecQueue _execqueue = new ScheduleExecQueue();

    /** 管理スレッド */
    private ManagerThread _managerthread = new ManagerThread();

    /** スケジュール定義ディレクトリ */
    private String _dirname = null;

    /** 休日定義ディレクトリ */
    private String _holidaydirname = null;
    
    /** pause */
    private String[] _pauseservicename = new String[1];

    /**
     * Accepts names whose text after the last dot equals "scx" in any case; "job.SCX" matches,
     * while "job" and "job." do not.
     */
    private static class ScxFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            try {
                int lastIndex = name.lastIndexOf('.');
                
                return lastIndex >= 0 ? name.substring(lastIndex + 1).equalsIgnoreCase(EXT_SCHEDULE) : false;
            } catch (Exception e) {
            }

            return false;
        }
    }
    /**
     * Same rule as ScxFilenameFilter but for the "holiday" extension.
     */
    private static class HolidayFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            try {
                int lastIndex = name.lastIndexOf('.');
                
                return lastIndex >= 0 ? name.substring(lastIndex + 1).equalsIgnoreCase(EXT_HOLIDAY) : false;
            } catch (Exception e) {
            }

            return false;
        }
    }
    
    /**
     * Uses no directory, so nothing is loaded or written to disk, but the manager thread still
     * starts.
     */
    public ScheduleManager() {
        this(null);
    }

    public ScheduleManager(String dirname) {
        _itemlist = new ScheduleItemList(this);

        try {
            if (dirname != null) {
                File dir = new File(dirname);

                // A path that does not exist or is not a directory is treated as no directory at
                // all.
                if ((dir == null) || !dir.isDirectory()) {
                    dirname = null;
                }
            }
        } catch (Exception e) {
            dirname = null;
        }

        _dirname = dirname;
        if (_dirname != null) {
            
            // 休日定義ディレクトリの作成
            try {
                // Holiday files live in a "holiday" subfolder of the schedule directory.
                String holidaydirname = new StringBuilder(128).append(_dirname)
                                              .append(File.separator)
                                              .append(EXT_HOLIDAY)
                                              .toString();
                File file = new File(holidaydirname);

                if (!file.exists()) {
                    // If the folder cannot be created, or the path is taken by a file,
                    // _holidaydirname stays null and holidays are kept only in memory.
                    if (file.mkdirs()) { // 作成できない場合はnull
                        _holidaydirname = holidaydirname;
                    }
                } else if (file.isDirectory()) {
                    _holidaydirname = holidaydirname;
                }
            } catch (Exception e) {
            }

            // Holidayの読込み
            if (_holidaydirname != null) {
                try {
                    // Holidays are loaded before schedules so that loaded items can work out their
                    // next times with the holidays in place.
                    File dir = new File(_holidaydirname);

                    String[] filenames = dir.list(new HolidayFilenameFilter());

                    if (filenames != null) {
                        for (int i = 0; i < filenames.length; i++) {
                            String filename = new StringBuilder(128).append(_holidaydirname)
                                                     .append(File.separator)
                                                     .append(filenames[i])
                                                     .toString();

                            Document doc =  null;
                            try {
                                // Parses with the named Xerces SAX parser and no validation; the
                                // next two features stop external general and parameter entities
                                // from being loaded.
                                SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"));
                                // 外部エンティティを解決しない
                                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                
                                doc = builder.build(filename);
                                
                                if (doc != null) {
                                    Element rootElem = doc.getRootElement();

                                    String name = rootElem.getAttributeValue("name");

                                    // A root without a non-empty "name" attribute is skipped. If a
                                    // name was already loaded, setHoliday deletes the earlier file
                                    // and replaces the earlier entry.
                                    if ((name != null) && (name.length() > 0)) {
                                        Holiday holiday = new Holiday();
                                        holiday.loadXML(rootElem);

                                        HolidayWrapper hw = new HolidayWrapper(name,
                                                                               filenames[i],
                                                                               holiday);
                                        setHoliday(hw);
                                    }
                                }
                            } catch (Exception e) {
                            	// A file that fails to parse is skipped and the remaining files
                            	// are still read.
                            	e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }

            // Scheduleの読込み
            try {
                File dir = new File(_dirname);

                String[] filenames = dir.list(new ScxFilenameFilter());

                if (filenames != null) {
                    for (int i = 0; i < filenames.length; i++) {
                        String filename = new StringBuilder(128).append(_dirname)
                                                     .append(File.separator)
                                                     .append(filenames[i])
                                                     .toString();

                        try {
                            // Each schedule file is parsed into an item; its bare file name is
                            // stored so that later saves and deletes target the same file.
                            ScheduleItem item = new ScheduleItem(this, filename);

                            item.getInfo().setFilename(filenames[i]);
                            
                            // When restartItem returns false (no next time after catching up), the
                            // item is neither listed nor deleted from disk.
                            if (restartItem(item)) {
                                // When putItem cannot give the item a next time, the file is
                                // copied to the error folder and then removed from the schedule
                                // folder.
                                if (!putItem(item)) {
                                    // 次回実行時刻を設定できない
                                    backupErrorFile(_dirname, filenames[i].toString(), filename);
                                    deleteFile(filename);
                                }
                            }
                        } catch (Exception e) {
                        	e.printStackTrace();
                        	// A file that throws while loading gets the same treatment: it is
                        	// backed up, then deleted.
                        	backupErrorFile(_dirname, filenames[i].toString(), filename);
                            deleteFile(filename);
                        }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        // The thread starts only after loading, so it never runs while items are still being added
        // here.
        _managerthread.setName("Manager");
        _managerthread.start();
    }

    /**
     * Sets the exit flag first and then interrupts, so a thread blocked in wait() wakes, sees the
     * flag and leaves. join blocks until it has finished. Clearing the field makes a second call
     * do nothing.
     */
    public void terminate() {

        if (_managerthread != null) {
            _managerthread.exit();
            _managerthread.interrupt();

            try {
                _managerthread.join();
            } catch (InterruptedException exInterupt) {
            }
            _managerthread = null;
        }

    }


    /**
     * debugmode (テストのみの動作) に変更する
     */
    public void setDebugMode() {
        _debugmode = true;
    }

    /**
     * debugmode かどうか
     */
    public boolean isDebugMode() {
        return _debugmode;
    }

    public ScheduleExecQueue getExecQueue() {
        return _execqueue;
    }

    
    public String[] getHolidayList() {
        return _holidayman.getList();
    }

    /**
     * 休日の存在チェック
     */
    public boolean existHoliday(String name) {
        return _holidayman.exist(name);
    }

    /**
     * Returns null for an unknown name.
     */
    public Holiday getHoliday(String name) {
        HolidayWrapper hw = _holidayman.get(name);

        return ((hw == null) ? null : hw.getHoliday());
    }

    /**
     * Locks _itemlist before _holidayman, the same order used by removeHoliday, so both paths take
     * the two locks in one order. Writes the holiday file first, then updates the map and
     * reschedules every item. An IOException while writing is swallowed and the in-memory entry is
     * still replaced.
     */
    void setHoliday(HolidayWrapper hw) {
        synchronized (_itemlist) {
            synchronized (_holidayman) {
                if (_holidaydirname != null) {
                    if (_holidayman.exist(hw.getName())) {
                        // An existing entry with this name is removed together with its file
                        // before the new file is written.
                        realRemoveHoliday(hw.getName());
                    }
                    
                    OutputStream os = null;
    
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(createHolidayFilename(hw)));
                                                      
                        // The root element is named "holiday", with the name attribute that the
                        // constructor requires when loading.
                        Element rootElem = new Element(EXT_HOLIDAY);
                        Document doc =  new Document(rootElem);
    
                        rootElem.setAttribute("name", hw.getName());
                        hw.getHoliday().saveXML(rootElem);
    
                        Format format = Format.getRawFormat();
                        format.setIndent("  ");
                        format.setLineSeparator("\r\n");
                        format.setEncoding("utf-8");
                        XMLOutputter outputter = new XMLOutputter(format);
                        outputter.output(doc, os);
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }

                _holidayman.put(hw.getName(), hw);

                _itemlist.reschedule();
            }
        }
    }

    /**
     * Public entry point; the wrapper is built from name and holiday only, and how it derives its
     * file name is left to HolidayWrapper.
     */
    public void setHoliday(String name, Holiday holiday) {
        HolidayWrapper hw = new HolidayWrapper(name, holiday);

        setHoliday(hw);
    }

    public void removeHoliday(String name) {
        synchronized (_itemlist) {
            synchronized (_holidayman) {
                realRemoveHoliday(name);

                _itemlist.reschedule();
            }
        }
    }

    /**
     * Callers must already hold both locks. The file is deleted only when a holiday folder exists
     * and the name is known; the map removal always runs.
     */
    private void realRemoveHoliday(String name) {
        if (_holidaydirname != null) {
            HolidayWrapper hw = _holidayman.get(name);

            if (hw != null) {
                deleteFile(createHolidayFilename(hw));
            }
        }

        _holidayman.remove(name);
    }



    /**
     * スケジュールアイテムを生成する
     */
    public ScheduleItem createItem(String start, String repeat, String lifetime)
                                                    throws IllegalArgumentException {
        return new ScheduleItem(this, start, repeat, lifetime);
    }

    /**
     * スケジュールアイテムを生成する
     */
    public ScheduleItem createItem(ScheduleInfo info) throws IllegalArgumentException {
        // Rejects an ID already in the list. The check and the creation happen under one lock, but
        // the new item is not listed until putItem is called.
        synchronized (_itemlist) {
            if (existItem(info.getID())) {
                throw new IllegalArgumentException("Error: Invalid ID. Already exist.");
            }
            
            // チェック
            if ((info.getRepeat() != null) && ScheduleRepeat.RepeaterType.INTERVAL.equals(info.getRepeat().getRepeaterType())) {
                LocalTime validstart = info.getRepeat().getValidTimeStart();
                LocalTime validend = info.getRepeat().getValidTimeEnd();
                
                if ((validstart != null) || (validend != null)) {
                    if (info.getRepeat().getInterval() > getRangeDiff(validstart, validend)) {
                        throw new IllegalArgumentException("Error: Invalid ValidTime");
                    }
                }
            }

            return new ScheduleItem(this, info);
        }
    }

    /**
     * スケジュールを中断する
     */
    public boolean pauseItem(String id) {
        // Returns true when the item is already paused or has just been paused. After a pause the
        // item's state is saved and the manager thread is woken to recompute its wait. An unknown
        // ID returns false.
        synchronized (_itemlist) {
            ScheduleItem item = _itemlist.get(id);

            if (item != null) {
                if (item.getStatus() == ScheduleItem.Status.PAUSED) {
                    return true; // すでにPause済み
                }
                
                if (item.pause()) {
                    serializeXML(item);

                    _itemlist.notifyAll();

                    return true; // 次回実行をクリア
                }
            }
                
            return false;
        }
    }

    /**
     * スケジュールを再開する
     */
    public boolean resumeItem(String id) {
        // Removing and putting the item back lets the list place it by its new next time. Once the
        // item was PAUSED the method returns true, even when resume or restartItem fails and the
        // item stays out of the list.
        synchronized (_itemlist) {
            ScheduleItem item = _itemlist.get(id);

            if (item != null) {
                if (item.getStatus() == ScheduleItem.Status.SCHEDULED) {
                    return true; // すでに再開済み
                }

                if (item.getStatus() == ScheduleItem.Status.PAUSED) {
                    _itemlist.remove(item);
                    
                    if (item.resume()) {
                        if (restartItem(item)) {
                            _itemlist.put(item);
                        }
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A temporary pause wakes the manager thread but, unlike pauseItem, does not save the item's
     * XML.
     */
    public boolean tempPauseItem(String id) {
        synchronized (_itemlist) {
            ScheduleItem item = _itemlist.get(id);

            if ((item != null) && item.tempPause()) {
                _itemlist.notifyAll();

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 一時Pauseを解除する
     */
    public boolean tempResumeItem(String id) {
        // Only items that are temporarily paused are handled; others return false. The item is
        // removed before tempResume and is listed again only if restartItem finds a next time.
        synchronized (_itemlist) {
            ScheduleItem item = _itemlist.get(id);

            if ((item != null) && item.getTempPause()) {
                _itemlist.remove(item);

                if (item.tempResume()) {
                    if (restartItem(item)) {
                        _itemlist.put(item);
                    }
                }
                
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * servicenameを一時停止する
     */
    public boolean tempPauseServicename(String servicename) {
        // Returns true whether the name was already paused or has just been added.
        synchronized (_itemlist) {
            for (int i = 0; i < _pauseservicename.length; i++) {
                if ((_pauseservicename[i] != null) && _pauseservicename[i].equals(servicename)) {
                    return true; // すでに一時停止済み
                }
            }

            // A slot freed by tempResumeServicename is reused before the array grows.
            for (int i = 0; i < _pauseservicename.length; i++) {
                if (_pauseservicename[i] == null) {
                    _pauseservicename[i] = servicename;

                    _itemlist.notifyAll();

                    return true;
                }
            }

            // When every slot is taken the array grows by one. For example, a length-1 array
            // holding "A" becomes ["A", "B"].
            String[] newpauseservicename = new String[_pauseservicename.length + 1];
            System.arraycopy(_pauseservicename, 0, newpauseservicename, 0, _pauseservicename.length);
            newpauseservicename[_pauseservicename.length] = servicename;
            
            _pauseservicename = newpauseservicename;

            _itemlist.notifyAll();

            return true;
        }
    }

    /**
     * servicenameの一時停止を解除する
     */
    public boolean tempResumeServicename(String servicename) {
        // Items of this service are removed before the pause slot is cleared. They are then
        // restarted so that restartItem no longer sees a service pause and can catch up. Only the
        // first matching slot is cleared. Always returns true.
        synchronized (_itemlist) {
            ScheduleItem[] list = _itemlist.getListByServicename(servicename);
            
            if ((list != null) && (list.length > 0)) {
                for (int i = 0; i < list.length; i++) {
                    _itemlist.remove(list[i]);
                }
            }

            for (int i =0; i < _pauseservicename.length; i++) {
                if ((_pauseservicename[i] != null) && _pauseservicename[i].equals(servicename)) {
                    _pauseservicename[i] = null;
                    
                    break;
                }
            }
            
            if ((list != null) && (list.length > 0)) {
                for (int i = 0; i < list.length; i++) {
                    if (restartItem(list[i])) {
                        _itemlist.put(list[i]);
                    }
                }
            }
            
            return true;
        }
    }

    /**
     * ServiceによるPauseかどうか
     */
    public boolean isServicePauseItem(ScheduleItem item) {
        // Items with no service name are never paused by service.
        String servicename = item.getInfo().getServicename();
        
        if (servicename != null) {
            for (int i = 0; i < _pauseservicename.length; i++) {
                if ((_pauseservicename[i] != null) && servicename.equals(_pauseservicename[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 必要に応じて次回と実行状態を再設定する
     * @return 実行可能フラグ
     */
    private boolean restartItem(ScheduleItem item) {
        // Only SCHEDULED items that are not paused in either way are brought up to date. Every
        // other item returns true without any change, so callers still list it.
        if ((item.getStatus() == ScheduleItem.Status.SCHEDULED) && !item.getTempPause() && !isServicePauseItem(item)) {
            int execCount = 0;
            
            // The restart action sets how many missed runs really execute: 0 allows one, 1 and any
            // unknown value allow none, 2 gives -1, which never reaches zero, so all run.
            switch (item.getRestartAction()) {
                case 0:
                    execCount = 1; // 1回分
                    break;
                case 1:
                    execCount = 0; // 実行しない
                    break;
                case 2:
                    execCount = -1; // 全部
                    break;
                default:
                    break;
            }
            
            Date nextExecDatetime = item.getNextExecDatetime();

            // Steps through each missed time before now. The second argument is true while the
            // count allows a run. With action 0 and three missed times, the first call gets true,
            // the count drops to 0, and the next two get false.
            while ((nextExecDatetime != null) && (nextExecDatetime.getTime() < System.currentTimeMillis())) {
                item.execute(nextExecDatetime, (execCount != 0), false);
                
                if (execCount > 0) {
                    execCount--;
                }
                
                // 次回分をもう一度セット
                nextExecDatetime = item.getNextExecDatetime();
            }

            // Saves only when a future time remains; the return value tells the caller whether the
            // item should be listed.
            if (nextExecDatetime != null) {
                serializeXML(item);
            }
            
            return (nextExecDatetime != null);
        }

        return true; 
    }
    
    /**
     * 次回実行時刻がセットされる。
     * @return セットに成功したか
     */
    public boolean putItem(ScheduleItem item) {
        synchronized (_itemlist) {
            // An item that already has a next time keeps it and its status. Otherwise a time is
            // computed; null means the item can never run, and it is neither saved nor listed.
            if (item.getNextExecDatetime() == null) {
                if (item.setNextExecDatetime() == null) { 
                    // IllegalなItem
                    
                    return false;
                }

                item.setStatus(ScheduleItem.Status.SCHEDULED);
            }

            // The file is written before the item is listed, so the disk copy already carries the
            // next time.
            serializeXML(item);

            _itemlist.put(item);
            
            return true;
        }
    }

    public boolean existItem(String id) {
        return _itemlist.exist(id);
    }

    public ScheduleItem getItem(String id) {
        return _itemlist.get(id);
    }

    /**
     * clean(false) runs first, and then the overload below deletes the file and unlists the item.
     * The nested lock is re-entrant. Returns null for an unknown ID.
     */
    public ScheduleItem removeItem(String id) {
        synchronized (_itemlist) {
            ScheduleItem item = _itemlist.get(id);

            if (item != null) {
                item.clean(false);

                removeItem(item);
            }

            return item;
        }
    }

    public boolean removeItem(ScheduleItem item) {
        // Deletes the item's XML file before removing it from the list; the list's result is
        // returned.
        synchronized (_itemlist) {
            removeXML(item);

            return _itemlist.remove(item);
        }
    }

    public ScheduleItem[] getItemList() {
        return _itemlist.getList();
    }

    public ScheduleItem[] getItemList(String username) {
        return _itemlist.getList(username);
    }

    public ScheduleItem[] getItemListByServicename(String servicename) {
        return _itemlist.getListByServicename(servicename);
    }

    /**
     * Overwrites the item's file in the schedule folder with two-space indents, CRLF line ends and
     * UTF-8. Any failure is printed and the stream is still closed. Does nothing without a
     * directory.
     */
    void serializeXML(ScheduleItem item) {
        if (_dirname != null) {
            OutputStream os = null;
            
            try {
                Document doc = item.serializeXML();
                os = new BufferedOutputStream(new FileOutputStream(createItemFilename(item)));
                
                Format format = Format.getRawFormat();
                format.setIndent("  ");
                format.setLineSeparator("\r\n");
                format.setEncoding("utf-8");
                XMLOutputter outputter = new XMLOutputter(format);
                outputter.output(doc, os);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Ignored without a directory; deleteFile hides any failure.
     */
    void removeXML(ScheduleItem item) {
        if (_dirname != null) {
            deleteFile(createItemFilename(item));
        }
    }
    
    /**
     * Needs _dirname and the filename stored in the item's info.
     */
    private String createItemFilename(ScheduleItem item) {
        return new StringBuilder(128).append(_dirname)
                          .append(File.separator)
                          .append(item.getInfo().getFilename())
                          .toString();
    }

    private String createHolidayFilename(HolidayWrapper hw) {
        return new StringBuilder(128).append(_holidaydirname)
                          .append(File.separator)
                          .append(hw.getFilename())
                          .toString();
    }

    /**
     * Copies the file into an "error" subfolder and leaves the original in place; the caller
     * deletes it afterwards. The copy's name gets an underscore and a 14-digit timestamp appended
     * after the full name, extension included. Any failure, such as a name already used within the
     * same second, is only logged.
     */
    private void backupErrorFile(String baseDirName, String fileName, String scxPath) {
        try {
            // errorディレクトリ作成
            Path errorDir = new File(baseDirName, "error").toPath();
            if (!Files.exists(errorDir) || !Files.isDirectory(errorDir)) {
                Files.createDirectory(errorDir);
            }

            // ファイル名にタイムスタンプを付加
            SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss");
            File source = new File(scxPath);
            Path dest = errorDir.resolve(fileName + sdf.format(new java.util.Date())); 

            Files.copy(source.toPath(), dest);
            Logger.instance.warn(MessageFormat.format("scx error file moved to {0}.", dest));
        } catch (Exception ex) {
            Logger.instance.warn("Failed to move scx error file to error folder", ex);
        }
    }

    /**
     * The result of delete() and any exception are both ignored, so a missing file causes no
     * error.
     */
    private static void deleteFile(String filename) {
        try {
            File file = new File(filename);

            file.delete();
        } catch (Exception e) {
        }
    }

    // 区間の長さを秒で返す
    public static int getRangeDiff(LocalTime start, LocalTime end) {
        // Returns a length in seconds. With no bounds, or equal bounds, the window is a whole day
        // of 86400.
        if ((start == null) && (end == null)) {
            return 60 * 60 * 24;
        } else if ((start != null) && (end != null)) {
            int s = start.getHour() * 60 * 60 + start.getMinute() * 60 + start.getSecond();
            int e = end.getHour() * 60 * 60 + end.getMinute() * 60 + end.getSecond();
            int compareto = start.compareTo(end);
            
            if (compareto == 0) {
                return 60 * 60 * 24;
            } else if (compareto < 0){
                return (e - s);
            } else {
                // The window crosses midnight. For 22:00 to 02:00, s is 79200 and e is 7200, so
                // the result is 86400 - 79200 + 7200 = 14400.
                return 60 * 60 * 24 - s + e;
            }
        } else {
            if (start != null) {
                // With only a start, the window runs to midnight, so 22:00 gives 7200.
                return 60 * 60 * 24 - (start.getHour() * 60 * 60 + start.getMinute() * 60 + start.getSecond());
            } else {
                // With only an end, the window runs from midnight, so 02:00 gives 7200.
                return end.getHour() * 60 * 60 + end.getMinute() * 60 + end.getSecond();
            }
        }
    }
}
