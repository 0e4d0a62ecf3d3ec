/*
 * Runs a module's Git round trips against the started platform. A module with one parameter is
 * committed to its repository, served over HTTP by GitServlet on a local Jetty server, cloned,
 * edited and pushed back, and the push is imported into the database. A bare repository named in
 * the module's configuration is pushed to, changed and pulled from, and GitTool's checkout is
 * tried on a plain repository. The first two tests share the module, and the parameter value in
 * m_system shows what was imported.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.servlets.GitServlet;

/**
 * Git of modules: COMMITMODULE makes the module's repository, GitServlet clones it and imports a
 * push (a wrong password is refused), GitTool pushes to, fetches and pulls from a bare repository that the
 * module's configuration names.
 */
class GitModulesTest {
	private static final String MODULE = "GitTest";
	private static Server server;
	private static String url;

	/**
	 * The parameter GIT_TEST belongs to the module, so its value is part of what the module
	 * commits and what a pushed change imports.
	 */
	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		Grant g = Grant.getSystemAdmin();
		ObjectDB m = g.getTmpObject("Module");
		// The object's lock is held from reset to save, so the values saved are the ones set here.
		synchronized (m) {
			m.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			m.setFieldValue("mdl_name", MODULE);
			m.setFieldValue("mdl_version", "1.0");
			m.save();
		}
		ObjectDB p = g.getTmpObject("SystemParam");
		synchronized (p) {
			p.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			p.setFieldValue("sys_code", "GIT_TEST");
			p.setFieldValue("sys_value", "first");
			p.setFieldValue("sys_type", "APP");
			p.setFieldValue("row_module_id", m.getRowId());
			p.save();
		}
		// Port 0 lets the system choose a free port; url is read back from the server once it has
		// started.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder git = new ServletHolder(new GitServlet());
		git.setInitParameter("base-path", Globals.getGitBaseDir());
		git.setInitParameter("export-all", "1"); // as web.xml registers it
		ctx.addServlet(git, "/git/*");
		server.setHandler(ctx);
		server.start();
		// Any trailing slash of the server URI is dropped so the path gets no double slash.
		url = server.getURI().toString().replaceFirst("/$", "") + "/git/" + MODULE;
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The parameter's current value in the database, which a successful import of a push changes.
	 */
	private static String value() {
		return Grant.getSystemAdmin().simpleQuery("select sys_value from m_system where sys_code=?", TestPlatform.values("GIT_TEST"));
	}

	/** Replaces a value in the module files of a working tree and commits it */
	private static void change(Git git, String from, String to) throws Exception {
		File dir = git.getRepository().getWorkTree();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Only .xml files outside .git are edited, and only where the value stands in
			// brackets, so a bare occurrence of the same word is left alone.
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml") && !f.toString().contains(".git"))::iterator) {
				String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
				if (s.contains("[" + from + "]")) Files.write(f, s.replace("[" + from + "]", "[" + to + "]").getBytes(StandardCharsets.UTF_8));
			}
		}
		// setAll(true) stages the modified tracked files, so no separate add is needed.
		git.commit().setAll(true).setMessage("Value " + to).call();
	}

	@Test
	void moduleCommittedClonedChangedAndPushedIsImported() throws Exception {
		Grant g = Grant.getSystemAdmin();
		assertTrue(new Integration().commitModule(g, MODULE, "Module committed").isOk());
		File work = Files.createTempDirectory("clone").toFile();
		UsernamePasswordCredentialsProvider designer = new UsernamePasswordCredentialsProvider("designer", "designer");
		try (Git git = Git.cloneRepository().setURI(url).setDirectory(work).setCredentialsProvider(designer).call()) {
			change(git, "first", "pushed");
			// A wrong password is refused with a TransportException, and the database keeps first,
			// which shows nothing was imported.
			assertThrows(TransportException.class, () -> git.push().setCredentialsProvider(new UsernamePasswordCredentialsProvider("designer", "wrong")).call());
			assertEquals("first", value());
			git.push().setCredentialsProvider(designer).call();
			assertEquals("pushed", value());
			// A push that cannot be imported tells the client why
			Path p = work.toPath().resolve("package.json");
			// Emptying the version in package.json makes the next push fail its import, and the
			// reason comes back in the push result's messages.
			Files.write(p, new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).put("version", "").toString().getBytes(StandardCharsets.UTF_8));
			git.commit().setAll(true).setMessage("No version").call();
			String messages = git.push().setCredentialsProvider(designer).call().iterator().next().getMessages();
			assertTrue(messages.contains("Import failed: No module version"), messages);
		}
	}

	@Test
	void moduleRepositoryPushedToFetchedAndPulledFromABareRepository() throws Exception {
		Grant g = Grant.getSystemAdmin();
		assertTrue(new Integration().commitModule(g, MODULE, "Module committed").isOk());
		File dir = GitTool.getRepositoryDir(MODULE);
		File bare = Files.createTempDirectory("bare").toFile();
		Git.init().setBare(true).setDirectory(bare).call().close();
		ObjectDB m = g.getTmpObject("Module"); // the remote of the module's configuration, added on save
		synchronized (m) {
			m.resetFilters();
			m.setFieldFilter("mdl_name", MODULE);
			// The search finds the module by name and loads its row, so save updates that module
			// rather than creating another.
			m.setValues(m.search().get(0));
			m.setFieldValue("mdl_url", "{\"remotes\":{\"shared\":{\"uri\":\"" + bare.toURI() + "\"}}}");
			m.save();
			// Filters are cleared again so the object is not left filtered on this module.
			m.resetFilters();
		}
		// Pushing to shared fills the empty bare repository, so the clone below gets the module's
		// files.
		GitTool.push(dir, null, null, "shared");
		File other = Files.createTempDirectory("other").toFile();
		try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call()) {
			// The value is read rather than assumed, since the other test may already have changed
			// first to pushed.
			String v = value();
			change(git, v, "pulled");
			git.push().call();
		}
		GitTool.fetch(dir, null, null, "shared");
		// pull answers true here, and afterwards an XML file of the module repository holds
		// [pulled].
		assertTrue(GitTool.pull(dir, null, null, "shared"));
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			assertTrue(files.filter(f -> f.toString().endsWith(".xml")).anyMatch(f -> {
				try { return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains("[pulled]"); } catch (Exception e) { return false; }
			}));
		}
	}

	/** A branch made by checkout is switched to, and a checkout of master switches back to its files */
	@Test
	void checkoutMakesAndSwitchesBranches() throws Exception {
		File dir = Files.createTempDirectory("branches").toFile();
		Path a = dir.toPath().resolve("a.txt");
		try (Git git = Git.init().setDirectory(dir).setInitialBranch("master").call()) {
			Files.write(a, "on master".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern("a.txt").call();
			git.commit().setMessage("master").call();
			// With true, checkout creates topic and switches to it, as the next assertion checks.
			GitTool.checkout(dir, "topic", true, null);
			assertEquals("topic", git.getRepository().getBranch());
			Files.write(a, "on topic".getBytes(StandardCharsets.UTF_8));
			git.commit().setAll(true).setMessage("topic").call();
			// With false no branch is made, and switching back restores the master content of
			// a.txt.
			GitTool.checkout(dir, "master", false, null);
			assertEquals("master", git.getRepository().getBranch());
			assertEquals("on master", new String(Files.readAllBytes(a), StandardCharsets.UTF_8));
		}
	}
}
