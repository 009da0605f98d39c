/*
 * Checks an update server for new asar modules, downloads them into a temporary folder, and later
 * copies them into the system archives directory, expands them and marks them as downloaded
 * updates. execute proceeds only when a license is present. It sends the product version, plan and
 * installed adapters through VersionUpdaterClient and downloads each link not already expanded.
 * moveDownloadedModules must then receive execute's result. Every server-supplied file name is
 * checked to stay inside both folders before it is used.
 */
package com.pelvonia.asteria.monitor.task.versionupdater;

import com.pelvonia.asteria.monitor.VersionUpdateInfo;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.MonitorTaskClientBase;
import com.pelvonia.asteria.monitor.net.AsarUtil;
import com.pelvonia.asteria.monitor.task.TaskResult;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.monitor.util.json.AdapterLinkInfo;
import com.pelvonia.asteria.monitor.util.json.Release;
import com.pelvonia.asteria.monitor.util.json.UpdateInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Asterlor Version Update
 */
public class VersionUpdater extends MonitorTaskClientBase {
    // ================================================================================
    // Field
    // ================================================================================

    /** URL */
    private String _url = "";

    // ================================================================================
    // Constructor
    // ================================================================================

    public VersionUpdater(String url, String checkFileDirectory, Logger logger, boolean enableErrorLog) {
        super(logger, enableErrorLog);
        _url = url;
    }


    // ================================================================================
    // Method
    // ================================================================================

    public TaskResult<VersionUpdateTaskResult> execute() {

        // ライセンスファイルがインストールされていない場合は、何もせずにスキップします
        if(!hasPermission()) {
            // Returned before any temporary folder exists, so there is nothing to clean up.
            return new TaskResult<VersionUpdateTaskResult>(TaskResult.RESULT_STATUS.SKIP, null);
        }
        Path tempDir = null;
        try {
            // The folder exists before downloading so its path can be returned even when the name
            // list is null or empty. From here the caller owns it and deletes it after the move.
            tempDir = Files.createTempDirectory("Warp_");

            List<String> fileList = downloadAll(tempDir);
            return new TaskResult<VersionUpdateTaskResult>(TaskResult.RESULT_STATUS.SUCCESS, new VersionUpdateTaskResult(tempDir, fileList));
        } catch (IOException | HttpClientException e) {
            error("Failed to check update modules.", e);
            // tempDir is still null if creating the folder failed. Otherwise partial downloads are
            // removed here, because no result reaches the task's cleanup.
            if(tempDir != null) {
                FileUtil.deleteRecursive(tempDir.toFile());
            }
            return new TaskResult<VersionUpdateTaskResult>(TaskResult.RESULT_STATUS.FAILURE, null);
        }
    }

    /**
     * システムに格納されている ASAR から展開するように ASAR を移動します。
     */
    public void moveDownloadedModules(VersionUpdateTaskResult result) {
        List<String> fileNameList = result._fileNameList;

        Path fromPath = result._storedFolder;
        Path toPath = getAsarStoredDirectory();

        try {
            for (String fileName : fileNameList) {
                // Names are checked again against both folders, since a name such as ../x.asar
                // would resolve outside them. A rejected name is logged and skipped, not fatal.
                if (!isInsideDirectory(fromPath, fileName) || !isInsideDirectory(toPath, fileName)) {
                    error("Invalid asar file name: " + fileName);
                    continue;
                }
                // Files.copy without options throws if the target already exists. That exception
                // ends the loop and is caught below, so expansion and the CSV update are skipped.
                Files.copy(fromPath.resolve(fileName), toPath.resolve(fileName));
            }

            // ダウンロードした asar を展開します。
            List<Release> expandedAsars = AsarUtil.expandAsars();
            
            // ステータスを更新します。
            AdapterCsv.updateDownloadAdapterCsv(expandedAsars, AdapterCsvInfo.Status.DOWNLOADED_UPDATE);
        } catch (Exception e) {
            // Failures in copying, expansion or the CSV update are only logged, with the message
            // but no stack trace, and are not rethrown.
            error(e.getMessage());
        } finally {
            // The copied asar files are deleted from the archives folder whether or not the steps
            // above succeeded. Names that resolve outside that folder are skipped, so no file
            // outside it is deleted.
            for (String fileName : fileNameList) {
                if (!isInsideDirectory(toPath, fileName)) {
                    continue;
                }
                try {
                    Files.deleteIfExists(toPath.resolve(fileName));
                } catch (IOException e) {
                    error("Failed to delete asar file: " + fileName, e);
                }
            }
        }
    }


    // ================================================================================
    // Private Method
    // ================================================================================

    /**
     * Asterlor関連のアップデート処理を行う。
     *
     * @param intoTempDir ダウンロード先の一時フォルダ
     * @return 一時フォルダに保存した asar のファイル名リスト(更新情報を取得できない場合はnull)
     * @throws IOException サーバーとの通信に失敗したとき
     * @throws HttpClientException サーバーとの通信に失敗したとき
     */
    private List<String> downloadAll(Path intoTempDir) throws IOException, HttpClientException {
        // 製品バージョンの取得
        int version = ProductInfo.getVersionInt(1);

        // A version of 0 ends the check with null before any network request.
        if (version == 0) {
            // 取得に失敗したときは処理なし
            return null;
        }

        // ライセンスプランの取得
        String plan = getLicensePlanString();
        // Only the five known plans map to a string; any other plan stops the check here.
        if (plan == null) {
            return null;
        }

        // アップデートAPIの実行
        UpdateInfo updateInfo = retrieveUpdateInfo(version, plan);
        // VersionUpdaterClient returns null when the server answers unsuccessfully.
        if (updateInfo == null) {
            return null;
        }

        List<String> savedFileNameList = new ArrayList<>();
        // 各 asar のダウンロード
        for (AdapterLinkInfo link : updateInfo.links) {
            if (isDebugEnabled()) {
                debug("asar file name: " + link.getFileName());
            }

            // The name is resolved in both folders later, so it must be non-null and stay inside
            // each. For example, ../evil.asar under /tmp/Warp_1 normalizes to /tmp/evil.asar and
            // is rejected.
            if (link.getFileName() == null || !isInsideDirectory(intoTempDir, link.getFileName())
                    || !isInsideDirectory(getAsarStoredDirectory(), link.getFileName())) {
                error("Invalid asar file name: " + link.getFileName());
                continue;
            }

            // 既にダウンロードしたものは除外します。
            if(isAlreadyDownloaded(link.getFileName())) {
                // 既にダウンロードした場合
                if (isDebugEnabled()) {
                    debug("asar file is already downloaded : " + link.getFileName());
                }
                continue;
            }

            try {
                // OS の一時フォルダに、asar をダウンロードします。
                AsarUtil.downloadAndSave(link, intoTempDir);
                // A name is recorded only after a successful save, so the list matches the files
                // in the folder.
                savedFileNameList.add(link.getFileName());
                if (isDebugEnabled()) {
                    debug("asar is saved into os temprary folder: " + link.getFileName());
                }
            } catch (Exception e) {
                // After a failed download, every file saved so far is deleted and the list is
                // cleared, and the loop then continues. For links A, B and C with B failing, only
                // C remains. An IOException during these deletes escapes to execute, which removes
                // the whole folder.
                error("Failed to download new version's asar file: " + link.getFileName(), e);
                // 保存済みの ASAR を削除します。
                for (String savedFileName : savedFileNameList) {
                    Files.deleteIfExists(intoTempDir.resolve(savedFileName));
                }
                savedFileNameList.clear();
            }
        }
        return savedFileNameList;
    }

    /**
     * アップデート情報をサーバーから取得する。
     *
     * @param version 元になるバージョン
     * @param plan    ライセンスプラン
     * @return サーバーから返却されたアップデート情報(取得に失敗した場合はnull)
     * @throws IOException サーバーとの通信に失敗したとき
     * @throws HttpClientException サーバーとの通信に失敗したとき
     */
    private UpdateInfo retrieveUpdateInfo(int version, String plan) throws IOException, HttpClientException {
        // A new client is built for each request and takes this updater's logger and error-log
        // setting.
        VersionUpdateInfo requestInfo = createRequestInfo(version, plan);

        // アップデートAPIの実行
        VersionUpdaterClient client = new VersionUpdaterClient(_url, enableErrorLog(), requestInfo);
        client.setLogger(_logger);
        return client.execute();
    }

    /**
     * サーバーに送信するアップデート要求情報を作成する。
     *
     * @param version 現在のバージョン
     * @param plan ライセンスプラン
     * @return アップデート要求情報
     * @throws IOException インストール済みAdapter情報の取得に失敗したとき
     */
    private VersionUpdateInfo createRequestInfo(int version, String plan) throws IOException {
        VersionUpdateInfo updateInfo = new VersionUpdateInfo();
        updateInfo.setVersion(String.valueOf(version));
        updateInfo.setPlan(plan);

        // インストール済みAdapter情報を追加
        for (AdapterCsvInfo adapter : AdapterCsv.getInstalledAdapters()) {
            // Each installed adapter goes into one of four lists by its type; adapters of any
            // other type are left out of the request.
            if (adapter.getType() == AdapterCsvInfo.Type.INTERNAL) {
                updateInfo.getInternalOptions().add(adapter.getName());
            } else if (adapter.getType() == AdapterCsvInfo.Type.OPTION) {
                updateInfo.getOptions().add(adapter.getName());
            } else if (adapter.getType() == AdapterCsvInfo.Type.THIRD_PARTY) {
                updateInfo.getThirdParties().add(adapter.getName());
            } else if (adapter.getType() == AdapterCsvInfo.Type.EXPERIMENTAL) {
                updateInfo.getExperimental().add(adapter.getName());
            }
        }

        return updateInfo;
    }

    /**
     * ライセンスプランを文字列表現で取得する。
     *
     * @return "enterprise" または "standard" / "coredoubleplus" / "coreplus" / "core" / 存在しない場合はnull
     */
    private String getLicensePlanString() {
        // Strips the plan- prefix for the five known plans. A null plan or any unlisted plan gives
        // null.
        String plan = LicenseUtil.getLicensePlan();
        if (plan != null) {
            if ("plan-enterprise".equals(plan)) {
                return "enterprise";
            } else if ("plan-standard".equals(plan)) {
                return "standard";
            } else if ("plan-coredoubleplus".equals(plan)) {
                return "coredoubleplus";
            } else if ("plan-coreplus".equals(plan)) {
                return "coreplus";
            } else if ("plan-core".equals(plan)) {
                return "core";
            }
        }
        return null;
    }

    /**
     * ASAR の格納先ディレクトリを取得します。
     */
    private Path getAsarStoredDirectory() {
        return Paths.get(PathManager.getSystemArchivesPath());
    }

    /**
     * ファイル名を指定ディレクトリで解決した結果が、そのディレクトリ配下に収まるか判定します。
     */
    private static boolean isInsideDirectory(Path baseDir, String fileName) {
        // Both paths are made absolute and normalized so that .. segments are resolved before the
        // prefix test. With base /a, x.asar gives /a/x.asar (inside), while ../x.asar gives
        // /x.asar (outside).
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        // A name that normalizes to the directory itself, such as . or x/.., is rejected because
        // it names no file.
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * ダウンロード済みのファイルであるか検索します。
     *
     * @param fileName wrapa の asar ファイル名
     * @return 一致した場合、<code>true</code>
     */
    private boolean isAlreadyDownloaded(String fileName) {
        String name = null;
        String version = null;
        String build = null;
        // AdapterLinkInfo.getFileName() は name-version.build.asar
        String[] parts = fileName.split("-");
        if (parts.length == 2) {
            name = parts[0];
            parts = parts[1].split("\\.");
            if (parts.length == 3) {
                version = parts[0];
                build = parts[1];
            }
        }

        // A name with more hyphens or dots counts as not downloaded, so it is fetched again.
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(version) || StringUtil.isEmpty(build)) {
            return false;
        }

        // Looks for the expanded entry at archives/version/build/name, for example
        // archives/12/3/foo, rather than for the asar file.
        return Files.exists(Paths.get(getAsarStoredDirectory().toString(), version, build, name));
    }
}
