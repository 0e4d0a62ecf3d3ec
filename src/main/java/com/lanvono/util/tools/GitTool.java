package com.lanvono.util.tools;

import com.lanvono.objects.Interface.Disposition;
import com.lanvono.objects.System.Adapter;
import com.lanvono.objects.System.Module;
import com.lanvono.objects.System.ObjectExternal;
import com.lanvono.objects.System.ObjectInternal;
import com.lanvono.objects.System.Script;
import com.lanvono.objects.Workflow.BPMProcess;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptInterpreter;
import com.lanvono.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.RemoteRemoveCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Git tools using JGit as Git implementation library
 */
public class GitTool {

	/**
	 * All members are static; no instance is ever created.
	 */
	private GitTool() {
		// Static class no constructor
	}

	// Get module name
	private static String getModuleName(Module mdl) {
		return mdl.getFieldValue("mdl_name");
	}

	/**
	 * Get repository directory for a module
	 * @param name module name
	 * @return module repository directory or null if base dir not set
	 * @throws Exception error determining repository directory
	 */
	public static File getRepositoryDir(String name) throws Exception {
		String dir = Globals.getGitBaseDir();
		// Null when no Git base directory is configured. The module name is appended with "/" as
		// separator.
		return dir == null ? null : new File(dir + "/" + name);
	}

	/**
	 * Get repository directory for a module
	 * @param mdl module
	 * @return module repository directory or null if base dir not set
	 * @throws Exception error determining repository directory
	 */
	public static File getRepositoryDir(Module mdl) throws Exception {
		return getRepositoryDir(getModuleName(mdl));
	}

	/**
	 * Test if a Git repository exists for a module
	 * @param name module name
	 * @return true if Git repository exists for module
	 */
	public static boolean repositoryExists(String name) {
		try {
			File d = getRepositoryDir(name);
			if (d == null || !d.isDirectory()) return false;
			// Opening confirms the directory really holds a repository; any failure along the way
			// reports false.
			Git git = Git.open(d);
			git.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Test if a Git repository exists for a module
	 * @param mdl module
	 * @return true if Git repository exists for module
	 */
	public static boolean repositoryExists(Module mdl) {
		// A null module reports false instead of throwing.
		return mdl != null && repositoryExists(getModuleName(mdl));
	}

	/**
	 * Enables serving this repository for fetch (uploadpack) and push (receivepack) over smart
	 * HTTP. The settings are written to the repository config file.
	 */
	private static void allowHTTP(Git git) throws Exception {
		StoredConfig cfg = git.getRepository().getConfig();
		cfg.setBoolean("http", null, "uploadpack", true);
		cfg.setBoolean("http", null, "receivepack", true);
		cfg.save();
	}

	/**
	 * Credentials are attached only when both username and password are non-empty; otherwise the
	 * command runs without them.
	 */
	private static void addCredentials(TransportCommand<?, ?> command, String username, String password) {
		if (!Tool.isEmpty(username) && !Tool.isEmpty(password))
			command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
	}

	/**
	 * List the references in a remote repository
	 * @param uri URI of the remote repsoitory
	 * @param username username for HTTP over basic auth
	 * @param password password for HTTP over basic auth
	 * @return formated list of refs
	 * @throws Exception error listing the references in a remote repository
	 */
	public static String lsremote(String uri, String username, String password) throws Exception {
		LsRemoteCommand command = Git.lsRemoteRepository();
		addCredentials(command, username, password);
		Collection<Ref> res = command.setRemote(uri).call();
		StringBuilder out = new StringBuilder();
		// One "refname objectid" pair per line with no trailing newline. An empty remote gives an
		// empty string.
		for (Ref ref: res)
			out.append(out.length() == 0 ? "" : "\n").append(ref.getName()).append(" ").append(ref.getObjectId().getName());
		return out.toString();
	}

	/**
	 * Create a Git repository
	 * @param dir repository directory
	 * @return new repository
	 * @throws Exception error creating a Git repository
	 */
	public static Git create(File dir) throws Exception {
		dir.mkdirs();
		Git git = Git.init().setDirectory(dir).setBare(false).call();
		allowHTTP(git);
		return git;
	}

	/**
	 * Clone a Git repository
	 * <p>
	 * Set a null or empty branch to clone the master branch
	 * @param dir repository directory
	 * @param uri URI of the repository
	 * @param username username for HTTP over basic auth
	 * @param password password for HTTP over basic auth
	 * @param remote remote name
	 * @param branch the initial branch name
	 * @throws Exception error cloning a Git repository
	 */
	public static void clone(File dir, String uri, String username, String password, String remote, String branch) throws Exception {
		CloneCommand command = Git.cloneRepository();
		addCredentials(command, username, password);
		// Empty remote and branch default to "origin" and "master". All remote branches are
		// fetched, not just the initial one.
		Git git = command.setURI(uri).
				setBare(false).
				setCloneAllBranches(true).
				setRemote(Tool.isEmpty(remote) ? "origin" : remote).
				setBranch(Tool.isEmpty(branch) ? "master" : branch).
				setDirectory(dir).
				call();
		allowHTTP(git);
		git.close();
	}

	/**
	 * Get the name of the current branch for a module
	 * @param dir module repository directory
	 * @return branch name
	 * @throws Exception error getting branch name
	 */
	public static String getCurrentBranchName(File dir) throws Exception {
		try (Git git = Git.open(dir)) {
			return git.getRepository().getBranch();
		}
	}

	/**
	 * Get the name of the current branch for a module
	 * @param mdl module
	 * @return branch name
	 * @throws Exception error getting branch name
	 */
	public static String getCurrentBranchName(Module mdl) throws Exception {
		try (Git git = Git.open(getRepositoryDir(mdl))) {
			return git.getRepository().getBranch();
		}
	}
	
	/**
	 * Get all branches names for a Git repository searching for local and/or remote references
	 * @param dir repository directory
	 * @return a list of branch simple names with refs prefixes removed (empty list if no branch found)
	 * @throws Exception error getting branches names
	 */
	public static List<String> getBranchNames(File dir, boolean local, boolean remote) throws Exception {
		try (Git git = Git.open(dir)) {
			return getBranchNames(git, local, remote);
		}
	}

	/**
	 * Get all branches names for a Git repository searching for local and/or remote references
	 * @param git repository
	 * @return a list of branch simple names with refs prefixes removed (empty list if no branch found)
	 * @throws Exception error getting branches names
	 */
	public static List<String> getBranchNames(Git git, boolean local, boolean remote) throws Exception {
		List<Ref> bs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < bs.size(); i++) {
			String n = bs.get(i).getName();
			// 11 and 13 are the lengths of "refs/heads/" and "refs/remotes/". A remote branch
			// keeps its remote name, so "refs/remotes/origin/master" becomes "origin/master". With
			// both flags set, local and remote names are mixed in one list.
			if (local && n.startsWith("refs/heads/")) names.add(n.substring(11));
			if (remote && n.startsWith("refs/remotes/")) names.add(n.substring(13));
		}
		return names;
	}

	/**
	 * Get all branches names for a module searching for local and/or remote references
	 * @param mdl module
	 * @return a list of branch simple names with refs prefixes removed (empty list if no branch found)
	 * @throws Exception error getting branches names
	 */
	public static List<String> getBranchNames(Module mdl, boolean local, boolean remote) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			return getBranchNames(git, local, remote);
		} catch (Exception e) {
			// The error is logged with the module grant, then rethrown unchanged; finally still
			// closes the repository.
			AppLog.error(GitTool.class, "getBranchNames", "Error getting " + (remote ? "remote" : "local") + " branches names for module " + getModuleName(mdl), e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Get all remote names for a Git repository
	 * @param dir repository directory
	 * @return a list of remote names (empty list if no remote name found)
	 * @throws Exception error getting remote names
	 */
	public static List<String> getRemoteNames(File dir) throws Exception {
		Git git = Git.open(dir);
		// The names are copied into a new list before the repository is closed.
		ArrayList<String> names = new ArrayList<>(getRemoteNames(git));
		git.close();
		return names;
	}

	/**
	 * Get all remote names for a module
	 * @param mdl module
	 * @return a list of remote names (empty list if no remote name found)
	 * @throws Exception error getting remote names
	 */
	public static List<String> getRemoteNames(Module mdl) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			return getRemoteNames(git);
		} catch (Exception e) {
			AppLog.error(GitTool.class, "getRemoteNames", "Error getting branches names for module " + getModuleName(mdl), e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Get all remote names for a Git repository
	 * @param git repository
	 * @return a list of remote names (empty list if no remote name found)
	 * @throws Exception error getting remote names
	 */
	public static List<String> getRemoteNames(Git git) throws Exception {
		List<RemoteConfig> rcs = git.remoteList().call();
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < rcs.size(); i++) {
			names.add(rcs.get(i).getName());
		}
		return names;
	}

	/**
	 * Add a remote to a Git repository
	 * @param dir repository directory
	 * @param name remote name
	 * @param uri remote URI
	 * @throws Exception error adding a remote to a Git repository
	 */
	public static void addRemote(File dir, String name, String uri) throws Exception {
		try (Git git = Git.open(dir)) {
			RemoteAddCommand add = git.remoteAdd();
			add.setName(name);
			add.setUri(new URIish(uri));
			add.call();
		}
	}

	/**
	 * Remove a remote from a Git repository
	 * @param dir repository directory
	 * @param name remote name
	 * @throws Exception error removing a remote from a Git repository
	 */
	public static void removeRemote(File dir, String name) throws Exception {
		try (Git git = Git.open(dir)) {
			RemoteRemoveCommand add = git.remoteRemove();
			add.setName(name);
			add.call();
		}
	}

	/**
	 * Pull from a Git repository
	 * <p>
	 * The module repository directory is expected to contain or point to a
	 * pushable Git repository
	 * @param dir repository directory
	 * @param username username for HTTP over basic auth
	 * @param password password for HTTP over basic auth
	 * @param remote remote name
	 * @throws Exception error pulling from a Git repository
	 */
	public static boolean pull(File dir, String username, String password, String remote) throws Exception {
		try (Git git = Git.open(dir)) {
			PullCommand command = git.pull();
			addCredentials(command, username, password);
			PullResult res = command.
					setRemote(Tool.isEmpty(remote) ? "origin" : remote).
					call();
			// Success covers both the fetch and the merge step of the pull, but only the fetch
			// messages are logged.
			AppLog.info(GitTool.class, "pull", "Pull fetch result: " + res.getFetchResult().getMessages(), null);
			return res.isSuccessful();
		}
	}

	/**
	 * Fetch from a Git repository
	 * <p>
	 * The module repository directory is expected to contain or point to a
	 * pushable Git repository
	 * @param dir repository directory
	 * @param username username for HTTP over basic auth
	 * @param password password for HTTP over basic auth
	 * @param remote remote name
	 * @throws Exception error fetching from a Git repository
	 */
	public static void fetch(File dir, String username, String password, String remote) throws Exception {
		try (Git git = Git.open(dir)) {
			FetchCommand command = git.fetch();
			addCredentials(command, username, password);
			FetchResult res = command.
					setRemote(Tool.isEmpty(remote) ? "origin" : remote).
					call();
			AppLog.info(GitTool.class, "pull", "Fetch result: " + res.getMessages(), null);
		}
	}

	/**
	 * Merge from a Git repository
	 * @param dir repository directory
	 * @param remote remote name
	 * @throws Exception error merging in a Git repository
	 */
	public static boolean merge(File dir, String remote) throws Exception {
		try (Git git = Git.open(dir)) {
			MergeCommand command = git.merge();
			Repository rep = git.getRepository();
			command.include(rep.resolve("refs/remotes/" + (Tool.isEmpty(remote) ? "origin" : remote) + "/" + rep.getBranch()));
			MergeResult res = command.call();
			return res.getMergeStatus().isSuccessful();
		}
	}

	/**
	 * Push to a Git repository
	 * <p>
	 * The module repository directory is expected to contain or point to a
	 * pushable Git repository
	 * @param dir repository directory
	 * @param username username for HTTP over basic auth
	 * @param password password for HTTP over basic auth
	 * @param remote remote name
	 * @throws Exception error pushing to a Git repository
	 */
	public static void push(File dir, String username, String password, String remote) throws Exception {
		try (Git git = Git.open(dir)) {
			PushCommand command = git.push();
			addCredentials(command, username, password);
			Iterable<PushResult> res = command.
					setRemote(Tool.isEmpty(remote) ? "origin" : remote).
					call();
			// One result is logged per remote URI pushed to.
			for (PushResult r: res)
				AppLog.info(GitTool.class, "pull", "Push result for "+ r.getURI() + ": " + r.getMessages(), null);
		}
	}

	/**
	 * Checkout a branch in a Git repository
	 * <p>
	 * Set a null or empty branch to checkout the master branch
	 * Set create true to create the branch if it doesn't exists
	 * Set a null or empty startPoint to checkout from current HEAD commit ID
	 * @param mdl module
	 * @param branch the name of the branch to checkout
	 * @param create true if the branch creation is requested
	 * @param startPoint commit where to branch (if not null)
	 * @throws Exception error checking out a branch in a Git repository
	 */
	public static void checkout(Module mdl, String branch, boolean create, String startPoint) throws Exception {
		checkout(getRepositoryDir(mdl), branch, create, startPoint);
	}

	/**
	 * Checkout a branch in a Git repository
	 * <p>
	 * Set a null or empty branch to checkout the master branch
	 * Set create true to create the branch if it doesn't exists
	 * Set a null or empty startPoint to checkout from current HEAD commit ID
	 * @param dir module repository directory
	 * @param branch the name of the branch to checkout
	 * @param create true if the branch creation is requested
	 * @param startPoint commit where to branch (if not null)
	 * @throws Exception error checking out a branch in a Git repository
	 */
	public static void checkout(File dir, String branch, boolean create, String startPoint) throws Exception {
		try (Git git = Git.open(dir)) {
			git.checkout().
					// On the current branch (or none named) the files of the start point are checked
					// out, HEAD staying (a pushed HEAD, a commit's module); else the branch is switched
					setAllPaths(!create && (Tool.isEmpty(branch) || branch.equals(git.getRepository().getBranch()))).
					setCreateBranch(create).
					setForce(true).
					setName(Tool.isEmpty(branch) ? "master" : branch).
					setStartPoint(Tool.isEmpty(startPoint) ? "HEAD" : startPoint).
					call();
		}
	}

	/**
	 * Tag a commit (or HEAD if not specified) reference in the module Git repository
	 * @param mdl module
	 * @param tag tag name
	 * @param commitId commit object ID to tag (HEAD if null)
	 * @throws Exception error tagging a Git repository reference
	 */
	public static void tag(Module mdl, String tag, String commitId) throws Exception {
		tag(getRepositoryDir(mdl), tag, commitId);
	}

	/**
	 * Tag a commit (or HEAD if not specified) reference in a Git repository
	 * @param dir repository directory
	 * @param tag tag name
	 * @param commitId commit object ID to tag (HEAD if null)
	 * @throws Exception error tagging a Git repository reference
	 */
	public static void tag(File dir, String tag, String commitId) throws Exception {
		try (Git git = Git.open(dir)) {
			Repository rep = git.getRepository();
			ObjectId oid = rep.resolve(commitId == null ? "HEAD" : commitId);
			RevCommit c = rep.parseCommit(oid);
			// Force update moves an existing tag of the same name to this commit instead of
			// failing.
			git.tag().setObjectId(c).setForceUpdate(true).setName(tag).call();
		}
	}

	/**
	 * Get the list of tags for a commit in a Git repository
	 * @param mdl module
	 * @param commitId commit whose tags are requested (HEAD if null)
	 * @return commit tags or null
	 * @throws Exception error getting commit tags
	 */
	public static List<String> getTags(Module mdl, String commitId) throws Exception {
		return getTags(getRepositoryDir(mdl), commitId);
	}

	/**
	 * Get the list of tags for a commit in a Git repository
	 * @param dir repository directory
	 * @param commitId commit whose tags are requested (HEAD if null)
	 * @return commit tags or null
	 * @throws Exception error getting commit tags
	 */
	public static List<String> getTags(File dir, String commitId) throws Exception {
		try (Git git = Git.open(dir)) {
			ObjectId oid = git.getRepository().resolve(commitId == null ? "HEAD" : commitId);
			List<Ref> tags = git.tagList().call();
			ArrayList<String> res = null;
			for (Ref tag: tags)
				if (tag.getObjectId().equals(oid) || oid != null && oid.equals(git.getRepository().getRefDatabase().peel(tag).getPeeledObjectId())) {
					// The list is created only on the first match, so a commit without tags yields
					// null rather than an empty list.
					if (res == null) res = new ArrayList<String>();
					res.add(tag.getName());
				}
			return res;
		}
	}

	/////////////////////////

	/**
	 * Get the previous commit relative to the current or specified commit in a Git repository
	 * @param rep repository
	 * @param commitId commit object ID (HEAD if null)
	 * @return the previous commit object ID or null
	 * @throws Exception error getting the previous commit
	 */
	public static String getPrevCommitId(Repository rep, String commitId) throws Exception {
		RevWalk rw = new RevWalk(rep);
		ObjectId oid = rep.resolve(commitId == null ? "HEAD" : commitId);
		RevCommit newc = null;
		RevCommit oldc = null;
		if (oid != null) {
			newc = rw.parseCommit(oid);
			// Only the first parent is used, so a merge commit is compared with the branch it was
			// merged into. A root commit yields null.
			if (newc.getParents().length > 0 ) oldc = newc.getParent(0);
		}
		rw.close();
		rw.dispose();
		return oldc != null ? oldc.getId().name() : null;
	}

	/**
	 * Get the previous commit relative to the current or specified commit in a Git repository
	 * @param mdl module
	 * @param commitId commit object ID (HEAD if null)
	 * @return the previous commit object ID or null
	 * @throws Exception error getting the previous commit
	 */
	public static String getPrevCommitId(Module mdl, String commitId) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			Repository rep = git.getRepository();
			return getPrevCommitId(rep, commitId);
		} catch (Exception e) {
			AppLog.error(GitTool.class, "getPreviousCommit", "Error getting last commit ID for module " + getModuleName(mdl) + " and commit ID " + commitId, e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}
	
	/**
	 * Get the differences between two commits in a given Git repository
	 * @param rep repository
	 * @param oldCommit pas commit
	 * @param newCommit current commit
	 * @return a JSON array containing differences between old and new commits
	 * @throws Exception error getting commits diff
	 */
	public static JSONArray getDiff(Repository rep, RevCommit oldCommit, RevCommit newCommit) throws Exception {
		ObjectReader reader = null;
		try {
			try (Git git = new Git(rep)) {
				JSONArray res = new JSONArray();
				reader = rep.newObjectReader();
				CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
				oldTreeIter.reset(reader, oldCommit.getTree());
				CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
				newTreeIter.reset(reader, newCommit.getTree());
				List<DiffEntry> ds = git.diff().setNewTree(newTreeIter).setOldTree(oldTreeIter).call();
				for (DiffEntry d : ds) {
					String oldPath = d.getOldPath();
					// DiffEntry reports the absent side of an add or delete as "/dev/null". That
					// side is left out of the JSON, so an add carries only newPath and a delete
					// only oldPath.
					if ("/dev/null".equals(oldPath))
						oldPath = null;
					String newPath = d.getNewPath();
					if ("/dev/null".equals(newPath))
						newPath = null;
					// The type is the lowercased change type name; importModule compares it
					// against "modify".
					JSONObject diff = new JSONObject().put("type", d.getChangeType().toString().toLowerCase());
					if (oldPath != null)
						diff.put("oldPath", oldPath);
					if (newPath != null)
						diff.put("newPath", newPath);
					res.put(diff);
				}
				return res;
			}
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Get the raw differences between two commits in a given Git repository
	 * @param rep repository
	 * @param oldCommit pas commit
	 * @param newCommit current commit
	 * @return an string containing differences between old and new commits like Git UI diff.
	 * @throws Exception error getting commits diff
	 */
	public static String getRawDiff(Repository rep,  RevCommit oldCommit, RevCommit newCommit) throws Exception {
		try (ObjectReader reader = rep.newObjectReader()) {
			CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
			RevTree oldTree = oldCommit.getTree();
			// getTree is null on a commit whose body has not been parsed. A message string is
			// returned instead of a diff.
			if (oldTree == null) {
				return "Old tree is empty";
			}
			oldTreeIter.reset(reader, oldTree);
			CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
			RevTree newTree = newCommit.getTree();
			if (newTree == null) {
				return "New tree is empty";
			}
			newTreeIter.reset(reader, newTree);
			ByteArrayOutputStream diff = new ByteArrayOutputStream();
			try (DiffFormatter frm = new DiffFormatter(diff)) {
				frm.setRepository(rep);
				frm.format(oldTreeIter, newTreeIter);
			}
			// Decoded with the platform default charset.
			return new String(diff.toByteArray());
		}
	}
	
	/**
	 * Get the raw differences for a commit in a given Git repository
	 * @param rep repository
	 * @param commitId current commit
	 * @return an string containing differences between old and new commits like Git UI diff.
	 * @throws Exception error getting commits diff
	 */
	public static String getRawDiff(Repository rep, String commitId) throws Exception {
		RevWalk rw = new RevWalk(rep);
		ObjectId oid = rep.resolve(commitId == null ? "HEAD" : commitId);
		RevCommit newc = null;
		RevCommit oldc = null;
		if (oid != null) {
			newc = rw.parseCommit(oid);
			// getParent(0) is only a shallow reference. Parsing it loads its tree, so getRawDiff
			// does not receive a null tree for the old commit.
			if (newc.getParents().length > 0) oldc = rw.parseCommit(newc.getParent(0).getId());
		}
		rw.close();
		rw.dispose();
		// When the commit has no parent or cannot be resolved, a message string is returned
		// instead of diff text.
		return oldc != null ? getRawDiff(rep, oldc, newc) : "No previous commit";
	}
	
	/**
	 * Get the raw differences for a commit in a module Git repository
	 * @param mdl module
	 * @param commitId current commit (HEAD if null)
	 * @return an string containing differences between old and new commits like Git UI diff.
	 * @throws Exception error getting commits diff
	 */
	public static String getRawDiff(Module mdl, String commitId) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			Repository rep = git.getRepository();
			return getRawDiff(rep, commitId);
		} catch (Exception e) {
			AppLog.error(GitTool.class, "getModuleRawDiff", "Error getting raw diff for module " + getModuleName(mdl) + " and commit ID " + commitId, e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Get the differences between the HEAD and previous commits in a given Git repository
	 * @param rep repository
	 * @return a JSON array containing differences between HEAD and previous commits
	 * @throws Exception error getting last commits diff
	 */
	public static JSONArray getLastCommitDiff(Repository rep) throws Exception {
		RevWalk rw = new RevWalk(rep);
		ObjectId head = rep.resolve("HEAD");
		RevCommit oldc = null;
		RevCommit newc = null;
		if (head != null) {
			newc = rw.parseCommit(head);
			if (newc.getParents().length > 0) {
				ObjectId oid = newc.getParent(0).getId();
				if (oid != null)
					oldc = rw.parseCommit(oid);
			}
		}
		rw.close();
		rw.dispose();
		// Null when there is no HEAD yet or HEAD is a root commit.
		return oldc != null && newc != null ? getDiff(rep, oldc, newc) : null;
	}

	/**
	 * Get all commits information
	 * @param rep repository
	 * @return a JSON array containing information for all commits, including details of differences between them
	 * @throws Exception error getting commits information
	 */
	public static JSONArray getAllCommits(Repository rep, int n) throws Exception {
		JSONArray res = new JSONArray();
		RevWalk rw = new RevWalk(rep);
		ObjectId head = rep.resolve("HEAD");
		if (head != null) {
			RevCommit c = rw.parseCommit(head);
			int i = 0;
			while (c != null && i < n) {
				PersonIdent id = c.getAuthorIdent();
				Date dt = id.getWhen();
				JSONObject cmt = new JSONObject().
					put("name", c.getName()).
					put("message", c.getShortMessage()).
					put("username", id.getName()).
					put("email", id.getEmailAddress()).
					put("date", dt.toString());
				try {
					// The loop ends through this exception at the root commit, which is still
					// added but without a "diff" key. Any other failure in getDiff ends the walk
					// the same way. The counter only counts entries that have a diff, so n = 3 on
					// a two-commit history returns 2 entries. n <= 0 returns an empty array.
					RevCommit p = rw.parseCommit(c.getParent(0).getId()); // Fails when the commit has no parent
					cmt.put("diff", getDiff(rep, p, c));
					c = p;
					i++;
				} catch (Exception e) {
					c = null;
				}
				res.put(cmt);
			}
		}
		rw.close();
		rw.dispose();
		return res;
	}

	/**
	 * Get all commits information for a given module
	 * <p>
	 * See {@link #getAllCommits(Repository, int)} for more information
	 * @param mdl module
	 * @return a JSON array containing relevant information from all commits
	 * @throws Exception error getting commits information
	 */
	public static JSONArray getAllModuleCommits(Module mdl, int n) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			Repository rep = git.getRepository();
			return getAllCommits(rep, n);
		} catch (Exception e) {
			AppLog.error(GitTool.class, "getAllModuleCommits", "Error getting commit information for module " + getModuleName(mdl), e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Dump a commit in a Git repository
	 * @param rep repository
	 * @param commitId commit object ID (HEAD if null)
	 * @return the dunped commit as a String
	 * @throws Exception error dumping the commit
	 */
	public static String dumpCommit(Repository rep, ObjectId commitId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter p = new PrintWriter(out);
		// A null ID falls back to HEAD. In a repository with no HEAD, nothing is printed and the
		// result is an empty string.
		if (commitId == null)
			commitId = rep.resolve("HEAD");
		if (commitId != null) {
			p.println("Object ID = " + commitId);
			RevWalk rw = new RevWalk(rep);
			RevCommit c = rw.parseCommit(commitId);
			RevTree t = c.getTree();
			try (TreeWalk tw = new TreeWalk(rep)) {
				tw.addTree(t);
				// Recursive walking yields only file entries, so each line is a full file path and
				// directories get no line of their own.
				tw.setRecursive(true);
				while(tw.next()) {
					String path = tw.getPathString();
					p.println("\t" + path);
				}
			}
			rw.close();
			rw.dispose();
		}
		p.close();
		out.close();
		return out.toString();
	}

	/**
	 * Dump a commit in a module Git repository
	 * @param mdl module
	 * @param commitId commit object ID (HEAD if null)
	 * @return the dunped commit as a String
	 * @throws Exception error dumping the commit
	 */
	public static String dumpModuleCommit(Module mdl, ObjectId commitId) throws Exception {
		Git git = null;
		try {
			File d = getRepositoryDir(mdl);
			git = Git.open(d);
			Repository rep = git.getRepository();
			return dumpCommit(rep, commitId);
		} catch (Exception e) {
			AppLog.error(GitTool.class, "dumpModuleCommit", "Error dumping commit for module " + getModuleName(mdl), e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Clean a repository directory before module export
	 * @param dir repository directory
	 */
	private static void cleanDir(File dir) {
		// .git is kept so history survives while the working tree is rebuilt from the export.
		for (File f: dir.listFiles())
			if (!".git".equals(f.getName())) FileTool.deleteFileOrDir(f);
	}
	
	/**
	 * Commit a module to a Git repository
	 * @param mdl module
	 * @param msg commit optional message
	 * @return commit ID
	 * @throws Exception error committing module
	 */
	public static String commitModule(Module mdl, String msg) throws Exception {
		String name = null;
		Git git = null;
		try {
			name = getModuleName(mdl);
			if (Tool.isEmpty(name)) throw new Exception("No module specified");
			String version = mdl.getFieldValue("mdl_version");
			File d = getRepositoryDir(name);
			String dir = d.getAbsolutePath();
			boolean created = false;
			// An existing repository is emptied of everything except .git. Files the module no
			// longer exports are therefore gone from the working tree, and step 3 records them as
			// deletions.
			if (!d.exists())
				{ create(d); created = true; }
			else
				cleanDir(d);
			
			git = Git.open(d);
			
			// Ignored files
			StringBuilder ign = new StringBuilder();
			ign.append("/bin\n");
			ign.append("/build\n");
			ign.append("/target\n");
			ign.append("/effective.pom\n");
			ign.append("/.idea\n");
			ign.append("/*.iml\n");
			ign.append("/.scannerwork\n");
			ign.append("/**/Thumbs.db\n");
			ign.append("/**/.DS_Store\n");
			
			// Write files
			FileTool.writeFile(dir + "/.gitignore", ign.toString());
			// Project file for Eclipse IDE
			boolean hasJava = mdl.hasJavaCode();
			StringBuilder prj = new StringBuilder(XMLTool.XML_HEADER);
			prj.append("<projectDescription>\n");
			prj.append("\t<name>"+name.toLowerCase()+"-"+version+"</name>\n");
			if (hasJava) {
				prj.append("\t<buildSpec>\n");
				prj.append("\t\t<buildCommand><name>org.eclipse.wst.common.project.facet.core.builder</name><arguments/></buildCommand>\n");
				prj.append("\t\t<buildCommand><name>org.eclipse.jdt.core.javabuilder</name><arguments/></buildCommand>\n");
				prj.append("\t\t<buildCommand><name>org.eclipse.m2e.core.maven2Builder</name><arguments/></buildCommand>\n");
				prj.append("\t</buildSpec>\n");
				prj.append("\t<natures>\n");
				prj.append("\t\t<nature>org.eclipse.wst.common.project.facet.core.nature</nature>\n");
				prj.append("\t\t<nature>org.eclipse.jdt.core.javanature</nature>\n");
				prj.append("\t\t<nature>org.eclipse.m2e.core.maven2Nature</nature>\n");
				prj.append("\t</natures>\n");
			}
			prj.append("</projectDescription>\n");
			FileTool.writeFile(dir + "/.project", prj.toString());
			// Project metadata file to recognize the project
			FileTool.writeFile(dir + "/project.json", "{\"Name\":\"" + name + "\"}");
			// Module package descriptor
			FileTool.writeFile(dir + "/package.json", mdl.packageDesc().toString(4));

			String app = Globals.getApplicationName();
			// Java code parts
			if (hasJava) {
				// Platform version and patch level joined by a dot, e.g. 5.1 and 3 give 5.1.3.
				// This one string names the JAR file, the POM dependency version and the classpath
				// entry, so they stay aligned.
				String pv = Globals.getPlatformVersion() + "." + Globals.getPlatformPatchLevel();
				boolean jars = false;
				// Extract standard packages JARs
				try {
					ArrayList<String> std = new ArrayList<String>();
					// Only platform packages and classes go into the JAR, converted to slash paths
					// relative to the project classes directory.
					for (String pkg: ScriptInterpreter.STANDARD_PACKAGES) {
						if (pkg.startsWith("com.lanvono"))
							std.add(pkg.replace('.', '/'));
					}
					std.add("com/lanvono/adapters");
					std.add("com/lanvono/extobjects");
					std.add("com/lanvono/objects");
					std.add("com/lanvono/workflows");
					for (String cls: ScriptInterpreter.STANDARD_CLASSES) {
						if (cls.startsWith("com.lanvono"))
							std.add(cls.replace('.', '/') + ".class");
					}
					// Create JAR from classes
					JARTool.create(new File(dir + "/lib/lanvono-"+pv+".jar"), mdl.getGrant().getProjectDir() + "/classes", std.toArray(new String[std.size()]));
					// jars is set only once the JAR exists, and gates the Maven classpath
					// container, the lib entry and BUILD.md. A failure is logged as a warning and
					// the commit continues without them.
					jars = true;
					// Maven POM file
					StringBuilder pom = new StringBuilder(XMLTool.XML_HEADER);
					pom.append("<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n");
					pom.append("  <modelVersion>4.0.0</modelVersion>\n");
					// An empty application name gives "com.lanvono.modules", otherwise
					// "com.lanvono.modules-<app>". The SonarQube key below uses the same
					// prefix.
					pom.append("  <groupId>com.lanvono.modules" + (Tool.isEmpty(app) ? "" : "-" + app) + "</groupId>\n");
					pom.append("  <artifactId>" + name + "</artifactId>\n");
					pom.append("  <version>" + version + "</version>\n");
					pom.append("  <name>" + name + "</name>\n");
					pom.append("  <properties>\n");
					pom.append("    <project.build.sourceEncoding>" + Globals.getPlatformEncoding() + "</project.build.sourceEncoding>\n");
					pom.append("    <maven.compiler.source>1.8</maven.compiler.source>\n");
					pom.append("    <maven.compiler.target>1.8</maven.compiler.target>\n");
					pom.append("    <sonar.exclusions>**.min.js,**.min.css</sonar.exclusions>\n");
					pom.append("    <sonar.coverage.exclusions>**.js,src/**.java</sonar.coverage.exclusions>\n");
					pom.append("  </properties>\n");
					pom.append("  <build>\n");
					pom.append("    <sourceDirectory>${project.basedir}/src</sourceDirectory>\n");
					pom.append("    <testSourceDirectory>${project.basedir}/test/src</testSourceDirectory>\n");
					pom.append("  </build>\n");
					pom.append("  <dependencies>\n");
					pom.append("    <dependency>\n");
					pom.append("      <groupId>com.lanvono</groupId>\n");
					pom.append("      <artifactId>lanvono</artifactId>\n");
					pom.append("      <version>" + pv + "</version>\n");
					pom.append("      <scope>system</scope>\n");
					pom.append("      <systemPath>${project.basedir}/lib/lanvono-"+pv+".jar</systemPath>\n");
					pom.append("    </dependency>\n");

					for (String[] dep: Globals.getDevDependencies()) {
						pom.append("    <dependency>\n");
						pom.append("      <groupId>" + dep[0] + "</groupId>\n");
						pom.append("      <artifactId>" + dep[1] + "</artifactId>\n");
						pom.append("      <version>" + dep[2] + "</version>\n");
						pom.append("    </dependency>\n");
					}
					
					pom.append("  </dependencies>\n");
					pom.append("</project>\n");
					FileTool.writeFile(dir + "/pom.xml", pom.toString());
				} catch (Exception e) {
					AppLog.warning(GitTool.class, "commitModule", "Unable to create standard packages JARs", e, null);
				}
				
				// Classpath file for for Eclipse IDE
				StringBuilder cpt = new StringBuilder(XMLTool.XML_HEADER);
				cpt.append("<classpath>\n");
				cpt.append("\t<classpathentry kind=\"src\" path=\"src\"/>\n");
				cpt.append("\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\">\n");
				cpt.append("\t\t<attributes>\n");
				cpt.append("\t\t\t<attribute name=\"maven.pomderived\" value=\"true\"/>\n");
				cpt.append("\t\t</attributes>\n");
				cpt.append("\t</classpathentry>\n");
				if (jars) {
					cpt.append("\t<classpathentry kind=\"con\" path=\"org.eclipse.m2e.MAVEN2_CLASSPATH_CONTAINER\">\n");
					cpt.append("\t\t<attributes>\n");
					cpt.append("\t\t\t<attribute name=\"maven.pomderived\" value=\"true\"/>\n");
					cpt.append("\t\t</attributes>\n");
					cpt.append("\t</classpathentry>\n");
					cpt.append("\t<classpathentry kind=\"lib\" path=\"lib/lanvono-" + pv + ".jar\">\n");
					cpt.append("\t\t<attributes>\n");
					cpt.append("\t\t\t<attribute name=\"javadoc_location\" value=\"https://www.lanvono.io/resources/4.0/javadoc/\"/>\n");
					cpt.append("\t\t</attributes>\n");
					cpt.append("\t</classpathentry>\n");
				}
				cpt.append("\t<classpathentry kind=\"output\" path=\"bin\"/>\n");
				cpt.append("</classpath>\n");
				FileTool.writeFile(dir + "/.classpath", cpt.toString());
				// Set platform encoding in Eclipse config
				StringBuilder sts = new StringBuilder();
				sts.append("eclipse.preferences.version=1\n");
				sts.append("encoding/<project>=" + Globals.getPlatformEncoding() + "\n");
				FileTool.writeFile(dir + "/.settings/org.eclipse.core.resources.prefs", sts.toString());
				if (jars) {
					StringBuilder brm = new StringBuilder();
					brm.append(MarkdownTool.docHeader(mdl.getGrant()));
					brm.append("Build:\n\n" + MarkdownTool.code("mvn clean package", "text") + "\n\n");
					FileTool.writeFile(dir + "/BUILD.md", brm.toString());
				}
			}
			else {
				// SonarQube properties
				StringBuilder sop = new StringBuilder();
				// With no application name, module "M" gives the key "com.lanvono.modules:M".
				sop.append("sonar.projectKey=com.lanvono.modules" + (Tool.isEmpty(app) ? "" : "-" + app) + ":" + name+"\n" );
				sop.append("sonar.projectName=" + name + "\n");
				sop.append("sonar.projectVersion=" + version + "\n");
				sop.append("sonar.sources=.\n");
				sop.append("sonar.exclusions=**.min.js,**.min.css\n");
				sop.append("sonar.coverage.exclusions=**.js" + (hasJava ? ",src/**.java" : "") + "\n");
				FileTool.writeFile(dir + "/sonar-project.properties", sop.toString());
			}

			// Module doc
			FileTool.writeFile(dir + "/README.md", MarkdownTool.docForModule(mdl.getGrant(), name, true, false, 1));

			// OpenAPI doc
			FileTool.writeFile(dir + "/openapi.yml", mdl.openAPI());
			
			// Step 1: export module
			Message m = new Integration().exportModule(mdl.getGrant(), name, true, false, false, false);
			// A failed export aborts before anything is committed. The directory has already been
			// cleaned and the generated files rewritten, so the working tree is left in that
			// state.
			if (!m.isOk())
				throw new Exception("Unable to export module " + name);
			// Step 2: extract ZIP into new Git repository directory
			try (FileTool.DeleteOnCloseInputStream zip = new FileTool.DeleteOnCloseInputStream(m.getResultZIP())) {
				ZIPTool.extract(zip, d);
				File f = new File(dir + "/" + name + ".xml");
				if (f.exists()) f.delete();
				// The export writes name_version.xml. It is renamed to name.xml so the tracked
				// file keeps one path across versions. Any previous name.xml is deleted first
				// because moveFile refuses an existing destination.
				FileUtils.moveFile(new File(dir + "/" + name + "_" + version + ".xml"), f);

				// Step 3: remove deleted files from repository index
				Status status = git.status().call();
				// Files removed by cleanDir and not written back by the export show up as missing.
				// They are removed from the index explicitly because the add of "." in step 5
				// stages new and modified files, not deletions.
				if (!status.getMissing().isEmpty() || !status.getRemoved().isEmpty()) {
					RmCommand rm = git.rm();
					for (String df : status.getMissing()) rm.addFilepattern(df);
					for (String df : status.getRemoved()) rm.addFilepattern(df);
					rm.call();
				}

				// Step 4: set commit author
				StoredConfig config = git.getRepository().getConfig();
				Grant g = mdl.getGrant();
				// Set on the in-memory configuration of this open repository and not saved, so the
				// config file on disk is left unchanged. The name is the login, followed by the
				// full name in parentheses when one exists.
				config.setString("user", null, "name", g.getLogin() + (Tool.isEmpty(g.getFullName()) ? "" : " (" + g.getFullName() + ")"));
				config.setString("user", null, "email", g.getEmail());

				// Step 5: commit changes
				git.add().addFilepattern(".").call();
				// Without a message, the commit is labelled "Created" for a repository made in
				// this call and "Updated" otherwise. The returned ID is the full hex object name.
				return git.commit().setMessage(Tool.isEmpty(msg) ? (created ? "Created" : "Updated") : msg).call().getId().getName();
			}
		} catch (Exception e) {
			AppLog.error(GitTool.class, "commitModule", "Error committing module " + name, e, mdl.getGrant());
			throw e;
		} finally {
			if (git != null)
				git.close();
		}
	}

	/**
	 * Get a ZIP of a Git repository module repository
	 * @param mdl module
	 * @return a stream to the ZIP (to be closed by the caller)
	 * @throws Exception cannot get a ZIP of the module repository repository
	 */
	public static InputStream getModuleZIP(Module mdl) throws Exception {
		File dir = getRepositoryDir(mdl);
		return dir == null ? null : getModuleZIP(dir);
	}
	
	/**
	 * Get a ZIP of a Git module repository
	 * @param name name of the module whose ZIP is needed
	 * @return a stream to the ZIP (to be closed by the caller)
	 * @throws Exception cannot get a ZIP of the module repository repository
	 */
	public static InputStream getModuleZIP(String name) throws Exception {
		File dir = getRepositoryDir(name);
		return dir == null ? null : getModuleZIP(dir);
	}

	/**
	 * Get a ZIP of a Git module repository
	 * @param dir directory of the module whose ZIP is needed
	 * @return a stream to the ZIP (to be closed by the caller)
	 * @throws Exception cannot get a ZIP of the Git repository
	 */
	public static InputStream getModuleZIP(File dir) throws Exception {
		String d = dir.getAbsolutePath();
		ArrayList<String> files = new ArrayList<String>();
		Collection<File> fs = FileUtils.listFiles(dir, null, true);
		for (File f: fs) {
			// Strips the directory prefix and its separator: with d = "/repo/M",
			// "/repo/M/src/A.java" becomes "src/A.java".
			String n = f.getPath().substring(d.length() + 1);
			// These descriptor and doc files stay out of the ZIP. Every name starting with ".git"
			// is excluded too, which also drops .gitignore.
			if (f.isFile() && !n.startsWith(".git") && !".project".equals(n) && !"package.json".equals(n) && !"openapi.json".equals(n) && !"README.md".equals(n))
				files.add(n);			
		}
		// The 64-character random suffix keeps concurrent builds from sharing a file name in the
		// temporary directory. The returned stream deletes the file when the caller closes it.
		File zip = new File(Grant.getSystemAdmin().getTmpDir() + "/module" + Tool.randomString(64) + ".zip");
		FileOutputStream out = new FileOutputStream(zip);
		ZIPTool.build(d, out, files);
		return new FileTool.DeleteOnCloseInputStream(zip);
	}

	/**
	 * Import a repository (directory) into a Lanvono module
	 * <p>
	 * If no list of file diff is provided, or if the list contains metadata changes,
	 * fall-back to a full module import. This means that if metadata changes have
	 * been made, then both storage and Java code changes will be imported too.
	 * @param g grant
	 * @param dir repository directory
	 * @param diffs list of diffs (or null, if no partial import chosen)
	 * @return the import result
	 * @throws Exception error importing the module
	 */
	public static Message importModule(Grant g, File dir, JSONArray diffs) throws Exception {
		// Get JSON meta-data
		JSONObject moduleInfo = new JSONObject(FileTool.readFile(dir.getAbsolutePath() + "/package.json"));
		// Name and version are trimmed and must be non-empty, otherwise the import stops before
		// anything is touched.
		String name = moduleInfo.optString("name", "").trim();
		if (name.length() == 0) throw new Exception("No module name");
		String version = moduleInfo.optString("version", "").trim();
		if (version.length() == 0) throw new Exception("No module version");
		String format = moduleInfo.optString("format", "xml").trim();
		// Only the "xml" format is handled, case-insensitively; a missing format counts as xml.
		if ("xml".equalsIgnoreCase(format)) {
			// Partial import only if the diffs are Java code changes, otherwise full module import
			boolean fullImport = false;
			// An empty array leaves fullImport false, so the partial branch runs over zero diffs
			// and can only update the module version.
			if (diffs != null) {
				for (int i = 0; i < diffs.length(); i++) {
					JSONObject diff = diffs.getJSONObject(i);
					// Any diff that is not a "modify" under src/ forces a full import. An "add"
					// entry has no oldPath key, so optString yields "" and also counts. The type
					// strings are the lowercased change types written by getDiff: add, modify,
					// delete, rename, copy.
					if (!diff.optString("oldPath", "").startsWith("src/") || !"modify".equals(diff.getString("type"))) {
						// Something other than Java code changes => full import
						fullImport = true;
						break;
					} // Else only Java code changes
				}
			} else {
				fullImport = true;
			}
			
			// A full import re-imports the whole repository content as a ZIP, so metadata, storage
			// and Java code changes all come in together.
			if (fullImport) {
				Integration io = new Integration();
				// The ZIP is built from the working tree as it is on disk, not from a commit.
				return io.importModuleZIP(g, name, version, getModuleZIP(dir), true);
			} else {
				Message m = new Message();
				StringBuilder log = new StringBuilder();

				// Update module version
				Module mdl = (Module)g.getTmpObject("Module");
				mdl.resetFilters();
				// An unknown module skips the version update silently.
				if (mdl.select(Module.getModuleId(name))) {
					ObjectField f = mdl.getField("mdl_version");
					if (!version.equals(f.getValue())) {
						mdl.setFieldValue("mdl_version", version);
						new BusinessObjectTool(mdl).validateAndSave();
						log.append("Module ").append(name).append(" version updated to ").append(version).append("\n");
					}
				}

				// Update partially by importing Java code only
				for (int i = 0; i < diffs.length(); i++) {
					try {
						JSONObject diff = diffs.getJSONObject(i);
						String path = diff.getString("oldPath");
						if (path.startsWith("src/")) {
							String[] ns = path.split("\\/");
							// The name is the sixth path segment minus its five-character ".java"
							// suffix, so "src/a/b/objects/x/Foo.java" splits into six parts, gives
							// ns[3] = "objects" and n = "Foo". A shorter path throws here, and the
							// catch below records it as an error and moves on to the next diff.
							String n = ns[5].substring(0, ns[5].length() - 5);
							if ("commons".equals(ns[3])) {
								Script scr = (Script)g.getTmpObject("Script");
								scr.resetFilters();
								if (scr.select(Script.getScriptId(n))) {
									ObjectField f = scr.getField("scr_file");
									DocumentDB doc = f.getDocument(g);
									// The file is read from its path in the repository directory
									// and uploaded as the new source of the matched record.
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(scr).validateAndSave();
									log.append("Shared code ").append(n).append(" updated\n");
								}
							} else if ("objects".equals(ns[3])) {
								ObjectInternal obj = (ObjectInternal)g.getTmpObject("ObjectInternal");
								obj.resetFilters();
								if (obj.select(ObjectInternal.getObjectId(n))) {
									ObjectField f = obj.getField("obo_script_id");
									DocumentDB doc = f.getDocument(g);
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(obj).validateAndSave();
									log.append("Business object ").append(n).append(" updated\n");
								}
							} else if ("workflows".equals(ns[3])) {
								BPMProcess pcs = (BPMProcess)g.getTmpObject("BPMProcess");
								pcs.resetFilters();
								if (pcs.select(BPMProcess.getProcessId(n))) {
									ObjectField f = pcs.getField("pcs_script_id");
									DocumentDB doc = f.getDocument(g);
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(pcs).validateAndSave();
									log.append("Business process ").append(n).append(" updated\n");
								}
							} else if ("extobjects".equals(ns[3])) {
								ObjectExternal ext = (ObjectExternal)g.getTmpObject("ObjectExternal");
								ext.resetFilters();
								if (ext.select(ObjectExternal.getObjectId(n))) {
									ObjectField f = ext.getField("obe_script_id");
									DocumentDB doc = f.getDocument(g);
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(ext).validateAndSave();
									log.append("External object Java source ").append(n).append(" updated\n");
								}
							} else if ("dispositions".equals(ns[3])) {
								Disposition dis = (Disposition)g.getTmpObject("Disposition");
								dis.resetFilters();
								if (dis.select(Disposition.getDispositionId(n))) {
									ObjectField f = dis.getField("dis_script_id");
									DocumentDB doc = f.getDocument(g);
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(dis).validateAndSave();
									log.append("Disposition Java source ").append(n).append(" updated\n");
								}
							} else if ("adapters".equals(ns[3])) {
								Adapter adp = (Adapter)g.getTmpObject("Adapter");
								adp.resetFilters();
								if (adp.select(Adapter.getAdapterId(n))) {
									ObjectField f = adp.getField("adp_script_id");
									DocumentDB doc = f.getDocument(g);
									doc.setUploadStream(new FileInputStream(dir + "/" + path));
									new BusinessObjectTool(adp).validateAndSave();
									log.append("Adapter Java source ").append(n).append(" updated\n");
								}
							}
						}
					} catch (Exception e) {
						// A failing diff is logged and raised on the returned message, and the
						// remaining diffs are still processed.
						AppLog.error(GitTool.class, "importModule", null, e, g);
						m.raiseError(e);
					}
				} 
				m.setResultLog(log.toString());
				return m;
			}
		} else {
			throw new Exception("Unhandled module format: " + format);
		}
	}
}
