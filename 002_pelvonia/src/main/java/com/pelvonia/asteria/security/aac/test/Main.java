/*
 * Runs an order-dependent test of AACService on a MemoryRealm and prints one padded label and OK
 * or *NG* for each check. The constructor logs in as the root "asu" account. test() then builds a
 * group tree under "/", with its own "asu" manager in every group. It creates, renames and removes
 * users, grants and revokes roles, sets attributes, and finally removes the groups leaf first.
 * Every step shares the same service and the same local variables, so later checks and expected
 * list sizes depend on what earlier steps left behind. Checks labelled (NG) pass only when the
 * service call throws.
 */
package com.pelvonia.asteria.security.aac.test;

import com.pelvonia.asteria.security.aac.AACConstants;
import com.pelvonia.asteria.security.aac.AACService;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.MemoryRealm;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

public class Main
{
	/**
	 * Entry point. Any exception that escapes the constructor or test() is printed, and the
	 * remaining checks do not run. This includes exceptions from hasRole calls that sit outside
	 * try blocks.
	 */
	public static void main(String[] args)
	{
		try	{
			Main test = new Main();
			test.test();
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Password for ordinary users. _invalidPassword below differs from it only in the case of its
	 * third character, so the getUser(NG) check relies on password comparison being case
	 * sensitive.
	 */
	private static final char _validPassword[] =
		{ 'p', 'a', 's', 's', 'w', 'o', 'r', 'd'};

	/**
	 * The changePassword steps move username1 and username2 in /group1 to this password and then
	 * log in with it.
	 */
	private static final char _validPassword2[] =
		{ 'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '2'};

	/**
	 * changePassword3 gives /group1 username1 this password, and every later login for that user
	 * must use it.
	 */
	private static final char _validPassword3[] =
		{ 'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '3'};

	private static final char _invalidPassword[] =
		{ 'p', 'a', 'S', 's', 'w', 'o', 'r', 'd'};

	private static final String _username1 = "username1";
	private static final String _username2 = "username2";
	private static final String _username3 = "username3";
	private static final String _username5 = "username5";
	private static final String _username10 = "username10";
	private static final String _username11 = "username11";

	private static final String _group1 = "/group1";
	private static final String _group2 = "/group2";
	private static final String _group3 = "/group3";
	private static final String _group11 = "/group1/group11";
	private static final String _group12 = "/group1/group12";
	private static final String _group13 = "/group1/group13";
	private static final String _group111 = "/group1/group11/group111";
	private static final String _group112 = "/group1/group11/group112";
	private static final String _group113 = "/group1/group11/group113";

	/**
	 * _service holds all realm state for the run. _master is the root manager session that most
	 * privileged steps use as the caller.
	 */
	private AACService _service;
	private User _master;

	/**
	 * The root "asu" account must accept the default manager password as soon as the realm is
	 * built. If getUser throws here, main prints the stack trace and no checks run.
	 */
	Main() throws Exception
	{
		_service = new AACService(new MemoryRealm());
		Password password = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
		_master = _service.getUser("/", "asu", password);
	}

	/**
	 * Each block follows one pattern: set b to true, run the calls in a try, clear b on any
	 * exception, then print. Positive checks test b first, so a stale u or l left by an earlier
	 * step can never make a failed call print OK.
	 */
	void test() throws Exception
	{
		User u = null;
		User asu1 = null;
		User asu2 = null;
		User asu3 = null;
		User asu11 = null;
		User asu12 = null;
		User asu13 = null;
		User asu111 = null;
		User asu112 = null;
		User asu113 = null;
		User u102 = null;
		User u103 = null;
		User u112 = null;
		User u113 = null;
		Group g = null;
		Password p = null;
		boolean b = false;
		boolean result = false;
		String[] l = null;
		// The attribute values are created once and kept, so the getAttribute checks can compare
		// what comes back using equals. attrdate in particular must be the very instant that was
		// stored.
		String attrstring = "abcdef";
		Integer attrint = 123;
		Double attrdouble = 0.00001;
		java.util.Date attrdate = new java.util.Date();

		// Password given to each new group's asu account. The group steps then log in as that asu
		// with a fresh Password built from the same constant.
		Password pdef = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);

		// The constructor has already logged in as root asu, so adding username1 is expected to
		// make the root user list two names long.
		dispTest("createUser1");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/", "username1", p);
			l = _service.getUserList(_master, "/");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1") && l.length == 2);

		// A name containing a space is expected to be rejected.
		dispTest("createUser(NG)1");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/", "first last", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// A leading digit is expected to be rejected. The next two steps expect a leading
		// underscore and embedded dots to be accepted, and both of those names are removed from
		// the root at the end.
		dispTest("createUser(NG)2");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/", "0abc", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("createUser2");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/", "_abc", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("createUser3");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/", "abc.def.hij", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// Password login. Its session in u is reused by the next three steps.
		dispTest("getUser");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.getUser("/", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1"));

		// The session just obtained looks itself up without a password.
		dispTest("getUser(Self)");
		b = true;
		try	{
			u = _service.getUser(u, "/", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1"));

		// The wrong-case password must throw. When it does, u keeps the username1 session from the
		// previous step.
		dispTest("getUser(NG)");
		b = true;
		p = new Password(_invalidPassword);
		try	{
			u = _service.getUser("/", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(!b);

		// Uses that plain username1 session to check that an ordinary user cannot create users in
		// the root. p still holds the invalid password at this point.
		dispTest("createUser(NG)");
		b = true;
		try	{
			u = _service.createUser(u, "/", "sampleuser2", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Each new group is expected to hold only its own asu, which logs in with the default
		// manager password. Those asu sessions act as group managers in later steps.
		dispTest("createGroup1");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1", pdef);
			l = _service.getUserList(_master, "/group1");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu1 = _service.getUser("/group1", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1") &&
			l.length == 1 && asu1.getName().equals("asu"));

		dispTest("createGroup2");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group2", pdef);
			l = _service.getUserList(_master, "/group2");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu2 = _service.getUser("/group2", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group2") &&
			l.length == 1 && asu2.getName().equals("asu"));

		// Same as the other group steps, but with one extra string argument passed to createGroup.
		dispTest("createGroup3");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group3", pdef, "/home/abc");
			l = _service.getUserList(_master, "/group3");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu3 = _service.getUser("/group3", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group3") &&
			l.length == 1 && asu3.getName().equals("asu"));

		// A parent must exist before its children, so group1 is created before group11, and
		// group11 before group111 to group113.
		dispTest("createGroup11");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group11", pdef);
			l = _service.getUserList(_master, "/group1/group11");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu11 = _service.getUser("/group1/group11", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group11") &&
			l.length == 1 && asu11.getName().equals("asu"));

		dispTest("createGroup12");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group12", pdef);
			l = _service.getUserList(_master, "/group1/group12");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu12 = _service.getUser("/group1/group12", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group12") &&
			l.length == 1 && asu12.getName().equals("asu"));

		dispTest("createGroup13");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group13", pdef);
			l = _service.getUserList(_master, "/group1/group13");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu13 = _service.getUser("/group1/group13", "asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group13") &&
			l.length == 1 && asu13.getName().equals("asu"));

		dispTest("createGroup111");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group11/group111", pdef);
			l = _service.getUserList(_master, "/group1/group11/group111");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu111 = _service.getUser("/group1/group11/group111",
				"asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group11/group111") &&
			l.length == 1 && asu111.getName().equals("asu"));

		dispTest("createGroup112");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group11/group112", pdef);
			l = _service.getUserList(_master, "/group1/group11/group112");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu112 = _service.getUser("/group1/group11/group112",
				"asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group11/group112") &&
			l.length == 1 && asu112.getName().equals("asu"));

		dispTest("createGroup113");
		b = true;
		try	{
			g = _service.createGroup(_master, "/group1/group11/group113", pdef);
			l = _service.getUserList(_master, "/group1/group11/group113");
			p = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
			asu113 = _service.getUser("/group1/group11/group113",
				"asu", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && g.getCanonicalName().equals("/group1/group11/group113") &&
			l.length == 1 && asu113.getName().equals("asu"));

		// The root itself is expected to be refused as a new group.
		dispTest("createGroup(NG)1");
		b = true;
		try	{
			g = _service.createGroup(_master, "/", pdef);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// None of the intermediate groups from /a to /a/b/c/d/e/f exist, and the call is expected
		// to fail.
		dispTest("createGroup(NG)2");
		b = true;
		try	{
			g = _service.createGroup(_master, "/a/b/c/d/e/f/g", pdef);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Without a depth argument, only direct children are expected: three under "/", three
		// under /group1 and three under /group1/group11.
		dispTest("getGroupList1");
		b = true;
		try	{
			l = _service.getGroupList(_master, "/");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		dispTest("getGroupList2");
		b = true;
		try	{
			l = _service.getGroupList(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		dispTest("getGroupList3");
		b = true;
		try	{
			l = _service.getGroupList(_master, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		// These three expect a group manager to be refused on its parent group. The two after them
		// expect it to list its own group.
		dispTest("getGroupList(NG)1");
		b = true;
		try	{
			l = _service.getGroupList(asu1, "/");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("getGroupList(NG)2");
		b = true;
		try	{
			l = _service.getGroupList(asu11, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("getGroupList(NG)3");
		b = true;
		try	{
			l = _service.getGroupList(asu111, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("getGroupList4");
		b = true;
		try	{
			l = _service.getGroupList(asu1, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		dispTest("getGroupList5");
		b = true;
		try	{
			l = _service.getGroupList(asu11, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		// Reuses the root's name username1, which the check expects to be allowed because names
		// only need to be unique within a group. The length of 2 counts asu plus username1.
		dispTest("createUser2");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/group1", "username1", p);
			l = _service.getUserList(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1") && l.length == 2);

		// asu1 acts on its own group and also passes a home directory. The list now holds asu,
		// username1 and username2.
		dispTest("createUser3");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu1, "/group1", "username2", p,
				"/home/def");
			l = _service.getUserList(asu1, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2") && l.length == 3);

		// asu11 manages /group1/group11 and is expected to be refused on the parent /group1.
		dispTest("createUser(NG)");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu11, "/group1", "username3", p);
			l = _service.getUserList(asu11, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// A user that exists must report true both to the root manager and to the group's own asu.
		dispTest("existUser1");
		b = true;
		try	{
			result = _service.existUser(_master, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && result);

		dispTest("existUser2");
		b = true;
		try	{
			result = _service.existUser(asu1, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && result);

		// asu2 manages a sibling group, so even a lookup in /group1 is expected to throw.
		dispTest("existUser(NG)1");
		b = true;
		try	{
			result = _service.existUser(asu2, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// A missing user is expected to return false rather than throw.
		dispTest("existUser(NG)2");
		b = true;
		try	{
			result = _service.existUser(asu1, "/group1", "username5");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && ! result);

		dispTest("createUser4");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/group1/group11", "username1", p);
			l = _service.getUserList(_master, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1") && l.length == 2);

		// asu1 is expected to manage groups below its own, not only its own group.
		dispTest("createUser5");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu1, "/group1/group11", "username2", p);
			l = _service.getUserList(asu1, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2") && l.length == 3);

		dispTest("createUser6");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu11, "/group1/group11", "username3", p);
			l = _service.getUserList(asu11, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username3") && l.length == 4);

		// The root manager account is expected to be protected from removal.
		dispTest("removeUser(NG)");
		b = true;
		try	{
			_service.removeUser(_master, "/", "asu");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// These removals undo the three creations in /group1/group11 and the two in /group1 one at
		// a time, each expecting the list to shrink by one. The steps after them recreate the same
		// five users.
		dispTest("removeUser4");
		b = true;
		try	{
			_service.removeUser(_master, "/group1/group11", "username1");
			l = _service.getUserList(_master, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		dispTest("removeUser5");
		b = true;
		try	{
			_service.removeUser(asu1, "/group1/group11", "username2");
			l = _service.getUserList(asu1, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 2);

		dispTest("removeUser6");
		b = true;
		try	{
			_service.removeUser(asu11, "/group1/group11", "username3");
			l = _service.getUserList(asu11, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 1);

		dispTest("removeUser2");
		b = true;
		try	{
			_service.removeUser(_master, "/group1", "username1");
			l = _service.getUserList(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 2);

		dispTest("removeUser3");
		b = true;
		try	{
			_service.removeUser(asu1, "/group1", "username2");
			l = _service.getUserList(asu1, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 1);

		dispTest("createUser2");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/group1", "username1", p);
			l = _service.getUserList(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1") && l.length == 2);

		dispTest("createUser3");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu1, "/group1", "username2", p);
			l = _service.getUserList(asu1, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2") && l.length == 3);

		dispTest("createUser(NG)");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu11, "/group1", "username3", p);
			l = _service.getUserList(asu11, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("createUser4");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(_master, "/group1/group11", "username1", p);
			l = _service.getUserList(_master, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1") && l.length == 2);

		dispTest("createUser5");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu1, "/group1/group11", "username2", p);
			l = _service.getUserList(asu1, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2") && l.length == 3);

		dispTest("createUser6");
		b = true;
		p = new Password(_validPassword);
		try	{
			u = _service.createUser(asu11, "/group1/group11", "username3", p);
			l = _service.getUserList(asu11, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username3") && l.length == 4);

		// username3 logs in and removes itself. The next step expects its login to fail because
		// the account is gone.
		dispTest("removeUser7");
		b = true;
		try	{
			p = new Password(_validPassword);
			u = _service.getUser("/group1/group11", "username3", p);
			_service.removeUser(u, "/group1/group11", "username3");
			l = _service.getUserList(asu11, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 3);

		dispTest("getUser(NG)");
		b = true;
		try	{
			p = new Password(_validPassword);
			u = _service.getUser("/group1/group11", "username3", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Renames run in sequence in /group1/group11: username2 becomes username3, username1
		// becomes username2, and then that user renames itself back to username1. The group is
		// left with asu, username1 and username3.
		dispTest("changeUsername1");
		b = true;
		try	{
			_service.changeUsername(_master, "/group1/group11",
				"username2", "username3");
			p = new Password(_validPassword);
			u = _service.getUser("/group1/group11", "username3", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username3"));

		dispTest("changeUsername2");
		b = true;
		try	{
			_service.changeUsername(asu11, "/group1/group11",
				"username1", "username2");
			p = new Password(_validPassword);
			u = _service.getUser("/group1/group11", "username2", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2"));

		dispTest("changeUsername3");
		b = true;
		try	{
			// This login relies on p still holding _validPassword from changeUsername2.
			u = _service.getUser("/group1/group11", "username2", p);
			_service.changeUsername(u, "/group1/group11",
				"username2", "username1");
			p = new Password(_validPassword);
			u = _service.getUser("/group1/group11", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1"));

		// A sibling group's manager is refused. The next two expect failure when the new name is
		// already taken and when the old name no longer exists.
		dispTest("changeUsername(NG)1");
		b = true;
		try	{
			_service.changeUsername(asu12, "/group1/group11",
				"username1", "username2");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("changeUsername(NG)2");
		b = true;
		try	{
			_service.changeUsername(asu11, "/group1/group11",
				"username1", "username3");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("changeUsername(NG)3");
		b = true;
		try	{
			_service.changeUsername(asu11, "/group1/group11",
				"username2", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Afterwards username1 and username2 in /group1 use _validPassword2. changePassword3 then
		// moves username1 on to _validPassword3, with asu1 as the caller.
		dispTest("changePassword1");
		b = true;
		try	{
			p = new Password(_validPassword2);
			_service.changePassword(_master, "/group1", "username1", p);
			u = _service.getUser("/group1", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1"));

		dispTest("changePassword2");
		b = true;
		try	{
			p = new Password(_validPassword2);
			_service.changePassword(asu1, "/group1", "username2", p);
			u = _service.getUser("/group1", "username2", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username2"));

		dispTest("changePassword3");
		b = true;
		try	{
			p = new Password(_validPassword2);
			u = _service.getUser("/group1", "username1", p);
			p = new Password(_validPassword3);
			_service.changePassword(asu1, "/group1", "username1", p);
			u = _service.getUser("/group1", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && u.getName().equals("username1"));

		// asu2 manages /group2 only.
		dispTest("changePassword(NG)");
		b = true;
		try	{
			p = new Password(_validPassword);
			_service.changePassword(asu2, "/group1", "username1", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Only success is checked for these role removals; no role list is read back.
		dispTest("removeRole");
		b = true;
		try	{
			_service.removeRole(_master,
				"/group1", "username1", "asteria");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeRoleAll1");
		b = true;
		try	{
			_service.removeRoleAll(_master, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeRoleAll2");
		b = true;
		try	{
			_service.removeRoleAll(asu1, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// username1, logged in with its current _validPassword3, is expected to be refused when
		// clearing its own roles.
		dispTest("removeRoleAll(NG)1");
		b = true;
		try	{
			p = new Password(_validPassword3);
			u = _service.getUser("/group1", "username1", p);
			_service.removeRoleAll(u, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("removeRoleAll(NG)2");
		b = true;
		try	{
			_service.removeRoleAll(asu2, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// The root manager may grant top-level roles and wildcards. asu1 may grant only roles
		// under asteria.group1, so asteria and asteria.* from asu1 are expected to fail.
		dispTest("addRole1");
		b = true;
		try	{
			_service.addRole(_master,
				"/group1", "username1", "asteria.getGroup");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole2");
		b = true;
		try	{
			_service.addRole(_master, "/group1", "username1", "asteria.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole(OK)1");
		b = true;
		try	{
			_service.addRole(_master,
				"/group1", "username1", "aac");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole(OK)2");
		b = true;
		try	{
			_service.addRole(_master, "/group1", "username1", "aac.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole3");
		b = true;
		try	{
			_service.addRole(asu1,
				"/group1", "username1", "asteria.group1.getGroup");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole4");
		b = true;
		try	{
			_service.addRole(asu1, "/group1", "username1", "asteria.group1.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole(NG)3");
		b = true;
		try	{
			_service.addRole(asu1, "/group1", "username1", "asteria");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("addRole(NG)4");
		b = true;
		try	{
			_service.addRole(asu1, "/group1", "username1", "asteria.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Clears username1's roles before the check that username1 cannot grant itself a role.
		dispTest("removeRoleAll");
		b = true;
		try	{
			_service.removeRoleAll(_master, "/group1", "username1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addRole(NG)5");
		b = true;
		try	{
			p = new Password(_validPassword3);
			u = _service.getUser("/group1", "username1", p);
			_service.addRole(u, "/group1", "username1", "asteria.group1.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Group-level role calls are checked with the same rules as the user ones: the root
		// manager and the group's own asu succeed, and a sibling's asu fails.
		dispTest("removeGroupRole");
		b = true;
		try	{
			_service.removeGroupRole(_master, "/group1",
				"asteria");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroupRoleAll1");
		b = true;
		try	{
			_service.removeGroupRoleAll(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroupRoleAll2");
		b = true;
		try	{
			_service.removeGroupRoleAll(asu1, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroupRoleAll(NG)");
		b = true;
		try	{
			_service.removeGroupRoleAll(asu2, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// username10 is created in /group2 and /group3 before any group roles are added there, and
		// username11 after. The hasRole checks below read all four users.
		dispTest("createUser102");
		b = true;
		try	{
			p = new Password(_validPassword);
			_service.createUser(asu2, "/group2", "username10", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("createUser103");
		b = true;
		try	{
			p = new Password(_validPassword);
			_service.createUser(asu3, "/group3", "username10", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// /group2 receives asteria.group2.existUser from the root manager, and /group3 receives
		// two roles from its own asu.
		dispTest("addGroupRole1");
		b = true;
		try	{
			_service.addGroupRole(_master, "/group2",
				"asteria.group2.existUser");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("addGroupRole2");
		b = true;
		try	{
			_service.addGroupRole(asu3, "/group3", "asteria.group3.createUser");
			_service.addGroupRole(asu3, "/group3", "asteria.group3.existUser");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// asu12 is expected to be refused a role that names a different group's branch.
		dispTest("addGroupRole(NG)");
		b = true;
		try	{
			_service.addGroupRole(asu12, "/group1/group12", "asteria.group3.*");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("createUser112");
		b = true;
		try	{
			p = new Password(_validPassword);
			_service.createUser(asu2, "/group2", "username11", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("createUser113");
		b = true;
		try	{
			p = new Password(_validPassword);
			_service.createUser(asu3, "/group3", "username11", p);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// With -1, the checks expect users at every level. The root has 4 (asu, username1, _abc,
		// abc.def.hij), /group1, /group2, /group3 and /group1/group11 have 3 each, and the five
		// other groups have 1 (asu) each, giving 21. The group list below expects 10. Adding or
		// removing steps above changes both totals.
		dispTest("getUserList");
		b = true;
		try	{
			l = _service.getUserList(_master, "/", -1);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 21);

		dispTest("getGroupList");
		b = true;
		try	{
			l = _service.getGroupList(_master, "/", -1);
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 10);

		// An empty home directory is set. The next step checks only that reading it back does not
		// throw.
		dispTest("setHomeDirectory");
		b = true;
		try	{
			_service.setHomeDirectory(_master, "/group2",
				"username10", "");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("getHomeDirectory");
		b = true;
		try	{
			u = _service.getUser(asu2, "/group2", "username10");
			u.getHomeDirectory();
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// The root manager and asu2 alternate as callers so both are checked as allowed. The
		// values are read back below with their types.
		dispTest("setAttribute");
		b = true;
		try	{
			_service.setAttribute(_master, "/group2", "username10",
				"string", attrstring);
			_service.setAttribute(asu2, "/group2", "username10",
				"int", attrint);
			_service.setAttribute(_master, "/group2", "username10",
				"double", attrdouble);
			_service.setAttribute(asu2, "/group2", "username10",
				"date", attrdate);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// asu1 is outside /group2.
		dispTest("setAttribute(NG)");
		b = true;
		try	{
			_service.setAttribute(asu1, "/group2", "username11",
				"string", attrstring);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Each attribute must come back non-null, with the same Java type, and equal to the stored
		// object.
		dispTest("getAttribute");
		b = true;
		Object o1 = null, o2 = null, o3 = null, o4 = null;
		try	{
			u = _service.getUser(asu2, "/group2", "username10");
			o1 = u.getAttribute("string");
			o2 = u.getAttribute("int");
			o3 = u.getAttribute("double");
			o4 = u.getAttribute("date");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && o1 != null && o1 instanceof String &&
			o1.equals(attrstring) &&
			o2 != null && o2 instanceof Integer &&
			o2.equals(attrint) &&
			o3 != null && o3 instanceof Double &&
			o3.equals(attrdouble) &&
			o4 != null && o4 instanceof java.util.Date &&
			o4.equals(attrdate));

		// Runs before the real removals, while the string attribute is still set.
		dispTest("removeAttribute(NG)");
		b = true;
		try	{
			_service.removeAttribute(asu1, "/group2", "username10",
				"string");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("removeAttribute");
		b = true;
		try	{
			_service.removeAttribute(_master, "/group2", "username10",
				"string");
			_service.removeAttribute(asu2, "/group2", "username10",
				"int");
			_service.removeAttribute(_master, "/group2", "username10",
				"double");
			_service.removeAttribute(asu2, "/group2", "username10",
				"date");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// All four logins must succeed for the hasRole checks to run. If any login fails, the
		// whole block is skipped and prints nothing.
		b = true;
		try	{
			p = new Password(_validPassword);
			u102 = _service.getUser("/group2", "username10", p);
			u103 = _service.getUser("/group3", "username10", p);
			u112 = _service.getUser("/group2", "username11", p);
			u113 = _service.getUser("/group3", "username11", p);
		}
		catch (Exception ex) { b = false; }
		if (b) {
		// The checks expect exact role names. Holding asteria.group2.existUser does not grant
		// asteria.group2, and no user holds a deeper name such as asteria.group2.group22.
		dispTest("hasRole(NG)1");
		b = u102.hasRole("asteria.group2");
		dispResult(! b);

		dispTest("hasRole(NG)2");
		b = u102.hasRole("asteria.group2.group22");
		dispResult(! b);

		dispTest("hasRole(NG)3");
		b = u112.hasRole("asteria.group2");
		dispResult(! b);

		dispTest("hasRole1");
		b = u112.hasRole("asteria.group2.existUser");
		dispResult(b);

		dispTest("hasRole(NG)4");
		b = u103.hasRole("asteria.group3");
		dispResult(! b);

		dispTest("hasRole(NG)5");
		b = u103.hasRole("asteria.group3.group33");
		dispResult(! b);

		dispTest("hasRole2");
		b = u113.hasRole("asteria.group3.createUser");
		dispResult(b);

		dispTest("hasRole3");
		b = u113.hasRole("asteria.group3.createUser");
		dispResult(b);
		}

		// Same as the user attribute steps, applied to /group1 with the root manager and asu1
		// alternating as callers.
		dispTest("setGroupAttribute");
		b = true;
		try	{
			_service.setGroupAttribute(_master, "/group1",
				"string", attrstring);
			_service.setGroupAttribute(asu1, "/group1",
				"int", attrint);
			_service.setGroupAttribute(_master, "/group1",
				"double", attrdouble);
			_service.setGroupAttribute(asu1, "/group1",
				"date", attrdate);
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("setGroupAttribute(NG)");
		b = true;
		try	{
			_service.setGroupAttribute(asu1, "/group2",
				"string", attrstring);
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("getGroupAttribute");
		b = true;
		try	{
			// asu1 reads its own group. The four values must survive with type and equality
			// intact.
			Group group = _service.getGroup(asu1, "/group1");
			o1 = group.getAttribute("string");
			o2 = group.getAttribute("int");
			o3 = group.getAttribute("double");
			o4 = group.getAttribute("date");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && o1 != null && o1 instanceof String &&
			o1.equals(attrstring) &&
			o2 != null && o2 instanceof Integer &&
			o2.equals(attrint) &&
			o3 != null && o3 instanceof Double &&
			o3.equals(attrdouble) &&
			o4 != null && o4 instanceof java.util.Date &&
			o4.equals(attrdate));

		// asu2 is outside /group1, and this runs while the string attribute is still set.
		dispTest("removeGroupAttribute(NG)");
		b = true;
		try	{
			_service.removeGroupAttribute(asu2, "/group1",
				"string");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("removeGroupAttribute");
		b = true;
		try	{
			_service.removeGroupAttribute(_master, "/group1",
				"string");
			_service.removeGroupAttribute(asu1, "/group1",
				"int");
			_service.removeGroupAttribute(_master, "/group1",
				"double");
			_service.removeGroupAttribute(asu1, "/group1",
				"date");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// asu111 is expected to be refused on its sibling. /group1 is expected to fail while it
		// still holds child groups and users.
		dispTest("removeGroup(NG)1");
		b = true;
		try	{
			_service.removeGroup(asu111, "/group1/group11/group113");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		dispTest("removeGorup(NG)2");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(! b);

		// Leaves go before their parents: group113, group112 and group111, then group13, group12
		// and group11, then the top-level groups. Changing this order would make later removals
		// meet non-empty parents.
		dispTest("removeGroup113");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group11/group113");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup112");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group11/group112");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup111");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group11/group111");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup13");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group13");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup12");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group12");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup11");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1/group11");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup3");
		b = true;
		try	{
			_service.removeGroup(_master, "/group3");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup2");
		b = true;
		try	{
			_service.removeGroup(_master, "/group2");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeGroup1");
		b = true;
		try	{
			_service.removeGroup(_master, "/group1");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		// The three root users added at the start are removed, leaving only asu, hence the
		// expected length of 1.
		dispTest("removeUser3");
		b = true;
		try	{
			_service.removeUser(_master, "/", "abc.def.hij");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeUser2");
		b = true;
		try	{
			_service.removeUser(_master, "/", "_abc");
		}
		catch (Exception ex) { b = false; }
		dispResult(b);

		dispTest("removeUser1");
		b = true;
		try	{
			_service.removeUser(_master, "/", "username1");
			l = _service.getUserList(_master, "/");
		}
		catch (Exception ex) { b = false; }
		dispResult(b && l.length == 1);
	}

	/**
	 * Prints the direct user names of a group as the root manager sees them.
	 */
	void dispUserList(String groupname) throws Exception
	{
		System.out.println("userlist: " + groupname);
		String[] userlist = _service.getUserList(_master, groupname);
		for (int i = 0; i < userlist.length; i ++)
			System.out.println("  " + userlist[i]);
	}

	/**
	 * Prints the direct child group names as the root manager sees them.
	 */
	void dispGroupList(String groupname) throws Exception
	{
		System.out.println("grouplist: " + groupname);
		String[] grouplist = _service.getGroupList(_master, groupname);
		for (int i = 0; i < grouplist.length; i ++)
			System.out.println("  " + grouplist[i]);
	}

	/**
	 * Pads the label with dots so the results line up. For example, "getUser" (7 characters) gets
	 * 18 dots, and a label of 25 or more characters gets none.
	 */
	void dispTest(String s) {
		System.out.print(s);
		System.out.print(" ");
		for (int i = 0; i < 25 - s.length(); i ++) System.out.print(".");
		System.out.print(" ");
	}

	void dispResult(boolean b) {
		System.out.println(b ? "OK" : "*NG*");
	}
}
