/*
 * Calls the external objects under /ui/ext as their pages do: each is fetched from a designer
 * grant, given request parameters and displayed. The test then checks the returned HTML or bytes
 * and the database rows that changed. start builds that grant once for the class and must run
 * first, and display is the common path for most tests. Several tests first insert their own rows
 * with fixed ids through g.update. The social test adds a responsibility so that a second grant
 * gets the social group.
 */
package com.lanvono.extobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SocialTool;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The external objects /ui/ext/* as their pages call them: display with the request parameters,
 * for the designer's grant loaded behind the licence check.
 */
public class ExternalObjectsTest {
	/**
	 * Designer grant shared by all tests and set by start.
	 */
	private static Grant g;

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		g = new Grant();
		// Initialised for the designer login; the remaining arguments are passed as shown.
		g.init(Globals.getDesignerLogin(), "test-extobjects", 1, null, null);
	}

	private static String display(String name, String... params) {
		ExternalObject ext = g.getExternalObject(name);
		assertNotNull(ext, name + " is seeded and granted");
		Parameters p = new Parameters();
		// Needs an even count of strings: an odd trailing name would index past the array.
		for (int i = 0; i < params.length; i += 2) p.setParameter(params[i], params[i + 1]);
		Object r = ext.display(p);
		// display may return bytes, as the document directory does for a file, or page text; bytes
		// are read as UTF-8 so either compares as a string.
		return r instanceof byte[] ? new String((byte[]) r, StandardCharsets.UTF_8) : String.valueOf(r);
	}

	@Test
	public void sqlConsoleRunsASelectAndShowsTheErrorOfAWrongStatement() {
		// A select of the designer login shows it in a worklist div; a malformed statement yields
		// an error div.
		String html = display("DBAccess", "sql", "select usr_login from m_user where usr_login='designer'");
		assertTrue(html.contains("<div class=\"worklist\">designer</div>"), html);
		html = display("DBAccess", "sql", "selec * frm nowhere");
		assertTrue(html.contains("<div class=\"workerror\">Error: "), html);
	}

	@Test
	public void documentDirectoryTakesAnUploadAndGivesItBack() throws Exception {
		ExternalObject ext = g.getExternalObject("DBDocAccess");
		Parameters p = new Parameters();
		p.setParameter("dir", "import");
		// The upload sits in parameter uploadfile; displaying with dir alone stores it, while
		// displaying with dir and file gives back its content.
		p.setDocument("uploadfile", "hello.txt", "hello".getBytes(StandardCharsets.UTF_8), null);
		assertTrue(String.valueOf(ext.display(p)).contains("File hello.txt uploaded"));
		assertEquals("hello", display("DBDocAccess", "dir", "import", "file", "hello.txt"));
	}

	@Test
	public void systemInformationRunsAMaintenanceAction() {
		String html = display("SystemInfo", "action", "ct");
		assertTrue(html.contains("Temporary dir cleared"), html);
	}

	@Test
	public void cacheOfAnExternalObjectIsClearedFromItsForm() {
		// The grant caches external objects, so two lookups give the same instance until the
		// SystemCache form clears the cache of the ObjectExternal row given, after which a new
		// instance comes back.
		ExternalObject before = g.getExternalObject("SystemInfo");
		assertTrue(before == g.getExternalObject("SystemInfo"));
		String html = display("SystemCache", "action", "object", "object", "ObjectExternal", "row_id", "600011");
		// The answer links back to that row's form.
		assertTrue(html.contains(HTMLTool.getFormURL("ObjectExternal", null, "600011", "nav=add")), html);
		assertFalse(before == g.getExternalObject("SystemInfo"));
	}

	@Test
	public void auditIssuesAreListed() {
		// Registers a warning issue, which the AuditIssues page lists as an item.
		AuditTool.configIssue(AuditTool.LEVEL_WARN, "Object without label", "ObjectInternal", "1");
		assertTrue(display("AuditIssues").contains("<li>Object without label</li>"));
	}

	@Test
	public void socialPostIsSavedAndShownOnTheWall() {
		ObjectDB r = g.getTmpObject("Responsability");
		// Gives the designer an active responsibility for group SOCIAL_USER; the temporary object
		// is locked because it is changed in place.
		synchronized (r) {
			r.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			r.setFieldValue("rsp_login_id", g.getUserId());
			r.setFieldValue("rsp_group_id", g.simpleQuery("select row_id from m_group where grp_name=?", TestPlatform.values("SOCIAL_USER")));
			r.setFieldValue("rsp_start_dt", "2000-01-01");
			r.setFieldValue("rsp_activ", "1");
			r.setFieldValue("row_module_id", "1");
			r.save();
		}
		// A fresh grant is built after the save so the new responsibility is loaded, and the test
		// checks that it has it.
		Grant u = new Grant();
		u.init(Globals.getDesignerLogin(), "test-social", 1, null, null);
		assertTrue(u.hasResponsibility("SOCIAL_USER"));
		Parameters p = new Parameters();
		p.setParameter("action", "add");
		p.setParameter("message", "First post");
		// action add with a message creates a post and shows it on the wall.
		String html = String.valueOf(u.getExternalObject("SocialPosts").display(p));
		assertTrue(html.contains("<div class=\"ui_social_post\">First post</div>"), html);
		assertEquals("1", g.simpleQuery("select count(*) from social_post where pst_message=?", TestPlatform.values("First post")));
		// the wall after a like, its location keeping the like's parameters as the navigation sets it: the
		// share form and the links of the posts ask only for their own action
		p = new Parameters();
		p.setLocation("/ui/ext/SocialPosts?post_id=1&action=like");
		html = String.valueOf(u.getExternalObject("SocialPosts").display(p));
		assertTrue(html.contains("action=\"/ui/ext/SocialPosts\"") && !html.contains("action=like"), html);
		// a followers-only post of a user that the designer does not follow stays off the wall
		g.update("insert into social_post (row_id,pst_user_id,pst_date,pst_followersonly,pst_message) values (?,?,current_timestamp,?,?)", TestPlatform.values(299902, 1, "1", "Followers post"));
		html = String.valueOf(u.getExternalObject("SocialPosts").display(new Parameters()));
		assertTrue(html.contains("First post") && !html.contains("Followers post"), html);
	}

	@Test
	public void followAnsweredWithoutItsRequestChangesNoOtherFollow() {
		// Row ids of the public and system users.
		String pub = g.simpleQuery("select row_id from m_user where usr_login=?", TestPlatform.values(Globals.getPublicLogin()));
		String sys = g.simpleQuery("select row_id from m_user where usr_login=?", TestPlatform.values(Globals.getSystemLogin()));
		assertNotNull(SocialTool.follow(g, pub)); // the designer asks to follow public
		assertNull(SocialTool.deny(g, sys)); // system never asked to follow the designer
		// The follow request to public is still FOLLOW_REQUEST after the unrelated deny.
		assertEquals(SocialTool.FOLLOW_REQUEST, g.simpleQuery("select flw_status from social_follow where flw_follower_id=? and flw_followed_id=?", TestPlatform.values(g.getUserUniqueId(), pub)));
	}

	@Test
	public void fieldListIsEditedWithACodeAndItsValues() {
		// A list and a field that uses it, inserted with fixed ids so the editor can be opened on
		// field 690011.
		g.update("insert into m_list (row_id,row_module_id,lov_name) values (?,?,?)", TestPlatform.values(690010, 1, "TESTF"));
		g.update("insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_list_id) values (?,?,?,?,?,?,?)", TestPlatform.values(690011, 1, "tstf_code", "tstf_code", "7", 10, 690010));
		// Row 0 of the form: codeid0 set to the default row id creates a new code DEU with its
		// label, order and values in ENU and FRA.
		String html = display("FieldEditList", "row_id", "690011", "lov_action", "save", "codeid0", ObjectField.DEFAULT_ROW_ID,
			"code0", "DEU", "label0", "German", "order0", "3", "value0.ENU", "German", "value0.FRA", "Allemand");
		assertTrue(html.contains("DEU"), html);
		// The FRA value is read back through the list code of list 690010.
		assertEquals("Allemand", g.simpleQuery("select v.lov_value from m_list_value v, m_list_code c where v.lov_code_id=c.row_id and c.lov_list_id=? and v.lov_lang=?", TestPlatform.values(690010, "FRA")));
	}

	@Test
	public void moduleIsDeletedAfterTheCheck() {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690001, "DeletedF", "1.0"));
		// The check step answers with a confirm button; the confirm call then deletes the module,
		// so none is left by that name.
		assertTrue(display("ModuleDelete", "row_id", "690001", "action", "check").contains("onclick=\"__delMdl('confirm');\""));
		display("ModuleDelete", "row_id", "690001", "action", "confirm");
		assertEquals("0", g.simpleQuery("select count(*) from m_module where mdl_name=?", TestPlatform.values("DeletedF")));
	}

	@Test
	public void gitPageOfAModuleCommitsItsExport() {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690050, "GitF", "1.0"));
		String page = display("ModuleGIT", "row_id", "690050"); // its buttons reload the page of the same module
		assertTrue(page.contains("gitform_btn_commit") && page.contains("ModuleGIT?nav=none&amp;row_id=690050&amp;action=commit"), page);
		// A commit with a comment lists that comment in the commit table.
		String html = display("ModuleGIT", "row_id", "690050", "action", "commit", "comments", "First commit");
		assertTrue(html.contains("<td class=\"worklist\">First commit</td>"), html);
	}

	@Test
	public void passwordIsChangedByTheAdministrator() {
		// User inserted directly without a password, hence the empty oldpwd; the new password is
		// given twice to match newpwdc.
		g.update("insert into m_user (row_id,row_module_id,usr_login,usr_last_name,usr_lang,usr_active) values (?,?,?,?,?,?)", TestPlatform.values(690002, 1, "pwdf", "Pwd", "ENU", "1"));
		String html = display("ChangePassword", "login", "pwdf", "oldpwd", "", "newpwd", "Secret-F1", "newpwdc", "Secret-F1");
		assertTrue(html.contains("Password changed"), html);
		// A password value is stored afterwards.
		assertFalse(g.simpleQuery("select usr_password from m_user where usr_login=?", TestPlatform.values("pwdf")).isEmpty());
		// Removes the user so the fixed id is free again.
		g.update("delete from m_user where usr_login=?", TestPlatform.values("pwdf"));
	}
}
