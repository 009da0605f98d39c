package com.pelvonia.asteria.monitor;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Startup
 * - java -jar [monitor jar] [startup class name] [service name] [-options monitor arguments]
 * <ul>
 * 	<li> 모니터 시작 JAR가 있는 디렉토리와 그 하위 ext 디렉토리의 jar/zip 파일을 classpath에 추가한다.
 * 	<li> 서비스명이 asf가 아니면 상위 디렉토리의 services/[서비스명]/lib 및 그 ext 디렉토리의 jar/zip 파일도 추가한다.
 * 	<li> 수집한 JAR는 새로 생성한 URLClassLoader에 의해 로드된다.
 * </ul>
 */
public class Startup
{
	private static final String MONITOR_CLASS = "com.pelvonia.asteria.monitor.Main";

	private static FilenameFilter _jarfilter = new JarFilenameFilter();

	private Startup()
	{
	}

	public static void main(String[] args) 
	{
		try 
		{
			String classpath = System.getProperty("java.class.path");
			ClassLoader rootloader = ClassLoader.getSystemClassLoader();
			
			//Startup 클래스의 위치를 기준으로 lib 디렉토리의 위치를 얻는다.
			boolean bok = false;
			// Locates the jar holding this class. If the class is not found, url is null, and the
			// resulting exception is caught and printed below.
			URL url = rootloader.getResource("com/pelvonia/asteria/monitor/Startup.class");
			String filename = url.getFile();
			if(filename != null)
			{
				int index = filename.indexOf("!/");
				// A jar resource gives a file part like file:/opt/x/lib/m.jar!/com/.... Stripping
				// the scheme and the entry leaves /opt/x/lib/m.jar, then the directory /opt/x/lib.
				// Running from a class directory has no "!/" and is rejected.
				if(filename.startsWith("file:") && index > 6)
				{
					filename = filename.substring(5, index);
					index = filename.lastIndexOf('/');
					if(index > 0)
					{
						filename = filename.substring(0, index);
						bok = true;
					}
				}
			}

			if(bok == false)
				throw new IllegalArgumentException("Error: Can not get Startup resource.");

			//파일명에 공백이 있는 문자열에서 %20이 발생함으로 처리해줌.
			filename = URLDecoder.decode(filename, StandardCharsets.UTF_8.name());

			File[] files = createJarFiles(filename, null);
			// createJarFiles puts new files before old ones, so ext jars end up ahead of lib jars.
			files = createJarFiles(filename.concat(File.separator).concat("ext"), files);

			//파라미터 처리
			String startupclass = null;
			String servicename = null;
			boolean btarget = false;
			int targetpos = 0, targetnum = 0;
			// Before -options, the first two arguments are the startup class and the service name,
			// and further ones are ignored. Everything after -options goes to the target. For
			// example, "Foo svc -options a b" passes [a, b].
			for(int i=0 ; i<args.length ; i++)
			{
				if(btarget)
				{
					targetnum++;
				}
				else if(args[i].equalsIgnoreCase("-options"))
				{
					btarget = true;
					targetpos = i+1;
				}
				else if(startupclass == null)
				{
					startupclass = args[i];
				}
				else if(servicename == null)
				{
					servicename = args[i];
				}
			}

			//어플리케이션 로딩을 위한 jar 수집
			if(servicename != null && ! servicename.equals("asf"))
			{
				//lib 디렉토리의 상위 디렉토리 아래 services/[서비스명]/lib 경로를 만든다.
				File dir = new File(filename);
				// The service directory is a sibling tree of lib. For example, /opt/x/lib and
				// service s give /opt/x/services/s/lib.
				StringBuilder buff = new StringBuilder(dir.getParent());
				buff.append(File.separatorChar).append("services");
				buff.append(File.separatorChar).append(servicename);
				buff.append(File.separatorChar).append("lib");
				String servicedir = buff.toString();

				files = createJarFiles(servicedir, files);
				files = createJarFiles(servicedir.concat(File.separator).concat("ext"), files);
			}
			
			//수집한 jar를 로딩할 수 있는 classloader를 생성한다.
			ClassLoader serviceloader = createFilesClassLoader(files, rootloader);

			//modify classpath
			classpath = createFilesClassPath(files, classpath);
			System.setProperty("java.class.path", classpath);

			//생성한 classloader를 현재 thread의 context classloader로 설정한다.
			Thread.currentThread().setContextClassLoader(serviceloader);

			//프로세스 동작 시작
			if(startupclass == null)
				startupclass = MONITOR_CLASS;

			//target아규먼트 설정
			String[] targetargs = new String[targetnum];
			for(int i=0 ; i<targetnum ; i++)
			{
				targetargs[i] = args[targetpos+i];
			}

			// The new loader delegates to the system loader first. Classes it can see still come
			// from the startup jar.
			Class<?> startupClass = serviceloader.loadClass(startupclass);
			Class<?>[] paramTypes = {String[].class};
			Method mainMethod = startupClass.getMethod("main", paramTypes);

			//클래스로딩에 사용한 자원을 해제한다.
			_jarfilter = null;
			classpath = null;
			filename = null;
			files = null;
			startupclass = null;
			servicename = null;

			//새로운 클래스로더를 통해 어플리케이션 실행
			Object[] params = {targetargs};
			mainMethod.invoke(null, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 디렉토리내의 jar 파일들을 모두 추출한다.
	 *
	 * @param dirname 추출할 디렉토리명
	 * @param oldfiles 뒤에 이어 붙일 기존 파일들
	 * @return 추출한 Jar 파일의 File[]
	 */
	private static File[] createJarFiles(String dirname, File[] oldfiles)
	{
		File dir = new File(dirname);
		File[] files = dir.listFiles(_jarfilter);
		// A missing or unreadable directory gives null from listFiles, and the existing list is
		// kept unchanged.
		if(files == null)
			return oldfiles;

		if(oldfiles == null)
			return files;

		File[] newfiles = new File[files.length + oldfiles.length];
		System.arraycopy(files, 0, newfiles, 0, files.length);
		System.arraycopy(oldfiles, 0, newfiles, files.length, oldfiles.length);

		return newfiles;
	}

	/**
	 * 빌드된 파일의 절대 경로로 부터 클래스패스로 처리할 문자열로 생성해 낸다.
	 * 
	 * @param files 대상 파일들
	 * @param parent 부모 클래스 경로
	 * @return 클래스 패스로 사용할 문자열
	 */
	private static String createFilesClassPath(File[] files, String parent) throws Exception
	{
		StringBuilder buff = new StringBuilder(128);
		for(int i=0 ; i<files.length ; i++)
		{
			if(i != 0)
				buff.append(File.pathSeparator);
			buff.append(files[i].getCanonicalPath());
		}
		if(parent != null)
			buff.append(File.pathSeparator).append(parent);

		return buff.toString();
	}

	/**
	 * URLClassLoader 를 생성한다.
	 * 
	 * @param files URLClassLoader에 적용할 파일들
	 * @param parent 부모 클래스 로더
	 * @return 생성된 클래스 로더
	 * @exception MalformedURLException url 변환에러
	 */
	private static ClassLoader createFilesClassLoader(File[] files, ClassLoader parent) throws Exception
	{
		URL[] urls = new URL[files.length];
		for(int i=0 ; i<files.length ; i++)
		{
			urls[i] = files[i].toURI().toURL();
		}

		return URLClassLoader.newInstance(urls, parent);
	}
	
	/**
	 * Jar 화일 필터
	 */
	static class JarFilenameFilter implements FilenameFilter
	{
		/**
		 * 
		 * Jar 화일인가를 판단한다.
		 *
		 * @param dir   화일이 있는 디렉토리
		 * @param name  결과값을 확인하고 싶은 화일명
		 * @return  해당 화일이 jar화일이면 true , jar 화일이 아니면 false
		 */
		public boolean accept(File dir, String name)
		{
			try
			{
				// Only the last extension counts. For example, a.tar.zip is accepted and a.jar.bak
				// is not.
				int index = name.lastIndexOf('.');
				if (index < 0)
				{
					return false;
				}
	
				String suffix = name.substring(index + 1);
				if (suffix.equalsIgnoreCase("jar") 
					|| suffix.equalsIgnoreCase("zip")) 
				{
					return true;
				}
			}
			catch(Exception e)
			{
				//do nothing
			}
			
			return false;
		}
	}
}
