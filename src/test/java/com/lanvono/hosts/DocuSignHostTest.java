package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.DocuSignStandIn;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestDocuments;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.DocuSignTool;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.servlets.DocuSignServlet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * DocuSignTool against the DocuSign stand-in of stubs/ over HTTPS (its host names pointed at this machine by the JVM's
 * hosts file, surefire execution oauth2-providers), and its Connect message received on /docusign by an embedded Jetty.
 */
public class DocuSignHostTest {

	@Test
	public void envelopeIsSentReadBackAndItsCompletionReachesTheObjectHook() throws Exception {
		assertTrue(TestPlatform.start());
		TestPlatform.module("Demo");
		DocuSignStandIn docusign = new DocuSignStandIn(Paths.get(System.getProperty("javax.net.ssl.trustStore")));
		Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath(Globals.getContextPath().isEmpty() ? "/" : Globals.getContextPath());
		ctx.addServlet(DocuSignServlet.class, "/docusign");
		jetty.setHandler(ctx);
		jetty.start();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		Grant sys = Grant.getSystemAdmin();
		String api = sys.getParameter("DOCUSIGN_API", ""), key = sys.getParameter("DOCUSIGN_PRIVATE_KEY", "");
		// The object's DocuSign hook, as a script the designer saves (README's DemoContact.js)
		sys.update("update m_object set obj_script_id=? where obj_name=?", TestPlatform.values(TestDocuments.document("DemoContact.js", new String(DocuSignHostTest.class.getResourceAsStream("/demo/DemoContact.js").readAllBytes(), StandardCharsets.UTF_8)), "DemoContact"));
		CoreCache.getInstance().loadObjectLocations("DemoContact");
		SystemTool.resetCacheObject("DemoContact", "tmp_DemoContact");
		try {
			sys.setSystemParam("DOCUSIGN_API", new JSONObject().put("config", "test").put("test", new JSONObject().put("userId", "u1").put("integratorKey", "ik1")
				.put("baseUrl", "https://demo.docusign.net/restapi").put("webhookUrl", "http://localhost:" + jetty.getURI().getPort() + Globals.getContextPath() + "/docusign")).toString());
			sys.setSystemParam("DOCUSIGN_PRIVATE_KEY", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
			DocuSignTool.clearCache();
			// Refused: the integrator key is unknown to DocuSign, no account
			assertNull(DocuSignTool.authentJWT());
			docusign.apps.put("ik1", pair.getPublic());
			String account = DocuSignTool.authentJWT();
			assertEquals("acc-u1", account);
			Path pdf = Files.createTempFile("contract", ".pdf");
			byte[] bytes = "%PDF-1.4 contract /sig/".getBytes();
			Files.write(pdf, bytes);
			String id = DocuSignTool.sendEnvelope(account, "Please sign", pdf.toString(), "contract.pdf", "jane@example.com", "Jane Signer", "/sig/", "DemoContact");
			assertNotNull(id);
			assertEquals("jane@example.com", docusign.envelopes.get(id).getJSONObject("recipients").getJSONArray("signers").getJSONObject(0).getString("email"));

			DocuSignTool.DocuSignStatus st = DocuSignTool.getDocument(id, true);
			assertEquals("sent", st.status);
			assertEquals("DemoContact", st.object);
			assertEquals(List.of("contract.pdf"), st.documentNames);
			assertArrayEquals(bytes, st.documents.get(0));

			// The object sent it (its definition is loaded), its signer completes it
			ObjectDB o = sys.getTmpObject("DemoContact");
			assertEquals(200, docusign.complete(id));
			synchronized (o) {
				o.resetFilters();
				o.setFieldFilter("dmc_code", "DS-Completed");
				List<String[]> rows = o.search();
				assertEquals(1, rows.size());
				o.setValues(rows.get(0));
				assertEquals(id, o.getFieldValue("dmc_name"));
				assertEquals("contract.pdf", o.getFieldValue("dmc_email"));
			}
		} finally {
			sys.setSystemParam("DOCUSIGN_API", api);
			sys.setSystemParam("DOCUSIGN_PRIVATE_KEY", key);
			sys.update("update m_object set obj_script_id=null where obj_name=?", TestPlatform.values("DemoContact"));
			jetty.stop();
			docusign.stop();
		}
	}
}
