/*
 * Abstract base for creators listed in a new-flow dialog; subclasses implement create to build the
 * flows. It holds the display name, description, icon, screenshots, order, categories and required
 * licenses, plus flags for hiding name fields or creating only a project. setup reads all of these
 * from a flow-creator element and resolves relative icon and screenshot paths against the
 * directory of the owner file. For that reason setOwnerFilename must be called before setup when
 * the element names relative resources. Child elements other than the namespaced Description go to
 * processOtherElement, and postProcess is an empty hook subclasses may override.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFlowDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * フローの作成処理を提供するための抽象クラスです。<br>
 */
public abstract class FlowCreator {

    /** flow-creator情報を格納するCreatoerフォルダ名 */
    private static final String CREATOR_DIR = "creator";
    /** デフォルトの優先順 */
    private static final int DEFAULT_ORDER = 99999;

    /**
     * 指定されたノードが要素であり、指定された名前のノードかどうかを判定します。
     * 
     * @param node この呼び出しを行う Node
     * @param name ここで照合する要素の名前
     * @return 指定された名前の要素ノードの場合には true、それ以外の場合は false。
     */
    protected static boolean isTarget(Node node, String name) {
        // True only for element nodes whose qualified name matches name in the flow-engine
        // definition namespace; text and comment nodes always give false.
        return node.getNodeType() == Node.ELEMENT_NODE
                && DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/definition", name);
    }

    /** 表示名 */
    private String _displayName = UI.LABEL_NEW_FLOW;

    /** 記述 */
    private String _desc = null;

    /** アイコン */
    private Icon _icon = IconConstants.getImageIcon(CREATOR_DIR, "ic_default.png");

    /** スクリーンショット */
    private List<Icon> _screenshots =
            Arrays.asList(new Icon[]{IconConstants.getImageIcon(CREATOR_DIR, "ss_default.png")});

    /** オーナーファイル名 */
    private String _ownerFilename = null;

    /** 削除可能かどうかを示すフラグ */
    private boolean _bDelete = false;

    /** プロジェクト名入力用テキストボックスを非表示にするかどうかを示すフラグ */
    private boolean _isHiddenProjectName = false;

    /** フロー名入力用テキストボックスを非表示にするかどうかを示すフラグ */
    private boolean _isHiddenFlowName = false;

    /** プロジェクトのみを作成するかどうかを示すフラグ */
    private boolean _isProjectOnly = false;

    /** 表示順 */
    private int _order = DEFAULT_ORDER;

    /** require-license情報を格納するリスト */
    private List<String> _requiredLicenseList = new ArrayList<>();

    /** Category属性を格納するリスト */
    private List<String> _categories = new ArrayList<>();

    /**
     * フロー生成ダイアログでの表示名を取得します。
     * 
     * @return フロー生成ダイアログでの表示名
     */
    public String getDisplayName() {
        // The field starts as UI.LABEL_NEW_FLOW, so the class-name fallback below applies only
        // after setDisplayName(null).
        String ret = _displayName;

        // 表示名が設定されていない場合
        // クラス名の最後の部分(.以降)を表示名とする
        if (ret == null) {
            ret = this.getClass().getName();

            int idx = ret.lastIndexOf('.');

            if (idx != -1) { // ".(ドット)"が見つかった場合
                // For example, a class a.b.MyCreator yields MyCreator; a class in the default
                // package has no dot and keeps its full name.
                ret = ret.substring(idx + 1);
            }
        }

        return ret;
    }

    /**
     * 表示順を取得します。
     * 
     * @return 表示順
     */
    public int getOrder() {
        return _order;
    }

    /**
     * 削除可能かどうかを表すフラグを返します。
     * 
     * @return 削除可能フラグ
     */
    public boolean canDelete() {
        return _bDelete;
    }

    /**
     * 削除可能フラグをセットします。
     * 
     * @param b 削除可能フラグ
     */
    public void setDelete(boolean b) {
        _bDelete = b;
    }

    /**
     * 削除処理を行います。デフォルトでは何もしません。
     */
    public void delete() {}

    /**
     * フロー生成ダイアログでの表示名を設定します。
     * 
     * @param name フロー生成ダイアログでの表示名
     */
    public void setDisplayName(String name) {
        _displayName = name;
    }

    /**
     * フロー生成ダイアログでの記述を取得します。
     * 
     * @return フロー生成ダイアログでの記述
     */
    public String getDescription() {
        // Without an explicit description this returns the display name, including its class-name
        // fallback.
        return (_desc != null) ? _desc : getDisplayName();
    }

    /**
     * フロー生成ダイアログでの記述を設定します。
     * 
     * @param s フロー生成ダイアログでの記述
     */
    public void setDescription(String s) {
        _desc = s;
    }

    /**
     * オーナーファイル名を取得します。
     * 
     * @return オーナーファイルのファイル名
     */
    public String getOwnerFilename() {
        return _ownerFilename;
    }

    /**
     * オーナーファイル名を設定します。
     * 
     * @param name オーナーファイルのファイル名
     */
    void setOwnerFilename(String name) {
        _ownerFilename = name;
    }

    /**
     * プロジェクト名設定用テキストを非表示にするかどうかを表すフラグを返します。
     * 
     * @return プロジェクト名設定用テキストを非表示にするかどうか
     */
    public boolean isHiddenProjectName() {
        return _isHiddenProjectName;
    }

    /**
     * フロー名設定用テキストを非表示にするかどうかを表すフラグを返します。
     * 
     * @return フロー名設定用テキストを非表示にするかどうか
     */
    public boolean isHiddenFlowName() {
        return _isHiddenFlowName;
    }

    /**
     * プロジェクトのみを作成するかどうかを表すフラグを返す。
     * 
     * @return プロジェクトのみを作成するかどうか
     */
    public boolean isProjectOnly() {
        return _isProjectOnly;
    }

    /**
     * アイコンを取得します。
     * 
     * @return アイコン
     */
    public Icon getIcon() {
        return _icon;
    }

    /**
     * アイコンを設定します。
     * 
     * @param icon アイコン
     */
    public void setIcon(Icon icon) {
        _icon = icon;
    }

    /**
     * スクリーンショットを取得します。
     * 
     * @return スクリーンショット
     */
    public List<Icon> getScreenShots() {
        // Returns the held list itself; the default is a fixed-size one-element list from
        // Arrays.asList, so adding to it throws UnsupportedOperationException.
        return _screenshots;
    }

    /**
     * スクリーンショットを設定します。
     * 
     * @param screenshots スクリーンショット
     */
    public void setScreenShots(List<Icon> screenshots) {
        _screenshots = screenshots;
    }

    /**
     * フローを作成します。
     * 
     * @param rootContext 新しいフローを作成する場所の rootContext
     * @param project 新しいフローの属するプロジェクト
     * @param flowName 新しく作成するフローの名前
     * @return 作成完了したフロー
     */
    abstract public Flow[] create(RootContext rootContext, Project project, String flowName);


    /**
     * 指定されたダイアログに入力されたプロジェクト名を返します。 サブクラスでオーバーライドし独自のロジックを加えることが可能です。
     * 
     * @param dialog ダイアログ
     * @return 入力されたプロジェクト名
     */
    public String getProjectName(NewFlowDialog dialog) {
        return dialog.getProjectName();
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Creatorフォルダに入っているアイコンを取得します。
     * 
     * @param iconName アイコン名
     * @return アイコン
     */
    private Icon getPreInstalledIcon(String iconName) {
        return IconConstants.getImageIcon(CREATOR_DIR, iconName);
    }

    /**
     * Empty unless setup found a requiredLicense attribute; the list returned is the one held, not
     * a copy.
     */
    public List<String> getRequiredLicenseList() {
        return _requiredLicenseList;
    }

    /**
     * FlowCreatorのcategory属性を返します。
     * 
     * @return category属性のリスト
     */
    public List<String> getCategories() {
        return _categories;
    }

    /**
     * creator定義ファイルの存在するディレクトリのパスを取得します。
     * 
     * @return creator定義ファイルの親ディレクトリのパス
     */
    private String getBasePath() {
        // Needs the owner filename to be set: new File(null) throws NullPointerException, so
        // relative icon and screenshot paths resolve only after setOwnerFilename.
        return new File(getOwnerFilename()).getParent();
    }

    /**
     * 指定したパスのアイコンを読み込みインスタンスを生成して取得します。 アイコンを読み込むことができなければnullを返します。
     * 
     * @param iconFile 取得するアイコンのパス
     * @return アイコンを格納したインスタンス
     */
    private Icon getIcon(File iconFile) {
        // Returns null both when the file is absent and when its URL cannot be formed;
        // getScreenshots treats either case as the end of the numbered sequence.
        if (iconFile.exists()) {
            try {
                return new ImageIcon(iconFile.toURI().toURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * 指定したCreatorで定義したアイコンを取得します。 アイコンを読み込むことができなければ nullを返します。
     * 
     * @param iconPath アイコンのパス
     * @return アイコンを格納するインスタンス
     */
    private ImageIcon getCustomIcon(String iconPath) {
        ImageIcon icon = null;
        File iconFile = new File(iconPath);

        // Relative paths are resolved against the owner file's directory; absolute paths are used
        // as given.
        if (!iconFile.isAbsolute()) {
            iconFile = new File(getBasePath(), iconPath);
        }

        if (iconFile.exists()) {
            try {
                icon = new ImageIcon(iconFile.toURI().toURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    /**
     * 指定したCreatorで定義したスクリーンショットを取得します。 スクリーンショットは 「指定したファイル名_数値.拡張子」
     * という形式で定義されておりこのファイル名を元にスクリーンショットの取得を行います。
     * 数値は1から始まり、ファイルが見つからなくなるまで読み込みます。
     * 
     * @param name スクリーンショットのファイル名
     * @return スクリーンショットのリスト
     */
    private List<Icon> getScreenshots(String name) {
        List<Icon> screenShots = new ArrayList<>();
        // The name must contain a dot. For shot.png, baseName is shot and extension is .png; with
        // no dot, lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        String baseName = name.substring(0, name.lastIndexOf("."));
        String extension = name.substring(name.lastIndexOf("."), name.length());
        int index = 1;
        // Tries shot_1.png, shot_2.png and so on, and stops at the first missing or unloadable
        // file. A gap in the numbering therefore ends the list, and if shot_1.png is absent the
        // result is empty.
        while (true) {
            String screenshotName = getScreenshotName(baseName, extension, index++);
            File screenshotFile = new File(screenshotName);
            if (!screenshotFile.isAbsolute()) {
                screenshotFile = new File(getBasePath(), screenshotName);
            }
            Icon screenshot = getIcon(screenshotFile);
            if (screenshot == null) {
                return screenShots;
            }
            screenShots.add(screenshot);
        }
    }

    /**
     * スクリーンショットのパスを取得します。
     * 
     * @param name 拡張子を除いたファイル名
     * @param extension 拡張子(.を含む)
     * @param index 番号
     * @return スクリーンショットのパス
     */
    private String getScreenshotName(String name, String extension, int index) {
        return name + "_" + index + extension;
    }

    /**
     * Creatorの設定を行います。 flow-creator要素内の情報に従い設定を行います。
     * 子クラスはこのメソッドをオーバーライトし独自の設定を行うことが可能です。
     * 
     * @param el flow-creator要素
     */
    public void setup(Element el) {
        // Presence is tested with getAttributeNode, so an absent attribute leaves the current
        // default untouched instead of being read as an empty value.
        if (el.getAttributeNode("icon") != null) {
            String iconName = el.getAttribute("icon");
            // An icon file found on disk, relative to the owner file, wins. Otherwise the name is
            // looked up among the icons bundled in the creator folder, and if neither loads the
            // default icon stays.
            Icon icon = getCustomIcon(iconName);
            if (icon == null) {
                icon = getPreInstalledIcon(iconName);
            }

            if (icon != null) {
                setIcon(icon);
            }
        }
        if (el.getAttributeNode("screenshot") != null) {
            String scrrenshotName = el.getAttribute("screenshot");
            List<Icon> screenShots = getScreenshots(scrrenshotName);
            // An empty result keeps the default screenshot list.
            if (screenShots.size() > 0) {
                setScreenShots(screenShots);
            }
        }
        if (el.getAttributeNode("displayName") != null) {
            _displayName = el.getAttribute("displayName");
        }
        if (el.getAttributeNode("hiddenProjectName") != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other value, such
            // as "yes", gives false.
            _isHiddenProjectName = Boolean.valueOf(el.getAttribute("hiddenProjectName"));
        }
        if (el.getAttributeNode("hiddenFlowName") != null) {
            _isHiddenFlowName = Boolean.valueOf(el.getAttribute("hiddenFlowName"));
        }
        if (el.getAttributeNode("projectOnly") != null) {
            _isProjectOnly = Boolean.valueOf(el.getAttribute("projectOnly"));
        }

        // Unlike the other flags this one is read without a presence check, so an absent delete
        // attribute resets the flag to false.
        _bDelete = Boolean.valueOf(el.getAttribute("delete"));

        if (el.getAttributeNode("requiredLicense") != null) {
            String requiredLicense = el.getAttribute("requiredLicense");
            // Values are split on commas without trimming, so "A, B" gives A and " B"; the
            // resulting list is fixed-size.
            _requiredLicenseList = Arrays.asList(requiredLicense.split(","));
        }

        // category 属性のセット
        if (el.getAttributeNode("category") != null) {
            String category = el.getAttribute("category");
            _categories = Arrays.asList(category.split(","));
        }

        if (el.getAttributeNode("order") != null) {
            // A non-numeric order makes Integer.valueOf throw NumberFormatException out of setup,
            // and the settings read before this line remain applied.
            _order = Integer.valueOf(el.getAttribute("order"));
        }

        // Only direct children are visited. A namespaced Description sets the description from its
        // text. Any other element, including a Description in another namespace, goes to
        // processOtherElement, and non-element nodes are skipped.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {

            if (isTarget(node, "Description")) { // 記述設定
                setDescription(DOMUtil.getChildText((Element) node));

            } else if (node.getNodeType() == Node.ELEMENT_NODE) { //自身で定義した記述
                processOtherElement((Element) node);
            }
        }
    }

    /**
     * 子要素を処理します。 子要素が<Description>要素の場合のみ親クラスの内容が適用されるので、 独自の要素を追加したい場合はこのメソッドをオーバーライトして処理を行います。
     * 
     * @param el Element
     */
    protected void processOtherElement(Element el) {

    }

    /**
     * プロジェクト、フローファイル保存後に処理を行います。
     * 
     * @param rc 保存したフローのcontext
     * @param project 保存したプロジェクト
     * @param flow 保存したフロー
     */
    public void postProcess(RootContext rc, Project project, Flow flow) {}

}
