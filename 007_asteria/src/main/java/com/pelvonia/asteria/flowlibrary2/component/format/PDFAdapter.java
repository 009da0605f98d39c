/*
 * Opens a PDF layout component in an external executable and keeps the component in step with
 * files exchanged through a work directory. onDoubleClick assembles and caches the command line,
 * asking for the executable when the stored path is unusable. preExecute writes the PCF setting,
 * field layout, cell mapping and image placement as JSON files and records each file's
 * modification time in _timestamps. postExecute reads back only files newer than those times,
 * converts them to XML and applies them to the component with undo entries. Finally it deletes all
 * four files.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.plugin.LaunchExternalApp;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.StringUtil;
import org.json.JSONObject;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFAdapter extends LaunchExternalApp {

  private static final String EXCEL_PROPERTIES = "excelbuilder.properties";
  private static final String KEY_EXCEL_PATH = "excel.path";
  private static final String KEY_WORK_DIR_PATH = "workdir.path";
  private static final String KEY_DIALOG_MSG = "msg.selectExcel";
  /**
   * Fixed names inside the work directory; preExecute writes and postExecute reads and then
   * deletes these same names.
   */
  private static final String PCF_FILENAME = "pdfbuilder.pcf";
  private static final String FIELD_FILENAME = "pdfbuilder_record.fft";
  private static final String CELL_FILENAME = "pdfbuilder_cell.fft";
  private static final String IMAGE_FILENAME = "pdfbuilder_image.fft";
  private static final String A_SECURITY_VERSION = "securityVersion";
  private static final String SECURITY_VERSION_1 = "1.0";
  private static final String SECURITY_VERSION_2 = "2.0";
  /**
   * Parallel to PROP_NAMES: index i pairs a PCF security attribute with a component property, so
   * "userpass" maps to "UserPassword". Both arrays must keep the same length and order.
   */
  private static final String[] ATTR_NAMES = { "strength", "userpass", "ownerpass",
      "print", "copy", "contents", "annotations", "fillinform",
      "accessibility", "assemble", "printquality" };
  private static final String[] PROP_NAMES = { "SecurityLevel", "UserPassword", "OwnerPassword",
      "AllowPrint", "AllowCopy", "AllowEdit", "AllowAnnotate", "AllowFillInForm",
      "AllowExtractForAccessibility", "AllowAssemble", "AllowHighQualityPrinting" };

  /**
   * 設定ファイルから取得した作業ディレクトリのパスです
   */
  protected String _workDir;

  /**
   * XML形式のPCFの中にあるセキュリティを表すタグを取得します．
   *
   * @param doc
   * @return Securityタグ
   */
  private static Element getSecurityElement(Document doc) {
    // Returns null when either the root's pdfsetting child or its security child is absent;
    // callers then skip security syncing.
    Element elPdf = DOMUtil.getChildNS(doc.getDocumentElement(), null, "pdfsetting");
    if (elPdf == null) {
      return null;
    }
    return DOMUtil.getChildNS(elPdf, null, "security");
  }

  private static boolean isExcel2007orLater(final String path) {
    /* パス中の"officeNN"フォルダの番号が12以上ならExcel 2007以降と判定する */
    final String office = "office";
    final int len = office.length();
    // A path no longer than "office" cannot hold an officeNN segment.
    if (path == null || path.length() <= len) return false;
    // Splits on backslashes, so only Windows-style paths are recognised. For
    // c:\apps\office12\app.exe the segments are scanned from the end, "office12" matches first,
    // and 12 gives true. "office" followed by nothing or by letters makes valueOf throw and yields
    // false. Index 0, normally the drive, is never examined.
    String[] paths = path.toLowerCase().split("\\\\");
    for (int i = paths.length - 1; i > 0; i--) {
      if (paths[i].startsWith(office)) {
        try {
          Integer num = Integer.valueOf(paths[i].substring(len));
          return (num >= 12);
        } catch (Exception ex) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Slots hold the modification times of the PCF, field, cell and image files; the constructor
   * replaces this array with four slots because index 3 is used. A slot that stays 0 lets any
   * existing file of that name count as changed.
   */
  private long[] _timestamps = new long[3];
  /*
   * セキュリティバージョン 既定は1.0、設定に2.0があればそれを使う
   */
  private String _securityVersion = SECURITY_VERSION_1;

  public PDFAdapter() {
    _timestamps = new long[4]; // PCF,FIELD,CELL,IMAGE
  }

  /**
   * セットアップ時に呼び出されます
   */
  @Override
  public void setup(Element el) {
    super.setup(el);
    final String attrVersion = el.getAttribute(A_SECURITY_VERSION);
    // Only an exact "2.0" switches the version; an absent, empty or other value keeps "1.0".
    if (!StringUtil.isEmpty(attrVersion) && attrVersion.contentEquals(SECURITY_VERSION_2)) {
      _securityVersion = attrVersion;
    }
  }

  @Override
  public void onDoubleClick(BaseObjectUndoableEvent e) {
    try {
      // A command array set earlier is reused, so the executable is resolved only while no command
      // is stored; the work directory is still reread from the properties on every call.
      String[] c = getCommandArray();

      String excelExe = null;
      /* 作業場所の取得 */
      _workDir = AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_WORK_DIR_PATH);

      /* コマンドが未設定の場合のみ組み立てる */
      if (c == null) {
        /* Excel実行ファイルのパスの取得 */
        excelExe = AppUtil.getPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH);

        // Asks for the executable when the stored path is missing, empty or no longer exists;
        // cancelling the dialog returns without launching anything.
        if (excelExe == null || excelExe.length() == 0 || !new File(excelExe).exists()) {
          // Excelの実行ファイルを選択させる
          final JFileChooser chooser = FileChooserUtil.getFileChooser();
          chooser.setDialogTitle(AppUtil.getLocalizedPropertiesValue(EXCEL_PROPERTIES,
              KEY_DIALOG_MSG, "Select Excel.exe"));

          chooser.setFileFilter(new FileFilter() {
            /**
             * 指定されたファイルがこのフィルタでパスされるものかどうかを決定します。
             */
            @Override
            public boolean accept(File f) {
              // Directories must pass the filter so the user can navigate into them.
              if (f.isDirectory()) {
                return true;
              }

              String s = f.getName().toLowerCase();
              return s.endsWith(".exe");
            }

            /**
             * このフィルタのためのユーザーフレンドリーな説明を戻します。
             */
            @Override
            public String getDescription() {
              return "Exe file(*.exe)";
            }
          });

          if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
          }
          excelExe = chooser.getSelectedFile().getAbsolutePath();
        }

        String[] params = getExcelParameters(excelExe);

        // getExcelParameters always returns one entry, so this allocates five slots: executable,
        // "/x", add-in path, "/p" and work directory. The fixed indexes 3 and 4 depend on that
        // single entry.
        c = new String[params.length + 4];
        c[0] = excelExe;

        // バージョンにより取得
        c[1] = "/x";
        for (int i = 0; i < params.length; i++) {
          c[i + 2] = params[i];
        }

        c[3] = "/p";
        c[4] = getWorkDir(_workDir).getAbsolutePath();

        setCommandArray(c);
      }
      super.onDoubleClick(e);
      // excelExe is non-null only when the command was built in this call, so the chosen path is
      // saved after launching once and not on later reuse.
      if (excelExe != null) {
        // 選択したExcelのパスを保存
        AppUtil.setPropertiesValue(EXCEL_PROPERTIES, KEY_EXCEL_PATH, excelExe);
      }
    } catch (IOException ex) {
      // I/O failures, such as resolving a canonical path, are shown in a dialog instead of being
      // propagated.
      MessageDialog.showError(ex);
    }
  }

  /**
   * Each section runs only if its source exists: a null PCF document, field definition, cell or
   * image property leaves that file unwritten and its timestamp unchanged.
   */
  protected void preExecute(BaseObjectUndoableEvent e) throws Exception {
    Component c = (Component) e.getBaseObject();

    File dir = getWorkDir(_workDir);

    // ---
    // PCFをファイルに出力
    XMLDocumentProperty pcfProp = (XMLDocumentProperty) PropertyUtil
        .getNakedProperty(c.getProperty("PCF"));
    final File pcfFile = new File(dir, PCF_FILENAME);
    {
      Document doc = pcfProp.getDocument();
      if (doc != null) {
        // バージョン属性を設定
        doc.getDocumentElement().setAttribute("version", "2.0");
        doc.getDocumentElement().setAttribute(A_SECURITY_VERSION, _securityVersion);

        // プロパティの設定値をXMLへ反映
        Element elSec = getSecurityElement(doc);
        if (elSec != null) {
          for (int i = 0; i < ATTR_NAMES.length; i++) {
            String value = null;
            Property prop = c.getProperty(PROP_NAMES[i]);
            if (prop != null) {
              value = prop.getValueAsString();
            }
            // A missing property or a null value writes an empty attribute, so every name in
            // ATTR_NAMES is present on the security element.
            if (value == null) {
              value = "";
            }
            elSec.setAttribute(ATTR_NAMES[i], value);
          }
        }
        // コピーしたdocからコンポーネントのinformation属性と画像データを削除する
        doc = (Document) doc.cloneNode(true);
        // confディレクトリのパスを設定
        doc.getDocumentElement().setAttribute("confdir", ClientPathManager.getConfPath());
        // Only direct component children of the root are cleaned; getElementsByTagName then
        // searches all their descendants for images and image elements.
        NodeList clist = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < clist.getLength(); i++) {
          Node node = clist.item(i);
          if (!node.getNodeName().equals("component")) {
            continue;
          }
          Element componentEle = (Element) node;
          componentEle.removeAttribute("information");
          NodeList imagesList = componentEle.getElementsByTagName("images");
          for (int j = 0; j < imagesList.getLength(); j++) {
            Element images = (Element) imagesList.item(j);
            NodeList imageList = images.getElementsByTagName("image");
            for (int k = 0; k < imageList.getLength(); k++) {

              Node image = imageList.item(k);
              Node childNode = image.getFirstChild();
              if (childNode != null) {
                // 画像データのノードを削除
                image.removeChild(childNode);
              }
            }
          }
        }
        String json = FFTUtil.convertXMLToJson(doc);

        Path pcfPath = pcfFile.toPath();
        // Files.newBufferedWriter writes UTF-8, matching the UTF-8 reads in postExecute.
        try (BufferedWriter writer = Files.newBufferedWriter(pcfPath)) {
          writer.write(json);
        }
        // Recorded after writing, so only a later change to the file passes the newer-than check
        // in postExecute.
        _timestamps[0] = pcfFile.lastModified();
      }
    }

    // ---
    // フィールドレイアウトをファイルに出力
    ComponentInputConnector con = (ComponentInputConnector) (Object) c.getDefaultInputConnector();
    FieldDefinition fd = con.getStreamDefinition().getFieldDefinition();
    if (fd != null) {
      String fieldJson = FFTUtil.convertXMLToJson(FFTUtil.toDocument(fd));
      File fieldJsonFile = new File(dir, FIELD_FILENAME);

      Path fieldPath = fieldJsonFile.toPath();
      try (BufferedWriter writer = Files.newBufferedWriter(fieldPath)) {
        writer.write(fieldJson);
      }
      _timestamps[1] = fieldJsonFile.lastModified();
    }

    // ---
    // セルマッピングをファイルに出力
    CategoryProperty cellProp = (CategoryProperty) (Object) c.getAdditionalProperty("Cell");
    if (cellProp != null) {
      String cellJson = FFTUtil.convertXMLToJson(FFTUtil.toDocument(cellProp));
      File cellJsonFile = new File(dir, CELL_FILENAME);

      Path cellPath = cellJsonFile.toPath();
      try (BufferedWriter writer = Files.newBufferedWriter(cellPath)) {
        writer.write(cellJson);
      }
      _timestamps[2] = cellJsonFile.lastModified();
    }

    // ---
    // イメージ配置をファイルに出力
    CategoryProperty imageProp = (CategoryProperty) (Object) c.getAdditionalProperty("Image");
    if (imageProp != null) {
      String imageJson = FFTUtil.convertXMLToJson(FFTUtil.toDocument(imageProp));
      File imageJsonFile = new File(dir, IMAGE_FILENAME);

      Path imagePath = imageJsonFile.toPath();
      try (BufferedWriter writer = Files.newBufferedWriter(imagePath)) {
        writer.write(imageJson);
      }
      _timestamps[3] = imageJsonFile.lastModified();
    }
  }

  /**
   * exitValue is not consulted; changes are detected purely by modification time.
   */
  protected void postExecute(BaseObjectUndoableEvent e, int exitValue) throws Exception {
    Component c = (Component) e.getBaseObject();

    File dir = getWorkDir(_workDir);
    // json is shared by every section and reassigned before each conversion.
    String json = "";
    XMLDocumentProperty pcfProp = (XMLDocumentProperty) PropertyUtil
        .getNakedProperty(c.getProperty("PCF"));
    File pcfFile = new File(dir, PCF_FILENAME);
    // The file must both exist and be newer than the time recorded when it was written; an
    // unchanged file is ignored.
    if (pcfFile.exists() && _timestamps[0] < pcfFile.lastModified()) {
      try (InputStream is = new FileInputStream(pcfFile)) {
        json = IOUtils.toString(is, "UTF-8");
      }

      Document doc = convertJsonToXml(json);
      // The version attribute added in preExecute is removed before storing, so it does not enter
      // the component's document.
      doc.getDocumentElement().removeAttribute("version");

      // A null UndoableEdit means there is nothing to record.
      UndoableEdit undo = pcfProp.setValue(doc);
      if (undo != null) {
        e.addUndo(undo);
      }

      // EXCELのアドオンの設定値をプロパティの値へ反映
      Element elSec = getSecurityElement(doc);
      if (elSec != null) {

        for (int i = 0; i < ATTR_NAMES.length; i++) {
          Property prop = c.getProperty(PROP_NAMES[i]);
          // DOM getAttribute returns an empty string for an absent attribute, so a missing
          // attribute sets the property to empty.
          String value = elSec.getAttribute(ATTR_NAMES[i]);
          if (prop != null) {
            try {
              // A PropertyException skips only this property, so the remaining security properties
              // still update.
              undo = prop.setValueAsString(value);
              if (undo == null) {
                continue;
              }
              e.addUndo(undo);
            } catch (PropertyException ex) {
              // Do nothing.
            }
          }
        }
      }
    }

    // ---
    // フィールドレイアウトを読み込み
    ComponentInputConnector con = (ComponentInputConnector) (Object) c.getDefaultInputConnector();
    StreamDefinition sd = con.getStreamDefinition();
    final File fieldFile = new File(dir, FIELD_FILENAME);
    if (sd != null && fieldFile.exists() && _timestamps[1] < fieldFile.lastModified()) {
      try (InputStream is = new FileInputStream(fieldFile)) {
        json = IOUtils.toString(is, "UTF-8");
      }
      Document doc = convertJsonToXml(json);
      int st = FFTUtil.getFFTType(doc);
      // A type of 0 skips the whole field update. Otherwise a differing stream type is changed
      // first, and the field definition is fetched only after that change, before the layout is
      // assigned to it.
      if (st != 0) {
        if (sd.getStreamType() != st) {
          e.addUndo(sd.setStreamType(st));
        }
        FieldDefinition fd = sd.getFieldDefinition();
        UndoableEdit undo = FFTUtil.assignTo(doc, fd);
        if (undo != null) {
          e.addUndo(undo);
        }
      }
    }

    // ---
    // セルマッピング設定を読み込み
    CategoryProperty cellProp = (CategoryProperty) (Object) c.getAdditionalProperty("Cell");
    File cellFile = new File(dir, CELL_FILENAME);
    if (cellProp != null && cellFile.exists() && _timestamps[2] < cellFile.lastModified()) {
      try (InputStream is = new FileInputStream(cellFile)) {
        json = IOUtils.toString(is, "UTF-8");
      }

      Document doc = convertJsonToXml(json);
      UndoableEdit undo = FFTUtil.assignTo(doc, cellProp);
      if (undo != null) {
        e.addUndo(undo);
      }
    }

    // ---
    // イメージ配置設定を読み込み
    CategoryProperty imageProp = (CategoryProperty) (Object) c.getAdditionalProperty("Image");
    File imageFile = new File(dir, IMAGE_FILENAME);
    if (imageProp != null && imageFile.exists() && _timestamps[3] < imageFile.lastModified()) {
      try (InputStream is = new FileInputStream(imageFile)) {
        json = IOUtils.toString(is, "UTF-8");
      }

      Document doc = convertJsonToXml(json);
      UndoableEdit undo = FFTUtil.assignTo(doc, imageProp);
      if (undo != null) {
        e.addUndo(undo);
      }
    }

    // ---
    // 後始末
    pcfFile.delete();
    // All four files are deleted after every call, whether or not they were read, so the next run
    // starts without stale files; failed deletions are ignored.
    fieldFile.delete();
    cellFile.delete();
    imageFile.delete();
  }

  private Document convertJsonToXml(String json) {
    // Invalid JSON throws from the JSONObject constructor; a JsonConvertException instead prints
    // its trace and yields null.
    JSONObject jsonObject = new JSONObject(json);
    try {
      return PDFJsonUtil.convertJsonToXml(jsonObject);
    } catch (JsonConvertException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * コマンド実行するExcelのバージョンによりパラメータを取得します
   *
   * @param excelPath
   * @return
   * @throws IOException
   */
  private String[] getExcelParameters(final String excelPath) throws IOException {
    // Both add-in paths are relative to the process working directory. The .xlam is chosen only
    // for version 12 or later and only when it exists; otherwise the .xla path is returned without
    // checking that it exists.
    File xlamFile = new File("lib\\PDFBuilder.xlam");

    if (isExcel2007orLater(excelPath) && xlamFile.exists()) {
      return new String[] { xlamFile.getCanonicalPath() };
    }

    return new String[] { new File("lib\\PDFBuilder.xla").getCanonicalPath() };
  }
}
