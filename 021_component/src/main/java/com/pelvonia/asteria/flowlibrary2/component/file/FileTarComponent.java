/*
 * Packs one file or directory tree, named by From and resolved through the home-directory
 * property, into a tar archive that is optionally gzip- or bzip2-compressed and written to To.
 * execute derives and normalizes the destination name, applies the Overwrite policy and creates
 * missing parent directories. doCompress then builds a chain of file stream, optional compressor,
 * buffer and tar writer, and archive walks the source recursively, writing one entry per file.
 * init must run first so the path-permission flags reach the resolver, and the source is deleted
 * only after the archive was written without error.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 * <pre>
 * 파일 압축(Tar)
 * </pre>
 * <table border='1'>
 *  <tr><td>property</td><td>Define</td><td>Options</td><td>Desc</td></tr>
 *  <tr>
 *    <td>ArchiveType</td><td>yes</td><td>none, gzip, bz2</td>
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
 *  <tr>
 *    <td>AllowAbsolute</td>
 *    <td>surpportType="short"</td><td>true, false</td>
 *    <td>전체경로지정 허용 여부</td>
 *  </tr>
 *  <tr>
 *    <td>AllowUpDir</td>
 *    <td>surpportType="short"</td><td>true, false</td>
 *    <td>상위경로 지정 허용 여부</td>
 *  </tr>
 * <tr>
 *    <td colspan='4'>home mode 설정</td>
 *  </tr>
 * <tr>
 *    <td>HomeDirectory</td><td>yes</td>
 *    <td></td>
 *    <td>기준 디렉토리</td>
 *  </tr>
 *  <tr>
 *    <td colspan='4'>From 설정값</td>
 *  </tr>
 *  <tr>
 *    <td>From</td><td>yes</td><td></td>
 *    <td>압축 대상 파일</td>
 *  </tr> 
 *  <tr>
 *    <td colspan='4'>To 설정값</td>
 *  </tr>
 *  <tr>
 *    <td>To</td><td>yes</td><td></td>
 *    <td>압축될 파일</td>
 *  </tr>  
 *  <tr>
 *    <td>Overwrite</td><td>yes</td><td>Overwrite, Error</td>
 *    <td>대상 경로 이미 파일 존재시 처리 방안</td>
 *  </tr>
 * </table>
 */
public class FileTarComponent extends SimpleComponent
{
  /**
   * Extensions added to the destination name; the gzip and bz2 forms include .tar, so type gzip
   * turns From data into data.tar.gz.
   */
  private static final String EXTENSION_TAR = ".tar";
  private static final String EXTENSION_GZ = ".tar.gz";
  private static final String EXTENSION_BZ2 = ".tar.bz2";

  private static final String COMPRESS_TYPE_NONE = "none";
  private static final String COMPRESS_TYPE_GZIP = "gzip";
  private static final String COMPRESS_TYPE_BZ2 = "bz2";

  private static final String ENCODING_UTF8 = "utf-8";
  private static final String ENCODING_SHIFT_JIS = "shift_jis";
  private static final String ENCODING_EUCJP = "euc-jp";

  private static final String ERROR_FILE_NOT_FOUND = "2"; // 대상파일 찾기 실패
	private static final String ERROR_DEST_ALREADY_EXIST = "3"; 	// 기존 파일 이미 존재함
	private static final String ERROR_FAIL_CREATE_DEST_DIR = "4";	// 목적 경로 생성 실패
  private static final String ERROR_FAIL_CREATE_ZIP_FILE = "5"; // 압축 파일 생성 실패

  private static final int STATE_FILE_NOT_FOUND = 1;
	private static final int STATE_DEST_ALREADY_EXIST = 2;

	/**
	 * These must stay in the same order as the addEnumeration calls in the constructor, since they
	 * are compared with _overWrite.getIndex().
	 */
	private static final int OW_OVERWRITE = 0;
	private static final int OW_ERROR = 1;

	private static final String OWS_OVERWRITE = "Overwrite";
	/** 기존 파일이 존재할 경우 에러 처리 */
	private static final String OWS_ERROR = "Error";

  public static final String COMPONENT_NAME = "TarFile";

  /**
   * Resolves both From and To; its allow flags are set from _allowAbsolute and _allowUpDir in
   * init.
   */
  protected PathResolverProperty	_homeMode = new PathResolverProperty("HomeDirectory", "Relative");
  /** 압축 대상 파일명 */
  private StringProperty		_source = new StringProperty("From", true, true);
  /** 압축 저장 파일명 */
  private StringProperty		_dest = new StringProperty("To", false, true);
  /** 압축 타입 (none/gzip/bz2) */
  private EnumProperty	 		_type = new EnumProperty("ArchiveType", true, true, COMPRESS_TYPE_NONE);
  /** 대상 경로에 파일 존재시에 대한 처리 */
  private EnumProperty			_overWrite = new EnumProperty("Overwrite", true, true, OWS_OVERWRITE);
  /* 엔코딩 설정 */
  private StringProperty		_encoding = new StringProperty("Encoding", true, true, ENCODING_UTF8);
  /** 압축 대상 파일 삭제 여부 */
  private BooleanProperty		_deleteSource = new BooleanProperty("DeleteSource", true, true, false);

  private BooleanProperty	_allowAbsolute = new BooleanProperty("AllowAbsolute", false, false, true);
  private BooleanProperty	_allowUpDir = new BooleanProperty("AllowUpDir", false, false, true);

  private ExceptionProperty	_fileNotFound = new ExceptionProperty("FileNotFoundException",STATE_FILE_NOT_FOUND);		// 대상파일 찾기 실패 예외
  private ExceptionProperty		_fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_DEST_ALREADY_EXIST);	// 기존 파일 이미 존재함

  public FileTarComponent()
  {
    this.getInputConnector().setAcceptType(511);
    this.getOutputConnector().setAcceptType(511);

    _overWrite.addEnumeration(OWS_OVERWRITE);
    _overWrite.addEnumeration(OWS_ERROR);
    
    _type.addEnumeration(COMPRESS_TYPE_NONE);
    _type.addEnumeration(COMPRESS_TYPE_GZIP);
    _type.addEnumeration(COMPRESS_TYPE_BZ2);

    registProperty(_source);
    registProperty(_dest);
    registProperty(_type);

    registProperty(_homeMode);
    registProperty(_allowAbsolute);
    registProperty(_allowUpDir);

    registProperty(_overWrite);
    registProperty(_encoding);
    registProperty(_deleteSource);

    registProperty(_fileNotFound);
    registProperty(_fileAlreadyExist);
  }

  public void init(ExecuteContext context) throws FlowException
  {
    _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
    _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
  }

  public String getComponentName()
  {
    return COMPONENT_NAME;
  }
  
  public boolean execute(ExecuteContext context) throws FlowException
  {
    String source = _source.strValue();

    if ( StringUtil.isEmpty(source)) 
    {
      throw new ComponentExceptionByMessageCode(this,
          ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
    }
    // 대상 파일 지정
    File src = FileOperationComponent.getFile(this, context, _homeMode, _source.strValue());
    // There is no wildcard handling here: From names exactly one file or directory, and it must
    // exist.
    if ( !src.exists() )
    {
      throw new ComponentExceptionByMessageCode(this,
          ERROR_FILE_NOT_FOUND, _source.strValue(), STATE_FILE_NOT_FOUND);
    }
    // 생성대상파일명 세팅
    String destFileName = _dest.strValue();
    // The default destination is From plus the type's extension, e.g. From logs with type bz2
    // gives logs.tar.bz2 beside the source.
    if ( StringUtil.isEmpty(destFileName) ) destFileName = _source.strValue() + getCompressFileExtension(_type.strValue());
    // 생성대상파일 생성
		File dest = FileOperationComponent.getFile(this, context, _homeMode, destFileName);
		// 이름 검사
    final String extension = getCompressFileExtension(_type.strValue());
    // A name without the full extension gets it appended rather than replaced, e.g. To out.tar
    // with type gzip becomes out.tar.tar.gz.
    if ( !(dest.getName().endsWith(extension)) ) 
    {
      dest = new File(dest.getParentFile(), dest.getName() + extension);  
    }

		final int ow = _overWrite.getIndex();
		// 대상파일 존재시
		if (dest.exists())
		{
			// 덮어쓰기 불가시, 기존 파일이 존재한다는 Exception 발생.
			if (ow == OW_ERROR || dest.isDirectory() )
			{
				// An existing directory at the destination is always an error, and an existing
				// file is replaced only when Overwrite is chosen; the message reports
				// destFileName, which may lack the appended extension.
				throw new ComponentExceptionByMessageCode(this, ERROR_DEST_ALREADY_EXIST, destFileName, STATE_DEST_ALREADY_EXIST);				
			}
		}
		else
		{
			// 목적경로 생성
		  final File parent = dest.getParentFile();
			// Parents are created only for a new destination, since an existing file's directory
			// already exists.
			if ( !parent.exists() && !parent.mkdirs() )
			{ // 생성실패한 경우 에러 발생.
				throw new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_DEST_DIR, parent.getAbsolutePath());
			}
		}
		// 압축파일 생성
		try 
		{
		  // Only IO and compressor failures are mapped to the create-archive code; any other
		  // exception leaves execute unchanged.
		  doCompress(src, dest, _type.strValue());
		}
		catch (IOException | CompressorException e)
		{
		  ComponentExceptionByMessageCode ce = new ComponentExceptionByMessageCode(this, ERROR_FAIL_CREATE_ZIP_FILE, dest);
		  ce.setOriginalException(e);
      throw ce;
		}
		// 대상 삭제
		if ( _deleteSource.booleanValue() )
		{
		  // This is reached only after doCompress returned normally, so a failed archive never
		  // removes the source; the deletion result is ignored.
		  FileOperationComponent.deleteRecursive(src);
		}

	  passStream();
		return true;
  }
  
  private void doCompress(File src, File dest, String type) throws IOException, CompressorException, PropertyException
  {
    // try-with-resources closes the tar stream, which finishes the archive and closes the buffer,
    // compressor and file stream beneath it; the encoding sets how entry names are written.
    try (TarArchiveOutputStream taos = new TarArchiveOutputStream(getCompressOutputStream(type, new FileOutputStream(dest)), _encoding.strValue()))
    {
      // GNU long-name mode lets entry paths exceed the 100-character tar name field instead of
      // failing on put.
      taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
      // An empty base path makes the source's own name the top level of every entry, e.g. file
      // a.txt gives entry a.txt.
      archive(src, taos, "");
    }
  }
  /**
   * 압축 타입에 따른 확장자 반환
   */
  private String getCompressFileExtension(String compressType)
  {
    if ( compressType.equals(COMPRESS_TYPE_GZIP) ) return EXTENSION_GZ;
    else if ( compressType.equals(COMPRESS_TYPE_BZ2) ) return EXTENSION_BZ2;
    else return EXTENSION_TAR;
  }

  private OutputStream getCompressOutputStream( 
      String compressType, FileOutputStream fileStream ) throws IOException, CompressorException
  {
    // The factory names "gz" and "bzip2" select the compressor, while none writes tar bytes
    // straight to the file stream; the buffer wraps whichever stream results.
    final CompressorStreamFactory factory = new CompressorStreamFactory();
  
    OutputStream stream = null;
    
    if ( compressType.equals(COMPRESS_TYPE_GZIP) ) 
			stream = factory.createCompressorOutputStream("gz", fileStream);
    else if ( compressType.equals(COMPRESS_TYPE_BZ2) ) 
			stream = factory.createCompressorOutputStream("bzip2", fileStream);
    else stream = fileStream;
    
    return new BufferedOutputStream(stream);
  }

  private void archive(File src, TarArchiveOutputStream taos, String basePath) throws IOException 
  {
    if(src.isDirectory()) archiveDir(src, taos, basePath);
    else archiveFile(src, taos, basePath);
  }

  private void archiveDir(File dir, TarArchiveOutputStream taos, String basePath) throws IOException 
  {
    File[] files = dir.listFiles();

    // Only empty directories get an entry of their own, named with a trailing slash so it reads as
    // a directory; non-empty ones appear only through their children's paths, e.g. directory logs
    // holding a.txt yields logs/a.txt.
    if(files.length == 0) 
    {
      TarArchiveEntry tae = new TarArchiveEntry(basePath + dir.getName() + "/");
      taos.putArchiveEntry(tae);
      taos.closeArchiveEntry();
    } 
    else 
    {
      // Each child is archived under this directory's name, so the prefix grows by one segment per
      // nesting level.
      for (File file : files) 
        archive(file, taos, basePath + dir.getName() + "/"); 
    }
  }

  private void archiveFile(File file, TarArchiveOutputStream taos, String dir) throws IOException 
  {
    TarArchiveEntry tae = new TarArchiveEntry(dir + file.getName());
    // The header carries the size, so it is set from file.length() before the entry is put, and
    // the bytes copied afterwards must match it.
    tae.setSize(file.length());
    taos.putArchiveEntry(tae);

    try (FileInputStream is = new FileInputStream(file))
    {
      IOUtils.copy(is, taos);
    } 
    finally 
    {
      // The entry is closed in finally so the tar stream's entry state is finished even when
      // reading the file fails; the exception still propagates.
      taos.closeArchiveEntry();
    }
  }
}
