package com.pelvonia.asteria.flowengine2.thinclient.trigger;

/**
 * FTPイベント種別
 */
public class FTPTrigger extends Trigger {
	/**
	 * この種別のトリガを作成します。
	 */
	public FTPTrigger() {
		super(TriggerType.FTP);
	}

	/**
	 * 待ち受けディレクトリを設定します。
	 * @param directory ディレクトリ
	 * @exception IllegalArgumentException 既にサービスに登録されているトリガ定義の場合
	 */
	public void setDirectory(String directory) throws IllegalArgumentException {
		// The directory is a key item. Once the trigger is no longer new, checkKey throws, so set
		// it before registration.
		checkKey();
		setParam("Directory", directory);
	}

	/**
	 * 待ち受けディレクトリを取得します。
	 * 省略された場合はnullが返ります。
	 * @return 待ち受けディレクトリ
	 */
	public String getDirectory() {
		return getParam("Directory");
	}

	/**
	 * サブディレクトリを監視対象に含める場合はtrueを返します。
	 * @return サブディレクトリを監視対象に含める(true)/含めない(false)
	 */
	public boolean isIncludeSubDir() {
		// A missing value, or any text other than true, reads as false.
		return getParamBoolean("IncludeSubDir");
	}

	/**
	 * サブディレクトリを監視対象に含めるか否かを設定します。
	 * サブディレクトリを監視対象としてチェックする場合はtrue、
	 * チェックしない場合はfalseを設定します。
	 * @param includeSubDir サブディレクトリを監視対象に含める(true)/含めない(false)
	 */
	public void setIncludeSubDir(boolean includeSubDir) {
		setParamBoolean("IncludeSubDir", includeSubDir);
	}
}
