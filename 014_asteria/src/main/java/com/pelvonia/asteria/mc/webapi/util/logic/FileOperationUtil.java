package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 일반적인 파일 다루기에 필요한 메소드들이 모여있는 클래스
 */
public class FileOperationUtil {

	/**
	 * 디렉토리 복사 메소드
	 * 
	 * @param sourceLocation
	 *            원본 디렉토리
	 * @param targetLocation
	 *            복사할 대상 디렉토리
	 * @throws IOException
	 *             디렉토리 입출력 관련 오류가 발생하는 경우
	 */
	public synchronized static void copyDirectory(File sourceLocation, File targetLocation) throws IOException,
			RestException {

		// Only directories are accepted, and anything else raises 5102. Existing target
		// directories are reused, so the copy merges into them.
		if(sourceLocation.isDirectory()) {
			if(!targetLocation.exists()) {
				targetLocation.mkdirs();
			}
			File[] children = sourceLocation.listFiles();

			for(File source : children) {
				if(source.isDirectory()) {
					// Recursion mirrors the source tree under the target, one level per call.
					copyDirectory(source, new File(targetLocation, source.getName()));
				} else {
					FileUtil.copy(source, new File(targetLocation, source.getName()), true, true);
				}
			}
		} else {
			//디렉토리만 복사 가능
			throw new RestException(5102);
		}
	}
}
