/*
 * Runs each assistant with one designer grant that all tests share. Each run follows the same
 * cycle: activate or validate, check the step reached through activity, lock that step, fill it,
 * and validate again. Steps backed by an object go through form, which locks the step and builds
 * its object. Steps with a list or a page are filled with setDataFile, often after
 * getExternalContent renders the page whose input names are asserted. Results are checked by SQL
 * through the same grant. Fixture rows use fixed row ids so that queries can name them. Tests that
 * switch EASYMODE off turn it back on in finally, because later tests depend on easy mode.
 */
package com.lanvono.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.MenuItem;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ProcessForm;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The creation assistants and processes of /ui/bpm, run step by step through the process engine as
 * the process form drives it: lock the activity, fill its object as the form does, validate.
 */
public class WorkflowsTest {
	/**
	 * Shared by every test, so any flag set on it, such as EASYMODE, is seen by every test that
	 * runs later.
	 */
	private static Grant g;

	@BeforeAll
	public static void start() throws Exception {
		assertTrue(TestPlatform.start());
		g = new Grant();
		// The designer login with a fixed session name.
		g.init(Globals.getDesignerLogin(), "test-workflows", 1, null, null);
	}

	/**
	 * Fails unless the message is ok and carries an Activity at the expected step; e.g.
	 * activity(p.activate(), "CUSER-F") returns the CUSER-F file, which the next lock and validate
	 * then use.
	 */
	private static ActivityFile activity(Message m, String step) {
		assertTrue(m.isOk(), String.valueOf(m));
		ActivityFile af = (ActivityFile) m.get("Activity");
		assertNotNull(af, step);
		assertEquals(step, af.getActivity().getStep());
		return af;
	}

	/** Lock the user activity and give its object as the process form prepares it */
	private static ObjectDB form(Processus p, ActivityFile af) {
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// The object comes filled with what earlier steps stored, as the CUSER-R responsibility
		// shows with its login and group.
		return new ObjectContextWeb().initActivityObject(p, af, false);
	}

	@Test
	public void createUserMakesTheUserAndItsResponsibilityInTheChosenGroup() {
		// With no id a new run is made and must be instantiated; the SystemAddField tests pass the
		// pid of a run that is already going.
		Processus p = g.getProcessus("CreateUser", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "CUSER-F");
		ObjectDB usr = form(p, af);
		usr.setFieldValue("usr_login", "wfuser");
		usr.setFieldValue("usr_last_name", "Workflow");
		usr.setFieldValue("usr_lang", "ENU");
		usr.setFieldValue("usr_active", "1");
		af = activity(p.validate(af, usr), "CUSER-G");

		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		assertEquals("like 'APP%'", af.getDataValue("Filter", "grp_name")); // in easy mode, the groups of the application
		// With no row chosen, validate must refuse with NO_SELECTION, and af stays usable for the
		// retry below.
		Message refused = p.validate(af, null);
		assertFalse(refused.isOk());
		assertTrue(refused.toString().contains("NO_SELECTION"), refused.toString());

		// The chosen group goes in as the Field row_id, the value the selection list would post.
		af.setDataFile("Field", "row_id", g.simpleQuery("select row_id from m_group where grp_name=?", TestPlatform.values("APP_USER")));
		af = activity(p.validate(af, null), "CUSER-R");
		ObjectDB rsp = form(p, af);
		assertEquals("wfuser", rsp.getFieldValue("rsp_login_id.usr_login"));
		assertEquals("APP_USER", rsp.getFieldValue("rsp_group_id.grp_name"));
		assertTrue(p.validate(af, rsp).isOk());
		assertEquals("1", g.simpleQuery("select count(*) from m_resp r, m_user u, m_group g where r.rsp_login_id=u.row_id and r.rsp_group_id=g.row_id and u.usr_login=? and g.grp_name=?", TestPlatform.values("wfuser", "APP_USER")));
		// Done in this order because the m_resp subquery finds the user by login.
		g.update("delete from m_resp where rsp_login_id=(select row_id from m_user where usr_login=?)", TestPlatform.values("wfuser"));
		g.update("delete from m_user where usr_login=?", TestPlatform.values("wfuser"));
	}

	@Test
	public void createModuleMakesTheModuleItsGroupAndADomainGrantedToIt() throws Exception {
		Processus p = g.getProcessus("CreateModule", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "CMDL-NEW");
		ObjectDB mdl = form(p, af);
		// The name must show both on the form and on the lists.
		assertTrue(mdl.getField("mdl_name").isVisibleOnForm() && mdl.getField("mdl_name").isVisibleOnList()); // in easy mode as seeded too, the designer names the module and the lists show it
		mdl.setFieldValue("mdl_name", "WfModule");
		mdl.setFieldValue("mdl_version", "1.0");
		af = activity(p.validate(af, mdl), "CMDL-GRP");
		ObjectDB grp = form(p, af);
		// The group step comes prefilled with the module named on the previous step.
		assertEquals("WfModule", grp.getFieldValue("row_module_id.mdl_name"));
		grp.setFieldValue("grp_name", "APP_WF");
		af = activity(p.validate(af, grp), "CMDL-DOM");
		ObjectDB dom = form(p, af);
		dom.setFieldValue("obd_name", "WfDomain");
		// The domain id is read once CMDL-DOM has saved it, to build the input names expected on
		// the next pages.
		af = activity(p.validate(af, dom), "CMDL-TSL");
		String domId = g.simpleQuery("select row_id from m_object where obj_name=? and obj_type=?", TestPlatform.values("WfDomain", "D"));
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// The translation page has one input per language and domain, named tsl, then the
		// language, then the domain id.
		assertTrue(ProcessForm.getExternalContent(p, af, null).contains("name=\"tslENU" + domId + "\""));
		af = activity(p.validate(af, null), "CMDL-GRT");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String grpId = g.simpleQuery("select row_id from m_group where grp_name=?", TestPlatform.values("APP_WF"));
		// Each grant checkbox is named grt, the domain id, a dot and the group id; ticking the one
		// for APP_WF grants it the domain.
		assertTrue(ProcessForm.getExternalContent(p, af, null).contains("grt" + domId + "." + grpId));
		af.setDataFile("Data", "grt" + domId + "." + grpId, "on");
		assertTrue(p.validate(af, null).isOk());
		// Counted through m_function, whose fct_object_id ties the granted function to the domain.
		assertEquals("1", g.simpleQuery("select count(*) from m_grant n, m_function f, m_group r where n.grt_function_id=f.row_id and n.grt_group_id=r.row_id and f.fct_object_id=? and r.grp_name=?", TestPlatform.values(domId, "APP_WF")));
	}

	@Test
	public void createObjectMakesTheObjectWithItsTableAndCodeFieldInEasyMode() {
		Processus p = g.getProcessus("CreateObject", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "COBJ-NEW");
		ObjectDB obj = form(p, af);
		obj.setFieldValue("obo_name", "WfThing");
		obj.setFieldValue("obo_dbtable", "wf_thing");
		af.setDataFile("Field", "obo_name", "WfThing"); // as the form posts it
		// In easy mode one validate of the object is expected to be enough for every check below.
		assertTrue(p.validate(af, obj).isOk());
		// Two fields are expected on the new object, one of them the code field.
		assertEquals("2", g.simpleQuery("select count(*) from m_objfield l, m_object o where l.obf_object_id=o.row_id and o.obj_name=?", TestPlatform.values("WfThing")));
		// count(code) succeeds only if the table exists with its code column, and an empty table
		// gives 0.
		assertEquals("0", g.simpleQuery("select count(code) from wf_thing"));
		assertEquals("1", g.simpleQuery("select obj_useform from m_object where obj_name=?", TestPlatform.values("WfThing"))); // its records are saved through its form
		// The code field's type allows only upper-case letters, digits, underscores and hyphens.
		assertEquals("^[A-Z0-9_-]+$", g.simpleQuery("select t.flt_regexp from m_field f, m_field_type t where f.fld_type_id=t.row_id and f.fld_name=?", TestPlatform.values("code")));
	}

	@Test
	public void createObjectOutOfEasyModeGivesTheNewDomainTheObjectModule() throws Exception {
		// A module that only this test uses, chosen as the object's module.
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690091, "WfExpert", "1.0"));
		// Turned off on the shared grant, so finally turns it back on for the other tests.
		g.setFlagParameter("EASYMODE", false);
		try {
			Processus p = g.getProcessus("CreateObject", null);
			p.instantiate();
			ActivityFile af = activity(p.activate(), "COBJ-NEW");
			ObjectDB obj = form(p, af);
			obj.setFieldValue("obo_name", "WfDesk");
			obj.setFieldValue("obo_dbtable", "wf_desk");
			obj.setFieldValue("row_module_id", "690091");
			af.setDataFile("Field", "row_module_id", "690091"); // as the form posts them
			af.setDataFile("Field", "row_module_id.mdl_name", "WfExpert");
			// Each of these steps is locked, rendered and passed on without changes; obj is
			// cleared after the first validate, so the later ones pass no object.
			for (String step : new String[] { "COBJ-TPL", "COBJ-TSL", "COBJ-GRT" }) {
				af = activity(p.validate(af, obj), step);
				assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
				ProcessForm.getExternalContent(p, af, null);
				obj = null;
			}
			af = activity(p.validate(af, null), "COBJ-DOM");
			ObjectDB dom = form(p, af);
			// The domain step inherits the module chosen for the object.
			assertEquals("690091", dom.getFieldValue("row_module_id"));
			dom.setFieldValue("obd_name", "WfDesks");
			assertTrue(p.validate(af, dom).isOk());
			// The domain is an m_object row tied to that module.
			assertEquals("1", g.simpleQuery("select count(*) from m_object where obj_name=? and row_module_id=?", TestPlatform.values("WfDesks", 690091)));
		} finally {
			g.setFlagParameter("EASYMODE", true);
		}
	}

	@Test
	public void systemAddFieldStartsCreateObjectFieldOnTheObjectAndTheFieldIsAdded() {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690031, "WfFieldModule", "1.0"));
		// The object and its table are made by SQL; its row id is the row_id given to
		// SystemAddField.
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690030, 690031, "WfBox", "O", "wf_box", "0"));
		g.update("create table wf_box (row_id bigint not null primary key)");
		com.lanvono.util.tools.Parameters params = new com.lanvono.util.tools.Parameters();
		params.setParameter("row_id", "690030");
		// display is expected to return the address of the CreateObjectField form at step
		// COBF-FLD, with a pid.
		String r = String.valueOf(g.getExternalObject("SystemAddField").display(params));
		assertTrue(r.contains("/ui/bpm/form/CreateObjectField?step=COBF-FLD"), r);
		// The regex keeps what follows pid= up to the next &; e.g. "...?step=COBF-FLD&pid=42&x"
		// gives 42, the running process to resume.
		Processus p = g.getProcessus("CreateObjectField", r.replaceAll(".*pid=([^&]*)&.*", "$1"));
		// The resumed process already sits at COBF-FLD, so its context is fetched instead of
		// activated.
		ActivityFile af = p.getContext(p.getActivity("COBF-FLD"));
		ObjectDB fld = form(p, af);
		fld.setFieldValue("fld_name", "wfSize");
		fld.setFieldValue("fld_dbname", "wf_size");
		fld.setFieldValue("fld_type", "1");
		fld.setFieldValue("fld_size", "11");
		fld.setFieldValue("fld_required", "1");
		af.setDataFile("Field", "fld_required", "1"); // as the form posts it
		af = activity(p.validate(af, fld), "COBF-TSL");
		assertEquals("1", g.simpleQuery("select l.obf_fld_required from m_objfield l, m_field f where l.obf_field_id=f.row_id and l.obf_object_id=? and f.fld_name=?", TestPlatform.values("690030", "wfSize"))); // easy mode keeps it required
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// The translation page asks for the field's English name in fldENU.
		assertTrue(ProcessForm.getExternalContent(p, af, null).contains("fldENU"));
		af.setDataFile("Data", "fldENU", "Size");
		assertTrue(p.validate(af, null).isOk());
		assertEquals("1", g.simpleQuery("select count(*) from m_objfield l, m_field f where l.obf_field_id=f.row_id and l.obf_object_id=? and f.fld_name=?", TestPlatform.values(690030, "wfSize")));
		// count(wf_size) succeeds only once the column has been added to wf_box.
		assertEquals("0", g.simpleQuery("select count(wf_size) from wf_box"));
		g.update("delete from m_objfield where obf_object_id=?", TestPlatform.values(690030)); // objects made here by SQL have no grant
		g.update("delete from m_object where row_id=?", TestPlatform.values(690030));
	}

	@Test
	public void aListFieldAddedBySystemAddFieldAsksItsValuesAndGetsItsList() throws Exception {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690081, "WfListModule", "1.0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690080, 690081, "WfCase", "O", "wf_case", "0"));
		g.update("create table wf_case (row_id bigint not null primary key)");
		com.lanvono.util.tools.Parameters params = new com.lanvono.util.tools.Parameters();
		params.setParameter("row_id", "690080");
		String r = String.valueOf(g.getExternalObject("SystemAddField").display(params));
		Processus p = g.getProcessus("CreateObjectField", r.replaceAll(".*pid=([^&]*)&.*", "$1"));
		ActivityFile af = p.getContext(p.getActivity("COBF-FLD"));
		ObjectDB fld = form(p, af);
		fld.setFieldValue("fld_name", "wfLevel");
		fld.setFieldValue("fld_dbname", "wf_level");
		// With type 7 the next step is expected to be COBF-LOV, the page where the list's values
		// are entered.
		fld.setFieldValue("fld_type", "7");
		fld.setFieldValue("fld_size", "5");
		af.setDataFile("Field", "fld_type", "7"); // as the form posts them
		af.setDataFile("Field", "fld_size", "5");
		af = activity(p.validate(af, fld), "COBF-LOV");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String lov = ProcessForm.getExternalContent(p, af, null);
		// The list page's code inputs are numbered from code0.
		assertTrue(lov.contains("name=\"code0\""), lov);
		af.setDataFile("Data", "lov_name", "WF_LEVEL");
		af.setDataFile("Data", "code0", "LOW");
		// Two codes are entered, so two m_list_code rows are expected under WF_LEVEL.
		af.setDataFile("Data", "code1", "HIGH");
		af = activity(p.validate(af, null), "COBF-TSL");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		ProcessForm.getExternalContent(p, af, null);
		assertTrue(p.validate(af, null).isOk());
		assertEquals("2", g.simpleQuery("select count(*) from m_list_code c, m_list l, m_field f where c.lov_list_id=l.row_id and f.fld_list_id=l.row_id and l.lov_name=? and f.fld_name=?", TestPlatform.values("WF_LEVEL", "wfLevel")));
		assertEquals("1", g.simpleQuery("select count(*) from m_objfield l, m_field f where l.obf_field_id=f.row_id and l.obf_object_id=? and f.fld_name=?", TestPlatform.values(690080, "wfLevel")));
		g.update("delete from m_objfield where obf_object_id=?", TestPlatform.values(690080));
		g.update("delete from m_object where row_id=?", TestPlatform.values(690080));
	}

	@Test
	public void createObjectFieldOutOfEasyModeAddsARequiredFieldToAnObjectOfTheChosenModule() throws Exception {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690101, "WfFieldExpert", "1.0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690100, 690101, "WfCrate", "O", "wf_crate", "0"));
		g.update("create table wf_crate (row_id bigint not null primary key)");
		g.setFlagParameter("EASYMODE", false);
		try {
			Processus p = g.getProcessus("CreateObjectField", null);
			p.instantiate();
			ActivityFile af = activity(p.activate(), "COBF-BEG");
			assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
			// COBF-BEG's page must be rendered from its own template, without the missing-template
			// text.
			assertFalse(af.parseTemplate(null).contains("No Data.Template"));
			af = activity(p.validate(af, null), "COBF-MDL");
			assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
			af.setDataFile("Field", "row_id", "690101");
			af = activity(p.validate(af, null), "COBF-OBJ");
			assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
			// The object list's filter is parsed from the process data and must resolve to the
			// module chosen one step earlier.
			assertEquals("690101", p.parseValue(af, af.getDataValue("Filter", "row_module_id"))); // the objects of the chosen module
			af.setDataFile("Field", "row_id", "690100");
			af = activity(p.validate(af, null), "COBF-FLD");
			ObjectDB fld = form(p, af);
			// The field form inherits that module.
			assertEquals("690101", fld.getFieldValue("row_module_id"));
			String[][] values = { { "fld_name", "wfWeight" }, { "fld_dbname", "wf_weight" }, { "fld_type", "1" }, { "fld_size", "11" }, { "fld_required", "1" } };
			for (String[] v : values) {
				fld.setFieldValue(v[0], v[1]);
				af.setDataFile("Field", v[0], v[1]); // as the form posts them
			}
			// Out of easy mode an extra COBF-OBF step follows for the object-field row, validated
			// as the form gives it.
			af = activity(p.validate(af, fld), "COBF-OBF");
			ObjectDB obf = form(p, af);
			af = activity(p.validate(af, obf), "COBF-TSL");
			// Joins the required flag and the module with a bar, e.g. 1|690101, to check both in
			// one query.
			assertEquals("1|690101", g.simpleQuery("select l.obf_fld_required||?||l.row_module_id from m_objfield l, m_field f where l.obf_field_id=f.row_id and l.obf_object_id=? and f.fld_name=?", TestPlatform.values("|", 690100, "wfWeight")));
		} finally {
			g.setFlagParameter("EASYMODE", true);
		}
		g.update("delete from m_objfield where obf_object_id=?", TestPlatform.values(690100));
		g.update("delete from m_object where row_id=?", TestPlatform.values(690100));
	}

	@Test
	public void createStateModelMakesTheStatesOfTheFieldListAndAGrantedTransition() throws Exception {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690041, "WfStateModule", "1.0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690040, 690041, "WfTask", "O", "wf_task", "0"));
		// wf_status holds the codes of the WF_STATUS list built below.
		g.update("create table wf_task (row_id bigint not null primary key, wf_status varchar(10))");
		g.update("insert into m_list (row_id,row_module_id,lov_name) values (?,?,?)", TestPlatform.values(690042, 690041, "WF_STATUS"));
		g.update("insert into m_list_code (row_id,row_module_id,lov_list_id,lov_code,lov_order_by) values (?,?,?,?,?)", TestPlatform.values(690043, 690041, 690042, "OPEN", 1));
		g.update("insert into m_list_code (row_id,row_module_id,lov_list_id,lov_code,lov_order_by) values (?,?,?,?,?)", TestPlatform.values(690044, 690041, 690042, "DONE", 2));
		g.update("insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (?,?,?,?,?)", TestPlatform.values(690047, 690041, 690043, "ENU", "Open"));
		g.update("insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (?,?,?,?,?)", TestPlatform.values(690048, 690041, 690044, "ENU", "Done"));
		// wfStatus is tied to WF_STATUS through fld_list_id and placed on WfTask by the m_objfield
		// row that follows.
		g.update("insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_list_id,fld_visible,fld_updatable) values (?,?,?,?,?,?,?,?,?)", TestPlatform.values(690045, 690041, "wfStatus", "wf_status", "7", 10, 690042, 3, 1));
		g.update("insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order) values (?,?,?,?,?)", TestPlatform.values(690046, 690041, 690040, 690045, 10));
		Processus p = g.getProcessus("CreateStateModel", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "CSTM-MDL");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		af.setDataFile("Field", "row_id", "690041");
		af = activity(p.validate(af, null), "CSTM-OBJ");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		af.setDataFile("Field", "row_id", "690040");
		af = activity(p.validate(af, null), "CSTM-FLD");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// The field step is chosen by the m_objfield row id, not by the m_field id.
		af.setDataFile("Field", "row_id", "690046");
		af = activity(p.validate(af, null), "CSTM-TRA");
		// One state per list code, OPEN and DONE, so 2.
		assertEquals("2", g.simpleQuery("select count(*) from bpm_state where sta_lovname=? and sta_access=?", TestPlatform.values("WF_STATUS", "1")));
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// chk0.1 is the box that yields the OPEN to DONE transition looked up below.
		assertTrue(ProcessForm.getExternalContent(p, af, null).contains("chk0.1"));
		af.setDataFile("Data", "chk0.1", "on");
		af = activity(p.validate(af, null), "CSTM-GRT");
		// The transition is named after the list and its two codes, as in WF_STATUS-OPEN-DONE.
		String tra = g.simpleQuery("select row_id from bpm_statetran where stm_name=?", TestPlatform.values("WF_STATUS-OPEN-DONE"));
		assertFalse(tra.isEmpty());
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String grid = ProcessForm.getExternalContent(p, af, null);
		assertTrue(grid.contains("btn" + tra), grid);
		// The grant page names the transition's boxes by its row id.
		af.setDataFile("Data", "chk1." + tra, "on");
		af.setDataFile("Data", "btn" + tra, "on");
		af = activity(p.validate(af, null), "CSTM-TSL");
		// ADMIN is expected as the group granted this transition on WfTask.
		assertEquals("ADMIN", g.simpleQuery("select distinct r.grp_name from bpm_statetran_grp s, m_group r where s.stg_group_id=r.row_id and s.stg_transition_id=? and s.stg_object_id=?", TestPlatform.values(tra, 690040)));
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		ProcessForm.getExternalContent(p, af, null);
		assertTrue(p.validate(af, null).isOk());
		// The action made for the transition takes the transition's name.
		assertEquals("WF_STATUS-OPEN-DONE", g.simpleQuery("select a.act_name from m_action a, bpm_statetran t where t.stm_action_id=a.row_id and t.row_id=?", TestPlatform.values(tra)));
		// Going back to the transitions (a step made reversible) removes the transitions of this list only
		String others = g.simpleQuery("select count(*) from bpm_statetran where stm_name not like ?", TestPlatform.values("WF_STATUS-%"));
		// Goes back from the current step to CSTM-TRA, undoing what was done from there.
		p.backward(af, p.getContext(p.getActivity("CSTM-TRA")));
		assertEquals(others, g.simpleQuery("select count(*) from bpm_statetran where stm_name not like ?", TestPlatform.values("WF_STATUS-%")));
		g.update("delete from m_objfield where obf_object_id=?", TestPlatform.values(690040));
		g.update("delete from m_object where row_id=?", TestPlatform.values(690040));
	}

	@Test
	public void moduleDiffShowsTheDifferenceBetweenTwoExportsOfAModule() throws Exception {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690060, "WfDiff", "1.0"));
		g.update("insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (?,?,?,?,?)", TestPlatform.values(690061, 690060, "WF_DIFF", "before", "APP"));
		// Two exports taken before and after one system value changes, so they differ only in that
		// value.
		String before = new com.lanvono.util.Integration().exportModule(g, "WfDiff", false, false, false, false).getResultXML().toString();
		g.update("update m_system set sys_value=? where row_id=?", TestPlatform.values("after", 690061));
		String after = new com.lanvono.util.Integration().exportModule(g, "WfDiff", false, false, false, false).getResultXML().toString();
		Processus p = g.getProcessus("ModuleDiff", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "MDIFF-FILES");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		assertTrue(af.parseTemplate(null).contains("[AREAVAL:2]")); // the form asks both exports, each under its own input
		// The second area's data is bound to the field mdiffFile2.
		assertEquals("mdiffFile2", af.getDataFile("Data", "AREA:2", true).getData().getField().getName());
		// Nothing is uploaded yet, so validate must refuse with ERR_REQUIRED.
		Message refused = p.validate(af, null);
		assertTrue(refused.toString().contains("ERR_REQUIRED"), refused.toString());
		// Files are posted as BASE64, a bar, the file name, a bar and the Base64 of the content.
		af.setDataFile("Data", "AREA:1", "BASE64|before.xml|" + com.lanvono.util.tools.Base64Tool.encodeString(before));
		af.setDataFile("Data", "AREA:2", "BASE64|after.xml|" + com.lanvono.util.tools.Base64Tool.encodeString(after));
		// AREA:9 carries the module name to compare.
		af.setDataFile("Data", "AREA:9", "WfDiff");
		af = activity(p.validate(af, null), "MDIFF-RESULT");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String html = ProcessForm.getExternalContent(p, af, null);
		// The result page must show both the old value and the new one.
		assertTrue(html.contains("before") && html.contains("after"), html);
		assertTrue(p.validate(af, null).isOk());
	}

	@Test
	public void createObjectLinkMakesTheLinkFieldAndAFieldShownThroughIt() {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(650520, "WfLinkModule", "1.0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(650521, 650520, "WfOrder", "O", "wf_order", "0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(650522, 650520, "WfCustomer", "O", "wf_customer", "0"));
		g.update("create table wf_order (row_id bigint not null primary key)");
		g.update("create table wf_customer (row_id bigint not null primary key, wf_cust_name varchar(50))");
		g.update("insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_visible,fld_updatable,fld_fonctid) values (?,?,?,?,?,?,?,?,?)", TestPlatform.values(650523, 650520, "wfCustName", "wf_cust_name", "3", 50, 3, 1, "1"));
		g.update("insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order) values (?,?,?,?,?)", TestPlatform.values(650524, 650520, 650522, 650523, 10));
		Processus p = g.getProcessus("CreateObjectLink", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "COBL-MDL");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// Nothing is chosen yet, so the module step refuses with NO_SELECTION.
		Message refused = p.validate(af, null);
		assertTrue(refused.toString().contains("NO_SELECTION"), refused.toString());
		af.setDataFile("Field", "row_id", "650520");
		af = activity(p.validate(af, null), "COBL-OBJ");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		af.setDataFile("Field", "row_id", "650521");
		af = activity(p.validate(af, null), "COBL-REF");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		af.setDataFile("Field", "row_id", "650522");
		af = activity(p.validate(af, null), "COBL-FLD");
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		// wfCustName is WfCustomer's only field, and COBL-FLD is expected to preselect its
		// m_objfield row.
		assertEquals("650524", af.getDataValue("Field", "row_id"));
		assertTrue(p.validate(af, null).isOk());
		// The link field is named from both objects, as in WfOrder_WfCustomer_id.
		String link = g.simpleQuery("select l.row_id from m_objfield l, m_field f where l.obf_field_id=f.row_id and l.obf_object_id=? and l.obf_ref_object_id=? and f.fld_name=?", TestPlatform.values(650521, 650522, "WfOrder_WfCustomer_id"));
		assertFalse(link.isEmpty());
		// A second m_objfield row shows wfCustName on WfOrder through the link; its
		// obf_ref_field_id is the link's field.
		assertEquals("1", g.simpleQuery("select count(*) from m_objfield where obf_object_id=? and obf_field_id=? and obf_ref_object_id=? and obf_ref_field_id=(select obf_field_id from m_objfield where row_id=?)", TestPlatform.values(650521, 650523, 650522, link)));
		assertEquals("1", g.simpleQuery("select obf_visible from m_objfield where row_id=?", TestPlatform.values(link))); // the link shows as a panel
		assertEquals("3", g.simpleQuery("select fld_visible from m_field where fld_name=?", TestPlatform.values("WfOrder_WfCustomer_id"))); // and its fields on the form
		g.update("delete from m_objfield where obf_object_id in (?,?)", TestPlatform.values(650521, 650522));
		g.update("delete from m_object where row_id in (?,?)", TestPlatform.values(650521, 650522));
	}

	@Test
	public void createObjectLinkOutOfEasyModeShowsTheLinkForm() {
		g.update("insert into m_module (row_id,mdl_name,mdl_version) values (?,?,?)", TestPlatform.values(690110, "WfLinkExpert", "1.0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690111, 690110, "WfBill", "O", "wf_bill", "0"));
		g.update("insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_usets) values (?,?,?,?,?,?)", TestPlatform.values(690112, 690110, "WfPayer", "O", "wf_payer", "0"));
		g.update("create table wf_bill (row_id bigint not null primary key)");
		g.update("create table wf_payer (row_id bigint not null primary key)");
		g.setFlagParameter("EASYMODE", false);
		try {
			Processus p = g.getProcessus("CreateObjectLink", null);
			p.instantiate();
			ActivityFile af = activity(p.activate(), "COBL-MDL");
			// Each row gives the data file, the field, the value and the step expected next; out
			// of easy mode COBL-SCH comes in, and the reference is filtered before it is chosen.
			String[][] steps = { { "Field", "row_id", "690110", "COBL-OBJ" }, { "Field", "row_id", "690111", "COBL-SCH" }, { "Filter", "row_id", "690112", "COBL-REF" }, { "Field", "row_id", "690112", "COBL-LNK" } };
			for (String[] step : steps) {
				assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
				af.setDataFile(step[0], step[1], step[2]);
				af = activity(p.validate(af, null), step[3]);
			}
			ObjectDB link = form(p, af); // its area position is among the link's inputs
			assertEquals("WfBill_WfPayer_id", link.getFieldValue("obf_field_id.fld_name"));
			// Validating the link object moves on to choosing a field shown through it.
			af = activity(p.validate(af, link), "COBL-FLD");
			// WfPayer has no field to show through the link: none is chosen and the assistant ends with the link made
			assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
			af = activity(p.validate(af, null), "COBL-TSL");
			assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
			String tslPage = ProcessForm.getExternalContent(p, af, null);
			// The translation page asks for the link's English name in refENU.
			assertTrue(tslPage.contains("refENU"), tslPage);
			assertTrue(p.validate(af, null).isOk());
			// Exactly one link is expected from WfBill to WfPayer.
			assertEquals("1", g.simpleQuery("select count(*) from m_objfield where obf_object_id=? and obf_ref_object_id=?", TestPlatform.values(690111, 690112)));
		} finally {
			g.setFlagParameter("EASYMODE", true);
		}
		g.update("delete from m_objfield where obf_object_id in (?,?)", TestPlatform.values(690111, 690112));
		g.update("delete from m_object where row_id in (?,?)", TestPlatform.values(690111, 690112));
	}

	@Test
	public void createActivityAddsTheActivityWithItsHelpRightsAndTransitions() throws Exception {
		// A process in module 1 that has only a begin activity and an end activity.
		g.update("insert into bpm_process (row_id,row_module_id,pcs_name,pcs_type) values (?,?,?,?)", TestPlatform.values(650530, 1, "WfProcess", "0"));
		g.update("insert into bpm_activity (row_id,row_module_id,acy_process_id,acy_step,acy_name,acy_type) values (?,?,?,?,?,?)", TestPlatform.values(650531, 1, 650530, "WF-BEG", "Begin", "B"));
		g.update("insert into bpm_activity (row_id,row_module_id,acy_process_id,acy_step,acy_name,acy_type) values (?,?,?,?,?,?)", TestPlatform.values(650532, 1, 650530, "WF-END", "End", "E"));
		assertTrue(g.getMainObject("BPMProcess").select("650530")); // the assistant starts from its process
		Processus p = g.getProcessus("CreateActivity", null);
		p.instantiate();
		ActivityFile af = activity(p.activate(), "CACT-NEW");
		ObjectDB acy = form(p, af);
		assertFalse(acy.getField("acy_type").getList().getItem("B", true).isEnabled()); // the process has its begin activity
		// No field is set yet, so validate must refuse with ERR_REQUIRED.
		Message refused = p.validate(af, acy);
		assertFalse(refused.isOk());
		assertTrue(refused.toString().contains("ERR_REQUIRED"), refused.toString());
		acy.setFieldValue("acy_process_id", "650530");
		acy.setFieldValue("acy_step", "WF-STEP");
		acy.setFieldValue("acy_name", "Step");
		acy.setFieldValue("acy_type", "N");
		acy.setFieldValue("row_module_id", "1");
		af.setDataFile("Field", "acy_process_id", "650530"); // as the form posts them
		af.setDataFile("Field", "acy_name", "Step");
		af.setDataFile("Field", "acy_type", "N");
		af.setDataFile("Field", "row_module_id", "1");
		af = activity(p.validate(af, acy), "CACT-TSL");
		// The new activity's row id, used by every later query and input name.
		String id = g.simpleQuery("select row_id from bpm_activity where acy_step=?", TestPlatform.values("WF-STEP"));
		assertEquals("1", g.simpleQuery("select acy_user_dlg from bpm_activity where row_id=?", TestPlatform.values(id))); // a user dialog unless unchecked
		assertEquals("4", g.simpleQuery("select count(*) from bpm_data where dta_activity_id=?", TestPlatform.values(id))); // the data rows of a form step (ACY_TEMPLATE)
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String tsl = ProcessForm.getExternalContent(p, af, null);
		assertTrue(tsl.contains("hlpENU"), tsl);
		af.setDataFile("Data", "hlpENU", "Help of the step");
		af = activity(p.validate(af, null), "CACT-GRT");
		ObjectDB name = g.getTmpObject("TranslateActivity");
		// Searched by the activity id, to read the process name that its translation joins.
		name.resetFilters();
		name.setFieldFilter("tsl_id", id);
		name.setValues(name.search().get(0));
		assertEquals("WfProcess", name.getFieldValue("pcs_name")); // a saved translation clears the cache of its own process only
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		String rights = ProcessForm.getExternalContent(p, af, null);
		assertTrue(rights.contains(">Read<") && rights.contains(">Cancel<"), rights); // the rights of an activity head its columns
		assertTrue(rights.contains("grant_693162_W"), rights); // and its lines are the worklist groups, as the application's APP_USER
		af.setDataFile("Data", "grant_693162_W", "on");
		af = activity(p.validate(af, null), "CACT-TRAN");
		// Only the W box is ticked, yet R;W is expected in the stored grant.
		assertEquals("R;W", g.simpleQuery("select gta_grant from bpm_grant_act where gta_activity_id=? and gta_group_id=?", TestPlatform.values(id, 693162)));
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		assertTrue(ProcessForm.getExternalContent(p, af, null).contains("chkFrom650531"));
		// chkFrom and chkTo, each followed by an activity id, add transitions from Begin and to
		// End, so two rows are expected.
		af.setDataFile("Data", "chkFrom650531", "on");
		af.setDataFile("Data", "chkTo650532", "on");
		af = activity(p.validate(af, null), "CACT-DATA");
		assertEquals("2", g.simpleQuery("select count(*) from bpm_transition where trs_process_id=? and (trs_from_id=? or trs_to_id=?)", TestPlatform.values(650530, id, id)));
		assertEquals("System", g.getParameter("EASYMODE_DEFAULTMODULENAME", "")); // the transitions, made with their module's id alone, leave its name as the session's default module (was blank)
		assertEquals("Help of the step", g.simpleQuery("select hlp_abstract from bpm_help where hlp_activity_id=? and hlp_lang=?", TestPlatform.values(id, "ENU")));
		assertTrue(p.lock(af.getActivity(), af.getAID()).isOk());
		ProcessForm.getExternalContent(p, af, null);
		assertTrue(p.validate(af, null).isOk());
	}

	/** A process made on its form, its type left as it comes (a screen flow), gets its name in each language, and its menu entry in the application's domain */
	@Test
	public void processMadeOnItsFormHasItsNamesAndItsMenuEntry() throws Exception {
		ObjectDB pcs = g.getTmpObject("BPMProcess");
		pcs.resetValues(true);
		pcs.setFieldValue("pcs_name", "WfNamed");
		pcs.setFieldValue("pcs_short_name", "WFN");
		// create is expected to return a message that is not an error.
		assertFalse(Message.isError(pcs.create()));
		// Its Begin and End activities are granted to the default group, each grant naming its activity
		ObjectDB grt = g.getTmpObject("BPMGrantActivity");
		grt.resetFilters();
		grt.setFieldFilter("pcs_name", "WfNamed");
		// Each grant becomes "activity group grant" and the list is sorted, so the order that
		// search returns does not matter.
		assertEquals(List.of("Begin APP_USER R;W;C", "End APP_USER R;W;C"), grt.search().stream().map(r -> grt.getFieldValue("acy_name", r) + " " + grt.getFieldValue("grp_name", r) + " " + grt.getFieldValue("gta_grant", r)).sorted().collect(Collectors.toList()));
		// One translation per language, joined as lang:value in language order.
		assertEquals("ENU:WfNamed FRA:WfNamed", g.simpleQuery("select group_concat(tsl_lang||?||tsl_value order by tsl_lang separator ' ') from m_translate where tsl_type=? and tsl_id=?", TestPlatform.values(":", "P", pcs.getRowId())));
		// A second designer grant is made after the process exists, and its domain map is read
		// from it.
		Grant designer = new Grant();
		designer.init(Globals.getDesignerLogin(), "test-workflows-menu", 1, null, null);
		assertTrue(designer.getMapDomain("Application").stream().anyMatch(i -> i.isWorkflow() && "WfNamed".equals(i.getObjectDisplay())));
		// Its English name changed on the TranslateProcess form: each language's menu holds it once, under its name there
		g.update("update m_translate set tsl_value=? where tsl_type=? and tsl_id=? and tsl_lang=?", TestPlatform.values("My own flow", "P", pcs.getRowId(), "ENU"));
		// The menu cache is reloaded so that it reads the changed translation.
		CoreCache.getInstance().loadMenu();
		// Each language's menu must hold the process once: ENU under the new name, and FRA under
		// the name it was created with.
		for (String[] entry : new String[][] { { "ENU", "My own flow" }, { "FRA", "WfNamed" } })
			assertEquals(List.of(entry[1]), CoreCache.getInstance().getMenu(entry[0]).stream().filter(i -> "WfNamed".equals(i.getObjectName())).map(MenuItem::getObjectDisplay).collect(Collectors.toList()));
	}
}
