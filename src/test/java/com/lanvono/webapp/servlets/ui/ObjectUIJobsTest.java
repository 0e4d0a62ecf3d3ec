package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.engine.TestPlatform;
import com.lanvono.webapp.ServletCall;

/** The business-object jobs of /ui/obj on an application module imported as the designer would (fleet/Fleet.xml: vehicles and their trips) */
class ObjectUIJobsTest {
	private static String van;

	@BeforeAll
	static void start() throws Exception {
		assertTrue(TestPlatform.start());
		Integration io = new Integration();
		assertTrue(io.importModuleXML(Grant.getSystemAdmin(), "Fleet", "1.0", ObjectUIJobsTest.class.getResourceAsStream("/fleet/Fleet.xml"), false).isOk());
		io.clearCache(Grant.getSystemAdmin(), false, false, 0);
		ServletCall c = designer();
		van = json(c, "obj", "object", "FltVehicle", "action", "create", "vhc_name", "Van 1", "vhc_seats", "3", "vhc_bought", "2024-03-01", "vhc_kind", "VAN").getJSONObject("response").getString("row_id");
		json(c, "obj", "object", "FltVehicle", "action", "create", "vhc_name", "Car 2", "vhc_seats", "5", "vhc_kind", "CAR");
		json(c, "obj", "object", "FltTrip", "action", "create", "trp_label", "Delivery north", "trp_vehicle_id", van, "trp_start", "2026-12-01 08:00:00", "trp_km", "120.5");
		json(c, "obj", "object", "FltTrip", "action", "create", "trp_label", "Delivery south", "trp_vehicle_id", van, "trp_start", "2026-12-03 09:00:00", "trp_km", "310");
	}

	private static ServletCall designer() {
		ObjectPagesTest.DesignerGrant g = new ObjectPagesTest.DesignerGrant();
		g.init(Globals.getDesignerLogin(), "test-fleet-" + System.nanoTime(), 1, null, null);
		ServletCall c = new ServletCall();
		c.session.put("theGrant", g);
		return c;
	}

	private static String obj(ServletCall c, String method, String page, String... params) throws Exception {
		return c.call(new BusinessObjectServlet(), method, "/ui/obj", page, params).body;
	}

	private static JSONObject json(ServletCall c, String svc, String... params) throws Exception {
		return new JSONObject(c.call(new JSONServlet(), "GET", "/ui/json", "/" + svc, params).body);
	}

	/** An opened vehicle (update mode) shows the panel of its trips, which lists them */
	@Test
	void openedRecordShowsThePanelOfItsLinkedList() throws Exception {
		ServletCall c = designer();
		String form = obj(c, "GET", "/form/FltVehicle", "row_id", van, "action", "update", "nav", "add");
		assertTrue(form.contains("/ui/obj/panel/FltVehicle?inst=the_FltVehicle&row_id=" + van), form);
		String panel = obj(c, "GET", "/panel/FltVehicle", "row_id", van, "tabs", "true", "view", "FltTrip;trp_vehicle_id", "divid", "objectform_div_panels");
		assertTrue(panel.contains(">Delivery north<") && panel.contains(">Delivery south<"), panel);
	}

	/** A copied vehicle is created under another name; the copy form refuses an empty name */
	@Test
	void copyOfARecordIsSavedAsANewOne() throws Exception {
		ServletCall c = designer();
		obj(c, "GET", "/form/FltVehicle", "row_id", van, "action", "copy");
		String empty = obj(c, "POST", "/form/FltVehicle", "row_id", "0", "action", "save", "vhc_name", "", "vhc_seats", "3", "vhc_kind", "VAN");
		assertTrue(empty.contains("ERR_REQUIRED"), empty);
		obj(c, "POST", "/form/FltVehicle", "row_id", "0", "action", "save", "vhc_name", "Van 1 bis", "vhc_seats", "3", "vhc_kind", "VAN");
		assertEquals("3", Grant.getSystemAdmin().simpleQuery("select vhc_seats from flt_vehicle where vhc_name='Van 1 bis'"));
	}
}
