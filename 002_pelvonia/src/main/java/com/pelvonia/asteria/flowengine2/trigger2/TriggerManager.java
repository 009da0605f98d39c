/*
 * Keeps an in-memory registry of triggers grouped by type, where each type carries its own
 * serializer and an optional registrar, and persists the whole registry as one XML data file.
 * Types must be added with addType before init reads the data file; a broken data file is
 * recovered from the spare file. register, unregister, update and pause/resume change the per-type
 * map, call the registrar, and roll back where the registrar fails. They then save with a backup
 * and export the owner's triggers, unless a beginUpdates/endUpdates bracket defers the save to its
 * outermost end. Every write goes to the spare file first and is then copied over the data file.
 * An optional CheckThread and term() also save, but without a backup.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.file.BackupFile;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * トリガー管理クラスです。
 * データファイルからトリガーを復元し、
 * トリガーの追加／更新／削除はこのクラスを経由します。
 * トリガーの種類は登録によって動的に追加できます。
 * 
 * ［仕様］
 * データファイルの内容を書き換えるメソッドは、書き換える前に
 * バックアップファイルを作成します。
 * バックアップは５世代とします。
 * 
 * 正規の停止でエンジンが終了する場合や、チェックスレッドによる定期的な書き出しでは
 * バックアップを行いません。
 * ファイルを書き換える場合は、spareファイルに書き込んだ後、データファイルへコピーします。
 * 
 * @see TriggerRegistrar
 *
 */
public class TriggerManager {
	/**
	 * One logger shared by every instance; other classes reach it through getLogger.
	 */
	private static final Logger log = new Logger("com.pelvonia.asteria.flow.TriggerManager", EngineInfo.getInstance());
	public static Logger getLogger() { return log; }

	/**
	 * Element-name test shared with the serializers, so reading here and in the serializers agree
	 * on what counts as a TriggerMap or Trigger node.
	 */
	private static boolean isTarget(Node node, String name) {
		return AbstractTriggerSerializer.isTarget(node, name);
	}
	
	/** すべてのトリガーが有効かどうかを示すフラグ */
	private boolean _allTriggersEnabled = true;
	/** 種類名とManagerInfoのマップ */
	private Map<String,ManagerInfo> _map = new HashMap<String,ManagerInfo>();
	/** メインファイル */
	private File _file;
	/** サブファイル（テンポラリファイル） */
	private File _spareFile;
	/** サブファイル拡張子 */
	private static final String SPARE_FILE_SUFFIX = ".0";
	/** エラーファイル拡張子 */
	private static final String ERROR_FILE_SUFFIX = ".err";
	/** アップデート処理中カウンタ */
	private int _inUpdate = 0;
	/** 未処理のアップデート回数 */
	private int _updateCount = 0;
	
	/** 書き出し間隔（ミリ秒）。初期値は０（書き出しを行わない） */
	private long _interval = 0;
	/** 書き出しスレッド */
	private CheckThread _thread = null;
	
	/** ユーザ名。アップデート中に更新リクエストが発生した場合に記録します。 */
	private String _updateUsername = null;
	/** 初期化されたかどうかのフラグ */
	private boolean _isInitialized = false;
	
	/** バックアップファイル */
	private BackupFile _backup;
	
	/**
	 * Only derives file names and does not read anything; the spare file sits in the same
	 * directory with ".0" appended, so "triggers.xml" pairs with "triggers.xml.0", and backups
	 * keep five generations.
	 */
	public TriggerManager(File f) {
		_file = f;
		_spareFile = new File(f.getParentFile(), f.getName() + SPARE_FILE_SUFFIX);
		_backup = new BackupFile(f, 5);
	}
	
	/**
	 * ファイルチェックの間隔を返します。単位はミリ秒です。
	 * @return long チェック間隔。０の場合はリアルタイムのみ。ミリ秒
	 */
	public long getCheckInterval() { return _interval; }
	
	/**
	 * ファイルチェックの間隔を、ミリ秒単位で設定します。
	 * 値を０以外に設定した場合はチェックスレッドが開始され、
	 * 以後のTriggerManagerの内容を指定の間隔で書き出します。
	 * 
	 * @param n long	書き出し間隔。０のときは、書き出し行いません。ミリ秒
	 */
	synchronized public void setCheckInterval(long n) {
		// The running thread is stopped before a new one is created, so at most one CheckThread
		// started by this method writes for this manager.
		if (_thread != null) {
			_thread.exit();
			_thread = null;
		}
		_interval = n;
		// An interval of zero leaves no thread running, which is how term() disables periodic
		// writes.
		if (n != 0) {
			_thread = new CheckThread();
			_thread.start();
		}
	}
	
	/**
	 * Managerを終了します。
	 * 初期化済みの場合は内容をデータファイルに書き出します。
	 */
	public void term() {
		// Periodic writes stop first; the final save runs only after init, so a manager that never
		// loaded cannot overwrite the data file with an empty map.
		setCheckInterval(0);
		if (_isInitialized) {
			saveFromTerm();
		}
	}
	
	/**
	 * 種類とシリアライザ、レジスタのタプルを登録します。
	 * 必ずinitより先に呼び出します。
	 *
	 */
	synchronized public void addType(String type, TriggerSerializer ser, TriggerRegistrar reg) {
		// Adding a type name twice replaces its ManagerInfo, so triggers already held under the
		// earlier entry are dropped from memory.
		_map.put(type, new ManagerInfo(ser, reg));
	}
	
	/**
	 * 指定された種類に関連付けられたTriggerSerializerを返します。
	 * 種類が存在しない場合または、シリアライザ未登録の場合はnullを返します。
	 * @return TriggerSerializer
	 */
	public TriggerSerializer getTriggerSerializer(String type) {
		ManagerInfo info = _map.get(type);
		return info == null? null : info.getSerializer();
	}
	
	public int size() {
		// Total across all types; for example, 3 triggers of one type and 4 of another give 7.
		int ret = 0;
		for (Iterator<ManagerInfo> it = _map.values().iterator(); it.hasNext(); ) {
			ManagerInfo info = it.next();
			ret += info.getMap().size();
		}
		return ret;
	}

	/**
	 * Managerを初期化します。
	 * データファイルをパースし、保持しているすべてのトリガーの内容をメモリーに読み込みます。
	 * データファイルが存在しない場合は何もせず戻ります。
	 * addTypeをひとつも行わずにこのメソッドを呼ばないこと
	 */
	synchronized public void init() {
		// If readFile throws IllegalStateException for a broken file, the flag stays false and
		// term() will not save.
		readFile(_file);
		_isInitialized = true;
	}
	
	/**
	 * データファイルを読み込み、Managerの内容を復元します。
	 *
	 */
	synchronized public void load() {
		// Reading again merges: entries whose key is already in memory are skipped, so in-memory
		// versions win.
		readFile(_file);
	}
	/**
	 * Managerの内容をデータファイルに書き出します。
	 *
	 */
	synchronized public void save() {
		// Explicit saves always rotate a backup first, unlike the check-thread and term paths.
		writeFileWithBackup(_file);
	}
	/**
	 * Managerの内容をデータファイルに書き出します。
	 *
	 */
	synchronized public void saveFromCheckThread() {
		writeFileFromCheckThread(_file);
	}
	
	/**
	 * Managerの内容をデータファイルに書き出します。
	 *
	 */
	synchronized public void saveFromTerm() {
		writeFileFromTerm(_file);
	}
	
	/**
	 * トリガー更新中であることを通知します。
	 * このメソッドを呼び出した場合は、必ずendUpdatesメソッドを呼び出してください。
	 */
	synchronized public void beginUpdates() {
		// Nesting counter; the pending-save count is reset only at the outermost begin.
		_inUpdate++;
		if (_inUpdate == 1) {
			_updateCount = 0;
		}
	}
	
	/**
	 * トリガー更新が終了したことを通知します。
	 * 　
	 * @param bForce boolean	trueを指定すると、beginUpdatesメソッドのネストがまだ終了していないても終了処理（save)を物理的に行います。
	 * 							通常はfalseを指定してください。
	 */
	synchronized public void endUpdates(boolean bForce) {
		// A call without a matching begin is ignored. For example, begin twice, one register, end,
		// end: the first end leaves the counter at 1, the second reaches 0 and saves once.
		if (_inUpdate > 0) {
			if (bForce) {
				// Forcing drops every nesting level at once, so the deferred save happens now and
				// later unmatched endUpdates calls do nothing.
				_inUpdate = 0;
			} else {
				_inUpdate--;
			}
			if (_inUpdate == 0) {
				if (_updateCount > 0) {
					update(_updateUsername);
				}
				// Cleared even when nothing was pending, so the next bracket starts without a
				// stale user.
				_updateUsername = null;
				_updateCount = 0;
			}
		}
	}
	
	/**
	 * Inside a bracket only the count and the latest username are recorded, so a deferred save
	 * exports for the last user only. Outside a bracket it writes with a backup and exports for a
	 * non-null user.
	 */
	private void update(String username) {
		if (_inUpdate > 0) {
			_updateCount++;
			_updateUsername = username;
		} else {
			log.debug("TriggerManager#Save: " + username);
			writeFileWithBackup(_file);
			if (username != null) {
				exportTriggers(username);
			}
		}
	}
	
	/**
	 * トリガーを登録します。登録においては以下の点に注意して下さい。
	 * イコールの条件はManagerInfoクラスのmapが正常に管理できる条件とします。
	 * getRegistrarが返すTriggerRegistrarのregisterメソッドが例外をスローした場合は、
	 * 例外を下に処理をRollbackします。
	 * 
	 * @param t Trigger	トリガー
	 * @exception TriggerException			登録仕掛けに失敗した場合
	 */
	synchronized public void register(Trigger t) throws TriggerException {
		// An unregistered type is treated as a usage error, not a TriggerException.
		ManagerInfo info = _map.get(t.getType());
		if (info == null) {
			throw new IllegalStateException();
		}
		// A key already present is rejected before any state changes.
		if (info.getMap().get(t.getKey()) != null) {
			String detail = t.getDetailString();
			log.error(2122, detail);
			throw new TriggerException(2122, detail);
		}
		// validate may replace the trigger object's project id with the resolved one.
		if (!validate(t)) {
			ProjectId pid = t.getTriggerObject().getProjectId();
			log.error(2126, pid);
			throw new TriggerException(2126, pid);
		}

		// The map entry is set before the registrar runs; if the registrar throws, the entry is
		// removed, any previous mapping is put back and the exception propagates without a save.
		Trigger oldTrigger = info.getMap().put(t.getKey(), t);
		try {
			TriggerRegistrar reg = info.getRegistrar();
			if (reg != null) {
				reg.register(t);
			}
		} catch (TriggerException e) {
			info.getMap().remove(t.getKey());
			if (oldTrigger != null) {
				info.getMap().put(oldTrigger.getKey(), oldTrigger);
			}
			throw e;
		}
		// Logging and saving happen only after a successful registration.
		log.info(121, t.getDetailString());
		update(t.getOwnerName());
	}

	/**
	 * トリガーを削除します。
	 * getRegistrarが返すTriggerRegistrarのunregisterメソッドが例外をスローした場合でも、
	 * トリガーを削除します。
	 * 
	 * @param t Trigger	トリガー
	 */
	synchronized public void unregister(Trigger t) {
		ManagerInfo info = _map.get(t.getType());
		if (info == null) {
			throw new IllegalStateException();
		}
		// A registrar failure is only logged; the trigger is still removed from memory and the
		// file is saved.
		TriggerRegistrar reg = info.getRegistrar();
		if (reg != null) {
			try {
				reg.unregister(t);
			} catch (TriggerException e) {
				log.error(e.getCode(), e.toString());
			}
		}
		info.getMap().remove(t.getKey());
		log.info(122, t);
		update(t.getOwnerName());
	}
	
	/**
	 * 指定の種類・キーのトリガーを返します。
	 * 種類が存在しない、またはキーがマップに存在しない場合はnullを返します。
	 * 
	 * @param type String	種類
	 * @param key Object	キー
	 * @return Trigger
	 */
	public Trigger getTrigger(String type, Object key) {
		// Lock-free read relying on the per-type Hashtable; an unknown type or key yields null.
		ManagerInfo info = _map.get(type);
		if (info == null) {
			return null;
		}
		return info.getMap().get(key);
	}
	
	/**
	 * オーナーIDとオリジナルIDに該当するトリガーを返します。
	 * 
	 * @param type String	種類
	 * @param trigger ScheduleTrigger	比較対象のスケジュールトリガー
	 * @return Trigger
	 */
	synchronized public Trigger getTriggerByOriginalId(String type, ScheduleTrigger trigger) {
		ManagerInfo info = _map.get(type);
		if (info == null) {
			return null;
		}
		// Linear scan of one type; entries that are not ScheduleTrigger are skipped, and the first
		// entry matching both owner and original id is returned.
		for (Iterator<Trigger> it = info.getMap().values().iterator(); it.hasNext(); ) {
			Object o = it.next(); 
			if (o instanceof ScheduleTrigger) {
				ScheduleTrigger st = (ScheduleTrigger)o;
				
				if (trigger.getOwnerName().equals(st.getOwnerName()) &&
						trigger.getOriginalId().equals(st.getOriginalId())) {
					return st;
				}
			}
		}
		return null;
	}
	
	/**
	 * 指定の種類のトリガーのマップを返します。
	 * @return Map	種類が存在する場合はトリガーのマップが、種類が存在しない場合はnullを返します。
	 */
	private Map<Object,Trigger> getTriggerMap(String type) {
		ManagerInfo info = _map.get(type);
		return info == null? null : info.getMap();
	}
	
	/**
	 * 指定のプロジェクトツリーに関連するすべてのトリガーを取得して返します。
	 * 
	 * @param pid ProjectId	プロジェクトID
	 * @return Trigger[]	トリガー
	 */
	synchronized public Trigger[] getProjectTriggers(ProjectId pid) {
		List<Trigger> list = new ArrayList<Trigger>();
		// Walks every type and keeps triggers whose isRelated check accepts the project id.
		for (Iterator<ManagerInfo>it = _map.values().iterator(); it.hasNext(); ) {
			ManagerInfo info = it.next();
			
			for (Iterator<Trigger>it2 = info.getMap().values().iterator(); it2.hasNext(); ) {
				Trigger t = it2.next();
				if (t.isRelated(pid)) {
					list.add(t);
				}
			}
		}

		Trigger[] ret = new Trigger[list.size()];
		return list.toArray(ret);
	}

	/**
	 * 指定された種類のトリガーをすべて取得して返します。
	 * 
	 * @param type String			種類
	 * @return Trigger[]			指定された種類のトリガー
	 */
	synchronized public Trigger[] getTriggers(String type) {
		return getTriggers(null,type);
	}
	/**
	 * オーナーとタイプを指定して、トリガーを取得します。
	 * owner がnullのときは、オーナーで限定しません。
	 * @param owner String			オーナーIDもしくはnull
	 * @param type String			種類
	 * @return Trigger[]			トリガー
	 */
	synchronized public Trigger[] getTriggers(String owner, String type) {
		// An unknown type throws; a null owner keeps every trigger of the type.
		Map<Object,Trigger> map = getTriggerMap(type);
		if (map == null) {
			throw new IllegalStateException();
		}
		List<Trigger> list = new ArrayList<Trigger>(map.size());
		for (Iterator<Trigger> it = map.values().iterator(); it.hasNext(); ) {
			Trigger t = it.next();
			if (owner != null && !owner.equals(t.getOwnerName())) {
				continue;
			}
			list.add(t);
		}
		Trigger[] ret = new Trigger[list.size()];
		return list.toArray(ret);
	}
	
	/**
	 * すべての種類に渡って、指定のユーザのトリガーをすべて取得して返します。
	 * 返されるリストの順番は保証されません。
	 * 
	 * @param owner String	ユーザID
	 * @return Trigger[]	ユーザトリガー
	 */
	synchronized public Trigger[] getUserTriggers(String owner) {
		List<Trigger> list = new ArrayList<Trigger>();
		// Iterates only registered type names, so the inner getTriggers never hits the
		// unknown-type case.
		for (Iterator<String> it = _map.keySet().iterator(); it.hasNext();) {
			String type = it.next();
			Trigger[] ts = getTriggers(owner, type);
			for (int i = 0; i < ts.length; i++) {
				list.add(ts[i]);
			}
		}
		Trigger[] ret = new Trigger[list.size()];
		return list.toArray(ret);
	}
	
	/**
	 * マップに登録されたトリガーを更新します。登録においては以下の点に注意して下さい。
	 * イコールの条件はManagerInfoクラスのmapが正常に管理できる条件とします。
	 * ot の継承プロパティであるenabled, executeCount, lastExecutedのみ、nt へ継承されます。
	 * otが存在しない、nt が被った場合は例外をスローします。
	 * getRegistrarが返すTriggerRegistrarのupdateメソッドが例外をスローした場合は、
	 * 例外を下に処理をRollbackします。
	 * 
	 * @param ot Trigger			更新前トリガー
	 * @param nt Trigger			更新後トリガー
	 * @exception TriggerException	更新仕掛けに失敗した場合、もしくはリクエストに矛盾がある場合
	 */
	synchronized public void update(Trigger ot, Trigger nt) throws TriggerException {
		// The type comes from nt, and ot's key is looked up in that same type's map.
		ManagerInfo info = _map.get(nt.getType());
		if (info == null) {
			throw new IllegalStateException();
		}
		Map<Object,Trigger> map = info.getMap();
		Trigger old = map.get(ot.getKey());
		if (old == null) {
			log.error(2123, ot);
			throw new TriggerException(2123, ot);
		}
		// A key change is allowed only if the new key is free; keeping the same key is always
		// allowed.
		if (!ot.getKey().equals(nt.getKey()) && map.get(nt.getKey()) != null) {
			String detail = nt.getDetailString();
			log.error(2122, detail);
			throw new TriggerException(2122, detail);
		}
		if (!validate(nt)) {
			ProjectId pid = nt.getTriggerObject().getProjectId();
			log.error(2126, pid);
			throw new TriggerException(2126, pid);
		}

		// Runtime state is copied from the stored trigger, not from ot, so callers cannot reset
		// counts or enabled state through update.
		nt.setEnabled(old.isEnabled());
		nt.setExecuteCount(old.getExecuteCount());
		nt.setLastExecuted(old.getLastExecuted());
		// Remove runs before put, so when both keys are equal the map ends up holding nt; the
		// reverse order would drop it.
		map.remove(old.getKey());
		map.put(nt.getKey(), nt);
		try {
			TriggerRegistrar reg = info.getRegistrar();
			if (reg != null) {
				reg.update(old, nt);
			}
		} catch (TriggerException e) {
			// Rollback removes nt and restores the stored trigger under its own key, but the state
			// copied into nt stays.
			map.remove(nt.getKey());
			map.put(old.getKey(), old);
			throw e;
		}
		log.info(125, nt.getDetailString());
		update(nt.getOwnerName());
	}

	/**
	 * ロードしたトリガーをメモリに登録します。
	 * すでに同じキーが登録されている場合や、トリガーを生成できない場合、
	 * 妥当性チェックに失敗した場合はfalseで戻ります。
	 *
	 *@return boolean	ロードが正常に行われた場合はtrue。それ以外はfalse。
	 */
	private boolean processTrigger(Element el) {
		// インスタンス生成
		Trigger t = parseTrigger(el);
		// Unknown types or serializer failures count as not loaded.
		if (t == null) {
			return false;
		}
		// キー存在チェック
		String type = el.getAttribute("type");
		ManagerInfo info = _map.get(type);		// parseTriggerですでにチェックされているのでnullはあり得ない
		// Duplicates within the file or against memory are skipped, so the first occurrence wins.
		if (info.getMap().get(t.getKey()) != null) {
			return false;
		}
		if (!validate(t)) {
			return false;
		}
		// 登録処理
		info.getMap().put(t.getKey(), t);
		// Unlike register, loading neither calls the registrar nor saves the file.
		log.info(121, t.getDetailString());
		return true;
	}
	
	/**
	 * トリガーの妥当性を検証します。
	 * ファイルからの復元及び、登録時に行います。
	 * トリガーに関連付けられたパラメータの妥当性をチェックします。
	 * @param t Trigger
	 * @return boolean trueの場合、妥当な場合のみ
	 */
	private boolean validate(Trigger t) {
		// A trigger with no trigger object or no project id passes. Once the engine is
		// initialized, the id is resolved and written back, and an unresolved id fails the check;
		// before that, nothing is checked.
		TriggerObject to = t.getTriggerObject();
		if (to != null) {
			if (to.getProjectId() == null) {
				return true;
			}
			if (FlowEngine.isInitialized()) {
				ProjectId pid = FlowEngine.getProjectManager().getTrueProjectId(to.getProjectId());
				if (pid == null) {
					return false;
				}
				to.setProjectId(pid);
			}
		}
		return true;
	}
	
	/**
	 * データファイルを読み込みます。
	 * データファイルが壊れている場合は、spareファイルからの復元を試みます。
	 * すでにロードされている場合でも、一致するキーのエントリはスキップされ、
	 * 結果的にマージされた内容がセットされます。
	 * @param file File
	 */
	private void readFile(File file){
		// When neither file exists, nothing is loaded and init still marks the manager
		// initialized.
		if (!_file.exists() && !_spareFile.exists()) {
			return;
		}
		// An empty data file with no spare file is treated as broken at once rather than parsed.
		if (file.length() == 0 && !_spareFile.exists()) {
			throw new java.lang.IllegalStateException(log.format(2132, "TriggerMap.xconf is broken."));
		}
		DOMUtil dom = DOMUtil.newInstance();
		try {
			Document doc = dom.parse(file);
			Element root = doc.getDocumentElement();
			// A parsable file with the wrong root element falls back to the spare file just as a
			// parse failure does.
			if (!isTarget(root, "TriggerMap")) {
				Element spareRoot = readAndRestoreSpareFile();
				if (spareRoot == null) {
					log.error(2132, new QName(root));
					throw new java.lang.IllegalStateException(log.format(2132, "TriggerMap.xconf is broken."));
				}
				root = spareRoot;
			}
			int cnt = processTriggerMap(root);
			log.info(123, file);
			log.info(124, Integer.toString(cnt));
		} catch (ProcessorException | IOException e) {
			Element root = readAndRestoreSpareFile();
			if (root == null) {
				log.error(2132, e.getMessage());
				log.error(e);
				throw new java.lang.IllegalStateException(log.format(2132, "TriggerMap.xconf is broken."));
			}
			int cnt = processTriggerMap(root);
			log.info(123, file);
			log.info(124, Integer.toString(cnt));
		}
	}
	/**
	 * Parses the spare file and checks its root. If valid, copies the current data file aside with
	 * ".err" appended, then copies the spare file over the data file and returns its root. Any
	 * parse or copy failure returns null.
	 */
	private Element readAndRestoreSpareFile() {
		// Spareを読み込み
		DOMUtil dom = DOMUtil.newInstance();
		try {
			Document doc = dom.parse(_spareFile);
			Element root = doc.getDocumentElement();
			if (!isTarget(root, "TriggerMap")) {
				return null;
			}
			if (_file.exists()) {
				Files.copy(_file.toPath(), new File(_file.getParent(),_file.getName() + ERROR_FILE_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
			Files.copy(_spareFile.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			log.info(128, _spareFile);
			return root;
		} catch (ProcessorException | IOException e) {
			return null;
		}
	}
	private int processTriggerMap(Element el) {
		int ret = 0;
		// The global flag changes only when the attribute exists; Boolean.valueOf makes anything
		// but a case-insensitive "true" disable all triggers.
		if (el.getAttributeNode(TriggerSerializer.ALL_ENABLED) != null) {
			setAllTriggersEnabled(Boolean.valueOf(el.getAttribute(TriggerSerializer.ALL_ENABLED)).booleanValue());
		}
		// トリガーノードを処理
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text and other non-Trigger nodes are skipped, and only triggers actually added are
			// counted.
			if (isTarget(node,TriggerSerializer.E_TRIGGER) && processTrigger((Element)node)) {
				ret++;
			}
		}
		return ret;
	}
	
	/**
	 * データファイルを実際に出力します。
	 * @param file File	出力ファイル
	 */
	private void writeFileFromTerm(File file) {
		// Same write as the check-thread path; both skip the backup that save() performs.
		writeFile(file);
	}

	/**
	 * データファイルを実際に出力します。
	 * @param file File	出力ファイル
	 */
	private void writeFileFromCheckThread(File file) {
		writeFile(file);
	}
	
	/**
	 * 現在のファイルをバックアップしてから、データファイルを実際に出力します。
	 * @param file File	出力ファイル
	 */
	private void writeFileWithBackup(File file) {
		// 現在のファイルをバックアップ
		_backup.backup();
		// The backup is taken before any write, so it holds the previous content.
		writeFile(file);
	}
	private void writeFile(File file)  {
		Document doc = getTriggerMapDocument();
		try {
			// Writing to the spare file first means a failed or partial write leaves the data file
			// as it was; the copy happens only after close so the spare file is complete.
			OutputStreamByFile os = new OutputStreamByFile(_spareFile);
			boolean written;
			try {						
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				written = writer.write(doc);
				if (!written) {
					log.error(2133, _spareFile);
					if (writer.getException() != null) {
						log.error(writer.getException());
					}
				}
			} finally {
				os.close();
			}
			// spareファイルを閉じてからデータファイルへコピー
			if (written) {
				// Only a write reported as successful replaces the data file; a failed write is
				// just logged.
				Files.copy(_spareFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		} catch (IOException e) {
			log.error(2133, file);
			log.error(e);
		}
	}
	/**
	 * Exports the user's triggers if an export file is set for the user.
	 * 
	 * @param username a request username for triggers
	 */
	public void exportTriggers(String username) {
		File file = null;
		try {
			User user = null;
			// Unknown users, or users without an export file name attribute, are skipped silently.
			user = FlowEngine.getUser(username);
			if (user == null) {
				return;
			}
			final String exportFileName = (String) user.getAttribute("asteria.flowengine.triggerExport");
			if (exportFileName == null || exportFileName.length() == 0) {
				return;
			}
			TriggerExporter exporter = new TriggerExporter(user);
			Document doc = exporter.exportTriggers(null, 2);
			// The export name is resolved against the user's canonical home directory.
			file = new File(user.getCanonicalHomeDirectory(), exportFileName);
			OutputStreamByFile os = new OutputStreamByFile(file);
			try {						
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
			} finally {
				os.close();
			}
		} catch (AACException e) {
			return;
		} catch (IOException e) {
			if (file != null) {
				log.error(2133, file);
			}
		}
	}
	private Document getTriggerMapDocument() {
		// The root gets both a namespace and an explicit xmlns attribute; the global enabled
		// attribute is written only when false, matching processTriggerMap's default of keeping
		// the current value.
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS(TriggerSerializer.NSURI, TriggerSerializer.E_TRIGGER_MAP);
		root.setAttribute("xmlns", TriggerSerializer.NSURI);
		if (!isAllTriggersEnabled()) {
			root.setAttribute(TriggerSerializer.ALL_ENABLED, Boolean.FALSE.toString());
		}
		doc.appendChild(root);
		// Element order follows HashMap and Hashtable iteration, so the file order can differ
		// between saves.
		for (Iterator<ManagerInfo> it = _map.values().iterator(); it.hasNext(); ) {
			ManagerInfo info = it.next();
			serializeTriggers(doc, root, info);
		}
		return doc;
	}
	private void serializeTriggers(Document doc, Element parent, ManagerInfo info) {
		for (Iterator<Trigger>it = info.getMap().values().iterator(); it.hasNext(); ) {
			Trigger t = it.next();
			Element el = serializeTrigger(doc, t, info, false);
			parent.appendChild(el);
		}
	}
	/**
	 * Export variant: returns null for an unknown type and omits the execution count and last-run
	 * time.
	 */
	Element serializeTrigger(Document doc, Trigger t) {
		ManagerInfo info = _map.get(t.getType());
		if (info == null) {
			return null;
		}
		return serializeTrigger(doc, t, info, true);
	}
	/**
	 * Default values are omitted: mode 1, lifetime 1800, enabled true, and zero counts. For
	 * example, a trigger with those values and no execution user gets only its type attribute plus
	 * the serializer's content.
	 */
	private Element serializeTrigger(Document doc, Trigger t, ManagerInfo info, boolean bExport) {
		Element el = doc.createElementNS(TriggerSerializer.NSURI, TriggerSerializer.E_TRIGGER);
		el.setAttribute(TriggerSerializer.A_TYPE, t.getType());
		// 既定のモード(1)以外のみ出力
		if (t.getMode() != 1) {
			el.setAttribute(TriggerSerializer.A_MODE, Trigger.modeToString(t.getMode()));
		}
		if (t.getExecuteUserName() != null) {
			el.setAttribute(TriggerSerializer.A_EXECUTE_USER, t.getExecuteUserName());
		}
		// 既定のセッション保持時間(1800)以外のみ出力
		if (t.getSessionLifetime() != 1800L) {
			el.setAttribute(TriggerSerializer.A_SESSION_LIFETIME, Long.toString(t.getSessionLifetime()));
		}
		if (!t.isEnabled()) {
			el.setAttribute(TriggerSerializer.A_ENABLED, Boolean.FALSE.toString());
		}
		if (!bExport) {
			if (t.getExecuteCount() > 0) {
				el.setAttribute(TriggerSerializer.A_EXEC_COUNT, Long.toString(t.getExecuteCount()));
			}
			if (t.getLastExecuted() > 0) {
				el.setAttribute(TriggerSerializer.A_LAST_EXEC, Long.toString(t.getLastExecuted()));
			}
		}
		// The type's serializer adds its own attributes and children after the common ones.
		info.getSerializer().assignTo(t, el, bExport);
		return el;
	}
	/**
	 * Returns null for an unknown type or when the serializer cannot build a trigger. A missing
	 * attribute reads as an empty string, and a malformed number is ignored, so the trigger keeps
	 * its own value.
	 */
	public Trigger parseTrigger(Element el) {
		String type = el.getAttribute(TriggerSerializer.A_TYPE);
		ManagerInfo info = _map.get(type);
		if (info == null) {
			return null;
		}
		Trigger t = info.getSerializer().parse(el);
		if (t == null) {
			return null;
		}
		t.setMode(Trigger.strToMode(el.getAttribute(TriggerSerializer.A_MODE)));
		String username = el.getAttribute(TriggerSerializer.A_EXECUTE_USER); 
		// An empty or missing execution user leaves the trigger's own value.
		if (username.length() > 0) {
			t.setExecuteUserName(username);
		}
		String sessionLifetime = el.getAttribute(TriggerSerializer.A_SESSION_LIFETIME);
		if (sessionLifetime.length() > 0) {
			try {
				t.setSessionLifetime(Long.parseLong(sessionLifetime));
			} catch (NumberFormatException ne) {
			}
		}
		
		// Presence is checked because a missing attribute must mean the default, not false.
		if (el.getAttributeNode(TriggerSerializer.A_ENABLED) != null) {
			t.setEnabled(Boolean.valueOf(el.getAttribute(TriggerSerializer.A_ENABLED)).booleanValue());
		}
		if (el.getAttributeNode(TriggerSerializer.A_EXEC_COUNT) != null) {
			try {
				t.setExecuteCount(Long.parseLong(el.getAttribute(TriggerSerializer.A_EXEC_COUNT)));
			} catch (NumberFormatException ne) {
			}
		}
		if (el.getAttributeNode(TriggerSerializer.A_LAST_EXEC) != null) {
			try {
				t.setLastExecuted(Long.parseLong(el.getAttribute(TriggerSerializer.A_LAST_EXEC)));
			} catch (NumberFormatException ne) {
			}
		}
		return t;
	}
	/**
	 * 指定されたトリガーをポーズ状態にします。
	 * @param t Trigger トリガー
	 * @return トリガーが登録されていた場合にtrue
	 */
	public boolean pause(Trigger t) throws TriggerException {
		return doSetEnabled(t, false);
	}
	/**
	 * 指定されたトリガーを再開状態にします。
	 * @param t Trigger トリガー
	 * @return トリガーが登録されていた場合にtrue
	 */
	public boolean resume(Trigger t) throws TriggerException {
		return doSetEnabled(t, true);
	}
	/**
	 * Returns false, without saving, when the type or key is unknown. Otherwise the stored
	 * trigger's flag changes, the registrar's answer (true without one) becomes the result, and
	 * the file is saved either way.
	 */
	synchronized private boolean doSetEnabled(Trigger t, boolean b) throws TriggerException {
		ManagerInfo info = _map.get(t.getType());
		if (info == null) {
			return false;
		}
		Trigger t2 = info.getMap().get(t.getKey());
		if (t2 == null) {
			return false;
		}
		t2.setEnabled(b);
		TriggerRegistrar reg = info.getRegistrar();
		boolean ret = reg != null? reg.setEnabled(t, b) : true;
		update(t.getOwnerName());
		return ret;
	}
	
	/**
	 * すべての登録済みのトリガーをポーズ状態にします。
	 * 　
	 * @return 常にtrue
	 */
	public boolean pauseAll() throws TriggerException {
		return doSetAllEnabled(false);
	}
	/**
	 * すべての登録済みのトリガーを再開状態にします。
	 * @return 常にtrue
	 */
	public boolean resumeAll() throws TriggerException {
		return doSetAllEnabled(true);
	}
	/**
	 * Only the global flag changes; individual triggers and registrars are untouched, and a backup
	 * is taken before the write.
	 */
	synchronized private boolean doSetAllEnabled(boolean b) throws TriggerException {
		setAllTriggersEnabled(b);
		writeFileWithBackup(_file);
		return true;
	}

	private static class ManagerInfo {
		/**
		 * Hashtable makes each map operation synchronized and rejects null keys and values.
		 */
		private Map<Object,Trigger> _map = new Hashtable<Object,Trigger>();
		private TriggerSerializer _serializer;
		private TriggerRegistrar _reg;
		
		public ManagerInfo(TriggerSerializer serializer, TriggerRegistrar reg) {
			_serializer = serializer;
			_reg = reg;
		}
		
		public Map<Object,Trigger> getMap() { return _map; }
		public TriggerSerializer getSerializer() { return _serializer; }
		
		public TriggerRegistrar getRegistrar() { return _reg; }
	}
	
	/** 指定の間隔でManagerの内容を書き出すスレッド */
	private class CheckThread extends Thread {
		/**
		 * volatile so the loop sees exit() from another thread.
		 */
		private volatile boolean _bExit = false;
		
		public CheckThread() {
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run() {
			while (!_bExit) {
				try {
					// Sleeps, then saves even if nothing changed; the save waits on the manager's
					// lock. exit() interrupts the sleep, and the loop then sees the flag and ends.
					Thread.sleep(_interval);
					saveFromCheckThread();
					log.debug(127);
				} catch (InterruptedException e) {}
			}
		}
		
		public void exit() {
			_bExit = true;
			interrupt();
		}
	}
	/**
	 * すべてのトリガーが有効かどうかを返します。
	 * @return true:全体が有効。 false:全体が無効。
	 */
	public boolean isAllTriggersEnabled() {
		return this._allTriggersEnabled;
	}
	/**
	 * すべてのトリガーが有効かどうかを指定します。
	 * @param allTriggersEnabled The allTriggersEnabled to set.
	 */
	public void setAllTriggersEnabled(boolean allTriggersEnabled) {
		// The flag is not saved here; it reaches the file at the next write.
		this._allTriggersEnabled = allTriggersEnabled;
	}
}
