/*
 * Keeps failed transaction-recovery actions, retries them on a schedule and reports the results by
 * mail. init replays the .tx files left in the base directory once and renames failures to
 * .tx.error. addRecoveryAction puts an action in the pending map with a retry budget and registers
 * a callback with FlowSchedulerAction. execute(Xid) spends one attempt per callback and registers
 * again until the budget runs out. The private execute deletes the action's file on success and
 * applies the requested error actions on failure. Lookup methods report pending entries first,
 * then .tx.error files, and mail goes out only once setMailSettingsFile has built a MailInfo.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.xa.XAUtil;
import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.flowengine2.execute.RecoveryContext;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.schedule.FlowSchedulerAction;
import com.pelvonia.asteria.monitor.MailInfo;
import com.pelvonia.asteria.monitor.MailSendInfo;
import com.pelvonia.asteria.monitor.NMONException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.Xid;

/** 
 * 現在まだ動作していない処理を行う
 */
public class RecoveryManager {
    private static Logger	log = new Logger("com.pelvonia.asteria.flow.RecoveryManager", EngineInfo.getInstance());

    /**
     * Mail template codes: setMailSettingsFile registers one send entry per code, and notifyMail
     * passes the code to MailInfo.send.
     */
    private static final int	CODE_ADD	= 101;
    private static final int	CODE_SUCCESS	= 102;
    private static final int	CODE_FAIL	= 103;
    private static final int	CODE_SUMMARY	= 104;

    /** リカバリ時に失敗したファイルに対し処理をスキップします */
    public static final int	EA_NONE		= 0;
    /** リカバリ時に失敗したファイルの拡張子を .error に変更します */
    public static final int	EA_RENAME	= 1;
    /** リカバリ時に失敗したファイルを削除します */
    public static final int	EA_DELETE	= 2;
    /** リカバリ時に失敗したファイルに対し、メール通知を行います */
    public static final int	EA_MAIL		= 4;

    /**
     * Directory scanned for .tx files; failed ones are kept here as tid + ".tx.error".
     */
    private File		_baseDir;
    /**
     * Pending retries keyed by Xid, each Info holding the action and its remaining attempts. An
     * entry leaves on success, when its attempts run out, or when manualExecute on it succeeds.
     */
    private Map<Xid,Info>	_map = new Hashtable<Xid,Info>();
    private int			_retryCount;
    private int			_retryInterval;
    private boolean		_bMailNotify = true;

    /**
     * Stays null until setMailSettingsFile constructs it; every mail path checks it first, so a
     * null value turns notification off.
     */
    private MailInfo		_mailInfo = null;

    /**
     * 現在まだ動作していない処理を行うインスタンスを作成します。<br>
     */
    public RecoveryManager(File baseDir) {
	// Defaults: three attempts, 300 seconds apart.
	this(baseDir, 3, 300);
    }

    /**
     * 現在まだ動作していない処理を行うインスタンスを作成します。<br>
     * @param retryCount リトライ回数
     * @param retryInterval リトライ間隔（秒）
     */
    public RecoveryManager(File baseDir, int retryCount, int retryInterval) {
	_baseDir	= baseDir;
	_retryCount	= retryCount;
	_retryInterval	= retryInterval;
    }

    /**
     * メール設定ファイル名を取得します。
     * @return メール設定ファイル名
     */
    public String getMailSettingsFile() {
	return _mailInfo == null ? null : _mailInfo.getPropertyFileName();
    }

    /**
     * メール設定ファイル名をセットします。
     */
    public void setMailSettingsFile(String filename) {
	try {
	    // The field is assigned before the send entries and checkFile run, so a failure in
	    // checkFile still leaves this MailInfo in place; if the constructor itself throws, the
	    // previous MailInfo stays.
	    _mailInfo = new MailInfo(filename);
	    EngineInfo mf = EngineInfo.getInstance();
	    _mailInfo.addSendInfo(new MailSendInfo(CODE_ADD	 , "code101", null, mf.getMessage(408)));
	    _mailInfo.addSendInfo(new MailSendInfo(CODE_SUCCESS, "code102", null, mf.getMessage(409)));
	    _mailInfo.addSendInfo(new MailSendInfo(CODE_FAIL	 , "code103", null, mf.getMessage(410)));
	    _mailInfo.addSendInfo(new MailSendInfo(CODE_SUMMARY, "code104", null, mf.getMessage(411)));
	    _mailInfo.checkFile();
	} catch (IOException e) {
	    // チェック時のエラーは無視
	} catch (IllegalArgumentException e) {
	}
    }

    /**
     * リトライ回数を取得します
     * @return リトライ回数
     */
    public int getRetryCount() {
	return _retryCount;
    }

    /**
     * リトライ回数を設定します
     * @param retryCount リトライ回数
     */
    public void setRetryCount(int retryCount) {
	_retryCount = retryCount;
    }

    /**
     * リトライ間隔を取得します（秒）
     * @return リトライ間隔
     */
    public int getRetryInterval() {
	return _retryInterval;
    }

    /**
     * リトライ間隔を設定します（秒）
     * @param retryInterval リトライ間隔
     */
    public void setRetryInterval(int retryInterval) {
	_retryInterval = retryInterval;
    }

    /**
     * メール通知をするかどうかを取得します
     * @return trueの場合通知する
     */
    public boolean isMailNotify() {
	return _bMailNotify;
    }

    /**
     * メール通知をするかどうかを設定します
     * @param mailNotify trueの場合通知します
     */
    public void setMailNotify(boolean mailNotify) {
	_bMailNotify = mailNotify;
    }

    /**
     * 初期化します。<br>
     */
    public void init() {
	// Only names ending in .tx are picked up; files already renamed to .tx.error end differently
	// and are skipped.
	File[] files = _baseDir.listFiles(new FilenameFilter() {
	    public boolean accept(File dir, String name) {
		return name.endsWith(".tx");
	    }
	});
	// listFiles returns null when the directory is missing or cannot be read.
	if (files == null || files.length == 0) {
	    return;
	}

	List<RecoveryAction>	list = new ArrayList<RecoveryAction>();
	RecoveryContext		context = new RecoveryContext();
	RecoveryFileParser	parser = new RecoveryFileParser();
	for (int i = 0; i < files.length; i++) {
	    log.info(404 , files[i].getName());
	    // A file is removed unless reading it throws; a file that parses to no action is deleted
	    // as well.
	    boolean bDelete = true;
	    try {
		RecoveryAction action = parser.parse(files[i]);
		if (action != null) {
		    // With EA_RENAME a failed replay leaves tid.tx.error behind and returns false, so the
		    // file is not deleted below; on success execute has already deleted it. These replays
		    // are not put in _map, so no retry is scheduled.
		    bDelete = execute(action, context, EA_RENAME);
		    list.add(action);
		} else {
		    log.info(405, files[i].getName());
		}
	    } catch (IOException e) {
		log.error(e);
		bDelete = false;
	    }
	    if (bDelete) {
		files[i].delete();
	    }
	}

	// One summary mail covers every parsed action, successful or not.
	if (_mailInfo != null && list.size() > 0) {
	    notifyMail(CODE_SUMMARY, new TemplateInfo(list));
	}
    }

    /**
     * リカバリ待ちのトランザクション情報を取得し、文字列として返します。<br>
     * @param tid トランザクションID
     * @return 該当のトランザクションIDのトランザクション情報
     */
    public String getTransactionStr(String tid) {
	Xid xid = new XidImpl(tid);
	// Pending entries are checked before files: a tid still retrying reports RetryWaiting and its
	// remaining count even if a .tx.error file exists.
	synchronized (this) {
	    Info info = _map.get(xid);
	    if (info != null) {
		StringBuilder buf = new StringBuilder();
		buf.append(info.action.getDetail())
		   .append("Status: RetryWaiting\n")
		   .append("RetryCount: ").append(info.count).append('\n');
		return buf.toString();
	    }
	}

	File f = new File(_baseDir, tid + ".tx.error");
	if (f.exists()) {
	    try {
		RecoveryAction action = new RecoveryFileParser().parse(f);
		if (action == null)	return null;
		StringBuilder buf = new StringBuilder();
		buf.append(action.getDetail())
		   .append("Status: Error\n");
		return buf.toString();
	    } catch (IOException e) {
		return null;
	    }
	}
	return null;
    }

    /**
     * Ids of the transactions waiting for a retry, then of those left as ".tx.error" files.
     */
    public List<String> getTransactionIds() {
	List<String> ids = new ArrayList<String>();
	synchronized (this) {
	    // Keys are copied under the lock, so the list is a snapshot; file names are read
	    // afterwards without it.
	    for (Xid xid : _map.keySet()) {
		ids.add(xid.toString());
	    }
	}
	String[] names = _baseDir.list();
	if (names != null) {
	    // Sorting puts the error-file ids in name order; a tid already listed from the map is not
	    // added twice.
	    Arrays.sort(names);
	    for (String name : names) {
		if (name.endsWith(".tx.error")) {
		    String tid = name.substring(0, name.length() - ".tx.error".length());
		    if (!ids.contains(tid)) {
			ids.add(tid);
		    }
		}
	    }
	}
	return ids;
    }

    /**
     * Only pending retries count; .tx.error files are not consulted.
     */
    public boolean contains(String tid) {
	Xid xid = new XidImpl(tid);
	return _map.containsKey(xid);
    }

    /**
     * リカバリーアクションを追加します。<br>
     * @param action リカバリーアクション
     */
    public void addRecoveryAction(RecoveryAction action) {
	// The retry budget is read from _retryCount now, so later setRetryCount calls affect only new
	// actions.
	Info info = new Info(action, _retryCount);
	_map.put(action.getXid(), info);
	log.info(406, action.getXid(), Integer.toString(_retryInterval), Integer.toString(_retryCount));
	FlowSchedulerAction.registerRecovery(action.getXid(), _retryInterval);
	if (_mailInfo != null) {
	    notifyMail(CODE_ADD, new TemplateInfo(action));
	}
    }

    /**
     * 手動で指定したリカバリーファイルを実行します。<br>
     * @param tid Xid
     * @return ファイルが存在しなければnull
     */
    public synchronized RecoveryAction manualExecute(String tid) throws IOException {
	RecoveryAction	a	= null;
	Xid		xid	= new XidImpl(tid);
	Info		info	= _map.get(xid);

	// A pending action is reused from the map; otherwise tid.tx.error is tried before tid.tx.
	if (info != null) {
	    a = info.action;
	} else {
	    File f = new File(_baseDir, tid + ".tx.error");
	    if (!f.exists()) {
		f = new File(_baseDir, tid + ".tx");
	    }
	    if (!f.exists()) {
		return null;
	    }
	    a = new RecoveryFileParser().parse(f);
	    if (a == null)	return null;
	}

	// EA_NONE leaves a failed file where it is and sends no failure mail; a success deletes the
	// file inside execute.
	boolean ret = execute(a, new RecoveryContext(), EA_NONE);
	// Only a map entry is removed; its scheduled callback may still arrive, and execute(Xid) then
	// finds nothing and returns.
	if (ret && info != null) {
	    _map.remove(xid);
	}
	return a;
    }

    /**
     * リカバリーアクションを実行します。<br>
     */
    public synchronized void execute(Xid xid) {
	Info info = _map.get(xid);
	if (info == null)	return;

	// Each callback spends one attempt before running. With a budget of 3, the first two failures
	// register again; the third brings count to 0, so that run renames the file to .error and
	// mails the failure.
	info.count--;

	int ea = EA_NONE;
	if (info.count == 0) {
	    ea = EA_RENAME | EA_MAIL;
	}

	boolean ret = execute(info.action, new RecoveryContext(), ea);
	if (ret) {
	    _map.remove(xid);
	    notifyMail(CODE_SUCCESS, new TemplateInfo(info.action));
	} else {
	    if (info.count > 0) {
		log.info(406, info.action.getXid(), Integer.toString(_retryInterval), Integer.toString(info.count));
		FlowSchedulerAction.registerRecovery(xid, _retryInterval);
	    } else {	// リトライ回数過ぎたらあきらめる
		// A starting budget of zero or less goes negative above, so the action runs once with
		// EA_NONE and is then dropped.
		_map.remove(xid);
	    }
	}
    }

    private boolean execute(RecoveryAction action, RecoveryContext context, int errorAction) {
	log.info(401, XAUtil.toString(action.getXid()));
	log.info(action.getDetail());
	boolean ret = action.execute(context);
	if (ret) {
	    log.info(402, XAUtil.toString(action.getXid()));
	    action.getFile().delete();
	    return true;
	}

	log.info(403, XAUtil.toString(action.getXid()));

	File f = action.getFile();
	// RENAME and DELETE are alternatives, with RENAME checked first; MAIL is independent and can
	// accompany either.
	if ((errorAction & EA_RENAME) == EA_RENAME) {
	    // The full name gets .error appended, so x.tx becomes x.tx.error, the name the lookup
	    // methods search for.
	    f.renameTo(new File(f.getParentFile(), f.getName() + ".error"));
	} else
	if ((errorAction & EA_DELETE) == EA_DELETE) {
	    f.delete();
	}
	if ((errorAction & EA_MAIL) == EA_MAIL) {
	    notifyMail(CODE_FAIL, new TemplateInfo(action));
	}
	return false;
    }

    private void notifyMail(int code, TemplateInfo info) {
	// A NMONException from sending is logged, not thrown, so it does not change the recovery
	// result.
	if (_mailInfo == null)	return;

	log.info(407, info.getName(), _mailInfo.getTo());
	try {
	    _mailInfo.send(code, info);
	} catch (NMONException e) {
	    log.error(e);
	}
    }

    /**
     * 終了処理を行います。
     */
    public void term() {
	if (_mailInfo != null) {
	    _mailInfo.term();
	}
    }

    /**
     * Mutable record of a pending action and its remaining attempts; execute(Xid) decrements count
     * in place.
     */
    private static class Info {
	public RecoveryAction	action;
	public int		count;
	public Info(RecoveryAction action, int count) {
	    this.action	= action;
	    this.count	= count;
	}
    }

    /**
     * Inner class, so the retry getters read the manager's current settings when a mail is
     * rendered. Each constructor sets either the list or the single action.
     */
    public class TemplateInfo {
	private List<RecoveryAction>	_list;
	private RecoveryAction		_action;

	public TemplateInfo(RecoveryAction a) {
	    _action = a;
	}
	public TemplateInfo(List<RecoveryAction> list) {
	    _list = list;
	}

	public List<RecoveryAction> getList() {
	    return _list;
	}
	public RecoveryAction getAction() {
	    return _action;
	}
	public int getRetryInterval() {
	    return RecoveryManager.this.getRetryInterval();
	}
	public int getRetryCount() {
	    return RecoveryManager.this.getRetryCount();
	}
	/**
	 * Single-action templates and one-item lists are named by xid; a longer list is named Summary.
	 */
	public String getName() {
	    if (_action != null) {
		return _action.getXid().toString();
	    }
	    if (_list.size() == 1) {
		return _list.get(0).getXid().toString();
	    }
	    return "Summary";
	}
    }
}
