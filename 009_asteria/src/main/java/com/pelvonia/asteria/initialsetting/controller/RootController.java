/*
 * Handles the initial-setup web pages, which run without a login session. path() suggests a
 * default data folder and load() returns the saved settings as JSON. configure() reads the posted
 * settings JSON and applies it in a fixed order: unpack the data folder, set up the contract,
 * license, system settings and first user through one AAC client, then remove files, change
 * java.path and mark setup as done. After a successful configure, a background thread stops the
 * setup program.
 */
package com.pelvonia.asteria.initialsetting.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvonia.asteria.framework.Control;
import com.pelvonia.asteria.initialsetting.controller.model.InitialSettingsModel;
import com.pelvonia.asteria.initialsetting.controller.service.ContractService;
import com.pelvonia.asteria.initialsetting.controller.service.LicenseService;
import com.pelvonia.asteria.initialsetting.controller.service.NewUserService;
import com.pelvonia.asteria.initialsetting.controller.service.SystemService;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseKey;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.util.BootstrapProperties;
import com.pelvonia.asteria.mc2.util.JavaPathChanger;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

public class RootController extends ControllerBase {

    /**
     * Name of the request parameter that path() reads.
     */
    private static final String JSON_KEY_LICENSE = "license";

    /**
     * Passed to Control when the stop command is posted, so it picks which process gets the stop.
     */
    private static final String INITIAL_SETTING_IFX_FILE_NAME = "initialsetting.ifx";

    public void index() {
        setNeedsEnvelope(false);
    }

    @Override
    public boolean isLogin() {
        return true;
    }

    @Override
    public boolean isRequireAuthentication() {
        // No user exists before the initial settings, so the pages render without a session.
        return false;
    }

    /**
     * Returns the inherited context map unchanged.
     */
    public Map<String, Object> getRootContext() {
        return getContext();
    }

    /**
     * Acts only on GET; any other method returns with nothing rendered. A missing license
     * parameter becomes "". A LicenseException gives an "Invalid license" error JSON instead of a
     * path.
     */
    public void path() {
        if ("GET".equalsIgnoreCase(getRequest().getMethod())) {
            String license = getRequest().getParameter(JSON_KEY_LICENSE) == null ? "" : getRequest().getParameter(JSON_KEY_LICENSE);
            String folder = "";
            try {
                folder = getDefaultHomeDir(license);
            } catch (LicenseException e) {
                renderJsonError("Invalid license");
                return;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("path", folder);
            renderJsonSuccess(obj);
        }
    }

    public void system() {
        renderJsonSuccess();
    }

    public void contract() {
        renderJsonSuccess();
    }

    /**
     * Answers "{}" unless the bootstrap properties name a data folder that exists on disk. Any
     * exception, such as a failed model build, is printed and also leads to "{}", so the caller
     * can't tell a failure from a first run.
     */
    public void load() {
        if ("GET".equalsIgnoreCase(getRequest().getMethod())) {
            String json = "{}";
            try {
                BootstrapProperties bootstrapProperties = new BootstrapProperties(ControllerUtil.getBootDir());
                String dataPath = bootstrapProperties.getDataDir();
                // Path and resource managers are set up before the model is built from the
                // bootstrap properties.
                if (dataPath != null && dataPath.length() > 0 && new File(dataPath).exists()) {
                    ControllerUtil.initPathManagerAndResourceManager(dataPath);
                    InitialSettingsModel model = new InitialSettingsModel(bootstrapProperties);
                    json = new Gson().toJson(model);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            renderJson(json);
        }
    }

    /**
     * POST only. The steps run in the numbered order. Any exception skips the remaining steps and
     * returns its message as an error JSON.
     */
    public void configure() {
        if ("POST".equalsIgnoreCase(getRequest().getMethod())) {
            try {
                Gson gson= new Gson();
                //Jsonから各モデルへMapping
                InitialSettingsModel model = gson.fromJson(getRequest().getReader(), InitialSettingsModel.class);

                //1.データフォルダの展開
                String dataFolderPath = model.getSystemModel().getDataDir();
                // Throws IllegalArgumentException for a non-empty existing folder, so nothing else
                // is configured in that case.
                extractHomeFolder(dataFolderPath);

                //パスと資源マネージャーの初期化
                ControllerUtil.initPathManagerAndResourceManager(dataFolderPath);

                InternalAACClient aacClient = ContractUtil.getInternalAACCLient();

                // The finally block ends the AAC client even when a service throws, and the
                // exception still reaches the outer catch.
                try {
                    //2.ユーザーより取得した契約情報の設定
                    new ContractService(model.getContactModel()).process(aacClient);
    
                    //3.ライセンス情報の設定
                    new LicenseService(model.getLicenseModel())
                    .process();     //ライセンス不正の場合で例外が出る
    
                    //4.管理者コントロール機能用データフォルダのパス、ポート番号などの設定
                    new SystemService(model.getSystemModel()).process(aacClient);
    
                    //5.新規ユーザーの作成
                    new NewUserService(model.getNewUserModel()).process(aacClient);
                } finally {
                    aacClient.terminate();
                }

                //6. software ctrlのファイル削除
                removeFilesByLicense(model.getLicenseModel().getLicenseKey());

                //7.java.pathファイルの変更
                JavaPathChanger javaChanger = new JavaPathChanger();
                javaChanger.initialize();
                javaChanger.process();

                //8.プロパティ設定
                BootstrapProperties props = new BootstrapProperties();
                props.setExecuteInitialSettings("no");
                // Reached only when every earlier step has succeeded, so a failure above leaves
                // this property unchanged.
                props.store();

            }catch(Exception e) {
                // On failure terminate() is never called, so the setup program keeps running.
                e.printStackTrace();
                renderJsonError(e.getMessage());
                return;
            }

            //initialsetting プログラムを終了させる
            terminate();
            renderJsonSuccess();
        }
    }

    /**
     * On Windows the result is "C:/" plus the product's default folder name, otherwise the Linux
     * home directory plus that name.
     */
    private String getDefaultHomeDir(String license) throws LicenseException {
        String folderName = ProductInfo.getDefaultDataFolderName();
        String parentDir = (ControllerUtil.getOs() == ControllerUtil.OS_TYPE.WINDOWS) ? "C:/" : getLinuxDefaultHomeName();

        return parentDir + folderName;
    }

    /**
     * Falls back to "/home/" when HOME is unset or empty and always adds a trailing slash, e.g.
     * HOME "/root" gives "/root/".
     */
    private String getLinuxDefaultHomeName() {
        String home = System.getenv("HOME");
        if (StringUtil.isEmpty(home)) {
            home = "/home/";
        }
        if (!home.endsWith("/")) {
            home += "/";
        }
        return home;
    }

    /**
     * The target may be missing or an empty folder, but not a non-empty one. Only the archive for
     * the running version and build is unpacked, e.g. version "5" and build "1" read
     * <archive>/5/1/home/home-5.1.zip.
     */
    private void extractHomeFolder(String dataFolderPath) throws FileNotFoundException, IOException {

        //部分的解凍
        File dataFolder = new File(dataFolderPath);
        if(dataFolder.exists()) {
            File[] files = dataFolder.listFiles();
            // A null listing, for a path that is not a folder or can't be read, is also rejected.
            if(files == null || files.length > 0) {
                //フォルダがすでにある、かつ、中身が空ではない は許容しない
                throw new IllegalArgumentException("Specified data folder already exists: " + dataFolderPath);
            }
        }

        //フォルダの作成は共通部分を利用
        String version = ProductInfo.getVersion(1);
        String build = ProductInfo.getVersion(2);

        String dataZipPath = Paths.get(ControllerUtil.getArchiveDirFile().getCanonicalPath(),
                version,
                build,
                "home",
                "home-" + version + "." + build + ".zip").toString();

        Zip.decompressPartial(dataZipPath, "", dataFolderPath);
    }

    /**
     * For product types "awc", "awp" and "awd" it deletes flow-ctrl and flow-ctrl.bat from the
     * server bin folder. Each delete fails separately, and a bad key is only printed, so
     * configure() never fails here.
     */
    private void removeFilesByLicense(String licenseString) {
        try {
            LicenseKey key = new LicenseKey(licenseString);
            String type = key.getProductType();
            if (Objects.equals(type, "awc") || Objects.equals(type, "awp") || Objects.equals(type, "awd")) {
                try {
                    Files.deleteIfExists(Paths.get(ControllerUtil.getServerBinDir().getCanonicalPath(), "flow-ctrl"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    Files.deleteIfExists(Paths.get(ControllerUtil.getServerBinDir().getCanonicalPath(), "flow-ctrl.bat"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (LicenseException e) {
            e.printStackTrace();
        }
    }

    private void terminate() {
        (new TerminateThread()).start();
    }

    /**
     * Sleeps 2 s, ignoring interruption, then posts "stop" through Control; any error while
     * posting is swallowed.
     */
    class TerminateThread extends Thread {
        public void run() {
            try {
                Thread.sleep(2000);
            }
            catch (Exception ex) {
            }
            System.out.println("shutdown process");
            try {
                Control ctrl = new Control(INITIAL_SETTING_IFX_FILE_NAME);
                ctrl.postCommand("stop");
            }
            catch (Exception ex) {
            }
        }
    }

}
