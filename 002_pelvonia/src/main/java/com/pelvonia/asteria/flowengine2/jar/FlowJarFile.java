package com.pelvonia.asteria.flowengine2.jar;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ワークフロー用 JarFile。
 * 
 * FlowBuilderファイル, XCN, XSC, XMF ファイルを判定、取得する
 * 
 */
public class FlowJarFile extends JarFile {
    /**
     * The trailing '/' lets sub-paths be appended directly, and lets the prefix be cut off by
     * length to get the relative name.
     */
    private final static String METAFILE_DIR = "META-INF/asteria/";
    private final static String TEMPLATE_DIR = "template/";

    /** バージョンファイル名 */
    private final static String VERSION_FILENAME = "version.xml";
    
    /** ConnectionDefineファイル名 */
    public final static String CONNECTION_DEFINE_FILENAME = "ConnectionDefine.xconf";
    /** ComponentDefineファイル名 */
    public final static String COMPONENT_DEFINE_FILENAME = "ComponentDefine.xconf";
    /** FunctionDefineファイル名 */
    public final static String FUNCTION_DEFINE_FILENAME = "FunctionDefine.xconf";

    /** バージョン情報 */
    private VersionInfo _versionInfo = null;

    /**
     * FlowJarFile コンストラクタ
     * 
     * @param file
     * @throws IOException
     */
    public FlowJarFile(File file) throws IOException {
        super(file);
    }

    /**
     * アイコンファイル(.png)一覧を取得する
     * 
     * @return アイコンファイル一覧
     */
    public Iterator<JarEntry> getIconEntries() {
        // A prefix match includes subfolders, so PNGs under icons/connection are returned here as
        // well.
        return new ExtIterator(METAFILE_DIR + "icons", ".png");
    }

    /**
     * 接続線アイコンファイル(.png)一覧を取得する
     * 
     * @return アイコンファイル一覧
     */
    public Iterator<JarEntry> getConnectionIconEntries() {
        return new ExtIterator(METAFILE_DIR + "icons/connection", ".png");
    }

    /**
     * システム環境のデフォルトロケールのFBCファイルを取得する
     * 
     * @return FBCファイルエントリ
     */
    public JarEntry getFBCEntry() {
        // デフォルトロケールのdir下にFBCがあればそれを取得
        // なければ META-INF/asteria/ 直下の任意のFBCファイルを返す...
        Locale l = Locale.getDefault();
        // Only the language part is used; the default locale's country plays no part in the FBC
        // lookup.
        return getFBCEntry(l.getLanguage());
    }

    /**
     * 指定したロケールのFBCファイルを取得する。
     * 
     * @param l ロケール
     * @return FBCファイルエントリ
     */
    public JarEntry getFBCEntry(Locale l) {
        return getFBCEntry(l.getLanguage());
    }

    /**
     * 指定したロケールのFBCファイルを取得する。
     * 
     * @param lang 言語
     * @return FBCファイルエントリ
     */
    public JarEntry getFBCEntry(String lang) {
        return getFlowBuilderEntry(".fbc", lang);
    }

    /**
     * システム環境のデフォルトロケールのMFCファイルを取得する
     * 
     * @return MFCファイルエントリ
     */
    public JarEntry getMFCEntry() {
        return getMFCEntry(Locale.getDefault());
    }

    /**
     * 指定したロケールのMFCファイルを取得する。
     * 
     * @param l ロケール
     * @return MFCファイルエントリ
     */
    public JarEntry getMFCEntry(Locale l) {
        return getMFCEntry(l.getLanguage());
    }

    /**
     * 指定したロケールのMFCファイルを取得する。
     * 
     * @param lang 言語
     * @return MFCファイルエントリ
     */
    public JarEntry getMFCEntry(String lang) {
        return getFlowBuilderEntry(".mfc", lang);
    }

    /**
     * 指定した拡張子のエントリを META-INF/asteria 以下から検索
     * 
     * 言語のディレクトリ下にエントリがあればそれを、無ければ META-INF/asteria 直下のエントリを返す。
     * 言語が null の場合は直下のエントリを返す。
     * ex) 日本語で実行した場合は、META-INF/asteria/ja/TEST.fbc か META-INF/asteria/TEST.fbc を返す
     * 
     * @param ext エントリの拡張子
     * @param lang 言語
     * @return 該当エントリを返す
     */
    private JarEntry getFlowBuilderEntry(String ext, String lang) {
        if (lang != null) {
            // The trailing slash makes "ja" match only the ja/ folder and not, say, "jax/".
            lang = lang + "/";
        }
        JarEntry def = null;
        // Entries are walked in jar order. The first language match wins. Among root-level
        // entries, the last one seen before that is kept as the fallback.
        Iterator<JarEntry> it = new ExtIterator(METAFILE_DIR, ext);
        while (it.hasNext()) {
            JarEntry entry = it.next();
            String name = entry.getName().substring(METAFILE_DIR.length());
            // No slash left after the prefix means the entry sits directly under
            // META-INF/asteria/.
            if (name.indexOf('/') == -1) {
                // 直下のエントリだったらdefaultとして保持しておく
                if (lang == null) {
                    // With no language, the first root-level entry found is returned.
                    return entry;
                }
                def = entry;
            }
            // This matches at any depth under the language folder. Example: with lang "ja",
            // META-INF/asteria/ja/TEST.fbc is returned. If there is no ja entry,
            // META-INF/asteria/TEST.fbc is returned.
            if (lang != null && name.startsWith(lang)) {
                // パスが 言語/名前 だったら、その言語のエントリ
                return entry;
            }
        }
        // null when neither a language entry nor a root-level entry exists.
        return def;
    }

    /**
     * システム環境のデフォルトロケールのXCNファイルを取得する
     * 
     * @return XCNファイルエントリ
     */
    public JarEntry getXCNEntry() {
        return getXCNEntry(Locale.getDefault());
    }

    /**
     * 指定したロケールのXCNファイルを取得する。
     * 
     * @param l ロケール
     * @return XCNファイルエントリ
     */
    public JarEntry getXCNEntry(Locale l) {
        // The country is passed on so that getEngineEntry can try the lang_country folder first.
        return getXCNEntry(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語のXCNファイルを取得する。
     * 
     * @param lang 言語
     * @return XCNファイルエントリ
     */
    public JarEntry getXCNEntry(String lang) {
        return getXCNEntry(lang, null);
    }

    /**
     * 指定言語、国のXCNファイルを取得する
     * 
     * @param lang 言語
     * @param country 国
     * @return XCNファイルエントリ
     */
    public JarEntry getXCNEntry(String lang, String country) {
        return getEngineEntry(CONNECTION_DEFINE_FILENAME, lang, country);
    }

    /**
     * システム環境のデフォルトロケールのXSCファイルを取得する
     * 
     * @return XSCファイルエントリ
     */
    public JarEntry getXSCEntry() {
        return getXSCEntry(Locale.getDefault());
    }

    /**
     * 指定したロケールのXSCファイルを取得する。
     * 
     * @param l ロケール
     * @return XSCファイルエントリ
     */
    public JarEntry getXSCEntry(Locale l) {
        return getXSCEntry(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語のXSCファイルを取得する。
     * 
     * @param lang 言語
     * @return XSCファイルエントリ
     */
    public JarEntry getXSCEntry(String lang) {
        return getXSCEntry(lang, null);
    }

    /**
     * 指定言語、国のXSCファイルを取得する
     * 
     * @param lang 言語
     * @param country 国
     * @return XSCファイルエントリ
     */
    public JarEntry getXSCEntry(String lang, String country) {
        return getEngineEntry(COMPONENT_DEFINE_FILENAME, lang, country);
    }

    /**
     * システム環境のデフォルトロケールのXMFファイルを取得する
     * 
     * @return XMFファイルエントリ
     */
    public JarEntry getXMFEntry() {
        Locale l = Locale.getDefault();
        return getXMFEntry(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定したロケールのXMFファイルを取得する。
     * 
     * @param l ロケール
     * @return XMFファイルエントリ
     */
    public JarEntry getXMFEntry(Locale l) {
        return getXMFEntry(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語のXMFファイルを取得する。
     * 
     * @param lang 言語
     * @return XMFファイルエントリ
     */
    public JarEntry getXMFEntry(String lang) {
        return getXMFEntry(lang, null);
    }

    /**
     * 指定言語、国のXMFファイルを取得する
     * 
     * @param lang 言語
     * @param country 国
     * @return XMFファイルエントリ
     */
    public JarEntry getXMFEntry(String lang, String country) {
        return getEngineEntry(FUNCTION_DEFINE_FILENAME, lang, country);
    }

    /**
     * エンジン定義ファイルを取得する
     * 
     * META-INF/asteria/lang_country/filename、META-INF/asteria/lang/filename、
     * META-INF/asteria/en/filename の順に検索して返す
     * 
     * @param filename エンジン定義ファイル名
     * @param lang 言語
     * @param country 国
     * @return エンジン定義ファイル。Nullは該当無し
     */
    private JarEntry getEngineEntry(String filename, String lang, String country) {

        if (lang != null) {

            JarEntry ret = null;
            // An empty country, as Locale.getCountry gives for a language-only locale, skips the
            // lang_country lookup.
            if (country != null && !country.isEmpty()) {
                // 指定された言語 or デフォルト言語 指定された国コード
                ret = getJarEntry(METAFILE_DIR + lang + "_" + country + "/" + filename);
                if (ret != null) {
                    return ret;
                }
            }
            // 指定された言語 or デフォルト言語 国無指定
            ret = getJarEntry(METAFILE_DIR + lang + "/" + filename);
            if (ret != null) {
                return ret;
            }
        }
        // en 多言語版の指定
        return getJarEntry(METAFILE_DIR + "en/" + filename);
    }

    /**
     * templateディレクトリ下のEntry一覧を取得する
     * 
     * @return templateディレクトリ下のEntry一覧
     */
    public Iterator<JarEntry> getTemplateEntries() {
        List<JarEntry> templateList = new ArrayList<JarEntry>();
        Enumeration<JarEntry> it = entries();
        while (it.hasMoreElements()) {
            JarEntry entry = it.nextElement();
            String name = entry.getName();
            // Entries at any depth under template/ are included; only directory entries are
            // skipped.
            if (!name.startsWith(TEMPLATE_DIR) || entry.isDirectory()) {
                // template以外のものと、ディレクトリは対象外
                continue;
            }
            templateList.add(entry);
        }

        return templateList.iterator();
    }

    /**
     * Document オブジェクトの取得
     * 
     * @param entry Document を保持している Jar Entry
     * @return 取得した Document もし、取得できなかった場合は null
     * @throws ProcessorException ParseError/ParserConfigError in DOM.parser
     * @throws IOException
     */
    public Document getDocument(JarEntry entry) throws IOException, ProcessorException {
        InputStream is = getInputStream(entry);
        if (is == null) {
            return null;
        }
        DOMUtil dom = DOMUtil.newInstance();
        return dom.parse(is);
    }

    /**
     * バージョン文字列 を get
     * 
     * @return バージョン文字列
     */
    public String getVersionString() {
        // The version is read lazily, once per instance.
        if (_versionInfo == null) {
            readVersion();
        }
        return _versionInfo.version;
    }

    /**
     * ビルド番号 を get
     * 
     * @return ビルド番号
     */
    public String getBuildNumber() {
        if (_versionInfo == null) {
            readVersion();
        }
        return _versionInfo.buildnum;
    }

    /**
     * バージョン読み込み
     */
    private void readVersion() {
        // Assigned before reading, so a missing or unreadable version.xml leaves null fields
        // instead of triggering another read on every call.
        _versionInfo = new VersionInfo();
        JarEntry entry = getJarEntry(METAFILE_DIR + VERSION_FILENAME);
        if (entry == null) {
            // version ファイルが存在しない場合
            return;
        }
        // An IO or parse error stops reading and keeps any fields already set. The caller is not
        // told about it.
        try {
            Document doc = getDocument(entry);
            Element root = doc.getDocumentElement();
            Element version = DOMUtil.getChild(root, "version");
            if (version != null) {
                _versionInfo.version = DOMUtil.getChildText(version);
            }
            Element buildnum = DOMUtil.getChild(root, "buildnumber");
            if (buildnum != null) {
                _versionInfo.buildnum = DOMUtil.getChildText(buildnum);
            }
        } catch (IOException | ProcessorException e) {
        }
    }

    /**
     * システム環境のデフォルトロケールのMc用Connectionリファレンスファイルを取得する
     * 
     * @return Mc用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getMcConnectionReferenceEntries() {
        return getMcConnectionReferenceEntries(Locale.getDefault());
    }

    /**
     * 指定したロケールのMc用Connectionリファレンスファイルを取得する。
     * 
     * @param l ロケール
     * @return ConnectionリファレンスファイルエントリIterator
     */
    public Iterator<JarEntry> getMcConnectionReferenceEntries(Locale l) {
        return getMcConnectionReferenceEntries(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語についてのMc用Connectionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @return Mc用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getMcConnectionReferenceEntries(String lang) {
        // Connection references are split by target folder, "mc" here and "designer" for the
        // Designer variants.
        return getReferenceEntries("connection", lang, null, "mc");
    }

    /**
     * 指定言語についてのMc用Connectionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @param country 国
     * @return Mc用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getMcConnectionReferenceEntries(String lang, String country) {
        return getReferenceEntries("connection", lang, country, "mc");
    }

    /**
     * システム環境のデフォルトロケールのDesigner用Connectionリファレンスファイルを取得する
     * 
     * @return Designer用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getDesignerConnectionReferenceEntries() {
        return getDesignerConnectionReferenceEntries(Locale.getDefault());
    }

    /**
     * 指定したロケールのDesigner用Connectionリファレンスファイルを取得する。
     * 
     * @param l ロケール
     * @return ConnectionリファレンスファイルエントリIterator
     */
    public Iterator<JarEntry> getDesignerConnectionReferenceEntries(Locale l) {
        return getDesignerConnectionReferenceEntries(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語についてのDesigner用Connectionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @return Designer用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getDesignerConnectionReferenceEntries(String lang) {
        return getReferenceEntries("connection", lang, null, "designer");
    }

    /**
     * 指定言語についてのDesigner用Connectionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @param country 国
     * @return Designer用Connectionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getDesignerConnectionReferenceEntries(String lang, String country) {
        return getReferenceEntries("connection", lang, country, "designer");
    }

    /**
     * システム環境のデフォルトロケールのComponentリファレンスファイルを取得する
     * 
     * @return Componentリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getComponentReferenceEntries() {
        return getComponentReferenceEntries(Locale.getDefault());
    }

    /**
     * 指定したロケールのComponentリファレンスファイルを取得する。
     * 
     * @param l ロケール
     * @return ComponentリファレンスファイルエントリIterator
     */
    public Iterator<JarEntry> getComponentReferenceEntries(Locale l) {
        return getComponentReferenceEntries(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語についてのComponentリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @return Componentリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getComponentReferenceEntries(String lang) {
        // Component and function lookups pass a null target, since only connection entries are
        // checked against strs[3].
        return getReferenceEntries("component", lang, null, null);
    }

    /**
     * 指定言語についてのComponentリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @param country 国
     * @return Componentリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getComponentReferenceEntries(String lang, String country) {
        return getReferenceEntries("component", lang, country, null);
    }

    /**
     * システム環境のデフォルトロケールのFunctionリファレンスファイルを取得する
     * 
     * @return Functionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getFunctionReferenceEntries() {
        return getFunctionReferenceEntries(Locale.getDefault());
    }

    /**
     * 指定したロケールのFunctionリファレンスファイルを取得する。
     * 
     * @param l ロケール
     * @return FunctionリファレンスファイルエントリIterator
     */
    public Iterator<JarEntry> getFunctionReferenceEntries(Locale l) {
        return getFunctionReferenceEntries(l.getLanguage(), l.getCountry());
    }

    /**
     * 指定言語についてのFunctionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @return Functionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getFunctionReferenceEntries(String lang) {
        return getReferenceEntries("function", lang, null, null);
    }

    /**
     * 指定言語についてのFunctionリファレンスファイルを取得する。フォルダが無ければデフォルト言語を取得
     * 
     * @param lang 言語
     * @param country 国
     * @return Functionリファレンスファイルエントリ
     */
    public Iterator<JarEntry> getFunctionReferenceEntries(String lang, String country) {
        return getReferenceEntries("function", lang, country, null);
    }

    /**
     * 指定したタイプ・言語のリファレンスエントリを META-INF/asteria 以下から検索
     * 
     * @param type リファレンスのタイプ
     * @param lang 言語
     * @return リファレンスエントリIterator
     */
    public Iterator<JarEntry> getReferenceEntries(String type, String lang) {
        return getReferenceEntries(type, lang, null, null);
    }

    /**
     * 指定したタイプ・言語のリファレンスエントリを META-INF/asteria 以下から検索
     * 
     * META-INF/asteria/言語[_国]/reference/タイプ/... のエントリを対象とし、
     * 言語国別、言語、en の順に見つかったものを返す
     * 
     * @param type リファレンスのタイプ
     * @param lang 言語
     * @param country 地域
     * @param target 使用目的
     * @return リファレンスエントリIterator
     */
    public Iterator<JarEntry> getReferenceEntries(String type, String lang, String country,
            String target) {
        // With a null country this becomes, for example, "ja_null", so the country list stays
        // empty and the language list is used.
        String langAndCountry = lang + "_" + country;

        ArrayList<JarEntry> langList = new ArrayList<JarEntry>();
        ArrayList<JarEntry> countryList = new ArrayList<JarEntry>();
        ArrayList<JarEntry> enList = new ArrayList<JarEntry>();

        Enumeration<JarEntry> it = entries();
        // metaファイル内のエントリを探索する
        JarEntry entry;
        while (it.hasMoreElements()) {
            entry = it.nextElement();
            String name = entry.getName();
            if (!name.startsWith(METAFILE_DIR)) {
                // META-INF/asteria/ 以外は対象外
                continue;
            }
            // Example: META-INF/asteria/ja/reference/connection/mc/a.html splits into [ja,
            // reference, connection, mc, a.html].
            String[] strs = name.substring(METAFILE_DIR.length()).split("/");
            // At least four parts are needed: language folder, "reference", type, and one more
            // level.
            if (strs == null || strs.length < 4) {
                // 階層が浅いエントリは対象外
                continue;
            }
            ArrayList<JarEntry> targetList = null;
            String langDir = strs[0];
            // lang_country is tested before lang. When lang is "en", matches go to langList, which
            // already outranks enList.
            if (langDir.equals(langAndCountry)) {
                // 言語国別のフォルダの場合
                targetList = countryList;
            } else if (langDir.equals(lang)) {
                // 言語のフォルダの場合
                targetList = langList;
            } else if (langDir.equals("en")) {
                // 英語の場合
                targetList = enList;
            }
            if (targetList == null) {
                // 指定の言語ではない場合は対象外
                continue;
            }
            if (!strs[1].equals("reference")) {
                // reference 以外は対象外
                continue;
            }
            if (!strs[2].equals(type)) {
                // 指定の種類ではない場合は対象外
                continue;
            }
            // Only connection entries are filtered by target and by being a directory. Component
            // and function entries at depth four or more are taken as they are, directories
            // included.
            if (strs[2].equals("connection")) {
                // With a null target, no connection entry passes this check.
                if (entry.isDirectory() || !strs[3].equals(target)) {
                    // 指定の用途ではない場合は対象外
                    continue;
                }
            }
            // 最後まで通ったら対象
            targetList.add(entry);
        }
        // 言語国別・指定言語・英語（多言語版）の優先順に返す
        if (countryList.size() > 0) {
            // Only the most specific folder that has any match is returned; the lists are never
            // merged.
            return countryList.iterator();
        } else if (langList.size() > 0) {
            return langList.iterator();
        } else {
            return enList.iterator();
        }
    }

    /**
     * extension がマッチするエントリを Iterate する Iterator
     */
    private class ExtIterator implements Iterator<JarEntry> {

        private String _basedir;
        private String _ext;
        private Enumeration<JarEntry> _enum = null;
        private JarEntry _next = null;

        /**
         * コンストラクタ
         * 
         * @param basedir 取得対象ディレクトリ
         * @param ext マッチさせる拡張子 拡張子が null の場合は全エントリが対象となる
         */
        public ExtIterator(String basedir, String ext) {
            _basedir = basedir;
            _ext = ext;
            // Each iterator takes its own entries() enumeration, so several iterators can run at
            // once independently.
            _enum = entries();
            // Fetching one match ahead lets hasNext answer without consuming an entry.
            _next = doNext();
        }

        /**
         * extension で一致するエントリを返す。
         * 
         * @return エントリ, 無い場合は null
         */
        private JarEntry doNext() {
            if (!_enum.hasMoreElements()) {
                return null;
            }
            while (_enum.hasMoreElements()) {
                JarEntry entry = _enum.nextElement();
                String name = entry.getName();
                // The prefix and extension matches are case-sensitive, so ".PNG" does not match
                // ".png".
                if (name.startsWith(_basedir) && !entry.isDirectory()) {
                    // targetディレクトリ以下のエントリ、かつディレクトリ本体ではない
                    if (_ext == null || name.endsWith(_ext)) {
                        // 拡張子一致エントリ or, 無指定
                        return entry;
                    }
                }
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            return _next != null;
        }

        @Override
        public JarEntry next() {
            // At the end, next() returns null instead of throwing.
            JarEntry ret = _next;
            _next = doNext();
            return ret;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * バージョン 保持型
     */
    private static class VersionInfo {
        /** バージョン */
        public String version;
        /** ビルド番号 */
        public String buildnum;
    }

}
