/*
 * Serves Git repositories over HTTP through JGit and imports pushed content as a module after each
 * push. service gates every request: it returns 404 when the Git interface is disabled and
 * challenges callers that send no Authorization header. It then authenticates the Basic
 * credentials, stores the resulting Grant in the session and delegates to JGit. The post-receive
 * hook reads that Grant back from the same request's session to run the import, so the attribute
 * must stay set for the whole delegated call. Afterwards the Grant is removed and destroyed and
 * the session invalidated.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.GitTool;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jgit.http.server.resolver.DefaultReceivePackFactory;
import org.eclipse.jgit.http.server.resolver.DefaultUploadPackFactory;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.pack.PackStatistics;
import org.eclipse.jgit.transport.PostReceiveHook;
import org.eclipse.jgit.transport.PostUploadHook;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;
import org.json.JSONArray;

public class GitServlet extends org.eclipse.jgit.http.server.GitServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session attribute that holds the authenticated Grant while one Git request runs; service
	 * sets it and the post-receive hook reads it.
	 */
	public static final String GRANT_ATTRIBUTE_NAME = "gitGrant";

	/**
	 * Create a GIT servlet that imports pushed modules
	 */
	public GitServlet() {
		// Fetches and clones get only a hook that logs their completion.
		setUploadPackFactory(new DefaultUploadPackFactory()
		{
			@Override
			public UploadPack create(HttpServletRequest request, Repository rep) throws ServiceNotEnabledException, ServiceNotAuthorizedException
			{
				UploadPack up = super.create(request, rep);
				AppLog.debug(GitServlet.class, "UploadPack.create", "Upload pack URI =" + request.getRequestURI() + ", repository = " + rep.getDirectory().getAbsolutePath());
				up.setPostUploadHook(new PostUploadHook()
				{
					@Override
					public void onPostUpload(PackStatistics ps)
					{
						AppLog.info(GitServlet.class, "onPostUpload", "Called", null);
					}
				});
                return up;
			}
		});

		
		// Pushes get a post-receive hook, which runs after JGit has applied the ref updates.
		setReceivePackFactory(new DefaultReceivePackFactory()
		{
			@Override
			public ReceivePack create(HttpServletRequest request, Repository rep) throws ServiceNotEnabledException, ServiceNotAuthorizedException
			{
				ReceivePack rp = super.create(request, rep);
				AppLog.debug(GitServlet.class, "ReceivePack.create", "Upload pack URI =" + request.getRequestURI() + ", repository = " + rep.getDirectory().getAbsolutePath());
				rp.setPostReceiveHook(new PostReceiveHook()
				{
					@Override
					public void onPostReceive(ReceivePack rp, Collection<ReceiveCommand> rcs)
					{
						try {
							if (rcs.isEmpty()) {
								AppLog.info(GitServlet.class, "onPostReceive", "Nothing to do", null);
								return;
							}
							
							Iterator<ReceiveCommand> rci = rcs.iterator();
							while (rci.hasNext()) {
								ReceiveCommand rc = rci.next();
								// Each ref command is only logged, by type; the import below runs
								// once per push, however many refs changed.
								switch (rc.getType()) {
								case CREATE:
									AppLog.debug(GitServlet.class, "onPostReceive", "Created " + rc.getOldId().getName() + " " + rc.getNewId().getName() + " " + rc.getRefName() + " " + rc.getMessage() + " " + rc.getResult());
									break;
								case DELETE:
									AppLog.debug(GitServlet.class, "onPostReceive", "Deleted " + rc.getOldId().getName() + " " + rc.getNewId().getName() + " " + rc.getRefName() + " " + rc.getMessage() + " " + rc.getResult());
									break;
								case UPDATE:
									AppLog.debug(GitServlet.class, "onPostReceive", "Updated " + rc.getOldId().getName() + " " + rc.getNewId().getName() + " " + rc.getRefName() + " " + rc.getMessage() + " " + rc.getResult());
									break;
								case UPDATE_NONFASTFORWARD:
									AppLog.debug(GitServlet.class, "onPostReceive", "Updated " + rc.getOldId().getName() + " " + rc.getNewId().getName() + " " + rc.getRefName() + " " + rc.getMessage() + " " + rc.getResult());
									break;
								}
							}

							// The diff comes from the repository's last commit rather than from
							// the individual received commands.
							JSONArray diffs = GitTool.getLastCommitDiff(rep);
							AppLog.debug(GitServlet.class, "onPostReceive", rcs.size() + " command(s):\n" + diffs.toString(), null);
							
							// Use the base directory as working directory for importing
							File dir = rep.getDirectory().getParentFile();
							// checkout is called on that directory before importModule, which
							// receives the same directory together with the diff list.
							GitTool.checkout(dir, null, false, null);
							// The Grant is the session attribute that service set before
							// delegating. The import's result log is sent back to the pushing
							// client as a server message.
							String log = GitTool.importModule((Grant)request.getSession().getAttribute(GRANT_ATTRIBUTE_NAME), dir, diffs).getResultLog();
							rp.sendMessage(log);
						} catch (Exception e) {
							AppLog.error(GitServlet.class, "onPostReceive", e.getMessage(), e, null);
							rp.sendError("Import failed: " + e.getMessage());
						}
					}
				});
                return rp;
			}
		});
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// The base-path init parameter, which JGit's own init also reads, names the repository
		// root; the directory is created if absent before JGit is initialised.
		File dir = new File(config.getInitParameter("base-path"));
		if(!dir.exists()) dir.mkdirs();
		AppLog.debug(getClass(), "init", "Base GIT dir = "+dir);
		super.init(config);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!SystemParameters.isGITInterfaceEnable()) {
			AppLog.warning(getClass(), "service", "GIT interface not enabled", null, null);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		String auth = request.getHeader("Authorization");
		AppLog.debug(getClass(), "service", "GIT request URI = " + request.getRequestURI() + " from " + request.getRemoteHost() + " with authorization header = " + (Tool.isEmpty(auth) ? "none" : "present"));
		// Requests without an Authorization header get the response from ServletTool.unauthorized
		// and go no further.
		if (Tool.isEmpty(auth)) { ServletTool.unauthorized(request, response, null, true); return; }
		
		HttpSession session = request.getSession(true);
		// Locking the session serialises requests that share it, because the Grant attribute is
		// per session and the session is torn down when each request ends.
		synchronized(session) {
			String login = null, pwd = null;
			Grant g = null;
			try {
				Map<String, Object> a = ServletTool.getBasicAuthLoginPassword(request, null);
				login = (String)a.get("login");
				pwd = (String)a.get("password");
				g = new Integration().authenticate(login, pwd, 6);
				// A null Grant, or any exception while reading the header or authenticating, ends
				// in 401 without JGit being called.
				if (g == null) throw new Exception("Authentication failed");
				AppLog.debug(getClass(), "service", "GIT authenticated user = "+g.getLogin());
				session.setAttribute(GRANT_ATTRIBUTE_NAME, g);
			} catch (Exception e) {
				AppLog.error(getClass(), "service", "GIT authorization failed for login: "+login, null, null);; 
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); 
				return;
			}
			try {
				super.service(request, response);
			} finally {
				// Cleanup runs whether JGit succeeds or throws. The Grant is detached and
				// destroyed, and the inner finally invalidates the session even if that cleanup
				// fails, so the next Git request starts with a fresh session.
				try {
					if (g != null) {
						session.removeAttribute(GRANT_ATTRIBUTE_NAME);
						g.destroy();
					}
				} catch (Exception e) {
					AppLog.error(getClass(), "service", "GIT session error", e, null);
				} finally {
					g = null;
					session.invalidate();
				}
			}
		}
	}
}
