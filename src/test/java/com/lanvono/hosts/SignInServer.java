package com.lanvono.hosts;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.filters.AuthMethodFilter;
import com.lanvono.webapp.listeners.SessionListener;
import com.lanvono.webapp.servlets.CrowdServlet;
import com.lanvono.webapp.servlets.OAuth2Servlet;
import com.lanvono.webapp.servlets.SAMLServlet;
import com.lanvono.webapp.servlets.api.RESTServlet;
import com.lanvono.webapp.servlets.ui.JSONServlet;
import com.lanvono.webapp.servlets.ui.MainPublicServlet;
import com.lanvono.webapp.servlets.ui.MainServlet;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

/**
 * The platform's sign-in path served by an embedded Jetty (the UI filter, the sign-in servlets, /ui, /ui/json,
 * /logout, /api/rest), with system parameters set for a test and put back, and a browser that keeps its cookies.
 */
public class SignInServer implements AutoCloseable {
	private final Server server;
	private final Map<String, String> saved = new HashMap<>();
	public final String base;

	public SignInServer(Map<String, String> params) throws Exception {
		TestPlatform.start();
		Grant sys = Grant.getSystemAdmin();
		for (Map.Entry<String, String> p : params.entrySet()) {
			saved.put(p.getKey(), sys.getParameter(p.getKey(), ""));
			sys.setSystemParam(p.getKey(), p.getValue());
		}
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addEventListener(new SessionListener());
		ctx.addFilter(AuthMethodFilter.class, "/ui/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(MainServlet.class, "/ui");
		ctx.addServlet(JSONServlet.class, "/ui/json/*");
		ctx.addServlet(OAuth2Servlet.class, "/oauth2auth");
		ctx.addServlet(OAuth2Servlet.class, "/oauth2callback");
		ctx.addServlet(SAMLServlet.class, "/saml");
		ctx.addServlet(CrowdServlet.class, "/crowd");
		ctx.addServlet(MainPublicServlet.class, "/logout");
		ctx.addServlet(RESTServlet.class, "/api/rest/*");
		server = TestPlatform.serve(ctx);
		base = TestPlatform.base(server);
	}

	@Override
	public void close() throws Exception {
		server.stop();
		Grant sys = Grant.getSystemAdmin();
		for (Map.Entry<String, String> p : saved.entrySet()) sys.setSystemParam(p.getKey(), p.getValue());
	}

	/** Deletes a user the test made */
	public static void deleteUser(String login) {
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		synchronized (u) {
			u.resetFilters();
			u.setFieldFilter("usr_login", login);
			for (String[] r : u.search())
				if (u.select(r[0])) u.delete();
		}
	}

	/** Makes an active user of the given login unless there is one */
	public static void user(String login) {
		ObjectDB u = Grant.getSystemAdmin().getTmpObject("User");
		synchronized (u) {
			u.resetFilters();
			u.setFieldFilter("usr_login", login);
			if (!u.search().isEmpty()) return;
			TestPlatform.newUser(u, login);
		}
		// signs in at an outside host: no password change is forced by the platform
		Grant.getSystemAdmin().removeUserSystemParam(login, "FORCE_CHANGE_PASSWORD", true);
	}

	/** A browser: its own cookies, redirects followed by hand */
	public static class Browser {
		public final CookieManager cookies = new CookieManager();
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String url) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> http(String url, String header, String value) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(url)).header(header, value).GET().build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> post(String url, String form) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Follows HTTP redirects and the pages' script redirects, and answers the last page */
		public HttpResponse<String> follow(HttpResponse<String> r) throws Exception {
			for (int i = 0; i < 10; i++) {
				String next = r.headers().firstValue("Location").orElse(null);
				Matcher m = Pattern.compile("location\\.replace\\('([^']*)'\\)").matcher(r.body());
				if (next == null && m.find()) next = m.group(1);
				if (next == null) return r;
				r = get(r.uri().resolve(next).toString());
			}
			return r;
		}

		/** Posts the page's form to its action, with its hidden fields and the given ones (name, value, ...) */
		public HttpResponse<String> submit(HttpResponse<String> page, String... fields) throws Exception {
			StringBuilder f = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) f.append("&" + fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
			Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.body());
			while (m.find()) f.append("&" + m.group(1) + "=" + URLEncoder.encode(m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"), StandardCharsets.UTF_8));
			Matcher a = Pattern.compile("<form [^>]*action=\"([^\"]*)\"").matcher(page.body());
			a.find();
			return post(page.uri().resolve(a.group(1).replace("&amp;", "&")).toString(), f.substring(1));
		}

		/** @return the login of the session's UI grant */
		public String login(String base) throws Exception {
			HttpResponse<String> r = get(base + "/ui/json/app?action=session");
			if (!r.body().startsWith("{")) throw new IllegalStateException(r.statusCode() + " " + r.body());
			return new JSONObject(r.body()).getJSONObject("response").getString("login");
		}
	}
}
