package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

import com.pelvonia.asteria.framework.AFRMException;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.Context;
import com.pelvonia.asteria.framework.Parameter;

import java.util.TreeMap;

/**
 * Adapter that runs a subclass's waitaccept-style accepter under the framework Accepter lifecycle:
 * initialize, accept, stopRequest, then terminate.
 */
public abstract class Accepter extends com.pelvonia.asteria.framework.Accepter {
	/** プロダクトバージョン取得用の名前空間 */
	public static final String VERSION_NAMESPACE = "http://www.vendor.example/product/iframework/version";
	/**
	 * Error slot used only by setError, getError and clearError; it is separate from the error
	 * held in a WorkInfo.
	 */
	private int _error_code = 0; // ErrorCode(旧Accepter用)

	/** Mutex */
	protected Mutex m_mutex = null;
	/** obj */
	protected MonitorObject m_monObj = null;
	/** params */
	protected TreeMap<String, String> m_params = new TreeMap<String, String>();

	/** 初期化処理
	 * @param aman アクセプタマネージャ
	 * @throws Exception 例外
	 */
	public static void initializeStatic(AccepterManager aman) throws Exception {
		// name space の Data Object を生成する
		Context context = aman.getProcessContext();
		// The keys "mutex" and "monobj" must match the lookups in initialize. The monitor object
		// gets its own Mutex, not the shared one.
		context.set("mutex", new Mutex());
		context.set("monobj",new MonitorObject(new Mutex()));
	}

	/** 初期処理
	 * @throws Exception 例外
	 */
	public void initialize() throws Exception {
		m_mutex = (Mutex)getProcessContext().get("mutex");
		m_monObj = (MonitorObject)getProcessContext().get("monobj");

		// m_params is a name-sorted snapshot taken here; getParamValue reads getParameter()
		// instead.
		Parameter params = getParameter();
		String[] list = params.list();
		for( int i = 0 ; i < list.length ; i++){
			m_params.put(list[i], params.getString(list[i]));
		}

		// 初期処理
		if(! init()){
			// A false result from the subclass's init aborts initialization with an AFRMException.
			throw new AFRMException("Old accepter initlialize error.");
		}
	}
	/** Stop */
	public void stopRequest() {
		// The subclass's doStop runs before the accept thread is interrupted; the interrupt
		// reaches a waitaccept blocked in an interruptible call.
		doStop();
		getThread().interrupt();
	}
	/** 終了処理
	 * @throws Exception 例外
	 */
	public void terminate() throws Exception{
		if(! term()){
			throw new AFRMException("Old accepter terminate error.");
		}
	}
	/** accept
	 * @return WorkInfo 処理情報
	 * @throws Exception 例外
	 */
	public com.pelvonia.asteria.framework.WorkInfo accept() throws Exception{
		// 受信待ちメソッド呼び出し
		WorkInfo winfo =  waitaccept();
		// 受信情報か?
		if( winfo != null){
			// 受信エラーか?
			if( winfo.getError() < 0){
				// 受信失敗
			}
			// A WorkInfo not flagged as received goes back to the framework as null, the same as
			// no WorkInfo at all.
			if( !(winfo.isReceived())){ // 受信したか?
				return null;
			}
		}
		// 受信した
		return winfo;
	}

	/** clearError */
	public void clearError(){ _error_code = 0;}
	/** setError
	 * @param code エラーコード
	 */
	public void setError(int code){ _error_code = code;}
	/** getError
	 * @return エラーコード
	 */
	public int getError(){ return _error_code;}
	/** getParamValue
	 * @param name パラメータ名
	 * @return パラメータ値
	 */
	public String getParamValue(String name) {
			// Reads the framework Parameter directly, not the m_params snapshot.
			return getParameter().getString(name);
	}

	/** init
	 * @return true=成功, false=失敗
	 */
	public boolean init() { return true;}
	/** term
	 * @return true=成功, false=失敗
	 */
	public boolean term() { return true;}

	/** doStop */
	public void doStop() {}

	/** waitaccept
	 * @return WorkInfo 処理情報
	 */
	abstract public WorkInfo waitaccept();

	/** disposingInfo(処理情報)
	 * @param winfo 処理情報
	 */
	public void disposingInfo(WorkInfo winfo) {}


}
