/*
 * Builds an HTML reference from flow-library jars by filling a Velocity template. Items come from
 * jars through addJarFile or are added directly, and each is grouped by category into a NamedList
 * inside the component or function list, with groups kept in the order their categories first
 * appear. Connection data is supplied separately through the setters. generate then renders all
 * four collections into one file. main scans basedir/lib/flowlib for jars and writes the result
 * under basedir/docs/reference.
 */
package com.pelvonia.asteria.flowengine2.jar;

import com.pelvonia.asteria.flowengine2.jar.JarInfo.ItemInfo;
import com.pelvonia.asteria.flowengine2.util.HelpUtil.ConnectionInfo;
import com.pelvonia.asteria.util.NamedList;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;

public class JarInfo2Html
{
    private File _templateFile;
    private String _encoding;

    /**
     * Lists of per-category groups; addItem creates a group the first time a category is seen and
     * appends to it afterwards.
     */
    private List<NamedList<ItemInfo>> _cList = new ArrayList<NamedList<ItemInfo>>();
    private List<NamedList<ItemInfo>> _fList = new ArrayList<NamedList<ItemInfo>>();

    // フローの接続情報
    private List<ConnectionInfo> _connectionInfoList = new ArrayList<ConnectionInfo>();    

    /**
     * Passed to the template unchanged as connectionBodyMap; nothing in this class reads it.
     */
    private Map<String, String> _connectionBodyMap = new HashMap<String, String>();

    private static final String TEMPLATE_PREFIX = "-template:";
    private static final String ENCODING_PREFIX = "-encoding:";
    private static final String OUT_PREFIX = "-out:";
    private static final String BASEDIR_PREFIX = "-basedir:";

    public JarInfo2Html(File f)
    {
        this(f, Charset.defaultCharset().name());
    }

    public JarInfo2Html(File f, String enc)
    {
        _templateFile = f;
        _encoding = enc;
    }

    /**
     * Reads the jar in the newer namespace with the default locale. Exceptions are printed and
     * swallowed, so a broken jar contributes nothing and the next jar is still processed.
     */
    public void addJarFile(File f)
    {
        try {
            JarInfo info = new JarInfo(f, Locale.getDefault(), JarInfo.V2_NSURI);
            for (int i = 0; i < info.getComponentCount(); i++) {
                addItem(_cList, info.getComponentInfo(i));
            }
            for (int i = 0; i < info.getFunctionCount(); i++) {
                addItem(_fList, info.getFunctionInfo(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ProcessorException e) {
            e.printStackTrace();
        }
    }

    public void setConnectionInfoList(List<ConnectionInfo> connectionInfoList) {
        _connectionInfoList = connectionInfoList;
    }

    public void setConnectionBodyMap(Map<String, String> connectionBodyMap) {
        _connectionBodyMap = connectionBodyMap;
    }

    public void addComponentInfo(ItemInfo item)
    {
        addItem(_cList, item);
    }

    public void addFunctionInfo(ItemInfo item)
    {
        addItem(_fList, item);
    }

    /**
     * Only the exact strings "Component" and "Function" are accepted; any other type drops the
     * item silently.
     */
    public void addItemInfo(String type, ItemInfo item)
    {
        if ("Component".equals(type)) {
            addItem(_cList, item);
        } else if ("Function".equals(type)) {
            addItem(_fList, item);
        }
    }

    /**
     * Linear search for the group whose name equals the category, returning null when none matches
     * so the caller can create one.
     */
    private NamedList<ItemInfo> getNamedList(List<NamedList<ItemInfo>> list, String cat)
    {
        for (int i = 0; i < list.size(); i++) {
            NamedList<ItemInfo> nl = list.get(i);
            if (nl.getName().equals(cat)) return nl;
        }
        return null;
    }

    private void addItem(List<NamedList<ItemInfo>> list, ItemInfo item)
    {
        NamedList<ItemInfo> l = getNamedList(list, item.getCategory());
        if (l == null) {
            l = new NamedList<ItemInfo>(item.getCategory());
            list.add(l);
        }
        l.add(item);
    }

    /**
     * Renders the template with all collected data into outFile. The one encoding both decodes the
     * template and encodes the output.
     */
    public void generate(File outFile) throws Exception
    {
        // テンプレートの読み込み/コンパイル

        VelocityEngine engine = new VelocityEngine();
        // 相対ディレクトリ指定が有効になるようにパスを設定
        engine.setProperty("file.resource.loader.path", _templateFile.getParent());

        // ログチュートを無効化する。
        engine.setProperty("runtime.log.logsystem", new NullLogChute());
        // The properties above take effect only if set before init, so their order matters.
        engine.init();

        Template template = engine.getTemplate(_templateFile.getName(), _encoding);

        // テンプレートに渡すパラメータの設定

        VelocityContext vcontext = new VelocityContext();
        vcontext.put("componentCategories", _cList);
        vcontext.put("functionCategories", _fList);
        vcontext.put("connectionInfoList", _connectionInfoList);
        vcontext.put("connectionBodyMap", _connectionBodyMap);

        // テンプレートの展開

        try (FileOutputStream os = new FileOutputStream(outFile)) {
            // The writer is closed before the stream, which flushes the encoded text into the
            // file.
            try (Writer writer = new OutputStreamWriter(os, _encoding)) {
                template.merge(vcontext, writer);
            }
        }
    }

    /**
     * Parses prefixed arguments in any order; a later occurrence of a prefix overrides an earlier
     * one and unrecognized arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        // コマンドライン引数の解析
        String template = null;
        String encoding = null;
        String outfile = null;
        File basedir = null;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith(TEMPLATE_PREFIX)) {
                template = arg.substring(TEMPLATE_PREFIX.length());
            } else if (arg.startsWith(ENCODING_PREFIX)) {
                encoding = arg.substring(ENCODING_PREFIX.length());
            } else if (arg.startsWith(OUT_PREFIX)) {
                outfile = arg.substring(OUT_PREFIX.length());
            } else if (arg.startsWith(BASEDIR_PREFIX)) {
                basedir = new File(arg.substring(BASEDIR_PREFIX.length()));
            }
        }
        // Template, encoding and output name are required; only the base directory has a default.
        if (template == null || encoding == null || outfile == null) {
            System.out.println("usage: java " + JarInfo2Html.class.getName() + " -template:FILENAME -encoding:ENCODING -out:FILENAME [-basedir:DIRNAME]");
            return;
        }
        if (basedir == null) {
            basedir = new File(".");
        }

        JarInfo2Html tool = new JarInfo2Html(new File(basedir, template), encoding);
        // The ".jar" match ignores case; listFiles returns null when the directory is missing,
        // which the check below treats like an empty result.
        File[] jarFiles = new File(basedir, "lib/flowlib").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".jar");
            }
        });
        if (jarFiles == null || jarFiles.length == 0) {
            System.out.println("Jar files not found.");
            return;
        }

        for (int i = 0; i < jarFiles.length; i++) {
            tool.addJarFile(jarFiles[i]);
        }
        // The output name is resolved under docs/reference inside the base directory, so
        // "-out:index.html" writes basedir/docs/reference/index.html.
        tool.generate(new File(basedir, "docs/reference/" + outfile));
    }
}
