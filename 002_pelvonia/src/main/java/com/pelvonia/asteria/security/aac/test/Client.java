/*
 * Runs a fixed, ordered scenario against AACRestClient. It builds a tree of groups and users,
 * tries user, group, role, home directory and attribute operations with both permitted and
 * forbidden callers, and then removes what it created. The constructor logs in as the root group's
 * asu, whose User object is the caller for most privileged steps. Each group's own asu is fetched
 * right after that group is created and then acts as that group's manager. test() is one long
 * sequence in which later cases depend on the users, names, passwords and roles left by earlier
 * ones, so cases cannot be reordered or dropped on their own. Each case prints its name through
 * dispTest and then OK or *NG* through dispResult; a case that expects a refusal passes when the
 * call throws.
 */
package com.pelvonia.asteria.security.aac.test;

import com.pelvonia.asteria.security.aac.AACConstants;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

import java.util.Date;

/**
 * Both fields are set once in the constructor and read by every case in test(); no case reassigns
 * them.
 */
public class Client
{
    /**
     * An exception from the constructor, such as a failed asu login, lands in the catch below and
     * test() never starts. Exceptions inside individual cases are caught by each case's own try
     * block. So only an exception thrown outside those blocks ends the run early and prints its
     * stack trace here.
     */
    public static void main(String[] args)
    {
        try {
            // 試験工程の開始
            Client instance = new Client();
            instance.test();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////// メンバ変数・定数（主にテストデータ） //////
    // 利用者のパスワード
    private static final char[] _validPassword = {
        'p', 'a', 's', 's', 'w', 'o', 'r', 'd'};
    /**
     * Three distinct valid passwords let the changePassword cases show that a login works with the
     * newest one. password2 is set by changePassword1 and changePassword2, and password3 by
     * changePassword3. password3 then remains username1's password in group1, and
     * removeRoleAll(NG)1 and addRole(NG)5 need it to log in as that user.
     */
    private static final char[] _validPassword2 = {
        'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '2'};
    private static final char[] _validPassword3 = {
        'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '3'};
    /**
     * Differs from _validPassword only in the letter case of its third character, so getUser(NG)
     * expects a login to fail when only the case of one letter is wrong.
     */
    private static final char[] _invalidPassword = {
        'p', 'a', 'S', 's', 'w', 'o', 'r', 'd'};    

    // テストで生成する利用者
    private static final String _username1 = "username1";
    /**
     * The same names are reused in several groups, and the cases expect a name to be unique only
     * within one group: username1 is created at the root, in group1 and in group11, and each
     * creation is expected to succeed. _username5 is never created and serves as the absent name
     * in existUser(NG)2.
     */
    private static final String _username2 = "username2";
    private static final String _username3 = "username3";
    private static final String _username5 = "username5";
    private static final String _username10 = "username10";
    private static final String _username11 = "username11";

    // テストで生成するグループ
    private static final String _group1 = "/group1";
    /**
     * Paths are absolute and slash separated, and each child path extends its parent's.
     * createGroup(NG)2 expects creation to fail when intermediate groups are missing, so groups
     * are created parent first in declaration order, and the removeGroup cases at the end run in
     * the reverse order.
     */
    private static final String _group2 = "/group2";
    private static final String _group3 = "/group3";
    private static final String _group11 = "/group1/group11";
    private static final String _group12 = "/group1/group12";
    private static final String _group13 = "/group1/group13";
    private static final String _group111 = "/group1/group11/group111";
    private static final String _group112 = "/group1/group11/group112";
    private static final String _group113 = "/group1/group11/group113";

    // 利用者管理テスト用クライアント
    private AACRestClient _service;
    
    // マネージャ ユーザ (asu)
    private User _master;
    
    /**
     * Builds the REST client with its no-argument constructor and logs in as the root group's asu
     * with the default manager password. The resulting User is the identity passed as the first
     * argument of most privileged calls, so if this login throws, no test case runs at all.
     */
    Client()
        throws Exception
    {
        _service = new AACRestClient();
        
        // マネージャ ユーザ (asu) を獲得する
        Password password = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
        _master = _service.getUser("/", "asu", password);
    }

    /**
     * Each case sets b to true, makes its calls inside a try block, and clears b in the catch, so
     * b records only whether an exception occurred. dispResult then receives b for cases that must
     * succeed and !b for cases that must be refused. Because && short-circuits, result checks such
     * as u.getName() or l.length are evaluated only when b is true. A failed call therefore never
     * has its stale or null variable dereferenced. All cases share the locals below, so a value
     * read by a case comes from whichever earlier case last assigned it.
     */
    void test()
        throws Exception
    {
        //////// 試験用変数 ////////
        // 汎用利用者変数
        User u = null;
        // One handle per group-level asu, each filled by the matching createGroup case and used
        // afterwards as that group's manager. The handles are assigned only when the whole
        // createGroup case succeeds; otherwise they stay null for every later case that uses them.
        User asu1 = null;
        User asu2 = null;
        User asu3 = null;
        User asu11 = null;
        User asu12 = null;
        User asu13 = null;
        User asu111 = null;
        User asu112 = null;
        User asu113 = null;

        // 特殊用変数
        User u102 = null;
        // Filled just before the hasRole cases. The two digits after u name the username suffix
        // (10 or 11) and then the group (2 or 3): for example, u112 is username11 in group2.
        User u103 = null;
        User u112 = null;
        User u113 = null;

        // 汎用グループ変数
        Group g = null;

        // 汎用パスワード変数
        Password p = null;

        // 汎用ブール値変数
        boolean b = false;

        // 汎用
        boolean result = false;
        // Holds whichever list call ran last; the cases check only its length, never its contents.
        String[] l = null;

        // 汎用値
        String attrstring = "abcdef";
        // These four values of different types are written both as user attributes and as group
        // attributes and later read back. The read-back checks require the same runtime type and
        // an equal value, so Integer, Double and Date must survive the round trip as those types.
        // attrdate holds the time of the run, so it also has to come back with the same
        // millisecond value.
        Integer attrint = 123;
        Double attrdouble = 1e-5;
        Date attrdate = new Date();

        // デフォルトのパスワード
        Password pdef = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);

        ////// createUser //////
        // createUser1 (正常系：マネージャ以上によるルートグループ直下への利用者追加)
        dispTest("createUser1");
        // The root is expected to list two users afterwards: its asu and the new username1.
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, "/", _username1, p);
            l = _service.getUserList(_master, "/");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1) && l.length == 2);

        // createUser(NG)1 (異常系：空白を含む名称)
        dispTest("createUser(NG)1");
        // The name-rule cases expect a space or a leading digit to be refused, and a leading
        // underscore or dot-separated parts to be accepted. The two accepted users stay at the
        // root until removeUser3 and removeUser2 near the end delete them. Those deletions are
        // what let the final root count come back to one.
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, "/", "first last", p); // 空白は反則
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // createUser(NG)2 (異常系：数字ではじまる名称)
        dispTest("createUser(NG)2");
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, "/", "0abc", p);   // 数字ではじまる名称は反則
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // createUser2 (正常系：_ではじまる名称)
        dispTest("createUser2");
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, "/", "_abc", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // createUser3 (正常系：.区切り名称)
        dispTest("createUser3");
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, "/", "abc.def.hij", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        ////// getUser //////
        // getUser (正常系)
        dispTest("getUser");
        b = true;
        p = new Password(_validPassword);
        try {
            // The user just created logs in directly with group path, name and password, without
            // any manager User as caller.
            u = _service.getUser("/", _username1, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1));

        // getUser(NG)1 (異常系：パスワード間違い)
        dispTest("getUser(NG)");
        b = true;
        // If this login throws as expected, u is not reassigned and still holds the username1 user
        // returned by the previous case.
        p = new Password(_invalidPassword);
        try {
            u = _service.getUser("/", _username1, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// createUser //////
        // createUser(NG) (異常系：マネージャではない利用者による作成)
        dispTest("createUser(NG)");
        b = true;
        try {
            // Here u is the non-manager username1 from the getUser case. p still holds the
            // wrong-case password, and it is only the would-be password of member2. The case
            // expects a user without manager rights to be refused when creating another user.
            u = _service.createUser(u, "/", "member2", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// createGroup //////
        // createGroup1 (正常系：マネージャ以上によるルートグループ直下へのグループ追加)
        dispTest("createGroup1");
        b = true;
        try {
            // createGroup receives pdef, and the case then logs in as asu of the new group with
            // that same default password. The case passes only if the new group lists exactly one
            // user, its own asu, and that asu can log in with the password. The asu1 handle
            // obtained here is the group1 manager for the rest of the run.
            g = _service.createGroup(_master, _group1, pdef);
            l = _service.getUserList(_master, _group1);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu1 = _service.getUser(_group1, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group1) && 
            l.length == 1 && asu1.getName().equals("asu"));

        // createGroup2 (正常系)
        dispTest("createGroup2");
        b = true;
        try {
            g = _service.createGroup(_master, _group2, pdef);
            l = _service.getUserList(_master, _group2);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu2 = _service.getUser(_group2, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group2) && 
            l.length == 1 && asu2.getName().equals("asu"));

        // createGroup3 (正常系：ホームディレクトリの指定)
        dispTest("createGroup3");
        b = true;
        try {
            // The only createGroup call with a home directory argument. The checks are the same as
            // for the other groups, so the directory value itself is not verified here.
            g = _service.createGroup(_master, _group3, pdef, "/home/abc");
            l = _service.getUserList(_master, _group3);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu3 = _service.getUser(_group3, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group3) && 
            l.length == 1 && asu3.getName().equals("asu"));

        // 以降のテストのためにグループを増やしておく

        // createGroup11 (正常系)
        dispTest("createGroup11");
        b = true;
        try {
            // Nested groups are created only after their parent: group11 to group13 after group1,
            // and group111 to group113 after group11. This matches the rule that createGroup(NG)2
            // expects.
            g = _service.createGroup(_master, _group11, pdef);
            l = _service.getUserList(_master, _group11);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu11 = _service.getUser(_group11, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group11) && 
            l.length == 1 && asu11.getName().equals("asu"));

        // createGroup12 (正常系)
        dispTest("createGroup12");
        b = true;
        try {
            g = _service.createGroup(_master, _group12, pdef);
            l = _service.getUserList(_master, _group12);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu12 = _service.getUser(_group12, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group12) && 
            l.length == 1 && asu12.getName().equals("asu"));

        // createGroup13 (正常系)
        dispTest("createGroup13");
        b = true;
        try {
            g = _service.createGroup(_master, _group13, pdef);
            l = _service.getUserList(_master, _group13);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu13 = _service.getUser(_group13, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group13) && 
            l.length == 1 && asu13.getName().equals("asu"));

        // createGroup111
        dispTest("createGroup111");
        b = true;
        try {
            g = _service.createGroup(_master, _group111, pdef);
            l = _service.getUserList(_master, _group111);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu111 = _service.getUser(_group111, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group111) && 
            l.length == 1 && asu111.getName().equals("asu"));

        // createGroup112
        dispTest("createGroup112");
        b = true;
        try {
            g = _service.createGroup(_master, _group112, pdef);
            l = _service.getUserList(_master, _group112);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu112 = _service.getUser(_group112, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group112) && 
            l.length == 1 && asu112.getName().equals("asu"));

        // createGroup113
        dispTest("createGroup113");
        b = true;
        try {
            g = _service.createGroup(_master, _group113, pdef);
            l = _service.getUserList(_master, _group113);
            p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            asu113 = _service.getUser(_group113, "asu", p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b && g.getCanonicalName().equals(_group113) && 
            l.length == 1 && asu113.getName().equals("asu"));

        // createGroup(NG)1 (異常系)
        dispTest("createGroup(NG)1");
        b = true;
        try {
            g = _service.createGroup(_master, "/", pdef);    // ルートグループはすでに存在するので作れない
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // createGroup(NG)2 (異常系)
        dispTest("createGroup(NG)2");
        b = true;
        try {
            g = _service.createGroup(_master, "/a/b/c/d/e/f/g", pdef);    // 中間グループがないと作れない
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// getGroupList //////
        // getGroupList1 (正常系)
        dispTest("getGroupList1");
        b = true;
        try {
            l = _service.getGroupList(_master, "/");     // group1, g2, g3の３つの親グループが存在する（depth = 1）
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3);

        // getGroupList2 (正常系)
        dispTest("getGroupList2");
        b = true;
        try {
            l = _service.getGroupList(_master, _group1); // 親のgroup1に対してdepth = 1を指定するとgroup11~13の３つが返る
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3);

        // getGroupList3 (正常系)
        dispTest("getGroupList3");
        b = true;
        try {
            l = _service.getGroupList(_master, _group11);    // 親のgroup11に対してdepth = 1を指定するとgroup111~113の３つが返る
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3);

        // getGroupList(NG)1 (異常系：親グループに所属していない利用者による同グループへのアクセス)
        dispTest("getGroupList(NG)1");
        b = true;
        try {
            l = _service.getGroupList(asu1, "/");    // asu1はroot直下に所属していないのでNG
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // getGroupList(NG)2 (異常系)
        dispTest("getGroupList(NG)2");
        b = true;
        try {
            l = _service.getGroupList(asu11, _group1);    // asu11はgroup1直下に所属していないのでNG
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // getGroupList(NG)3 (異常系)
        dispTest("getGroupList(NG)3");
        b = true;
        try {
            l = _service.getGroupList(asu111, _group11);    // asu111は親のgroup11直下に所属していないのでNG
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // getGroupList4 (正常系)
        dispTest("getGroupList4");
        // Together with the NG cases above, these expect a group's asu to list the subgroups of
        // its own group but not those of its parent. asu1 succeeds on group1 and asu11 succeeds on
        // group11. Each listing holds the three children created earlier.
        b = true;
        try {
            l = _service.getGroupList(asu1, _group1);   // group1の直下に所属するasu1はgroup1直下のグループなので取得できる
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3);

        // getGroupList5 (正常系)
        dispTest("getGroupList5");
        b = true;
        try {
            l = _service.getGroupList(asu11, _group11); // group11の直下に所属するasu11はgroup11直下のグループなので取得できる
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3);

        ////// createUser //////
        // createUser2 (正常系：ルート以外のグループへの利用者追加)
        dispTest("createUser2");
        b = true;
        p = new Password(_validPassword);
        try {
            // username1 already exists at the root, yet creating it again in group1 is expected to
            // succeed; group1 then lists asu plus username1.
            u = _service.createUser(_master, _group1, _username1, p);
            l = _service.getUserList(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1) && l.length == 2);

        // createUser3 (正常系：マネージャによる作成)
        dispTest("createUser3");
        b = true;
        p = new Password(_validPassword);
        try {
            // マネージャ asu1 の所属するgroup1へ利用者を新規作成
            u = _service.createUser(asu1, _group1, _username2, p, "/home/def");
            l = _service.getUserList(asu1, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2) && l.length == 3);

        // createUser(NG) (異常系：管理者による作成（マネージャのみ作成できる）)
        dispTest("createUser(NG)");
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(asu11, _group1, _username3, p); // asu11はgroup1のマネージャではないので、NG
            // Not reached when the createUser call above throws, so the case passes on that first
            // refusal.
            l = _service.getUserList(asu11, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// existUser //////
        // existUser1 (正常系)
        dispTest("existUser1");
        b = true;
        try {
            // In the existUser cases, both the root asu and group1's asu1 may ask about group1,
            // while asu2 may not. A name that is not in the group must come back as false rather
            // than as an exception, which is why existUser(NG)2 checks b && !result.
            result = _service.existUser(_master, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && result);

        // existUser2 (正常系)
        dispTest("existUser2");
        b = true;
        try {
            result = _service.existUser(asu1, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && result);

        // existUser(NG)1 (異常系)
        dispTest("existUser(NG)1");
        b = true;
        try {
            // group2のマネージャによるgroup1の操作は許されない
            result = _service.existUser(asu2, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // existUser(NG)2 (正常系)
        dispTest("existUser(NG)2");
        b = true;
        try {
            result = _service.existUser(asu1, _group1, _username5);   // グループにいない
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && !result);

        ////// createUser4 //////
        // createUser4 (正常系：マネージャによるグループの管理)
        dispTest("createUser4");
        // group11 gains three users, each created by a different manager level: the root asu, asu1
        // of the parent group1, and group11's own asu. The expected counts therefore grow 2, 3, 4,
        // with group11's asu always included.
        b = true;
        p = new Password(_validPassword);
        try {
            // group11にグループ管理者１を作成
            u = _service.createUser(_master, _group11, _username1, p);
            l = _service.getUserList(_master, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1) && l.length == 2); // asu11とグループ管理者１

        // createUser5 (正常系：マネージャによる管理)
        dispTest("createUser5");
        b = true;
        p = new Password(_validPassword);
        try {
            // マネージャasu1がgroup11に新しい管理者2を作成
            u = _service.createUser(asu1, _group11, _username2, p);
            l = _service.getUserList(asu1, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2) && l.length == 3); // asu11、2つのグループ管理者

        // createUser6 (正常系：マネージャによる作成)
        dispTest("createUser6");
        b = true;
        p = new Password(_validPassword);
        try {
            // asu11がgroup11にグループ管理者3を作成
            u = _service.createUser(asu11, _group11, _username3, p);
            l = _service.getUserList(asu11, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username3) && l.length == 4); // asu11、3つのグループ管理者

        ////// removeUser //////
        // removeUser(NG) (異常系：マネージャasuの消去)
        dispTest("removeUser(NG)");
        b = true;
        try {
            // The root asu is expected to be undeletable. If this removal were allowed, _master
            // would refer to a deleted user in every later case.
            _service.removeUser(_master, "/", "asu");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// removeUser //////
        // removeUser4 (正常系：マネージャによる消去)
        dispTest("removeUser4");
        b = true;
        try {
            // The three removals mirror the three creations in group11, each made by the same
            // manager level, taking the count from 4 to 3, 2 and 1.
            _service.removeUser(_master, _group11, _username1);
            l = _service.getUserList(_master, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3); // asu11、2つのグループ管理者

        // removeUser5 (正常系：マネージャによる消去)
        dispTest("removeUser5");
        b = true;
        try {
            _service.removeUser(asu1, _group11, _username2);
            l = _service.getUserList(asu1, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 2); // asu11、1つのグループ管理者

        // removeUser6 (正常系：マネージャによる消去)
        dispTest("removeUser6");
        b = true;
        try {
            _service.removeUser(asu11, _group11, _username3);
            l = _service.getUserList(asu11, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 1); // asuのみ

        ////// removeUser //////
        // removeUser2 (正常系：マネージャによる消去)
        dispTest("removeUser2");
        b = true;
        try {
            // After these two removals group1 is back to asu alone. That is why the creation cases
            // that follow can reuse the same names and expect the same counts as the first round.
            _service.removeUser(_master, _group1, _username1);
            l = _service.getUserList(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 2); // asu1、1つのグループ管理者

        // removeUser3 (正常系：マネージャによる消去)
        dispTest("removeUser3");
        b = true;
        try {
            _service.removeUser(asu1, _group1, _username2);
            l = _service.getUserList(asu1, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 1); // asu1のみ

        ////// createUser //////
        // createUser2 (正常系：マネージャによる作成)
        dispTest("createUser2");
        b = true;
        p = new Password(_validPassword);
        try {
            u = _service.createUser(_master, _group1, _username1, p);
            l = _service.getUserList(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1) && l.length == 2);

        // createUser3 (正常系：マネージャによる作成)
        dispTest("createUser3");
        b = true;
        p = new Password(_validPassword);
        try {
            // マネージャ asu1 の所属するgroup1へ利用者を新規作成
            u = _service.createUser(asu1, _group1, _username2, p);
            l = _service.getUserList(asu1, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2) && l.length == 3);

        // createUser(NG) (異常系：下位グループのマネージャによる作成)
        dispTest("createUser(NG)");
        b = true;
        p = new Password(_validPassword);
        try {
            // asu11にgroup1の管理を許可していないのでNG
            u = _service.createUser(asu11, _group1, _username3, p);
            l = _service.getUserList(asu11, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// createUser //////
        // createUser4 (正常系：マネージャによるグループ管理)
        dispTest("createUser4");
        b = true;
        p = new Password(_validPassword);
        try {
            // group11にグループ管理者１を作成
            u = _service.createUser(_master, _group11, _username1, p);
            l = _service.getUserList(_master, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1) && l.length == 2); // asu11とグループ管理者１

        // createUser5 (正常系：マネージャによるグループ管理)
        dispTest("createUser5");
        b = true;
        p = new Password(_validPassword);
        try {
            // マネージャasu1がgroup11に新しい管理者2を作成
            u = _service.createUser(asu1, _group11, _username2, p);
            l = _service.getUserList(asu1, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2) && l.length == 3); // asu11、2つのグループ管理者

        // createUser6 (正常系：マネージャによる作成)
        dispTest("createUser6");
        b = true;
        p = new Password(_validPassword);
        try {
            // asu11がgroup11に利用者3を作成
            u = _service.createUser(asu11, _group11, _username3, p);
            l = _service.getUserList(asu11, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username3) && l.length == 4); // asu11、3つのグループ管理者

        // removeUser7 (正常系：利用者による自分を削除すること)
        dispTest("removeUser7");
        b = true;
        try {
            // The user logs in as itself and removes itself. The listing afterwards uses asu11
            // because u now refers to the deleted user.
            p = new Password(_validPassword);
            u = _service.getUser("/group1/group11", _username3, p);  // グループ管理者の利用者を獲得する
            _service.removeUser(u, "/group1/group11", _username3);   // マネージャではない利用者は自分のみ削除を許可する
            l = _service.getUserList(asu11, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 3); // asu11、2つのグループ管理者

        // getUser(NG)1 (異常系：対象の利用者は存在しない（削除済みのため）)
        dispTest("getUser(NG)");
        b = true;
        try {
            p = new Password(_validPassword);
            // username3 was removed by the previous case, so the same password login is expected
            // to throw.
            u = _service.getUser("/group1/group11", _username3, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// changeUsername //////
        // changeUsername1 (正常系：マネージャによるグループ内の名前変更)
        dispTest("changeUsername1");
        b = true;
        try {
            // Rename chain in group11: first username2 becomes username3, then username1 becomes
            // username2, then that user renames itself back to username1. This leaves username1
            // and username3 in the group for the NG cases below and for the later count of all
            // users.
            _service.changeUsername(_master, _group11, _username2, _username3);
            p = new Password(_validPassword);
            u = _service.getUser("/group1/group11", _username3, p);  // 新しい利用者を獲得する（シグネチャが変化する）
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username3));

        // changeUsername2 (正常系：管理者によるグループ内の名前変更)
        dispTest("changeUsername2");
        b = true;
        try {
            _service.changeUsername(asu11, _group11, _username1, _username2);
            p = new Password(_validPassword);
            u = _service.getUser("/group1/group11", _username2, p);  // 新しい利用者を獲得する（シグネチャが変化する）
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2));

        // changeUsername3 (正常系：利用者による自分の名前変更)
        dispTest("changeUsername3");
        b = true;
        try {
            // p still holds _validPassword from the previous case; the renamed user kept that
            // password.
            u = _service.getUser("/group1/group11", _username2, p);  // 利用者を獲得する
            _service.changeUsername(u, "/group1/group11", _username2, _username1);
            p = new Password(_validPassword);
            u = _service.getUser("/group1/group11", _username1, p);  // 新しい利用者を獲得する（シグネチャが変化する）
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1));

        // changeUsername(NG)1 (異常系：他グループのマネージャによる変更)
        dispTest("changeUsername(NG)1");
        b = true;
        try {
            // asu12 manages the sibling group12, not group11, so this rename is expected to be
            // refused.
            _service.changeUsername(asu12, _group11, _username1, _username2);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // changeUsername(NG)2 (異常系：既存の名前への変更)
        dispTest("changeUsername(NG)2");
        b = true;
        try {
            // Both username1 and username3 exist in group11 at this point, so renaming onto
            // username3 collides with an existing name.
            _service.changeUsername(asu11, _group11, _username1, _username3);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // changeUsername(NG)3 (異常系：存在しない利用者の変更)
        dispTest("changeUsername(NG)3");
        b = true;
        try {
            // username2 no longer exists after changeUsername3 renamed it back, so this rename has
            // no source user.
            _service.changeUsername(asu11, _group11, _username2, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// changePassword //////
        // changePassword1 (正常系：マネージャによるパスワードの変更)
        dispTest("changePassword1");
        b = true;
        try {
            p = new Password(_validPassword2);
            // Logging in at once with the new password confirms the change took effect. After this
            // case and the next, username1 and username2 in group1 both use password2.
            _service.changePassword(_master, _group1, _username1, p);
            u = _service.getUser(_group1, _username1, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1));

        // changePassword2 (正常系：管理者によるパスワードの変更)
        dispTest("changePassword2");
        b = true;
        try {
            p = new Password(_validPassword2);
            _service.changePassword(asu1, _group1, _username2, p);
            u = _service.getUser(_group1, _username2, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username2));

        // changePassword3 (正常系：管理者によるパスワードの再変更)
        dispTest("changePassword3");
        b = true;
        try {
            // Logs in with password2 first, confirming the state left by changePassword1. Then
            // asu1 sets password3, which stays username1's password for the rest of the run.
            p = new Password(_validPassword2);
            u = _service.getUser(_group1, _username1, p);
            p = new Password(_validPassword3);
            _service.changePassword(asu1, _group1, _username1, p);
            u = _service.getUser(_group1, _username1, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && u.getName().equals(_username1));

        // changePassword(NG) (異常系：他人によるパスワードの変更)
        dispTest("changePassword(NG)");
        b = true;
        try {
            p = new Password(_validPassword);
            // asu2 manages only group2, so changing a group1 user's password is expected to fail
            // even though the new value is an ordinary valid password.
            _service.changePassword(asu2, _group1, _username1, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// removeRole1 //////
        // removeRole (正常系)
        dispTest("removeRole");
        // This case and the removeRoleAll cases pass as long as no exception is thrown; they do
        // not inspect which roles remain.
        b = true;
        try {
            // 属性をとりあえず一つ消去しておく
            _service.removeRole(_master, _group1, _username1, "asteria");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeRoleAll1 (正常系)
        dispTest("removeRoleAll1");
        b = true;
        try {
            // マネージャによる属性の全消去
            _service.removeRoleAll(_master, _group1, _username1);

        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeRoleAll2 (正常系)
        dispTest("removeRoleAll2");
        // Runs right after the root asu cleared the same user's roles, so it also expects clearing
        // an already empty role set to succeed.
        b = true;
        try {
            // 管理者による属性の全消去
            _service.removeRoleAll(asu1, _group1, _username1);

        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeRoleAll(NG)1
        dispTest("removeRoleAll(NG)1");
        b = true;
        try {
            // 本人による属性の全消去
            p = new Password(_validPassword3);
            // Logs in as username1 itself with password3. Either this login or the removeRoleAll
            // call throwing counts as the expected refusal.
            u = _service.getUser(_group1, _username1, p);
            _service.removeRoleAll(u, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // removeRoleAll(NG)2
        dispTest("removeRoleAll(NG)2");
        b = true;
        try {
            // 他人による全消去
            _service.removeRoleAll(asu2, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// addRole1 //////
        // addRole1 (正常系)
        dispTest("addRole1");
        // The root asu is expected to grant any role: a dotted name, a wildcard, and also the aac
        // roles in the two OK cases below.
        b = true;
        try {
            // 属性の設定(Property)
            _service.addRole(_master, _group1, _username1, "asteria.getGroup");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole2 (正常系)
        dispTest("addRole2");
        b = true;
        try {
            // 属性の設定（ワイルドカード）
            _service.addRole(_master, _group1, _username1, "asteria.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole(OK)1 (管理属性。異常系だが敢えて許可している)
        dispTest("addRole(OK)1");
        b = true;
        try {
            // 管理属性の設定
            _service.addRole(_master, _group1, _username1, "aac");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole(OK)2 (管理属性。異常系だが敢えて許可している)
        dispTest("addRole(OK)2");
        b = true;
        try {
            // 属性の設定（ワイルドカード）
            _service.addRole(_master, _group1, _username1, "aac.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole3 (正常系)
        dispTest("addRole3");
        // asu1 is expected to grant only roles under its own group's prefix, asteria.group1. The
        // broader asteria and asteria.* requested in addRole(NG)3 and addRole(NG)4 are expected to
        // be refused.
        b = true;
        try {
            // 属性の設定（管理者。自分の所属するグループに対するプライビレッジ）
            _service.addRole(asu1, _group1, _username1, "asteria.group1.getGroup");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole4 (正常系)
        dispTest("addRole4");
        b = true;
        try {
            // 属性の設定（管理者。自分の所属するグループに対するプライビレッジ）
            _service.addRole(asu1, _group1, _username1, "asteria.group1.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole(NG)3 (異常系：管理者による上位の属性の設定)
        dispTest("addRole(NG)3");
        b = true;
        try {
            _service.addRole(asu1, _group1, _username1, "asteria");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // addRole(NG)4 (異常系：管理者によるワイルドカードの設定)
        dispTest("addRole(NG)4");
        b = true;
        try {
            _service.addRole(asu1, _group1, _username1, "asteria.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// removeRoleAll //////
        // removeRoleAll (正常系）
        dispTest("removeRoleAll");
        // Clears the roles granted above before addRole(NG)5. That case logs in as username1 with
        // password3 and expects granting a role to itself to fail.
        b = true;
        try {
            // 利用者に設定された属性を全て削除する
            _service.removeRoleAll(_master, _group1, _username1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addRole(NG)5 (異常系：本人による属性の設定)
        dispTest("addRole(NG)5");
        b = true;
        try {
            p = new Password(_validPassword3);
            u = _service.getUser(_group1, _username1, p);
            _service.addRole(u, _group1, _username1, "asteria.group1.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        ////// removeGroupRole //////
        // removeGroupRole（正常系）
        dispTest("removeGroupRole");
        // The group role cases mirror the user role ones: the root asu and group1's asu1 may
        // remove, and asu2 of another group may not. The second removeGroupRoleAll is expected to
        // succeed even though the first one has already emptied the set.
        b = true;
        try {
            // グループの属性を消去する
            _service.removeGroupRole(_master, _group1, "asteria");

        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGroupRoleAll（正常系）
        dispTest("removeGroupRoleAll1");
        b = true;
        try {
            // グループの属性を全消去する
            _service.removeGroupRoleAll(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGroupRoleAll（正常系）
        dispTest("removeGroupRoleAll2");
        b = true;
        try {
            // グループの管理者によるグループの属性の全消去
            _service.removeGroupRoleAll(asu1, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGroupRoleAll(NG)（異常系）
        dispTest("removeGroupRoleAll(NG)");
        // asu2 manages group2, so clearing group1's roles is expected to fail.
        b = true;
        try {
            // 他のグループの管理者によるグループの属性の全消去
            _service.removeGroupRoleAll(asu2, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // さらに利用者を作っておく（getUserListテスト用）
        // createUser102
        dispTest("createUser102");
        // username10 is created in group2 and group3 before the group roles below are added, and
        // username11 only after them. The hasRole cases later compare these two users.
        b = true;
        try {
            p = new Password(_validPassword);
            _service.createUser(asu2, _group2, _username10, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // createUser103
        dispTest("createUser103");
        b = true;
        try {
            p = new Password(_validPassword);
            _service.createUser(asu3, _group3, _username10, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // さらにグループの属性を設定しておく
        // addGroupRole1 グループ２に対してマネージャによるプライビレッジ設定
        dispTest("addGroupRole1");
        b = true;
        try {
            _service.addGroupRole(_master, _group2, "asteria.group2.existUser");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addGroupRole2 グループ3に対して管理者によるプライビレッジ設定
        dispTest("addGroupRole2");
        b = true;
        try {
            // asu3 adds two roles under its own group's prefix, asteria.group3. As a result,
            // group3 carries both a createUser and an existUser role.
            _service.addGroupRole(asu3, _group3, "asteria.group3.createUser");
            _service.addGroupRole(asu3, _group3, "asteria.group3.existUser");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // addGroupRole(NG) グループ12の管理者によるグループ3属性の設定
        dispTest("addGroupRole(NG)");
        b = true;
        try {
            // The target group12 is asu12's own group, but the role sits under group3's prefix, so
            // the grant is expected to be refused.
            _service.addGroupRole(asu12, _group12, "asteria.group3.*");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // createUser112
        dispTest("createUser112");
        b = true;
        try {
            p = new Password(_validPassword);
            _service.createUser(asu2, _group2, _username11, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // createUser113
        dispTest("createUser113");
        b = true;
        try {
            p = new Password(_validPassword);
            _service.createUser(asu3, _group3, _username11, p);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // getUserList
        dispTest("getUserList");
        b = true;
        try {
            // The expected 21 only adds up if users at every depth are counted. That is 4 at the
            // root (asu, username1, _abc, abc.def.hij), 3 each in group1, group2, group3 and
            // group11, and asu alone in each of group12, group13 and group111 to group113: 4 + 4×3
            // + 5×1 = 21.
            l = _service.getUserList(_master, "/", -1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            l.length == 21);

        // getGroupList
        dispTest("getGroupList");
        b = true;
        try {
            // The nine groups created by the script plus the root give the expected ten, again
            // counting every depth.
            l = _service.getGroupList(_master, "/", -1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            l.length == 10); // 9 + 1

        // setHomeDirectory
        dispTest("setHomeDirectory");
        b = true;
        try {
            // Stores an empty home directory for username10 in group2. The two getHomeDirectory
            // cases then expect the no-argument getter to return a non-empty directory, while
            // getHomeDirectory(false) returns the stored empty string.
            _service.setHomeDirectory(_master, _group2, _username10, "");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // getHomeDiretory
        dispTest("getHomeDirectory1");
        b = true;
        String homedir = null;
        try {
            // This getUser overload takes a manager User as caller instead of the target's
            // password.
            u = _service.getUser(asu2, _group2, _username10);
            homedir = u.getHomeDirectory();
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            homedir != null &&
            homedir.length() != 0); // これは通常のホームディレクトリが与えられている場合

        // getHomeDiretory
        dispTest("getHomeDirectory2");
        b = true;
        try {
            // 引数 false で設定値そのもの（空文字列）を取得する
            u = _service.getUser(asu2, _group2, _username10);
            homedir = u.getHomeDirectory(false);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            homedir != null &&
            homedir.length() == 0); // 設定した空文字列が返る場合

        ////// setAttribute・getAttribute・removeAttribute //////
        // setAttribute (正常系：マネージャによる属性の設定)
        dispTest("setAttribute");
        b = true;

        // マネージャによる属性の設定
        try {
            // The callers alternate between the root asu and asu2, so both manager levels are
            // expected to be able to write attributes of a group2 user.
            _service.setAttribute(_master, _group2, _username10, "string", attrstring);
            _service.setAttribute(asu2, _group2, _username10, "int", attrint);
            _service.setAttribute(_master, _group2, _username10, "double", attrdouble);
            _service.setAttribute(asu2, _group2, _username10, "date", attrdate);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // setAttribute(NG) (異常系：他者による属性の設定)
        dispTest("setAttribute(NG)");
        b = true;
        try {
            // asu1 manages group1, so writing an attribute of username11 in group2 is expected to
            // fail.
            _service.setAttribute(asu1, _group2, _username11, "string", attrstring);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // getAttribute (正常系：マネージャによる属性の取得)
        dispTest("getAttribute");
        b = true;

        Object o1 = null;
        Object o2 = null;
        Object o3 = null;
        Object o4 = null;
        try {
            u = _service.getUser(asu2, _group2, _username10);
            // The values are read from a freshly fetched User, so the attributes written by
            // setAttribute are expected to come back with the user.
            o1 = u.getAttribute("string");
            o2 = u.getAttribute("int");
            o3 = u.getAttribute("double");
            o4 = u.getAttribute("date");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            o1 != null && o1 instanceof String && o1.equals(attrstring) &&
            o2 != null && o2 instanceof Integer && o2.equals(attrint) &&
            o3 != null && o3 instanceof Double && o3.equals(attrdouble) &&
            o4 != null && o4 instanceof Date && o4.equals(attrdate));

        // removeAttribute(NG) (異常系：他者による属性の削除)
        dispTest("removeAttribute(NG)");
        b = true;
        try {
            // Runs before the successful removal, so the string attribute still exists. The
            // refusal can then only come from asu1 not managing group2, not from a missing
            // attribute.
            _service.removeAttribute(asu1, _group2, _username10, "string");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // removeAttribute (正常系：マネージャによる属性の削除)
        dispTest("removeAttribute");
        b = true;
        try {
            _service.removeAttribute(_master, _group2, _username10, "string");
            _service.removeAttribute(asu2, _group2, _username10, "int");
            _service.removeAttribute(_master, _group2, _username10, "double");
            _service.removeAttribute(asu2, _group2, _username10, "date");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);
        
        // hasRoleの操作前の取得
        b = true;
        // These logins happen after all group roles are set. If any of them fails, the whole
        // hasRole block below is skipped and prints no lines.
        try {
            p = new Password(_validPassword);
            u102 = _service.getUser(_group2, _username10, p);
            u103 = _service.getUser(_group3, _username10, p);
            u112 = _service.getUser(_group2, _username11, p);
            u113 = _service.getUser(_group3, _username11, p);
        }
        catch (Exception e) {
            b = false;
        }
        
        if (b) {
            // uのhasRoleの確認

            // hasRole(NG)1
            dispTest("hasRole(NG)1");
            // hasRole is called on the User object and is not wrapped in a try block; each
            // expectation is the returned boolean itself. u102 and u103 were created before their
            // groups received roles. Neither is expected to hold the bare group prefix or an
            // unrelated subgroup name.
            b = u102.hasRole("asteria.group2");
            dispResult(!b);

            // hasRole(NG)2
            dispTest("hasRole(NG)2");
            b = u102.hasRole("asteria.group2.group22");
            dispResult(!b);

            // hasRole(NG)3
            dispTest("hasRole(NG)3");
            b = u112.hasRole("asteria.group2");
            dispResult(!b);

            // hasRole1
            dispTest("hasRole1");
            // u112 was created after asteria.group2.existUser was added to group2 and is expected
            // to hold it. The bare prefix asteria.group2, checked in hasRole(NG)3, is expected to
            // be false for the same user.
            b = u112.hasRole("asteria.group2.existUser");
            dispResult(b);

            // hasRole(NG)4
            dispTest("hasRole(NG)4");
            b = u103.hasRole("asteria.group3");
            dispResult(!b);

            // hasRole(NG)5
            dispTest("hasRole(NG)5");
            b = u103.hasRole("asteria.group3.group33");
            dispResult(!b);

            // hasRole2
            dispTest("hasRole2");
            // u113 was created after asu3 added asteria.group3.createUser to group3 and is
            // expected to hold that role.
            b = u113.hasRole("asteria.group3.createUser");
            dispResult(b);

            // hasRole3
            dispTest("hasRole3");
            b = u113.hasRole("asteria.group3.createUser");
            dispResult(b);
        }

        // setGroupAttribute (正常系：マネージャによる属性の設定)
        dispTest("setGroupAttribute");
        b = true;

        try {
            // マネージャによるグループ属性の設定
            _service.setGroupAttribute(_master, _group1, "string", attrstring);
            // As with the user attributes, the root asu and group1's own asu1 take turns as
            // writers.
            _service.setGroupAttribute(asu1, _group1, "int", attrint);
            _service.setGroupAttribute(_master, _group1, "double", attrdouble);
            _service.setGroupAttribute(asu1, _group1, "date", attrdate);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // setGroupAttribute(NG) (異常系：他者によるグループ属性の設定)
        dispTest("setGroupAttribute(NG)");
        b = true;
        try {
            // asu1 does not manage group2, so setting one of its group attributes is expected to
            // fail.
            _service.setGroupAttribute(asu1, _group2, "string", attrstring);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // getGroupAttribute (正常系)
        dispTest("getGroupAttribute");
        b = true;
        try {
            // マネージャが所属するグループの取得
            Group group = _service.getGroup(asu1, _group1);
            o1 = group.getAttribute("string");
            o2 = group.getAttribute("int");
            o3 = group.getAttribute("double");
            o4 = group.getAttribute("date");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(
            b &&
            o1 != null && o1 instanceof String && o1.equals(attrstring) &&
            o2 != null && o2 instanceof Integer && o2.equals(attrint) &&
            o3 != null && o3 instanceof Double && o3.equals(attrdouble) &&
            o4 != null && o4 instanceof Date && o4.equals(attrdate));
        
        // removeGroupAttribute(NG)
        dispTest("removeGroupAttribute(NG)");
        b = true;
        try {
            // Runs before the successful removals, so the string attribute still exists and the
            // refusal can only come from asu2 not managing group1.
            _service.removeGroupAttribute(asu2, _group1, "string");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // removeGroupAttribute（正常系）
        dispTest("removeGroupAttribute");
        b = true;
        try {
            _service.removeGroupAttribute(_master, _group1, "string");
            _service.removeGroupAttribute(asu1, _group1, "int");
            _service.removeGroupAttribute(_master, _group1, "double");
            _service.removeGroupAttribute(asu1, _group1, "date");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        /////// removeGroup //////
        // removeGorup(NG)1 (異常系：グループ内のグループ管理者による削除)
        dispTest("removeGroup(NG)1");
        b = true;
        try {
            _service.removeGroup(asu111, _group113);    // asu111はgroup11の直下にいないのでNG
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // removeGorup(NG)2 (異常系：配下にグループが存在する）
        dispTest("removeGorup(NG)2");
        b = true;
        try {
            // group1 still has group11 to group13 beneath it, so this removal is expected to fail.
            // The successful removals below go deepest first: group111 to group113 before group11,
            // and group11 to group13 before group1.
            _service.removeGroup(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(!b);

        // removeGorup113 (正常系)
        dispTest("removeGroup113");
        b = true;
        try {
            _service.removeGroup(_master, _group113);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGorup112 (正常系)
        dispTest("removeGroup112");
        b = true;
        try {
            _service.removeGroup(_master, _group112);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGorup111 (正常系)
        dispTest("removeGroup111");
        b = true;
        try {
            _service.removeGroup(_master, _group111);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGorup13 (正常系)
        dispTest("removeGroup13");
        b = true;
        try {
            _service.removeGroup(_master, _group13);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);        

        // removeGorup12 (正常系)
        dispTest("removeGroup12");
        b = true;
        try {
            _service.removeGroup(_master, _group12);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGorup11 (正常系)
        dispTest("removeGroup11");
        b = true;
        try {
            _service.removeGroup(_master, _group11);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);        

        // removeGroup3 (正常系)
        dispTest("removeGroup3");
        b = true;
        try {
            // group2 and group3 still hold username10, username11 and their group roles, and their
            // removal is still expected to succeed. The cases thus expect only child groups, not
            // users, to block removing a group.
            _service.removeGroup(_master, _group3);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeGroup2 (正常系)
        dispTest("removeGroup2");
        b = true;
        try {
            _service.removeGroup(_master, _group2);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);        

        // removeGroup1 (正常系)
        dispTest("removeGroup1");
        b = true;
        try {
            _service.removeGroup(_master, _group1);
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        ////// removeUser //////
        // removeUser3 (正常系)
        dispTest("removeUser3");
        b = true;
        try {
            // The two users created by the name-rule cases are removed from the root first, so the
            // final listing after username1 goes contains only asu.
            _service.removeUser(_master, "/", "abc.def.hij");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeUser2 (正常系)
        dispTest("removeUser2");
        b = true;
        try {
            _service.removeUser(_master, "/", "_abc");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b);

        // removeUser1 (正常系)
        dispTest("removeUser1");
        // Expects the root to list a single user, its asu, once every created group and root user
        // is gone.
        b = true;
        try {
            // 利用者の削除
            _service.removeUser(_master, "/", _username1);
            // 利用者の削除結果のチェック
            l = _service.getUserList(_master, "/");
        }
        catch (Exception e) {
            b = false;
        }
        dispResult(b && l.length == 1);
    }

    /**
     * Prints the case name, a space, dots up to a combined width of 25 characters, and another
     * space, with no newline, so the result from dispResult lands on the same line. "createUser1"
     * has 11 characters and gets 14 dots. A name of 25 or more characters gets no dots because the
     * loop bound is then zero or negative.
     */
    void dispTest(String s)
    {
        System.out.print(s);
        System.out.print(" ");
        for (int i = 0; i < 25 - s.length(); i++) {
            System.out.print(".");
        }
        System.out.print(" ");
    }

    /**
     * Ends the line started by dispTest with OK when the expectation held and *NG* otherwise. It
     * neither stops the run nor counts failures.
     */
    void dispResult(boolean b)
    {
        System.out.println(b ? "OK" : "*NG*");
    }
}
