/*
 * Binds the AAC service to a file-based realm under the system data directory and adds a
 * root-password change. main runs that change from the command line and reports the result through
 * the process exit code.
 */
package com.pelvonia.asteria.security.aac.iframework;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.AACConstants;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.FileRealm;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.RealmException;
import com.pelvonia.asteria.security.aac.User;

public class AService extends AACService {

    /**
     * AServiceクラスのコンストラクタ<br>
     * @exception RealmException
     */
    public AService() throws RealmException {
        // The realm path is the system data path, a separator and "aac". The realm also receives
        // "a", and the base service receives the home path.
        super(new FileRealm(new StringBuilder(128)
                                                   .append(PathManager.getSystemDataPath())
                                                   .append(PathManager.separator)
                                                   .append("aac")
                                                   .toString()
                                               ,"a"
        ),PathManager.getHomePath());

    }

    /**
     * ルートパスワードを変更します。
     * @param password ルートパスワード
     * @return 変更に成功した場合 true
     */
    public boolean changeRootPassword(char[] password) {
        try {
            Password p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            // Looks up the root user "asu" in group "/" using the default manager password. The
            // change therefore depends on that lookup succeeding with the default password.
            User master = getUser("/","asu",p);

            p = new Password(password);
            changePassword(master,"/","asu",p);
        }
        catch (Exception e) {
            // Any exception, whether from the lookup or from the change itself, is reported only
            // as false.
            return false;
        }
        return true;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println(
                "usage: java com.pelvonia.asteria.security.aac.iframework.AService password"
            );
            System.exit(1);
        }
        boolean result = false;

        try {
            AService service = new AService();
            result = service.changeRootPassword(args[0].toCharArray());
            // Exit code 0 means the change succeeded; 1 means it failed or the arguments were
            // missing.
            System.exit((result == true) ? 0 : 1);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
