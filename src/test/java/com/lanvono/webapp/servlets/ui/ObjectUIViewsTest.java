package com.lanvono.webapp.servlets.ui;

import static com.lanvono.webapp.servlets.ui.ObjectUIJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;

/** The map, data map, Gantt, view, search, preference and help jobs of the object pages, on the Fleet module of ObjectUIJobsTest */
class ObjectUIViewsTest {
	@BeforeAll
	static void start() throws Exception {
		ObjectUIJobsTest.start();
	}

	/** The Gantt of the trips' timesheet places each trip under its vehicle */
	@Test
	void ganttPlacesTheTripsUnderTheirVehicle() throws Exception {
		ServletCall c = designer();
		create(c, "Timesheet", "tsh_name", "Trips", "tsh_assign_id", sql("select row_id from m_object where obj_name=?", "FltTrip"), "tsh_type", "D", "tsh_res1_id", field("trp_vehicle_id"),
			"tsh_res2_id", field("trp_label"), "tsh_input1_id", field("trp_km"), "tsh_begindt_id", field("trp_start"), "tsh_enddt_id", field("trp_end"), "tsh_chart_gantt", "1", "tsh_gantt", "1");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "start", "2026-12-01", "end", "2026-12-31");
		String gantt = obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "gantt", "0");
		assertTrue(gantt.contains("\"label\":\"Van 1\""), gantt);
	}

	private static String objfield(String object, String field) {
		return sql("select f.row_id from m_objfield f, m_object o where f.obf_object_id=o.row_id and o.obj_name=? and f.obf_field_id=?", object, field(field));
	}

	/** The place map of the vehicles puts a marker on each one's coordinates, with its name; a map without a name is refused */
	@Test
	void placeMapMarksTheRecordsOnTheirCoordinates() throws Exception {
		ServletCall c = designer();
		json(c, "obj", "object", "FltVehicle", "action", "update", "row_id", sql("select row_id from flt_vehicle where vhc_name=?", "Van 1"), "vhc_place", "48.8566;2.3522");
		create(c, "PlaceMap", "pcm_name", "FltPlaces", "pcm_object_id", sql("select row_id from m_object where obj_name=?", "FltVehicle"), "pcm_coords_id", field("vhc_place"), "pcm_label1_id", field("vhc_name"));
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		String map = obj(c, "GET", "/placemap/FltVehicle", "inst", "the_FltVehicle", "placemap", "FltPlaces");
		assertTrue(map.contains("$g.addMarker(48.8566, 2.3522, null, '") && map.contains("placemap_label1\\\">Van 1<"), map);
		assertTrue(obj(c, "GET", "/placemap/FltVehicle", "inst", "the_FltVehicle").contains("NOT_GRANTED"));
	}

	/** A data map of two entries: the trip form's label opens the vehicles, the one chosen fills the label and the kilometres */
	@Test
	void dataMapFillsTheFormFromTheChosenRecord() throws Exception {
		ServletCall c = designer();
		create(c, "DataMap", "dtm_name", "FltPick", "dtm_type", "3", "dtm_obf_id", objfield("FltTrip", "trp_label"), "dtm_obfmap_id", objfield("FltVehicle", "vhc_name"));
		create(c, "DataMap", "dtm_name", "FltPick", "dtm_type", "2", "dtm_obf_id", objfield("FltTrip", "trp_km"), "dtm_obfmap_id", objfield("FltVehicle", "vhc_seats"));
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		String form = obj(c, "GET", "/form/FltTrip", "action", "create", "nav", "add");
		assertTrue(form.contains("/ui/obj/datamap/FltVehicle?parent=FltTrip&amp;parentInst=the_FltTrip&amp;form=objectform&amp;dmidx=0"), form);
		String pick = obj(c, "GET", "/datamap/FltVehicle", "parent", "FltTrip", "form", "objectform", "dmidx", "0", "trp_label", "Car");
		assertTrue(pick.contains("updateParent(window.parent,'objectform',['Car 2','5'],['trp_label','trp_km'],'FltTrip')"), pick);
	}

	/** The home view of the designer's group is offered among the home pages; the one chosen becomes the user's home */
	@Test
	void homePageOfTheGroupIsOfferedAndChosen() throws Exception {
		String form = obj(designer(), "GET", "/form/Group", "row_id", sql("select row_id from m_group where grp_name=?", "ADMIN"));
		assertTrue(form.contains("<tr id=\"objectform_grp_home_id.viw_name_tr\">"), form); // the group form offers its home page
		json(designer(), "obj", "object", "Group", "action", "update", "row_id", sql("select row_id from m_group where grp_name=?", "ADMIN"), "grp_home_id", sql("select row_id from m_view where viw_name=?", "FltHome"));
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		ServletCall c = designer();
		String homes = c.call(new MainServlet(), "GET", "/ui/scopes", null).body;
		assertTrue(homes.contains("id=\"h_FltHome\"") && homes.contains("scope=FltHome"), homes);
		c.call(new MainServlet(), "GET", "/ui", null, "scope", "FltHome");
		assertEquals(sql("select row_id from m_view where viw_name=?", "FltHome"), sql("select usr_home_id from m_user where usr_login=?", "designer"));
	}

	/** A user's photo gets the thumbnail that the header's user menu shows */
	@Test
	void userPhotoGetsItsThumbnail() throws Exception {
		Grant g = Grant.getSystemAdmin();
		com.lanvono.util.Message m = com.lanvono.util.tools.DocTool.upload(g, "", "me.png", PublicPagesTest.PNG, null, null, false, "User", "usr_image_id", "2", null, null, null, null, false);
		assertTrue(com.lanvono.util.tools.DocTool.getDocument(g, (String) m.get("docId"), false, false).getThumbnailFile().isFile(), String.valueOf(m));
	}

	/** A float field rendered CALC through the designer's Field form gets its calculator button on the object form */
	@Test
	void calculatorRenderingGivesTheFieldItsButton() throws Exception {
		json(designer(), "obj", "object", "Field", "action", "update", "row_id", field("trp_km"), "fld_rendering", "CALC");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		String form = obj(designer(), "GET", "/form/FltTrip", "action", "create", "nav", "add");
		assertTrue(form.contains("Lanvono.Calculator(&#39;objectform&#39;, &#39;trp_km&#39;"), form);
	}

	/** A shortcut granted to the designer's group comes with the user's grant; its bar is left empty on this unlicensed instance */
	@Test
	void shortcutOfTheGroupComesWithTheGrant() throws Exception {
		ServletCall c = designer();
		String sc = create(c, "ShortCut", "shc_name", "FltVehicles", "shc_url", "/ui/obj/list/FltVehicle", "shc_target", "frame_work", "shc_order", "1", "shc_visible", "1");
		create(c, "ShortCutGroup", "shg_group_id", sql("select row_id from m_group where grp_name=?", "ADMIN"), "shg_shortcut_id", sc, "shg_activ", "1");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		String grant = json(c, "app", "action", "grant", "web", "true").toString();
		assertTrue(grant.contains("{\"name\":\"FltVehicles\",\"label\":\"FltVehicles\",\"url\":\"/ui/obj/list/FltVehicle\",\"target\":\"frame_work\"}"), grant);
		assertEquals("", c.call(new MainServlet(), "GET", "/ui/shortcuts", null).body.trim());
	}

	/** A vehicle saved with an indexable name is found by the full-text index search, which links to its form */
	@Test
	void indexSearchFindsTheIndexedRecord() throws Exception {
		Grant.getSystemAdmin().update("update m_field set fld_indexable=? where fld_name=?", TestPlatform.values("1", "vhc_name"));
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		ServletCall c = designer();
		String van = sql("select row_id from flt_vehicle where vhc_name=?", "Van 1");
		json(c, "obj", "object", "FltVehicle", "action", "update", "row_id", van, "vhc_seats", "3");
		for (int i = 0; i < 50 && sql("select count(*) from m_index where idx_key=?", "FltVehicle:" + van).equals("0"); i++) Thread.sleep(100); // indexed by a job
		String page = c.call(new MainServlet(), "GET", "/ui/indexsearch", null, "mode", "index", "search", "van").body;
		assertTrue(page.contains("/ui/obj/form/FltVehicle?row_id=" + van + "&amp;nav=new") && page.contains(": Van 1</a>"), page);
	}

	/** The help of the vehicles, written in their translation, is shown by their help page */
	@Test
	void helpPageShowsTheObjectsHelp() throws Exception {
		ServletCall c = designer();
		create(c, "TranslateObject", "tsl_id", sql("select row_id from m_object where obj_name=?", "FltVehicle"), "tsl_lang", ((Grant) c.session.get("theGrant")).getLang(), "tsl_value", "Vehicle", "tsl_help", "Vehicles of the fleet, with their seats");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		String help = obj(designer(), "GET", "/help/FltVehicle", "popup", "true");
		assertTrue(help.contains("<div class=\"ui_clean\">Vehicles of the fleet, with their seats</div>"), help);
	}
}
