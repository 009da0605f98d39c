/*
 * Fills in default values for the checkpoint, retry, heartbeat, server recovery and request
 * recovery settings in the XML properties file flowservice.xconf under the install path. read
 * loads _props, leaving it empty when the file is absent. The upgrade methods add defaults only
 * where a key's value is empty, and write stores every property back as UTF-8 XML. Errors are
 * printed and not rethrown.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

/**
 * flowservice.xconf 파일 업그레이드 task
 * <dl>
 * <dt>가. 대상 파일</dt>
 * <dd>
 * <li>${ASTERIA_HOME}/services/flowservice/conf/flowservice.xconf</li>
 * </dd>
 * <dt>나. 작업 내역</dt>
 * <dd>
 * <li>값이 없는 설정 항목에 기본값 추가</li>
 * </dd>
 * </dl>
 * <p/>
 */
public class UpgradeFlowserviceXconf extends UpgradeTask {
	private static final String ENCODING = "utf-8";

	/**
	 * flowservice.xconf 파일
	 */
	private File _xconf = null;

	/**
	 * flowservice.xconf properties
	 */
	private Properties _props = null;

	/**
	 * 생성자
	 *
	 * @param installPath
	 */
	public UpgradeFlowserviceXconf(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			read();

			upgradeCheckpointDefaultValue();
			upgradeRetryService();
			upgradeHeartbeatService();
			upgradeServerRecoveryService();
			upgradeRequestRecoveryService();

			write();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void upgradeCheckpointDefaultValue() {
		// Values are stored as strings, as the properties file holds them. A file already holding
		// CheckPointDefaultMaxRetryCount=5 keeps 5, while a file without that key gains 3.
		putIfAbsent("CheckPointDefaultRetryInterval", "3600");
		putIfAbsent("CheckPointDefaultMaxRetryCount", "3");
		putIfAbsent("CheckPointDefaultMaxTableCount", "6");
	}

	private void upgradeRetryService() {
		putIfAbsent("service.retry.interval", "30");
		putIfAbsent("service.retry.table.max", "6");
	}

	private void upgradeHeartbeatService() {
		putIfAbsent("service.heartbeat.interval", "10");
		putIfAbsent("service.heartbeat.monitor.timeout", "60");
		putIfAbsent("service.heartbeat.status.check.count", "5");
		putIfAbsent("service.heartbeat.status.check.interval", "60");
	}

	private void upgradeServerRecoveryService() {
		putIfAbsent("service.serverrecovery.interval", "60");
		putIfAbsent("service.serverrecovery.table.max", "6");
	}

	private void upgradeRequestRecoveryService() {
		putIfAbsent("service.requestrecovery.interval", "60");
		putIfAbsent("service.requestrecovery.request.max", "5");
		putIfAbsent("service.requestrecovery.table.max", "6");
	}

	private void putIfAbsent(String key, String defaultValue) {
		String value = _props.getProperty(key);

		// getProperty returns null for a missing key, so absent keys and keys that
		// StringUtil.isEmpty reports as empty both get the default; other values are left as they
		// are.
		if (StringUtil.isEmpty(value)) {
			_props.put(key, defaultValue);
		}
	}

	private void read() throws IOException {
		// asteire 설치 경로 하위 flowservice.xconf 파일 읽기
		_xconf = new File(_installPath + "/services/flowservice/conf/flowservice.xconf");

		_props = new Properties();

		// When the file is missing, the defaults alone are written, which creates the file with
		// just these keys.
		if (_xconf.exists()) {
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(_xconf))) {
				_props.loadFromXML(bis);
			}
		}
	}

	private void write() throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_xconf))) {
			// The null comment argument means no comment entry is written.
			_props.storeToXML(bos, null, ENCODING);
		}
	}
}
