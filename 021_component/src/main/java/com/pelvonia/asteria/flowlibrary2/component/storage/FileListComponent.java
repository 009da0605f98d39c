/*
 * Supplies the candidate file list for FileListComponentBase by scanning the configured Directory
 * with Ant's DirectoryScanner. init copies AllowAbsolute and AllowUpDir into the HomeDirectory
 * path resolver. getFileList then uses that resolver to turn Directory into a File, matches
 * FileMask against its contents and returns one FileInfo for each matched file and directory.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;

/**
 * 
 * ファイルを列挙、出力するコンポーネントです。<br>
 * 
 */
public class FileListComponent extends FileListComponentBase
{
    //--------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------
    /** コンポーネント名 */
    public static final String COMPONENT_NAME = "FileList";
        
    /** コンポーネント名を返します */
    public String getComponentName()
    { return COMPONENT_NAME; }

    //--------------------------------------------------------------------------
    // エラーコード
    //--------------------------------------------------------------------------
    private static final String INVALID_FILEMASK = "3";
    
    //--------------------------------------------------------------------------
    // フィールド
    //--------------------------------------------------------------------------
    /**
     * ホームディレクトリ解釈有無(HomeDirectory)プロパティ<br>
     * <br>
     * ファイルをサーチするディレクトリとして<br>
     * ホームディレクトリからの相対パスか、絶対パスかを指定します。<br>
     * <br>
     */
    private PathResolverProperty _homeMode =
        new PathResolverProperty("HomeDirectory", "Relative");

    /**
     * 絶対パス使用可否
     * (AllowAbsolute)プロパティ<br>
     * <br>
     * サーチディレクトリで絶対パスを表す文字列が含まれていた場合<br>
     * 絶対パス指定が許可されているか否かを表します。<br>
     * <br>
     */
    private BooleanProperty _allowAbsolute = 
            new BooleanProperty("AllowAbsolute",false,false,true);

    /**
     * 親ディレクトリ使用可否
     * (AllowUpDir)プロパティ<br>
     * <br>
     * サーチディレクトリで親ディレクトリを意味する文字列が含まれていた場合<br>
     * そのパスが許可されているか否かを表します。<br>
     * e.g. /home/etc/../bin/<br>
     * <br>
     */
    private BooleanProperty _allowUpDir =
            new BooleanProperty("AllowUpDir", false, false, true);

    //--------------------------------------------------------------------------
    // メソッド
    //--------------------------------------------------------------------------
    /**
     * コンストラクタ
     */
    public FileListComponent()
    {
        super();
        registProperty(_homeMode);
        registProperty(_allowAbsolute);
        registProperty(_allowUpDir);
    }

    /**
     * ＜オーバーライド＞
     */    
    public void init(ExecuteContext context) throws FlowException
    {
        super.init(context);
        // The flags are copied from the property values as they stand at init time, before
        // getFileList uses the resolver.
        _homeMode.setAllowAbsolute(_allowAbsolute.booleanValue());
        _homeMode.setAllowUpDir(_allowUpDir.booleanValue());
    }

    /**
     * ＜オーバーライド＞<br>
     * Ant DirectoryScannerを使用してファイルリストを作成します。<br>
     * 見つからない場合は空のリストを返します。<br>
     */
    protected ArrayList getFileList(ExecuteContext context)
        throws FlowException
    {
        // ---------------------------------------------
        // ホームディレクトリ解決＞ディレクトリ存在をチェック
        // ---------------------------------------------
        File dir = _homeMode.getFile(context,_directory.strValue());

        // A path that does not exist and a path that names a regular file both fail here with
        // DIRECTORY_NOT_FOUND.
        if(! dir.isDirectory())
        {
            throw new ComponentExceptionByMessageCode
                (this, DIRECTORY_NOT_FOUND, dir, STATE_DIR_NOT_FOUND);
        }
        
        // ---------------------------------------------
        // ＜Directory＞＜FileMask＞を使用してファイルをサーチ
        // ---------------------------------------------  
        String pattern = "*"; 
        // An empty FileMask falls back to *, which in Ant patterns matches names in the base
        // directory itself but not inside subdirectories, because * does not cross a path
        // separator.
        if (_fileMask.strValue().length() > 0)
           pattern = _fileMask.strValue();            
        
        DirectoryScanner ds = new DirectoryScanner();
        ds.setBasedir(dir);
        // Matching is case-sensitive only where the separator is '/', so a mask of *.TXT matches
        // a.txt on Windows but not on Unix-like systems.
        ds.setCaseSensitive(File.separatorChar == '/');
        ds.setIncludes(new String[] {pattern});
        
        // ---------------------------------------------
        // リストを作成
        // ---------------------------------------------
        ArrayList list = new ArrayList();
        ds.scan();

        // Files are added before directories, each in the order the scanner returns them; the base
        // class sorts the combined list afterwards.
        String[] files = ds.getIncludedFiles();

        for (int i = 0;i < files.length;i++)
        {
            File f = new File(dir,files[i]);
            try
            {
                // getCanonicalPath can throw IOException; such an entry is reported through
                // context.error and left out, so the list can be shorter than the scan result.
                list.add(new FileInfo(f.getName(),
                    f.getCanonicalPath(),f.length(),f.lastModified(),f.isDirectory()));
            }
            catch(IOException e)
            {
                context.error(e);
            }
        }

        // Directories matched by the mask are added as entries too, and the base class can drop
        // them through FileType.
        files = ds.getIncludedDirectories();

        for(int i = 0; i < files.length; i++)
        {
            File f = new File(dir,files[i]);
            try
            {
                list.add(new FileInfo(f.getName(),
                    f.getCanonicalPath(),f.length(),f.lastModified(),f.isDirectory()));
            }
            catch(IOException e){ context.error(e);}
        }

        return list;
    }
}
