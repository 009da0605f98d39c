package com.pelvonia.asteria.flowengine2.maintenance;

import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.usutils.AntRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * 업무수행정보의 purge를 위한 클래스.
 * 
 */
public class Purge extends com.pelvonia.asteria.util.maintenance.Purge {
	// 체크포인트 purge 기준 일자
	private long _checkPointPurgeDate = 0;
	// 체크포인트 purge 보관 일수 기본값. build file에서 checkPointDaysBefore 속성을 이용해서 변경가능
	private int _checkPointDaysBefore = 30;
	
	// 체크포인트 purge 요청을 보낼 REST URL
	private String _url = "";

	/**
	 * build.xml 에서 지정되는 체크포인트 보관일 설정 메소드
	 * 
	 * @param days 체크포인트 보관 일수
	 */
	public void setCheckPointDaysBefore(int days){
		_checkPointDaysBefore = days;
	}
	
	public void setUrl(String url){
		_url = url;
	}

	@Override
	public void execute() throws BuildException {
		// The base purge runs first. The checkpoint purge runs only if it returns without
		// throwing.
		super.execute();
		
		try {
			executeCheckPoint();
		} catch (BuildException e) {
			throw e;
		}
	}
	
	private void executeCheckPoint() {
		calcCheckPointPurgeDate();

		FlowAdminClient client = new FlowAdminClient(new RestCallHandler(_url));
		try {
			client.purgeRequest(_checkPointPurgeDate);
		} catch (FlowClientException e) {
			// A failed REST purge request is logged and does not fail the build.
			e.printStackTrace();
			log(e, Project.MSG_ERR);
		}
	}

	/**
	 * 체크포인트 purge일자를 설정하는 메소드. build.xml 에서 지정되는
	 * checkPointDaysBefore 속성에 따라 기준 일자(millisecond)를 설정한다.
	 */
	private void calcCheckPointPurgeDate() {

		// The cutoff is computed only once per task instance, and zero means not yet computed.
		// Later execute calls reuse the first cutoff, so changing checkPointDaysBefore after the
		// first run has no effect.
		if (_checkPointPurgeDate != 0l)
			return;

		// 오늘 날짜의 0시 0분 0초를 구한다.
		Calendar toDayCal = Calendar.getInstance();
		// Truncating to local midnight gives every run on the same day the same cutoff. For
		// example, a run on the 15th at 14:30 with 30 days gives midnight 30 days before the 15th.
		toDayCal.set(Calendar.HOUR_OF_DAY, 0);
		toDayCal.set(Calendar.MINUTE, 0);
		toDayCal.set(Calendar.SECOND, 0);
		toDayCal.set(Calendar.MILLISECOND, 0);

		// 로그에 출력할 시간 형식
		SimpleDateFormat logFmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

		// 체크포인트 purge 대상일자를 계산
		toDayCal.add(Calendar.DATE, -_checkPointDaysBefore);
		// This is epoch milliseconds in the default time zone, and it is sent as the purge
		// threshold. A value of 0 days gives today's midnight, and a negative value moves the
		// cutoff forward.
		_checkPointPurgeDate = toDayCal.getTimeInMillis();

		// 체크포인트 purge 기준일자를 로그에 출력
		log("CheckPoint Purge Before : " + logFmt.format(toDayCal.getTime()), _verbosity);
	}

	/**
	 * 디버그 로그를 파일로 남기는 기능 제공
	 */
	public static void debugLog(String msg) {
		try {
			// 로그 쓰기
			File f = new File("log-" + System.currentTimeMillis() + ".log");
			// The file name changes only per millisecond, so two calls in the same millisecond
			// write to the same file. Text is encoded with the platform default charset.
			FileOutputStream os = new FileOutputStream(f);

			os.write(msg.getBytes());
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 실제 실행 메인 메소드
	 * 
	 * java Purge <build file> <target name> <log level>
	 * 
	 * log level : error/warn/info/verbose/debug
	 */
	public static void main(String[] args) {
		// With fewer than two arguments, this prints usage and exits with status 1.
		if (args.length < 2) { // 실행 파일은 최소한 2개 인수 필요
			System.out
					.println("[Usage] java Purge buildfile target loglevel");
			System.out.println("loglevel : error/warn/info/verbose/debug");
			System.exit(1);
		}

		// 로그 출력 수준 설정
		int loglevel = Project.MSG_WARN;
		// An unrecognized level keeps the MSG_WARN default.
		if (args.length > 2) {
			if (args[2].equals("error"))
				loglevel = Project.MSG_ERR;
			else if (args[2].equals("warn"))
				loglevel = Project.MSG_WARN;
			else if (args[2].equals("info"))
				loglevel = Project.MSG_INFO;
			else if (args[2].equals("verbose"))
				loglevel = Project.MSG_VERBOSE;
			else if (args[2].equals("debug"))
				loglevel = Project.MSG_DEBUG;
		}

		AntRunner.runAnt(new File(args[0]), args[1], null, null, System.out, System.err,
				loglevel);
	}
}
