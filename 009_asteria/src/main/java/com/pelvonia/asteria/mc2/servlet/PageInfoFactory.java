package com.pelvonia.asteria.mc2.servlet;

import java.util.HashMap;
import java.util.Locale;

/**
 * Static registry mapping a template path to its PageInfo. It is filled once, in the static block,
 * when the class loads.
 */
public class PageInfoFactory {
	/**
	 * Keys are matched exactly as registered, with no slash or case normalisation. Registering the
	 * same path again replaces the earlier entry.
	 */
	private static final HashMap<String, String[]> _pageArgs = new HashMap<String, String[]>();
	static {
		// 관리 > 계정
		registerPageInfo("/tools/account/index.vm", "S_TITLE_ACCOUNT", "account_top");
		// Several pages share one title id and help id, so only the path has to be unique.
		registerPageInfo("/tools/account/role.vm", "S_TITLE_ACCOUNT", "account_top");
		
		// 관리 > 달력
		registerPageInfo("/tools/calendar/index.vm", "S_TITLE_CALENDAR", "calendar_top");
		
		// 환경설정 > 접속
		registerPageInfo("/settings/connection/rdb.vm", "S_TITLE_RDB_CONNECTION", "connection_rdb_top");
		registerPageInfo("/settings/connection/http.vm", "S_TITLE_HTTP_CONNECTION", "connection_http_top");
		registerPageInfo("/settings/connection/ftp.vm", "S_TITLE_FTP_CONNECTION", "connection_ftp_top");
		registerPageInfo("/settings/connection/smtp.vm", "S_TITLE_SMTP_CONNECTION", "connection_smtp_top");
		registerPageInfo("/settings/connection/pop3.vm", "S_TITLE_POP3_CONNECTION", "connection_pop3_top");
		registerPageInfo("/settings/connection/imap4.vm", "S_TITLE_IMAP4_CONNECTION", "connection_imap4_top");
		registerPageInfo("/settings/connection/queue.vm", "S_TITLE_QUEUE_CONNECTION", "connection_queue_top");
		registerPageInfo("/settings/connection/jndi.vm", "S_TITLE_JNDI_CONNECTION", "connection_jndi_top");
		registerPageInfo("/settings/connection/notes.vm", "S_TITLE_NOTES_CONNECTION", "connection_notes_top");
		registerPageInfo("/settings/connection/neocore.vm", "S_TITLE_NEOCORE_CONNECTION", "connection_neocore_top");
		registerPageInfo("/settings/connection/generic.vm", "S_TITLE_COMMON_CONNECTION", "connection_common_top");
		
		
		// 환경설정 > 시스템
		registerPageInfo("/settings/system/flow/main.vm", "S_TITLE_FLOW_SETTINGS", "flow_settings_top");
		registerPageInfo("/settings/system/ftp.vm", "S_TITLE_FTP_SETTINGS", "ftp_settings_top");
		registerPageInfo("/settings/system/sftp.vm", "S_TITLE_SFTP_SETTINGS", "sftp_settings_top");
		registerPageInfo("/settings/system/mc/main.vm", "S_TITLE_MC_SETTINGS", "mc_settings_top");
		registerPageInfo("/settings/system/mc/mainrole.vm", "S_TITLE_MC_SETTINGS", "mc_settings_top");
		// The scheduler page reuses the MC settings title and help ids instead of having its own.
		registerPageInfo("/settings/system/scheduler/main.vm", "S_TITLE_MC_SETTINGS", "mc_settings_top");
		
		// 모니터링 > 요청
		registerPageInfo("/status/flow/request.vm", "S_TITLE_REQUEST_LIST", "flowrequest_top");
		
		// 모니터링 > 컨텍스트
		registerPageInfo("/status/flow/context.vm", "S_TITLE_CONTEXT_LIST", "contextlist_top");
		
		// 모니터링 > 그래프
		registerPageInfo("/status/flow/graph.vm", "S_TITLE_GRAPH", "flowgraph_top");
		
		// 모니터링 > 플로우
		registerPageInfo("/status/flow/flow.vm", "S_TITLE_FLOW_LIST", "flowlist_top");
		
		// 모니터링 > 지표
		registerPageInfo("/status/flow/metrics.vm", "S_TITLE_FLOW_METRICS", "flowmetrics_top");
		
		// 모니터링 > 통신 > 실시간 모니터링
		registerPageInfo("/status/checkpoint/status.vm", "S_TITLE_STATUS_LIST", "checkpointstatus_top");
		// 모니터링 > 통신 > 통계
		registerPageInfo("/status/checkpoint/statistics.vm", "S_TITLE_CHECKPOINT_STATISTICS", "checkpointstatistics_top");
		// 모니터링 > 통신 > 서버 모니터링
		registerPageInfo("/status/checkpoint/server.vm", "S_TITLE_SERVER_LIST", "serverlist_top");
		// 로그인 페이지
		registerPageInfo("login/index.vm", "S_TITLE_LOGIN", "login_top");
		
		// 모니터링 > 로그 > 시스템
		registerPageInfo("/status/log/system/index.vm", "S_TITLE_SYSTEM_LOG", "log_system");
		// 모니터링 > 로그 > 어플리케이션
		registerPageInfo("/status/log/application/index.vm", "S_TITLE_APPLICATION_LOG", "log_application");
		// 환경설정 > 로그 > 시스템
		registerPageInfo("/settings/log/system.vm", "S_TITLE_SYSTEM_LOG_SETTINGS", "log_setting_system");
		// 환경설정 > 로그 > 제거
		registerPageInfo("/settings/log/purge.vm", "S_TITLE_LOG_PURGE", "log_management");
		// 환경설정 > 로그 > 어플리케이션
		registerPageInfo("/settings/log/application.vm", "S_TITLE_APPLICATION_LOG_SETTINGS", "log_setting_application");
		// 관리 > 유지보수
		registerPageInfo("/tools/maintenance/index.vm", "S_TITLE_MAINTENANCE", "maintenance_top");
		// 환경설정 > 알림
		registerPageInfo("/settings/notification.vm", "S_TITLE_NOTIFICATION", "notify_top");
		// 환경설정 > 패스워드 
		registerPageInfo("/settings/password.vm", "S_TITLE_PASSWORD", "password_top");
		// 환경설정 > 프락시
		registerPageInfo("/settings/proxy.vm", "S_TITLE_PROXY", "proxy_top");
		// 관리 > 백그라운드 서비스
		registerPageInfo("/tools/service/index.vm", "S_TITLE_SERVICE", "service_list_top");
		
		// 환경설정 > SSL 인증서
		registerPageInfo("/settings/ssl/cert.vm", "S_TITLE_SERVER_CERTIFICATE", "ssl_create_key");
		registerPageInfo("/settings/ssl/auth.vm", "S_TITLE_CLIENT_CERTIFICATION_AUTHORITY", "ssl_ca_top");
		
		// 시스템 > 서버 정보
		registerPageInfo("/system/server.vm", "S_TITLE_SERVER_INFO", "system_server_top");
		
		// 시스템 > 라이센스 정보
		registerPageInfo("/system/license.vm", "S_TITLE_LICENSE_INFO", "system_license_top");
		
		// 시스템 > 계약 정보
		registerPageInfo("/system/contract.vm", "S_TITLE_CONTRACT_INFO", "system_contract_top");
		
		// 시스템 > 복원
		registerPageInfo("/system/restore.vm", "S_TITLE_RESTORE", "system_restore_top");
		
		// 환경설정 > 트리거 > URL
		registerPageInfo("/settings/trigger/url.vm", "S_TITLE_URL_TRIGGER", "trigger_url_top");
		
		// 환경설정 > 트리거 > Schedule
		registerPageInfo("/settings/trigger/schedule.vm", "S_TITLE_SCHEDULE_TRIGGER", "trigger_schedule_top");
		
		// 환경설정 > 트리거 > FTP
		registerPageInfo("/settings/trigger/ftp.vm", "S_TITLE_FTP_TRIGGER", "trigger_ftp_top");
		
		// 환경설정 > 트리거 > E-mail
		registerPageInfo("/settings/trigger/mail.vm", "S_TITLE_MAIL_TRIGGER", "trigger_mail_top");
		
		// 환경설정 > 트리거 > Message Queue
		registerPageInfo("/settings/trigger/queue.vm", "S_TITLE_MESSAGE_QUEUE_TRIGGER", "trigger_queue_top");
		
		// 버저닝 > 플로우 탐색
		registerPageInfo("/status/version/browse.vm", "S_TITLE_VERSION_BROWSE", "versioncontrol_top");
		
		// 버저닝 > 버전 기록
		registerPageInfo("/status/version/history.vm", "S_TITLE_VERSION_HISTORY", "version_cotrol_history_top");
		
		// 시스템 업데이트 > 시스템 업데이트 
		registerPageInfo("/system/update/version.vm", "S_TITLE_UPDATE_VERSION", "system_update_system");
		
		// 시스템 업데이트 > 패치
		registerPageInfo("/system/update/patch.vm", "S_TITLE_UPDATE_PATCH", "system_update_patch");
		
		// 시스템 업데이트 > 어댑터 업데이트
		registerPageInfo("/system/update/adapter.vm", "S_TITLE_UPDATE_ADAPTER", "system_update_adapter");
		
	}
	
	/**
	 * All access is through static methods, so no instances are created.
	 */
	private PageInfoFactory() {
	}
	
	public static PageInfo registerPageInfo(String page, String titleId, String helpId) {
		
		// Registers the page with a null explicit title.
		return registerPageInfo(page, titleId, helpId, null);
	}
	
	public static PageInfo registerPageInfo(String page, String titleId, String helpId, String title) {
		PageInfo pageInfo = new PageInfo(page, titleId, helpId, title);
		// put overwrites any entry for the same path; each lookup builds its own instance from it.
		_pageArgs.put(page, new String[] { titleId, helpId, title });
		return pageInfo;
	}
	
	public static PageInfo getPageInfo(String page, Locale locale) {
		// A path that was never registered yields null, which callers must handle.
		String[] args = _pageArgs.get(page);
		PageInfo info = args == null ? null : new PageInfo(page, args[0], args[1], args[2]);
		if (info != null) {
			// The locale is stored on a fresh instance built for this lookup, so it is seen only
			// by this caller.
			info.setLocale(locale);
		}
		return info;
	}
}
