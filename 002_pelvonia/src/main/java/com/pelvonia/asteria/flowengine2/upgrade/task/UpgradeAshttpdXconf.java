/*
 * Rewrites ashttpd.xconf under the install path so that it holds only its mimemap entries plus one
 * xlsx entry, wrapped in an XML declaration and an ashttpd root. executeUpgrade runs read,
 * addXlsx, addHeadAndTail and write in that order over the shared _mimemapList. Any exception from
 * these steps is printed and not rethrown.
 */
package com.pelvonia.asteria.flowengine2.upgrade.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;

/**
 * ashttpd.xconf 파일 업그레이드 task
 * <dl>
 * <dt>가. 대상 파일</dt>
 * <dd>
 * <li>${ASTERIA_HOME}/flow/conf/ashttpd.xconf</li>
 * </dd>
 * <dt>나. 작업 내역</dt>
 * <dd>
 * <li>xlsx mimemap 추가</li>
 * </dd>
 * </dl>
 * <p/>
 */
public class UpgradeAshttpdXconf extends UpgradeTask {
	private static final String ENCODING = "utf-8";

	private static final String MIME_XLSX_LINE = "\t<mimemap extension=\"xlsx\" type=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\" />";
	private static final String XML_LINE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final String HEAD_LINE = "<ashttpd>";
	private static final String TAIL_LINE = "</ashttpd>";

	private File _xconf = null;
	private List<String> _mimemapList = null;

	/**
	 * 생성자
	 *
	 * @param installPath
	 */
	public UpgradeAshttpdXconf(String installPath) {
		super(installPath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade() throws BuildException {
		try {
			read();

			addXlsx();
			addHeadAndTail();

			write();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addXlsx() {
		_mimemapList.add(MIME_XLSX_LINE);
	}

	private void addHeadAndTail() {
		// Inserting HEAD_LINE at 0 and then XML_LINE at 0 leaves the declaration first and the
		// root tag second. For mimemaps m1 and m2 the list becomes the declaration, <ashttpd>, m1,
		// m2, the xlsx line, </ashttpd>.
		_mimemapList.add(0, HEAD_LINE);
		_mimemapList.add(0, XML_LINE);
		_mimemapList.add(TAIL_LINE);
	}

	private Stream<String> toStream(Reader reader) {
		BufferedReader br = new BufferedReader(reader);

		return br.lines();
	}

	private void read() throws IOException {
		_xconf = new File(_installPath + "/conf/ashttpd.xconf");

		try (Reader reader = new FileReader(_xconf)) {
			// Keeps each line containing "mimemap" except those containing "xlsx", so an earlier
			// xlsx entry is dropped here and re-added once by addXlsx, and reruns never duplicate
			// it. The lazy stream is collected inside the try, while the reader is still open.
			_mimemapList = toStream(reader)
					.filter(line -> line.contains("mimemap") && !line.contains("xlsx"))
					.collect(Collectors.toList());
		}
	}

	private void write() throws IOException {
		Path path = _xconf.toPath();

		// Without CREATE the file must already exist; TRUNCATE_EXISTING discards the old content
		// before the list is written one line per entry.
		Files.write(path, _mimemapList, Charset.forName(ENCODING), StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}

	public static void main(String[] args) throws IOException {
		UpgradeAshttpdXconf upgrade = new UpgradeAshttpdXconf("C:\\asteria\\warp4.9.0.9174\\flow");
		upgrade.execute();
	}
}
