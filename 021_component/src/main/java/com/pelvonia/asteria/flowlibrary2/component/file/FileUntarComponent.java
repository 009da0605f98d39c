package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 * <pre>
 * 파일 해제(Untar)
 * </pre>
 * <table border='1'>
 *  <tr><td>property</td><td>Define</td><td>Options</td><td>Desc</td></tr>
 *  <tr>
 *    <td>ArchiveType</td><td>yes</td><td>auto, none, gzip, bz2</td>
 *    <td>압축방식</td>
 *  </tr>
 *  <tr>
 *    <td>DeleteSource</td><td>yes</td><td></td>
 *    <td>작업 파일에 대한 삭제 여부</td>
 *  </tr>
 *  <tr>
 *    <td>Encoding</td><td>yes</td><td></td>
 *    <td>파일명 Encoding</td>
 *  </tr>
 *  <tr>
 *    <td>FileAlreadyExistException</td><td>yes</td>
 *    <td>3</td>
 *    <td>대상파일이 이미 존재할 경우 발생 예외</td>
 *  </tr>  
 * <tr>
 *    <td colspan='4'>From 설정값</td>
 *  </tr>
 *  <tr>
 *    <td>From</td><td>yes</td><td></td>
 *    <td>From 파일 : Archive 파일만 가능하다.(wildCard 사용 불가)</td>
 *  </tr>
 *  <tr>
 *    <td colspan='4'>To 설정값</td>
 *  </tr>
 *  <tr>
 *    <td>To</td><td>yes</td><td></td>
 *    <td>To 디렉토리 : 지정되지 않을 경우, From의 디렉토리 기준으로 자동 확장</td>
 *  </tr>  
 *  <tr>
 *    <td>Overwrite</td><td>yes</td><td>Overwrite, Error</td>
 *    <td>대상 경로 이미 파일 존재시 처리 방안</td>
 *  </tr>
 * </table>
 */
public class FileUntarComponent extends FileOperationComponent
{
  private static final String EXTENSION_TAR = ".tar";
  private static final String EXTENSION_GZ = ".tar.gz";
  private static final String EXTENSION_BZ2 = ".tar.bz2";

  private static final String COMPRESS_TYPE_AUTO = "auto";
  private static final String COMPRESS_TYPE_NONE = "none";
  private static final String COMPRESS_TYPE_GZIP = "gzip";
  private static final String COMPRESS_TYPE_BZ2 = "bz2";

  private static final String ENCODING_UTF8 = "utf-8";
  private static final String ENCODING_SHIFT_JIS = "shift_jis";
  private static final String ENCODING_EUCJP = "euc-jp";

	private static final String ERROR_DEST_ALREADY_EXIST = "3"; 	// 기존 파일 이미 존재함
  private static final String ERROR_USE_WILDCARD = "4"; // wildcard 사용 불가
  private static final String ERROR_FAIL_CREATE_DEST_DIR = "5";	// 목적 경로 생성 실패
  private static final String ERROR_SRC_IS_DIRECTORY = "6"; // src 가 dir 인 경우

	private static final int STATE_DEST_ALREADY_EXIST = 2;

	/**
	 * These indexes must match the order of addEnumeration calls on _overWrite.
	 */
	private static final int OW_OVERWRITE = 0;
	private static final int OW_ERROR = 1;

	private static final String OWS_OVERWRITE = "Overwrite";
	/** 기존 파일이 존재할 경우 에러 처리 */
	private static final String OWS_ERROR = "Error";

  public static final String COMPONENT_NAME = "UntarFile";
  /** 저장될 디렉토리 */
  private StringProperty		_dest = new StringProperty("To", false, true);
  /** 압축 타입 (auto/none/gzip/bz2) */
  private EnumProperty	 		_type = new EnumProperty("ArchiveType", true, true, COMPRESS_TYPE_AUTO);
  /** 대상 경로에 파일 존재시에 대한 처리 */
  private EnumProperty			_overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);
  /* 엔코딩 설정 */
  private StringProperty		_encoding = new StringProperty("Encoding", true, true, ENCODING_UTF8);
  /** 압축 대상 파일 삭제 여부 */
  private BooleanProperty		_deleteSource = new BooleanProperty("DeleteSource", true, true, false);
  private ExceptionProperty		_fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST);	// 기존 파일 이미 존재함

  public FileUntarComponent()
  {
    _overWrite.addEnumeration(OWS_OVERWRITE);
    _overWrite.addEnumeration(OWS_ERROR);
    
    _type.addEnumeration(COMPRESS_TYPE_AUTO);
    _type.addEnumeration(COMPRESS_TYPE_NONE);
    _type.addEnumeration(COMPRESS_TYPE_GZIP);
    _type.addEnumeration(COMPRESS_TYPE_BZ2);

    registProperty(_dest);
    registProperty(_type);
    registProperty(_overWrite);
    registProperty(_encoding);
    registProperty(_deleteSource);
    registProperty(_fileAlreadyExist);
  }

  public String getComponentName()
  {
    return COMPONENT_NAME;
  }

  /**
   * The base class has already scanned the path, so wildcards are refused only after that scan.
   * Only the first file is extracted.
   */
  protected void processFileList(List fileList, ExecuteContext context,
      boolean bUseWildcard) throws FlowException
  {
    if ( bUseWildcard )
    { //  bUseWildcard 사용 불가
      throw new ComponentExceptionByMessageCode(this, ERROR_USE_WILDCARD );
    }
    File src = (File)fileList.get(0);
    
    if ( src.isDirectory() )
    {
      throw new ComponentExceptionByMessageCode(this, ERROR_SRC_IS_DIRECTORY, src.getAbsolutePath());
    }
    String destPath = _dest.strValue();
    File dest = null;
    // 목적경로
    if ( StringUtil.isEmpty(destPath) )
    { // src 의 상위 디렉토리 사용
      // With no To, files are extracted next to the archive.
      dest = src.getParentFile(); 
    }
    else
    {  
      dest = FileOperationComponent.getFile(this, context, _homeMode, destPath);
    }
    // 경로 없는 경우, 생성
    if ( !dest.exists() && !dest.mkdirs() )
    { // 생성실패한 경우 에러 발생.
      throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, dest.getAbsolutePath());
    }
    // 압축해제
  	try 
  	{
  	  doExtract(src, dest, _type.strValue(), _overWrite.getIndex());
  	}
  	catch (IOException | CompressorException e)
  	{
  	  // Read or format failures are reported under the base class code "10" with the archive path.
  	  ComponentExceptionByMessageCode ce = new ComponentExceptionByMessageCode(this, OTHER_IO_EXCEPTION, src.getAbsolutePath());
  	  ce.setOriginalException(e);
      throw ce;
  	}
  	// 대상 삭제
  	if ( _deleteSource.booleanValue() )
  	{
  	  // Runs only after the whole archive was extracted.
  	  for (int i = 0; i < fileList.size(); i++)
  	  {
        deleteRecursive((File)fileList.get(i));      
  	  }
  	}
  }

  private void doExtract(File src, File dest, String type, int ow) throws FlowException, IOException, CompressorException
  {
    try (TarArchiveInputStream tais = new TarArchiveInputStream(getTarInputStream(src, type),
        _encoding.strValue()))
    {
      dearchive(dest, tais, ow);
    }
  }

  private InputStream getTarInputStream(File src, String type) throws CompressorException, FileNotFoundException, FlowException
  {
    final CompressorStreamFactory factory = new CompressorStreamFactory();
    final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src));
    final String fileName = src.getName();
    
    // Auto detection looks at the file name only; any other suffix is read as plain tar.
    if ( type.equals(COMPRESS_TYPE_AUTO) )
    {
      if ( fileName.endsWith(EXTENSION_GZ) ) type = COMPRESS_TYPE_GZIP;
      else if ( fileName.endsWith(EXTENSION_BZ2) ) type = COMPRESS_TYPE_BZ2; 
      else type = COMPRESS_TYPE_NONE;
    }
    // 압축방식에 따른 인풋스트림 얻기
    if ( type.equals(COMPRESS_TYPE_GZIP) ) 
      return factory.createCompressorInputStream("gz", bis);
    else if ( type.equals(COMPRESS_TYPE_BZ2) ) 
      return factory.createCompressorInputStream("bzip2", bis);
    else return bis;
  }

  private void dearchive(File dest, TarArchiveInputStream tais, int ow) throws IOException, FlowException
  {
    TarArchiveEntry tae = null;

    while ((tae = tais.getNextTarEntry()) != null)
    {
      // Entry names are joined to dest unchanged, so the containment check below must run before
      // anything is written.
      String destPath = dest.getPath() + File.separator + tae.getName();
      File destFile = new File(destPath);
      // 대상 디렉토리 밖으로 해제되는 엔트리 거부
      if ( !isInside(dest, destFile) )
      {
        throw new IOException("Entry is outside of the target directory: " + tae.getName());
      }
      // 덮어쓰기 여부 판단
      detectOverwriteError(destFile, ow, tae.isDirectory());
      // tar 내부의 디렉토리
      if (  tae.isDirectory() )
      {
        if ( !destFile.exists() && !destFile.mkdirs() )
        { // 생성실패한 경우 에러 발생.
          throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, destFile.getAbsolutePath());
        }
      }
      // 압축해제할 파일
      else dearchiveFile(destFile, tais);
    }
  }

  /**
   * Canonical paths resolve ".." and links. The separator suffix keeps "/out" from matching
   * "/outside/x".
   */
  private static boolean isInside(File dir, File file) throws IOException
  {
    final String dirPath = dir.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;

    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  /**
   * A missing path climbs to its nearest existing ancestor, which is then checked as a directory.
   * An existing path whose kind differs from the entry is refused even under Overwrite.
   */
  private void detectOverwriteError(File destFile, int ow, boolean isDirectory) throws ComponentExceptionByMessageCode
  {
    if ( destFile.exists() )
    { // 대상 경로에 파일 이미 존재시 처리
      if ( ow == OW_ERROR || destFile.isDirectory() != isDirectory ) 
      {
        throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFile.getPath(), STATE_DEST_ALREADY_EXIST);
      }
      // Overwrite 인 경우 패스 
    }
    else 
    { // 재귀 호출하며 상위 디렉토리 검색 후 overwrite 여부 판단  
      final File parent = destFile.getParentFile();
    
      if ( parent != null ) detectOverwriteError(parent, ow, true);
    }
  }
  
  private void dearchiveFile(File destFile, TarArchiveInputStream tais) throws IOException, FlowException
  {
    final File parent = destFile.getParentFile();
    
    // Parents are created here because archives need not carry directory entries; FileTarComponent
    // writes none for non-empty directories.
    if ( !parent.exists() && !parent.mkdirs() )
    {
      throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
    }

    try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile)))
    {
      // The tar stream yields only the current entry's data, so the copy stops at the entry's end.
      IOUtils.copy(tais, bos);
    }
  }
}
