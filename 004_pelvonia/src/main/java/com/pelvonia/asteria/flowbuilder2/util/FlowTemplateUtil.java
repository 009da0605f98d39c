/*
 * Imports flow templates from a zip archive into the wizard folder. importTemplate expands the
 * archive into a fresh temporary directory under the work directory and collects template names
 * from the expanded wizard files. It rejects the import if a name repeats inside the archive or
 * already exists in the WizardManager, and only then copies the whole tree over. The temporary
 * directory is removed on every exit path, and the wizard cache is cleared only after a completed
 * copy.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardParser;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * フローテンプレートに関するユーティリティクラス
 */
public class FlowTemplateUtil {

  private FlowTemplateUtil() {
  }

  /**
   * 指定されたアーカイブファイルからフローテンプレートをインポートします。
   *
   * @param archiveFile フローテンプレートのアーカイブファイル
   */
  public static void importTemplate(File archiveFile) {
    // The one-argument form still shows the duplicate-name errors, since those dialogs are shown
    // regardless of the flag; only the completion message and the IOException message are
    // suppressed.
    importTemplate(archiveFile, false); // 正常終了時にはメッセージを表示しない
  }

  /**
   * 指定されたアーカイブファイルからフローテンプレートをインポートします。
   *
   * @param archiveFile フローテンプレートのアーカイブファイル
   * @param isShowMessage メッセージを表示する場合は true
   */
  public static void importTemplate(File archiveFile, boolean isShowMessage) {
    DesignerApp app = (DesignerApp) Application.getInstance();
    WizardManager wm = app.getWizardManager();

    Path tempDir = null;
    try {
      // tempDir is assigned before unzip runs, so the finally block can delete a partly expanded
      // tree when extraction throws.
      tempDir = Files.createTempDirectory(ClientPathManager.getWorkDir().toPath(), null);
      unzip(archiveFile, tempDir.toFile());

      // テンプレート名の一覧を取得
      List<String> templateNames = getTemplateNames(tempDir.toFile());

      // テンプレートの重複チェック
      String duplicateTemplateName = getDuplicateTemplateName(templateNames);
      // Both duplicate checks run before anything is copied, so a rejected archive leaves the
      // wizard folder untouched; the early returns still pass through finally and delete the
      // temporary directory.
      if (duplicateTemplateName != null) {
        MessageDialog.showError(MessageFormat.format(UI.MSG_DUPLICATE_TEMPLATE_NAME, duplicateTemplateName));
        return;
      }

      // wizardフォルダ内のテンプレート名の重複チェック
      for (String name : templateNames) {
        if (wm.contain(name)) {
          MessageDialog.showError(MessageFormat.format(UI.MSG_DUPLICATE_TEMPLATE_NAME, name));
          return;
        }
      }

      // wizardフォルダに対象のフローテンプレートをコピー
      copy(tempDir, ClientPathManager.getWirzardDir().toPath());

      // 正常終了メッセージを表示
      if (isShowMessage) {
        MessageDialog.showMessage(createMessage(templateNames));
      }

      // インポートが終了するとキャッシュをクリア
      WizardManager.clearCache();
    } catch (IOException ex) {
      // フローテンプレートのインポートに失敗しました。
      if (isShowMessage) {
        MessageDialog.showError(ex.getMessage());
      }
    } finally {
      // tempDir stays null only when createTempDirectory itself failed, and then there is nothing
      // to delete.
      if (tempDir != null) {
        FileUtil.deleteRecursive(tempDir.toFile());
      }
    }
  }

  /**
   * テンプレート名が重複している場合は最初に重複を検出したテンプレート名を返します。
   * テンプレートの重複がない場合は null を返します。
   *
   * @param templateNames テンプレート名のリスト
   * @return 重複検出名
   */
  private static String getDuplicateTemplateName(List<String> templateNames) {
    Set<String> set = new HashSet<>();

    for (String name : templateNames) {
      // Set.add returns false for a name already seen, so for ["A", "B", "A"] the loop returns "A"
      // at the third element; an empty or all-distinct list returns null.
      if (!set.add(name)) {
        return name;
      }
    }

    return null;
  }

  /**
   * Pathのコピー
   *
   * @param source コピー元ディレクトリ
   * @param dest コピー先ディレクトリ
   * @throws IOException ファイル読み書き失敗を通知
   */
  private static void copy(final Path source, final Path dest) throws IOException {
    // Recreates the tree under source inside dest by cutting each visited path down to its part
    // below source and resolving that part against dest.
    FileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
          throws IOException {
        if (!dir.toString().equals(source.toString())) {
          // Dropping the first source.getNameCount() name elements leaves the relative part: with
          // source /w/t1 (two names) and dir /w/t1/a/b (four names), subpath(2, 4) is a/b, created
          // as dest/a/b; the root itself is skipped because dest already exists.
          Path subPath = dir.subpath(source.getNameCount(), dir.getNameCount());
          Path destPath = dest.resolve(subPath);
          // Directories already present in dest are kept; Files.copy on a directory creates only
          // an empty directory, which later visitFile calls fill.
          if (!Files.exists(destPath)) {
            Files.copy(dir, dest.resolve(subPath), StandardCopyOption.COPY_ATTRIBUTES);
          }
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Path subPath = file.subpath(source.getNameCount(), file.getNameCount());
        // Files overwrite any same-named file in dest, because the duplicate checks in
        // importTemplate compare template names, not file names.
        Files.copy(file, dest.resolve(subPath), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
      }
    };

    Files.walkFileTree(source, visitor);
  }

  /**
   * zipFileで指定したzipファイルをexpandDirに解凍する
   *
   * @param zipFile 圧縮ファイル
   * @param expandDir 解凍先
   * @throws ZipException zipフォーマットの例外
   * @throws IOException 入出力例外
   */
  private static void unzip(File zipFile, File expandDir) throws ZipException, IOException {
    // Canonical forms resolve "." and ".." segments and symbolic links, so the containment test
    // below compares real locations.
    String basePath = expandDir.getCanonicalPath();
    try (ZipFile inZipFile = new ZipFile(zipFile)) {
      Enumeration<? extends ZipEntry> enumZip = inZipFile.entries();

      while (enumZip.hasMoreElements()) {
        ZipEntry zipEntry = enumZip.nextElement();

        File oFile = new File(expandDir, zipEntry.getName());

        // 解凍先ディレクトリの外を指すエントリは拒否する
        String entryPath = oFile.getCanonicalPath();
        // The separator is appended so that a sibling such as /work/tmp1x fails a prefix test
        // against /work/tmp1, while an entry resolving to the base itself passes; any rejected
        // entry aborts the whole extraction with IOException.
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
          throw new IOException("Invalid zip entry: " + zipEntry.getName());
        }

        if (zipEntry.isDirectory()) {
          oFile.mkdir();
        } else {
          // Parent folders are created on demand because an archive may list a file without a
          // separate entry for its folder.
          if (!oFile.getParentFile().exists()) {
            oFile.getParentFile().mkdirs();
          }

          try (BufferedInputStream in = new BufferedInputStream(inZipFile.getInputStream(zipEntry));
              BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(oFile))) {
            byte[] buffer = new byte[1024];
            int readSize = 0;

            // Copies in 1024-byte chunks until read returns -1 at the end of the entry;
            // try-with-resources closes both streams even if a write fails.
            while ((readSize = in.read(buffer)) != -1) {
              out.write(buffer, 0, readSize);
            }
          }
        }
      }
    }
  }

  /**
   * 正常終了メッセージの作成
   *
   * @param templateNames 作成済テンプレート名
   * @return 正常終了メッセージ
   */
  private static String createMessage(List<String> templateNames) {
    BuilderInfo info = BuilderInfo.getInstance();
    // The header comes from BuilderInfo format 2315, followed by one line per imported name
    // preceded by a fixed mark character, in the order the parser returned the names.
    StringBuilder sb = new StringBuilder(info.getFormatString(2315));
    sb.append("\n");
    for (String name : templateNames) {
      sb.append('\u30fb').append(name).append("\n");
    }
    return sb.toString();
  }

  /**
   * テンプレート名の一覧を取得
   *
   * @param tempDir 解凍先ディレクトリ
   * @return テンプレート名のリスト
   */
  private static List<String> getTemplateNames(File tempDir) {
    // Names accumulate inside this single parser across every parse call and are read back once at
    // the end.
    WizardParser parser = new WizardParser(WizardParser.ParseMode.NAME_ONLY);
    WizardManager.WizardFileFilter wizardFileFilter = new WizardManager.WizardFileFilter();

    List<File> searchDirList = new ArrayList<>();
    searchDirList.add(tempDir);

    // xwz を検索するディレクトリ一覧を作成
    File[] subDirArray = tempDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return Files.isDirectory(file.toPath());
      }
    });
    searchDirList.addAll(new ArrayList<>(Arrays.asList(subDirArray)));

    // テンプレート名の取得
    for (File dir : searchDirList) {
      File[] xwzFiles = dir.listFiles(wizardFileFilter);
      // listFiles returns null when dir cannot be listed, and such a folder is skipped.
      if (xwzFiles != null) {
        parse(parser, xwzFiles);
      }
    }

    return parser.getTemplateNames();
  }

  /**
   * テンプレートのパース
   *
   * @param parser パーサー
   * @param xwzFiles xwzファイル群
   */
  private static void parse(WizardParser parser, File[] xwzFiles) {
    for (File xwzFile : xwzFiles) {
      try {
        // A file that fails to parse is logged and skipped, which leaves its name out of the
        // result and out of the duplicate checks, so it is also removed from the expanded files.
        parser.parse(xwzFile);
      } catch (IOException e) {
        e.printStackTrace();
        xwzFile.delete();
      }
    }
  }
}
