package com.pelvonia.asteria.util.maintenance;

import com.pelvonia.asteria.usutils.AntRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * 로그 파일 purge를 위한 Ant task. maintenance.xconf 의 purge 요소에서 사용된다.
 * 
 * <pre>
 * &lt;purge daysBefore="30"&gt;
 *   &lt;fileset dir="..." excludes="..."/&gt;
 * &lt;/purge&gt;
 * </pre>
 * 
 * fileset 의 파일 중 최종 수정 시각이 (오늘 0시 - daysBefore 일) 이전인 파일을 삭제한다.
 */
public class Purge extends Task {
	// purge 보관 일수 기본값. build file에서 daysBefore 속성을 이용해서 변경가능
	private int _daysBefore = 30;

	private final List<FileSet> _filesets = new ArrayList<FileSet>();

	/**
	 * 삭제한 파일 등의 로그 출력 수준. verbose="true" 이면 MSG_INFO, 아니면 MSG_VERBOSE
	 */
	protected int _verbosity = Project.MSG_VERBOSE;

	/**
	 * build.xml 에서 지정되는 보관일 설정 메소드
	 * 
	 * @param days 보관 일수
	 */
	public void setDaysBefore(int days) {
		_daysBefore = days;
	}

	public void setVerbose(boolean verbose) {
		_verbosity = verbose ? Project.MSG_INFO : Project.MSG_VERBOSE;
	}

	public void addFileset(FileSet set) {
		_filesets.add(set);
	}

	@Override
	public void execute() throws BuildException {
		// 오늘 날짜의 0시 0분 0초에서 보관 일수를 뺀 시각이 기준이 된다.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, -_daysBefore);
		long purgeDate = cal.getTimeInMillis();

		SimpleDateFormat logFmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		log("Purge Before : " + logFmt.format(cal.getTime()), _verbosity);

		int count = 0;
		for (FileSet fs : _filesets) {
			File dir = fs.getDir(getProject());
			// A log directory that does not exist yet has nothing to purge.
			if (!dir.isDirectory()) {
				log("Directory not found: " + dir, _verbosity);
				continue;
			}
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());
			for (String name : ds.getIncludedFiles()) {
				File f = new File(dir, name);
				if (f.lastModified() >= purgeDate)
					continue;
				if (f.delete()) {
					log("Deleted: " + f.getAbsolutePath(), _verbosity);
					count++;
				} else {
					log("Unable to delete: " + f.getAbsolutePath(), Project.MSG_WARN);
				}
			}
		}
		log(count + " file(s) purged", _verbosity);
	}

	/**
	 * 실제 실행 메인 메소드
	 * 
	 * java Purge &lt;build file&gt; &lt;target name&gt; &lt;log level&gt;
	 * 
	 * log level : error/warn/info/verbose/debug
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("[Usage] java Purge buildfile target loglevel");
			System.out.println("loglevel : error/warn/info/verbose/debug");
			System.exit(1);
		}

		int loglevel = Project.MSG_WARN;
		if (args.length > 2) {
			if (args[2].equals("error"))
				loglevel = Project.MSG_ERR;
			else if (args[2].equals("info"))
				loglevel = Project.MSG_INFO;
			else if (args[2].equals("verbose"))
				loglevel = Project.MSG_VERBOSE;
			else if (args[2].equals("debug"))
				loglevel = Project.MSG_DEBUG;
		}

		AntRunner.runAnt(new File(args[0]), args[1], null, null, System.out, System.err, loglevel);
	}
}
