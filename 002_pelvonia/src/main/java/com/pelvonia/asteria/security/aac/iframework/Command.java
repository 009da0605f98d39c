/*
 * Runs administrative commands against an AService from the command line. Leading -username:,
 * -password: and -group: options set the credentials of a managing user. The arguments that follow
 * are read as a chain of commands, each taking a fixed number of operands. The managing user is
 * resolved once, on the first command that needs it, and is reused by the later commands.
 * Processing stops at the first error with exit code 1; effects of earlier commands are not undone
 * here.
 */
package com.pelvonia.asteria.security.aac.iframework;

import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.Script;
import com.pelvonia.asteria.security.aac.User;

import java.lang.reflect.Constructor;

/**
 * AACServiceを制御するプログラムです。
 */
public class Command {
    /**
     * Created at the start of run and shared by every command in the same invocation.
     */
    private AService _service = null;

    /**
     * Cached by setupMaster, so the credentials are checked at most once per run.
     */
    private User     _master = null;
    private String   _master_username = null;
    private String   _master_password = null;
    private String   _master_group = null;

    /**
     * Needs the -password: option. Without it, toCharArray throws, and run catches the exception
     * and returns 1. When -group: was given, the lookup is scoped to that group; otherwise the
     * overload without a group is used.
     */
    private void setupMaster() throws Exception {
        if (_master == null) {
            Password p = new Password(_master_password.toCharArray());
            if (_master_group != null) {
                _master = _service.getUser(_master_group,_master_username,p);
            }
            else {
                _master = _service.getUser(_master_username,p);
            }
        }
    }

    /**
     * 実行時呼び出しが行われます。<br>
     * 実行個所に従った処理を行います。<br>
     * @param  args コマンドライン
     * @return 実行結果
     */
    private int run(String[] args) {
        // With no arguments at all, only the usage text is printed.
        if (args.length < 1) {
            usage();
            return 1;
        }

        try {
            _service = new AService();
            // base is the index of the next unread argument and only moves forward through the
            // array.
            int base = 0;
            // Options are accepted in any order until the first argument that is not an option. A
            // repeated option overwrites the earlier value. The prefix lengths set the substring
            // offsets: "-username:" and "-password:" are 10 characters and "-group:" is 7, so
            // "-group:/sales" yields "/sales". This loop does not check bounds, so an argument
            // list made only of options ends in an exception that the catch below turns into exit
            // code 1.
            while (true) {
                if (args[base].startsWith("-username:")) {
                    _master_username = Script.getShellString(args[base].substring(10));
                    base++;
                }
                else if (args[base].startsWith("-password:")) {
                    _master_password = Script.getShellString(args[base].substring(10));
                    base++;
                }
                else if (args[base].startsWith("-group:")) {
                    _master_group = Script.getShellString(args[base].substring(7));
                    base++;
                }
                else {
                    break;
                }
            }

            // Each pass reads one command name and then its operands. The loop ends only when base
            // lands exactly on args.length.
            while (args.length!=base){
                String command = Script.getShellString(args[base++]);

                if (command.equals("changeRootPassword")) {
                    // base already points past the command name, so each check compares against
                    // base plus the operand count. For example, [createUser, g, u] gives base 1,
                    // and 3 < 1 + 3 reports the missing password.
                    if (args.length < base+1) {
                        System.out.println("Error: changeRootPassword: need password");
                        return 1;
                    }
                    // This is the only command that never calls setupMaster. It authenticates
                    // through AService with the default root password instead.
                    if (_service.changeRootPassword(
                            Script.getShellString(args[base++]).toCharArray()
                        ) == false
                    ) {
                        System.out.println("Error: Can not change root password");
                        return 1;
                    }
                }
                else
                if (command.equals("createGroup")) {
                    if (args.length < base+2) {
                        System.out.println("Error: createGroup: need groupname/password");
                        return 1;
                    }

                    // The managing user is resolved lazily, just before the first operation that
                    // needs it.
                    setupMaster();
                    _service.createGroup(
                        _master,
                        Script.getShellString(args[base++]),
                        new Password(Script.getShellString(args[base++]).toCharArray())
                    );
                } else
                if (command.equals("createUser")) {
                    if (args.length < base+3) {
                        System.out.println("Error: createUser: need groupname/username/password");
                        return 1;
                    }

                    setupMaster();
                    _service.createUser(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        new Password(Script.getShellString(args[base++]).toCharArray())
                    );
                } else
                if (command.equals("addRole")) {
                    if (args.length < base+3) {
                        System.out.println("Error: addRole: need groupname/username/role");
                        return 1;
                    }

                    setupMaster();
                    _service.addRole(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++])
                    );
                } else
                if (command.equals("addGroupRole")) {
                    if (args.length < base+2) {
                        System.out.println("Error: addGroupRole: need groupname/role");
                        return 1;
                    }

                    setupMaster();
                    _service.addGroupRole(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++])
                    );
                } else
                if (command.equals("setHomeDirectory")) {
                    if (args.length < base+3) {
                        System.out.println("Error: setHomeDirectory: need groupname/username/homedir");
                        return 1;
                    }

                    setupMaster();
                    _service.setHomeDirectory(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++])
                    );
                } else
                if (command.equals("setAttribute")) {
                    if (args.length < base+5) {
                        System.out.println("Error: setAttribute: need groupname/username/name/class/value");
                        return 1;
                    }

                    setupMaster();
                    Object obj;

                    // The object is built before any operand is consumed. It reads the class name
                    // at base+3 and the value at base+4, and calls that class's public constructor
                    // taking one String. For example, java.lang.Integer with "5" gives Integer 5.
                    // A missing class or constructor throws and ends the run with code 1.
                    Class cl = Class.forName(Script.getShellString(args[base+3]));
                    Class[]  params = {String.class};
                    Object[] args2 = {Script.getShellString(args[base+4])};

                    Constructor constructor = cl.getConstructor(params);
                    obj = constructor.newInstance(args2);

                    // The three increments inside the call consume the group, user and attribute
                    // name, in that order, because Java evaluates arguments left to right.
                    _service.setAttribute(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        obj
                    );
                    // Skips the class name and value that were already read, so five operands are
                    // consumed in total.
                    base++;   // skip 3
                    base++;
                } else
                if (command.equals("setGroupAttribute")) {
                    if (args.length < base+4) {
                        System.out.println("Error: setGroupAttribute: need groupname/name/class/value");
                        return 1;
                    }

                    setupMaster();
                    Object obj;

                    // Uses the same reflection scheme, with the class name at base+2 and the value
                    // at base+3, because there is no user operand.
                    Class cl = Class.forName(Script.getShellString(args[base+2]));
                    Class[]  params = {String.class};
                    Object[] args2 = {Script.getShellString(args[base+3])};

                    Constructor constructor = cl.getConstructor(params);
                    obj = constructor.newInstance(args2);

                    // Consumes the group and attribute name here. The two increments after the
                    // call skip the class name and value, so four operands are consumed in total.
                    _service.setGroupAttribute(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++]),
                        obj
                    );
                    base++;   // skip 2
                    base++;
                } else
                if (command.equals("removeUser")) {
                    if (args.length < base+2) {
                        System.out.println("Error: removeUser: need groupname/username");
                        return 1;
                    }

                    setupMaster();
                    _service.removeUser(
                        _master,
                        Script.getShellString(args[base++]),
                        Script.getShellString(args[base++])
                    );
                } else
                if (command.equals("removeGroup")) {
                    if (args.length < base+1) {
                        System.out.println("Error: removeGroup: need groupname");
                        return 1;
                    }

                    setupMaster();
                    _service.removeGroup(
                        _master,
                        Script.getShellString(args[base++])
                    );
                }

                else
                if (command.equals("getUserList")) {
                    if (args.length < base+1) {
                        System.out.println("Error: getUserList: need groupname");
                        return 1;
                    }

                    setupMaster();
                    // The group operand selects whose users are listed. The names are printed one
                    // per line under a header.
                    String[] userlist = _service.getUserList(
                        _master,
                        Script.getShellString(args[base++])
                    );
                    System.out.println("- userlist -");
                    for (int i = 0; i < userlist.length; i++) {
                        System.out.println(userlist[i]);
                    }
                } else
                if (command.equals("getGroupList")) {
                    if (args.length < base+1) {
                        System.out.println("Error: getGroupList: need groupname");
                        return 1;
                    }

                    setupMaster();
                    // Prints the returned group names one per line under a header, in the same way
                    // as getUserList.
                    String[] grouplist = _service.getGroupList(
                        _master,
                        Script.getShellString(args[base++])
                    );
                    System.out.println("- grouplist -");
                    for (int i = 0; i < grouplist.length; i++) {
                        System.out.println(grouplist[i]);
                    }
                }
                else {
                    // An unrecognised name stops the run. Commands already executed in this run
                    // keep their effects.
                    System.out.println("Error: Unknown command: "+command);
                    return 1;
                }
            }
        }
        catch (Exception e) {

            // Any exception from the service, setupMaster or reflection is printed with its stack
            // trace and turned into exit code 1.
            e.printStackTrace();
            return 1;
        }
        // Reached only when every command in the chain has completed.
        return 0;
    }

    /**
     * プログラムを開始します。<br>
     * @param args コマンドラインのオプション
     */
    public static void main(String[] args) {
        Command command = new Command();

        int result = command.run(args);
        // The exit status is the value returned by run: 0 for success and 1 for any error or usage
        // problem.
        System.exit(result);
    }

    private static void usage() {
        System.out.println("usage: java com.pelvonia.asteria.security.aac.iframework.Command [-group:groupname] [-username:username] [-password:password] command [...]");
        System.out.println("- command -");
        System.out.println("  changeRootPassword password");
        System.out.println("  createUser groupname username password");
        System.out.println("  createGroup groupname password");
        System.out.println("  addRole groupname username role");
        System.out.println("  addGroupRole groupname role");
        System.out.println("  setAttribute groupname username name class value");
        System.out.println("  setGroupAttribute groupname name class value");
        System.out.println("  removeUser groupname username");
        System.out.println("  removeGroup groupname");
        System.out.println("  getUserList groupname");
        System.out.println("  getGroupList groupname");
    }
}
