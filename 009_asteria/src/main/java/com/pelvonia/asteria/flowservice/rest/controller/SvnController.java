/*
 * Handles the version-control REST calls registered under the controller name "svn": list, log,
 * update, replaceList and replace. Each handler reads request parameters from the ContentsContext
 * and builds a command object. It then gets a fresh VersionControlManager from
 * getVersionControlManager, which in this code always builds a GitManager from the current user's
 * attributes. The handler runs the command, turns the CommandResult into ResponseMap/ResponseArray
 * contents, and releases the manager in a finally block. log and update share parseRevision to
 * read revision values, while replaceList and replace share getDiffList, which compares a given
 * revision with the head.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.vc.FlowServiceVcProjectUpdater;
import com.pelvonia.asteria.flowengine2.vc.PasswordUtil;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.FailureResponse;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.git.GitManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Every handler follows the same pattern: obtain a manager, issue one command, set the response
 * contents, and call release in finally. Any VersionControlException becomes a SERVER_ERROR
 * RestException that carries the exception's message.
 */
public class SvnController extends FlowServiceControllerBase {
  /**
   * コントローラ名
   */
  private static final String CONTROLLER_NAME = "svn";

  /**
   * 日付の文字列表現のフォーマット
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * 日時の文字列表現のフォーマット
   */
  private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * リバート時のコミットメッセージ
   */
  private static final String REPLACE_COMMIT_MSG = "Replace with revision %s";

  static {
    // These registrations run in the static initializer, so the five handler names are recorded
    // under "svn" when the class is loaded.
    addSupportedMethod(CONTROLLER_NAME, "list", 1);
    addSupportedMethod(CONTROLLER_NAME, "log", 1);
    addSupportedMethod(CONTROLLER_NAME, "update", 2);
    addSupportedMethod(CONTROLLER_NAME, "replaceList", 1);
    addSupportedMethod(CONTROLLER_NAME, "replace", 2);
  }

  // @start list
  public void list() throws RestException {
    ContentsContext context = getContext();
    String paramPath = context.getParameter("path");

    VersionControlManager vcm = getVersionControlManager();
    try {
      FileList list = new FileList();
      // When path is empty, no file path is set and the FileList runs with its own default target.
      if (!StringUtil.isEmpty(paramPath)) {
        list.setFilePath(paramPath);
      }
      list.setKind(7);
      // Remote checking is turned on here, and filterChangeList keeps any entry that carries a
      // "remoteStatus" property even when its local status is unchanged.
      list.setCheckRemote(true);
      CommandResult r = list.issueCommand(vcm);
      context.setContents(new SuccessResponse(createListResult(r)));
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
    } finally {
      // The manager is released whether the command succeeds or throws, because a new one is built
      // for every request.
      vcm.release();
    }
    // @end list
  }

  // @start log
  public void log() throws RestException {
    ContentsContext context = getContext();

    String paramPath = context.getParameter("path");
    String paramRevision = context.getParameter("revision");
    String paramChange = context.getParameter("change");
    String paramStopOnCopy = context.getParameter("stopOnCopy", "false");
    // The defaults apply only when a parameter is absent. A non-numeric limit makes
    // Integer.parseInt throw NumberFormatException before any manager is obtained.
    String paramLimit = context.getParameter("limit", "100");

    Log command = new Log();

    if (!StringUtil.isEmpty(paramPath)) {
      command.add(paramPath);
    }
    // revision takes precedence over change. With change, start and end are pinned to the same
    // value, so change=1234 asks for the log from 1234 to 1234, and a date gives the same
    // single-day range.
    if (!StringUtil.isEmpty(paramRevision)) {
      Revision revision = parseRevision(paramRevision);
      if (revision.isDate()) {
        command.setStartDate(revision.date);
      } else {
        command.setStartRevision(revision.revision);
      }
    } else if (!StringUtil.isEmpty(paramChange)) {
      Revision revision = parseRevision(paramChange);
      if (revision.isDate()) {
        command.setStartDate(revision.date);
        command.setEndDate(revision.date);
      } else {
        command.setStartRevision(revision.revision);
        command.setEndRevision(revision.revision);
      }
    }
    // Boolean.valueOf yields true only for "true" in any letter case, so any other value turns
    // stop-on-copy off.
    command.setStopOnCopy(Boolean.valueOf(paramStopOnCopy));
    command.setLimit(Integer.parseInt(paramLimit));

    VersionControlManager vcm = getVersionControlManager();
    try {
      CommandResult r = vcm.log(command);
      context.setContents(new SuccessResponse(createLogResult(r)));
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
    } finally {
      vcm.release();
    }
    // @end log
  }

  // @start update
  public void update() throws RestException {
    ContentsContext context = getContext();

    String paramPath = context.getParameter("path");
    String paramRevision = context.getParameter("revision");
    String paramRecursive = context.getParameter("recursive", "true");
    String paramForce = context.getParameter("force", "false");

    Update command = new Update();
    if (!StringUtil.isEmpty(paramPath)) {
      command.add(paramPath);
    }
    // A keyword, number or hash goes to setRevision and a yyyy-MM-dd string goes to setDate.
    // Without a revision, the Update keeps its own default target.
    if (!StringUtil.isEmpty(paramRevision)) {
      Revision revision = parseRevision(paramRevision);
      if (revision.isDate()) {
        command.setDate(revision.date);
      } else {
        command.setRevision(revision.revision);
      }
    }
    // The update is recursive unless recursive is sent with a value other than "true", and it is
    // forced only when force is "true".
    command.setRecurse(Boolean.valueOf(paramRecursive));
    command.setForce(Boolean.valueOf(paramForce));

    VersionControlManager vcm = getVersionControlManager();
    try {
      CommandResult r = vcm.update(command);
      context.setContents(new SuccessResponse(createUpdateResult(r)));
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
    } finally {
      vcm.release();
    }
    // @end update
  }

  // @start replaceList
  public void replaceList() throws RestException {
    ContentsContext context = getContext();
    // This handler reads the revision from the parameter named "paramRevision", while replace
    // reads "repRevision". The value goes to getDiffList unparsed.
    String paramRevision = context.getParameter("paramRevision");

    VersionControlManager vcm = getVersionControlManager();
    try {
      List<FileInfo> fileInfoList = getDiffList(vcm, paramRevision);
      context.setContents(new SuccessResponse(createReplaceListResult(fileInfoList)));
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
    } finally {
      vcm.release();
    }
    // @end replaceList
  }

  // @start replace
  public void replace() throws RestException {
    ContentsContext context = getContext();

    // The parameter names are taken up front because, in multi-file mode, the names themselves are
    // the file paths.
    Enumeration<String> paramNames = context.getParameterNames();
    String paramRevision = context.getParameter("repRevision");
    String singleFilePath = context.getParameter("path");
    String singleFileOldPath = context.getParameter("oldpath");
    boolean doCommit = context.getBooleanParameter("doCommit");

    List<String> files = new ArrayList<>();
    if (StringUtil.isEmpty(singleFilePath)) {
      // 複数ファイルを対象にする場合は、「repRevision」以外のパラメータ名をリバート対象のファイルとする
      while (paramNames.hasMoreElements()) {
        String paramName = paramNames.nextElement();
        // Only "repRevision" is excluded. Every other parameter name, including doCommit when it
        // is sent, is added to the target list.
        if (!paramName.equals("repRevision")) {
          files.add(paramName);
        }
      }
    } else {
      // 1ファイルを対象にする場合は、リバート対象はパラメータ「path」、「oldpath」で指定されるファイルのみ
      files.add(singleFilePath);
      // For a rename, path=b/x with oldpath=a/x puts both paths in the list. When oldpath is empty
      // or equal to path, it is skipped so the same path is not added twice.
      if (!StringUtil.isEmpty(singleFileOldPath) && !singleFilePath.equals(singleFileOldPath)) {
        files.add(singleFileOldPath);
      }
    }

    VersionControlManager vcm = getVersionControlManager();
    try {
      List<FileInfo> fileInfoList = getDiffList(vcm, paramRevision);
      // When nothing differs from the revision, no command is issued and this handler sets no
      // contents.
      if (!fileInfoList.isEmpty()) {
        Replace command = new Replace();
        command.setRevision(paramRevision);
        Commit commitCommand = new Commit();
        for (FileInfo fileInfo : fileInfoList) {
          String path = fileInfo.getRelativePath();
          // An entry is selected by exact membership in files or by prefix of path or oldpath. So
          // path "flows/a" selects "flows/a/b.xfp", and also "flows/ab", because the prefix test
          // does not check for a separator.
          if (files.contains(path)
              || (!StringUtil.isEmpty(singleFilePath) && path.startsWith(singleFilePath))
              || (!StringUtil.isEmpty(singleFileOldPath) && path.startsWith(singleFileOldPath))) {
            // A file added since the revision is deleted and any other change is restored to the
            // revision. Every selected path is also queued for the commit.
            if (VersionStatus.ADDED.equals(fileInfo.getVersionStatus())) {
              command.addDeleteFilePath(path);
            } else {
              command.addUpdateFilePath(path);
            }
            commitCommand.add(path);
          }
        }

        // リバートが必要な場合のみ実行する
        if ((command.getDeleteFileCount() > 0) || (command.getUpdateFileCount() > 0)) {
          CommandResult r = vcm.replace(command);
          List<FileInfo> list = (List<FileInfo>) r.getList();

          List<String> failureFiles = new ArrayList<>();
          for (FileInfo fileInfo : list) {
            // Any result entry carrying a "message" property counts as a failed file.
            String msg = fileInfo.getProperty("message");
            if (msg != null) {
              failureFiles.add(fileInfo.getRelativePath());
            }
          }

          // コミット
          if (doCommit) {
            commitCommand.setMessage(String.format(REPLACE_COMMIT_MSG, paramRevision));
            vcm.commit(commitCommand);
          }
          // Partial failure is reported as ERROR_BAD_REQUEST with the failed paths joined by
          // commas, after any commit has already run.
          if (failureFiles.isEmpty()) {
            context.setContents(new SuccessResponse(new ResponseMap()));
          } else {
            String msg = "Replace failed for files " + String.join(",", failureFiles);
            context.setContents(new FailureResponse(Const.ErrorType.ERROR_BAD_REQUEST.code(), msg));
          }
        }
      }
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
    } finally {
      vcm.release();
    }
    // @end replace
  }

  // @start getVersionControlManager
  private VersionControlManager getVersionControlManager() throws RestException {
    VersionControlManager manager;
    try {
      User user = getUser();

      // All connection settings come from attributes of the logged-in user, so each request uses
      // that user's repository, credentials and branch.
      String type = (String) user.getAttribute("asteria.vc.type");
      String url = (String) user.getAttribute("asteria.vc.svn.url");
      String username = (String) user.getAttribute("asteria.vc.username");
      String password = (String) user.getAttribute("asteria.vc.password");
      String useProxy = (String) user.getAttribute("asteria.vc.svn.useProxy");

      // The stored password is decrypted before use. The token branch below replaces it with the
      // decrypted token.
      password = PasswordUtil.decrypt(password);

      File homeDir = new File(user.getCanonicalHomeDirectory());
      String authType = (String) user.getAttribute("asteria.vc.auth.type");
      GitManager.GitAuthenticator authenticator;
      // "token" pairs the username with the decrypted token. "ssh" uses the key file "_ssh/.sshid"
      // under the user's home directory, a decrypted passphrase and fingerprints. Any other value,
      // including a missing attribute, falls back to username and password.
      if ("token".equals(authType)) {
        password = (String) user.getAttribute("asteria.vc.token");
        password = PasswordUtil.decrypt(password);
        authenticator = new GitManager.GitAuthenticator(username, password);
      } else if ("ssh".equals(authType)) {
        File sshKeyFile = new File(homeDir, "_ssh/.sshid");
        String passphrase = (String) user.getAttribute("asteria.vc.sshpw");
        passphrase = PasswordUtil.decrypt(passphrase);
        String fingerprints = (String) user.getAttribute("asteria.vc.fingerprints");
        String[] fingerprintsArray;
        // Fingerprints are stored as one string separated by ";", so "a;b" gives two entries and
        // an empty attribute gives an empty array.
        if (StringUtil.isEmpty(fingerprints)) {
          fingerprintsArray = new String[0];
        } else {
          fingerprintsArray = fingerprints.split(";");
        }
        authenticator = new GitManager.GitAuthenticator(sshKeyFile, passphrase, fingerprintsArray);
      } else {
        authenticator = new GitManager.GitAuthenticator(username, password);
      }
      manager = new GitManager(url, user, (String) user.getAttribute("asteria.vc.branch"), homeDir, authenticator);
      // The proxy is looked up by repository URL and set only when useProxy is "true" in any
      // letter case.
      if (Boolean.valueOf(useProxy)) {
        ProxyXconfContents conf = ConfigurationUtils.getProxyInfo(url);
        ((GitManager)manager).setProxy(conf.getServerName(), conf.getPort(), conf.getUserName(), conf.getPassword());
      }
      // Ignore and needs-lock patterns are passed as the raw attribute strings, and any splitting
      // is left to the manager.
      manager.setIgnorePatterns((String) user.getAttribute("asteria.vc.ignoreFiles"));
      manager.setNeedsLockPatterns((String) user.getAttribute("asteria.vc.needsLockFiles"));
      ((GitManager) manager).setVcProjectUpdater(new FlowServiceVcProjectUpdater());

    } catch (IOException e) {
      // Each failure maps to a fixed message, and the underlying exception's own message is not
      // passed on.
      throw new RestException(Const.ErrorType.SERVER_ERROR, "Could not get home directory.");
    } catch (VersionControlException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, "Could not connect to svn or git server.");
    } catch (ConfigurationException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, "Failed to get proxy settings.");
    } catch (DataParseException e) {
      throw new RestException(Const.ErrorType.SERVER_ERROR, "Failed to convert port number.");
    }
    return manager;
  }
  // @end getVersionControlManager

  /**
   * リビジョンの値をパースする。
   */
  private Revision parseRevision(String s) throws RestException {
    // リビジョンキーワード
    switch (s) {
    // The keywords match case-sensitively and map to the strings "-1" to "-4". HEAD becomes "-1",
    // the same value getDiffList uses as its newest revision.
    case "HEAD":
      return new Revision("-1");
    case "BASE":
      return new Revision("-2");
    case "COMMITTED":
      return new Revision("-3");
    case "PREV":
      return new Revision("-4");
    default:
      // do nothing
    }

    // リビジョン番号（整数値）
    try {
      // Any value Long accepts is returned unchanged, including negative numbers such as "-5".
      Long.parseLong(s);
      return new Revision(s);
    } catch (NumberFormatException ignore) {
    }

    // 16進数のリビジョン
    try {
      // Any decimal string would also parse as hex, so the decimal check must stay first.
      // Letter-only strings such as "abc" are accepted here as a revision, as are hex strings of
      // any length, such as full commit hashes.
      new BigInteger(s, 16);
      return new Revision(s);
    } catch (NumberFormatException ignore) {
    }

    // 日付
    try {
      // A yyyy-MM-dd string reaches this step only because its hyphens fail both numeric checks.
      // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
      // failing.
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
      Date d = format.parse(s);
      return new Revision(d);
    } catch (ParseException ignore) {
    }

    // リビジョン番号のフォーマットが正しくない。
    throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Invalid revision parameter.");
  }

  // @start createListResult
  /**
   * list() の結果を作成する。
   */
  private ResponseMap createListResult(CommandResult result) {
    ResponseMap data = new ResponseMap();

    ResponseArray listArray = new ResponseArray();

    // When the command returns no list, filterChangeList returns null and the response has no
    // "list" key at all.
    List<FileInfo> list = filterChangeList((List<FileInfo>) result.getList());
    if (list != null) {
      for (FileInfo info : list) {
        String status = info.getVersionStatus().toString();

        ResponseMap map = new ResponseMap();
        map.putString("relativePath", info.getRelativePath());
        map.putString("status", status);
        // Properties a file lacks come back from getProperty as they are, so which keys carry real
        // values depends on what the manager filled in.
        map.putString("remoteStatus", info.getProperty("remoteStatus"));
        map.putString("lockOwner", info.getProperty("lockOwner"));
        map.putString("lockComment", info.getProperty("lockComment"));
        map.putString("author", info.getProperty("author"));
        map.putString("workingRevision", info.getProperty("workingRevision"));
        map.putString("committedRevision", info.getProperty("committedRevision"));
        map.putString("date", info.getProperty("date"));

        listArray.add(map);
      }
      data.putResponseArray("list", listArray);
    }

    return data;
  }
  // @end createListResult

  /**
   * 変更済みのファイルや、リモートとの比較情報があるファイルのみを対象にする。
   */
  private List<FileInfo> filterChangeList(List<FileInfo> changeList) {
    if (changeList == null) {
      return null;
    }

    List<FileInfo> ret = new ArrayList<>(changeList.size());
    for (int i = 0; i < changeList.size(); i++) {
      FileInfo fi = changeList.get(i);
      VersionStatus vs = fi.getVersionStatus();
      // An entry with a remote status is always kept. Otherwise, only statuses other than NORMAL,
      // READONLY, IGNORED and UNVERSIONED count as local changes.
      if (fi.getProperty("remoteStatus") != null) {
        ret.add(fi);
      } else if (!VersionStatus.NORMAL.equals(vs) && !VersionStatus.READONLY.equals(vs) && !VersionStatus.IGNORED.equals(vs) && !VersionStatus.UNVERSIONED.equals(vs)) {
        ret.add(fi);
      }
    }
    return ret;
  }

  // @start createLogResult
  /**
   * log() の結果を作成する。
   */
  private ResponseMap createLogResult(CommandResult result) {
    // The formatter is created per call and used only within this method.
    SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);

    ResponseMap data = new ResponseMap();
    ResponseArray logArray = new ResponseArray();
    int n = result.getList().size();
    for (int i = 0; i < n; i++) {
      LogEntry entry = (LogEntry) result.getList().get(i);

      ResponseMap map = new ResponseMap();
      map.putString("revision", entry.getRevision());
      map.putString("author", entry.getAuthor());
      map.putString("date", format.format(entry.getDate()));
      String msg = entry.getMessage();
      // A missing commit message is sent as an empty comment instead of null.
      if (msg == null) {
        msg = "";
      }
      map.putString("comment", msg);

      ResponseArray changesArray = new ResponseArray("change");
      for (int j = 0; j < entry.getChangedFiles().size(); j++) {
        ChangedFileInfo info = entry.getChangedFiles().get(j);

        ResponseMap changeMap = new ResponseMap();
        changeMap.putString("type", String.valueOf(info.getChangeType()));
        changeMap.putString("path", info.getPath());
        changeMap.putString("copypath", info.getCopyPath());
        // A copy revision of -1 is sent as an empty string, so clients only see a number for
        // entries that report a real copy source.
        changeMap.putString("copyrevision", info.getCopyRevision() != -1 ? String.valueOf(info.getCopyRevision()) : "");

        changesArray.add(changeMap);
      }

      map.putResponseArray("changes", changesArray);
      logArray.add(map);
    }
    data.putResponseArray("log", logArray);

    return data;
  }
  // @end createLogResult

  /**
   * update() の結果を作成する。
   */
  private ResponseMap createUpdateResult(CommandResult result) {
    ResponseMap data = new ResponseMap();
    // Only the revision reported by the update result is returned.
    data.putString("revision", result.getRevision());

    return data;
  }

  /**
   * リバート対象のファイル情報を取得する。
   */
  private List<FileInfo> getDiffList(VersionControlManager vcm, String paramRevision) throws VersionControlException, RestException {
    DiffList command = new DiffList();
    // The diff runs from the given revision, passed exactly as received, to "-1", the head. Each
    // entry's status therefore describes what changed since that revision.
    command.setOldRevision(paramRevision);
    command.setNewRevision("-1");

    CommandResult result = vcm.list(command);

    return (List<FileInfo>) result.getList();
  }

  /**
   * replaceList() の結果を作成する。
   */
  private ResponseMap createReplaceListResult(List<FileInfo> fileInfoList) {
    ResponseMap data = new ResponseMap();

    ResponseArray filesArray = new ResponseArray();

    for (FileInfo fileInfo : fileInfoList) {
      String action;
      VersionStatus vs = fileInfo.getVersionStatus();
      // The action shows what a replace would do to undo each change. An added file is deleted
      // (D), a deleted file is restored (A), and anything else is modified back (M).
      if (VersionStatus.ADDED.equals(vs)) {
        action = String.valueOf('D');
      } else if (VersionStatus.DELETED.equals(vs)) {
        action = String.valueOf('A');
      } else {
        action = String.valueOf('M');
      }

      ResponseMap map = new ResponseMap();
      map.putString("path", fileInfo.getRelativePath());
      map.putString("action", action);

      filesArray.add(map);
    }
    data.putResponseArray("files", filesArray);

    return data;
  }

  /**
   * リビジョン情報
   */
  private static class Revision {
    /**
     * リビジョン値
     */
    private String revision;

    /**
     * 日時
     */
    private Date date;

    /**
     * Exactly one of revision and date is set, depending on which constructor is used, and isDate
     * tells the callers which one applies.
     */
    public Revision(String n) {
      this.revision = n;
    }

    public Revision(Date d) {
      this.date = d;
    }

    public boolean isDate() {
      return date != null;
    }
  }
}
