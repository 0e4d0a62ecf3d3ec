/*
 * Drives a Salesforce-backed business object end to end. A SalesForceStandIn serves one Account
 * type with three records, and a login with a bad password must be refused. An XML import then
 * defines object SfAccount over table service-salesforce, with a CMS function granted to ADMIN. A
 * designer session searches it with two filters, selects records by id and finds create refused.
 * SF_CREDENTIALS is a platform-wide parameter, so it is saved first and written back in finally,
 * which also removes SfAccount and stops the server.
 */
package com.lanvono.hosts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.stubs.hosts.SalesForceStandIn;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.exceptions.HTTPException;
import com.lanvono.util.tools.SalesForceAPITool;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Objects of table service-salesforce (ObjectServiceSalesForce, SalesForceAPITool) against the Salesforce stand-in of
 * stubs/ over HTTPS, its host names pointed at this machine by the JVM's hosts file (surefire execution oauth2-providers).
 */
public class SalesForceHostTest {

	@Test
	public void salesForceObjectListsAndReadsTheAccountsOnceLoggedIn() throws Exception {
		assertTrue(TestPlatform.start());
		// The server takes a client id and secret, a map of logins to passwords and the JVM trust
		// store path; the same c1, s1 and pw1 must appear in the credentials JSON below for a
		// login to succeed.
		SalesForceStandIn sf = new SalesForceStandIn("c1", "s1", Map.of("jdoe@example.com", new String[] { "pw1" }), Paths.get(System.getProperty("javax.net.ssl.trustStore")));
		// These four audit fields are shared by the described Account fields and filled by the
		// created suffix of each record; CreatedDate is what later comes back as created_dt.
		String audit = "{name:CreatedDate,type:datetime,nillable:false,unique:false},{name:CreatedById,type:reference,nillable:false,unique:false},"
			+ "{name:LastModifiedDate,type:datetime,nillable:false,unique:false},{name:LastModifiedById,type:reference,nillable:false,unique:false}";
		sf.objects.put("Account", new JSONObject("{name:Account,fields:[{name:Id,type:id,label:'Account ID',length:18,nillable:false,unique:false}," + audit
			+ ",{name:Name,type:string,label:'Account Name',length:255,nillable:false,unique:false},{name:BillingCity,type:string,label:'Billing City',length:40,nillable:true,unique:false}"
			+ ",{name:NumberOfEmployees,type:int,label:Employees,nillable:false,unique:false}]}"));
		String created = ",CreatedDate:'2024-01-15T10:00:00.000+0000',CreatedById:'005A',LastModifiedDate:'2024-02-01T08:30:00.000+0000',LastModifiedById:'005A'}";
		// The three records are chosen so the filters split them: two names start with Acme, two
		// cities are Paris, and only 001A matches both.
		sf.records.put("Account", Map.of(
			"001A", new JSONObject("{Id:'001A',Name:'Acme Corp',BillingCity:Paris,NumberOfEmployees:120" + created),
			"001B", new JSONObject("{Id:'001B',Name:'Acme Labs',BillingCity:Lyon,NumberOfEmployees:15" + created),
			"001C", new JSONObject("{Id:'001C',Name:'Globex',BillingCity:Paris,NumberOfEmployees:300" + created)));
		Grant sys = Grant.getSystemAdmin();
		// Kept so it can be written back in finally, since the test overwrites this parameter for
		// the whole platform.
		String cred = sys.getParameter("SF_CREDENTIALS", "");
		try {
			JSONObject login = new JSONObject().put("client_id", "c1").put("client_secret", "s1").put("username", "jdoe@example.com");
			// Refused: a bad password fails the login, the error as answered
			sys.setSystemParam("SF_CREDENTIALS", login.put("password", "bad").toString());
			// The tool logs in from its constructor, so a refused login surfaces there as an
			// HTTPException carrying the error text the server answered.
			HTTPException e = assertThrows(HTTPException.class, () -> new SalesForceAPITool(sys, "{\"credentials\":\"SF_CREDENTIALS\"}"));
			assertTrue(e.getMessage().contains("authentication failure"), e.getMessage());
			// put replaces the password key in the same JSON object, so only the password differs
			// from the refused attempt.
			sys.setSystemParam("SF_CREDENTIALS", login.put("password", "pw1").toString());

			// One import makes three linked rows in module System: the object, whose search spec
			// names the credentials parameter and the remote Account type, a CMS function on it,
			// and a grant of that function to group ADMIN.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><lanvono><object><name>ObjectInternal</name><action>upsert</action><data>"
				+ "<obo_name>SfAccount</obo_name><obo_type>O</obo_type><obo_dbtable>service-salesforce</obo_dbtable>"
				+ "<obo_searchspec>{\"credentials\":\"SF_CREDENTIALS\",\"name\":\"Account\"}</obo_searchspec><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object>"
				+ "<object><name>Function</name><action>upsert</action><data><fct_name>SfAccount-CMS</fct_name><fct_function>CMS</fct_function>"
				+ "<fct_object_id.obj_name>SfAccount</fct_object_id.obj_name><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object>"
				+ "<object><name>Grant</name><action>upsert</action><data><grt_group_id.grp_name>ADMIN</grt_group_id.grp_name><grt_function_id.fct_name>SfAccount-CMS</grt_function_id.fct_name>"
				+ "<grt_activ>1</grt_activ><row_module_id.mdl_name>System</row_module_id.mdl_name></data></object></lanvono>";
			assertTrue(new Integration().importXML(sys, xml, "test", null).isOk());
			// Loads the newly imported definition into the cache so that getTmpObject can find
			// SfAccount.
			CoreCache.getInstance().loadObjects("SfAccount");
			Grant g = new Grant();
			// A new session for the designer login, which reaches the object through the grant
			// imported above.
			g.init(Globals.getDesignerLogin(), "test-salesforce", 1, null, null);

			ObjectDB o = g.getTmpObject("SfAccount");
			o.resetFilters();
			// The % in Acme% acts as a wildcard matching 001A and 001B; adding the Paris filter
			// leaves only 001A, hence one row.
			o.setFieldFilter("Name", "Acme%");
			o.setFieldFilter("BillingCity", "Paris");
			List<String[]> rows = o.search();
			assertEquals(1, rows.size());
			o.setValues(rows.get(0));
			assertEquals("001A", o.getRowId());
			assertEquals("Acme Corp", o.getFieldValue("Name"));
			// The remote timestamp, with its T separator, milliseconds and +0000 offset, comes
			// back in the platform's plain service datetime form.
			assertEquals("2024-01-15 10:00:00", o.getFieldValue("created_dt"));
			assertTrue(o.select("001C"));
			assertEquals("Globex", o.getFieldValue("Name"));
			assertEquals("300", o.getFieldValue("NumberOfEmployees"));
			// An id that is not among the records selects nothing.
			assertFalse(o.select("001Z"));
			// Read only: writes are not offered
			assertEquals("NOT_AVAILABLE", o.create());
		} finally {
			sys.setSystemParam("SF_CREDENTIALS", cred);
			// Drops the imported object so that later tests start without SfAccount.
			com.lanvono.webapp.servlets.api.APIServletsTest.removeObject("SfAccount");
			sf.stop();
		}
	}
}
