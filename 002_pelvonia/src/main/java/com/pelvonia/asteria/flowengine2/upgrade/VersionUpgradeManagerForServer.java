package com.pelvonia.asteria.flowengine2.upgrade;

/**
 * asteria 설치 버전을 업그레이드한다.
 *
 */
public class VersionUpgradeManagerForServer extends VersionUpgradeManager {
	/**
	 * <code>VersionUpgradeManagerForServer</code> 클래스의 생성자
	 *
	 * @param args 명령어 아규먼트
	 */
	public VersionUpgradeManagerForServer(String[] args) {
		super(args);
	}

	/**
	 * @param args 명령어 아규먼트
	 */
	public static void main(String[] args) {
		VersionUpgradeManagerForServer mgr = new VersionUpgradeManagerForServer(args);
		mgr.execute();
	}

	@Override
	protected void initTask(String installPath) {
		// For the server variant, initTask only calls clearTask and registers no upgrade tasks of
		// its own.
		clearTask();
	}
}
