package com.pelvonia.asteria.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.asteria.vc.git.GitServerKeyDatabase;
import com.pelvonia.asteria.vc.svn.SVNManager;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * A project folder is checked out, a flow file added and committed, changed and diffed, committed
 * again and the log read, through the commands as their callers issue them to vc.git's GitManager
 * (on a local bare repository) and vc.svn's SVNManager (on svnkit's file:// repository).
 */
public class VersionControlIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started once for the class, because the managers are built with FlowEngine.getSuperUser().
	 */
	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
	}

	/** Runs the project folder's round trip on a manager whose repository is checked out into home. */
	private static List<String> commitDiffLog(VersionControlManager man, File home) throws Exception {
		// The checkout comes first, so home is a working copy before the flow file is written into
		// it.
		new InitRepository().issueCommand(man);
		File flow = new File(home, "Main.xfp");
		// Only the Flow line differs between v1 and v2, so the diff holds one removed and one
		// added line.
		Files.write(flow.toPath(), "<Project name=\"Main\">\n<Flow name=\"v1\"/>\n</Project>\n".getBytes(StandardCharsets.UTF_8));
		Add add = new Add();
		add.add("Main.xfp");
		add.issueCommand(man);
		commit(man, "Main.xfp", "first flow");

		Files.write(flow.toPath(), "<Project name=\"Main\">\n<Flow name=\"v2\"/>\n</Project>\n".getBytes(StandardCharsets.UTF_8));
		Diff diff = new Diff(); // base against the working copy
		diff.setOldPath("Main.xfp");
		diff.setNewPath("Main.xfp");
		// The diff's content is bytes and is read as UTF-8 before the line checks.
		String text = new String(diff.issueCommand(man).getContent(), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("-<Flow name=\"v1\"/>"));
		assertTrue(text, text.contains("+<Flow name=\"v2\"/>"));
		commit(man, "Main.xfp", "second flow");

		Log log = new Log();
		// The log of the working copy's root, so it lists every commit of the repository.
		log.add(".");
		List<String> messages = new ArrayList<>();
		for (Object e : log.issueCommand(man).getList()) {
			// The list holds LogEntry objects; only their messages are kept, in the log's order,
			// newest first as the expected strings show.
			messages.add(((LogEntry) e).getMessage());
		}
		return messages;
	}

	private static void commit(VersionControlManager man, String path, String message) throws Exception {
		Commit commit = new Commit();
		commit.add(path);
		commit.setMessage(message);
		// The message doubles as the assertion message, so a failure names which commit did not
		// succeed.
		assertTrue(message, commit.issueCommand(man).isSucceed());
	}

	@Test(timeout = 120000)
	public void gitCommitDiffAndLogOnALocalRepository() throws Exception {
		File remote = tmp.newFolder("remote.git");
		// The bare repository's branch is master, the branch the manager is later given.
		Git.init().setBare(true).setInitialBranch("master").setDirectory(remote).call().close();
		// the repository starts with one commit, as a shared repository does
		File seed = tmp.newFolder("seed");
		try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(seed).call()) {
			Files.write(new File(seed, "README").toPath(), "projects\n".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern("README").call();
			// Author and committer are given in full, so the seed commit needs no identity from
			// the machine's git settings.
			git.commit().setMessage("start").setAuthor("seed", "seed@localhost").setCommitter("seed", "seed@localhost").call();
			git.push().call();
		}
		File home = new File(tmp.getRoot(), "home");
		// A file URI reaches the bare repository directly; the authenticator gets empty user and
		// password.
		GitManager man = new GitManager(remote.toURI().toString(), FlowEngine.getSuperUser(), "master", home,
				new GitManager.GitAuthenticator("", ""));
		try {
			// Newest first: both flow commits and then the seed commit start.
			assertEquals("[second flow, first flow, start]", commitDiffLog(man, home).toString());
		} finally {
			man.release();
		}
		// the commits reached the shared repository
		try (Git git = Git.open(remote)) {
			// Reads the bare repository itself, so this holds only if the second commit was
			// pushed.
			assertEquals("second flow", git.log().setMaxCount(1).call().iterator().next().getShortMessage());
		}
	}

	/** The server's default branch keeps its case: switching to it leaves the checkout versioned. */
	@Test(timeout = 120000)
	public void gitCheckoutOfAnUpperCaseDefaultBranch() throws Exception {
		File remote = tmp.newFolder("upper.git");
		// The only branch is Develop, with a capital D.
		Git.init().setBare(true).setInitialBranch("Develop").setDirectory(remote).call().close();
		File seed = tmp.newFolder("seed");
		try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(seed).call()) {
			Files.write(new File(seed, "README").toPath(), "projects\n".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern("README").call();
			git.commit().setMessage("start").setAuthor("seed", "seed@localhost").setCommitter("seed", "seed@localhost").call();
			// The refspec pushes the clone's HEAD to refs/heads/Develop, so the remote gets that
			// branch whatever the clone named its own.
			git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/Develop")).call();
		}
		File home = new File(tmp.getRoot(), "home");
		// No branch is given, so the server's default branch is the one to find.
		GitManager man = new GitManager(remote.toURI().toString(), FlowEngine.getSuperUser(), null, home,
				new GitManager.GitAuthenticator("", ""));
		try {
			new InitRepository().issueCommand(man);
			// An empty branch name, and the result lists the branch with its case kept, Develop.
			CommandResult result = new CheckoutBranch("").issueCommand(man);
			assertEquals("[Develop]", result.getList().toString());
		} finally {
			man.release();
		}
		// Checked after release: the .git folder shows home stayed a versioned checkout.
		assertTrue(new File(home, ".git").isDirectory());
	}

	/** Fingerprints given in upper-case hex (MD5) or with base64 padding (SHA256) accept the server's key. */
	@Test
	public void gitServerKeyMatchesFingerprintsAsWritten() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		// The OpenSSH form is the key type, a space and the base64 key blob; the fingerprints are
		// digests of the decoded blob.
		String encoded = PublicKeyEntry.toString(pair.getPublic());
		byte[] blob = Base64.getDecoder().decode(encoded.substring(encoded.indexOf(' ') + 1).trim());
		// MD5 written as upper-case hex.
		String md5 = new String(Hex.encodeHex(MessageDigest.getInstance("MD5").digest(blob))).toUpperCase();
		// A SHA-256 digest is 32 bytes, which base64 writes as 44 characters ending in one =; the
		// next line asserts that padding.
		String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
		assertTrue(sha, sha.endsWith("="));
		for (String fingerprint : new String[] { "MD5:" + md5, "SHA256:" + sha }) {
			// A new database for each fingerprint, so each form must accept the key by itself.
			GitServerKeyDatabase db = new GitServerKeyDatabase();
			db.addFingerprint(fingerprint);
			assertTrue(fingerprint, db.accept("localhost", null, pair.getPublic(), null, null));
		}
	}

	@Test(timeout = 120000)
	public void svnCommitDiffAndLogOnAFileRepository() throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svnrepo"), true, false);
		File home = new File(tmp.getRoot(), "home");
		home.mkdirs();
		// The working copy is home, with user tester and an empty password.
		SVNManager man = new SVNManager(url.toString(), FlowEngine.getSuperUser(), home, "tester", "").build();
		try {
			// revision 0, the repository's creation, has no message
			assertEquals("[second flow, first flow, null]", commitDiffLog(man, home).toString());
		} finally {
			man.release();
		}
	}

	/** An update without recursion leaves the subfolders of the working copy in place. */
	@Test(timeout = 120000)
	public void svnUpdateWithoutRecursionKeepsSubfolders() throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svnrepo"), true, false);
		File home = new File(tmp.getRoot(), "home");
		home.mkdirs();
		SVNManager man = new SVNManager(url.toString(), FlowEngine.getSuperUser(), home, "tester", "").build();
		try {
			new InitRepository().issueCommand(man);
			// The subfolder and its file are both added and committed, so the repository holds the
			// folder before the update.
			new File(home, "sub").mkdir();
			Files.write(new File(home, "sub/Main.xfp").toPath(), "<Project name=\"Main\"/>\n".getBytes(StandardCharsets.UTF_8));
			Add add = new Add();
			add.add("sub");
			add.add("sub/Main.xfp");
			add.issueCommand(man);
			Commit commit = new Commit();
			commit.add("sub");
			commit.add("sub/Main.xfp");
			commit.setMessage("sub folder");
			assertTrue(commit.issueCommand(man).isSucceed());
			Update update = new Update();
			// With recursion off, the update must not remove sub from the working copy.
			update.setRecurse(false);
			update.issueCommand(man);
		} finally {
			man.release();
		}
		// Checked after release, so the file must still be on disk once the manager is done.
		assertTrue(new File(home, "sub/Main.xfp").isFile());
	}
}
