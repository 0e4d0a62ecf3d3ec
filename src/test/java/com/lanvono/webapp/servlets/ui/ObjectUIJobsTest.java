package com.lanvono.webapp.servlets.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.engine.TestDocuments;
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
		// The designer's views of the module: a graph, a crosstab, an agenda and a tree view
		String trip = sql("select row_id from m_object where obj_name=?", "FltTrip"), veh = sql("select row_id from m_object where obj_name=?", "FltVehicle");
		String graph = create(c, "Graph", "gph_name", "FltKm", "gph_object_id", trip, "gph_width", "600", "gph_height", "300", "gph_visible", "1", "gph_grantable", "0");
		create(c, "GraphAxis", "gax_graph_id", graph, "gax_type", "X", "gax_field_id", field("vhc_name"), "gax_order", "1");
		create(c, "GraphAxis", "gax_graph_id", graph, "gax_type", "Y", "gax_method", "S", "gax_chart", "C", "gax_field_id", field("trp_km"), "gax_order", "2");
		String ct = create(c, "Crosstab", "ctb_name", "FltKmByVehicle", "ctb_object_id", trip, "ctb_function", "S", "ctb_visible", "1", "ctb_precision", "1", "ctb_fixedcolors", "0", "ctb_subtotal", "0", "ctb_grantable", "0");
		String[][] axes = { { "C", "vhc_name" }, { "L", "trp_label" }, { "V", "trp_km" } };
		for (int i = 0; i < axes.length; i++)
			create(c, "CrosstabAxis", "cax_crosstab_id", ct, "cax_type", axes[i][0], "cax_order", String.valueOf(i + 1), "cax_function", i == 2 ? "S" : null, "cax_hidden", "0",
				"cax_objfield_id", sql("select row_id from m_objfield where obf_object_id=? and obf_field_id=?", trip, field(axes[i][1])));
		create(c, "Agenda", "agd_name", "FltTrips", "agd_object_id", trip, "agd_date_id", field("trp_start"), "agd_label1_id", field("trp_label"), "agd_opendays", "1234567", "agd_start_hr", "06:00", "agd_end_hr", "20:00");
		String tree = create(c, "TreeView", "trv_name", "FltTree");
		String node = create(c, "TreeViewObject", "trv_tree_id", tree, "trv_level", "1", "trv_object_id", veh);
		create(c, "TreeViewObject", "trv_tree_id", tree, "trv_level", "2", "trv_parent_id", node, "trv_object_id", trip, "trv_field_id", field("trp_vehicle_id"));
		// A home view of the module showing the graph, granted to the designer's group
		String view = create(c, "View", "viw_name", "FltHome", "viw_order", "10", "viw_template", "[AREA:1]");
		String admin = sql("select row_id from m_group where grp_name=?", "ADMIN");
		String fct = create(c, "Function", "fct_name", "FltHome-V", "fct_function", "V", "fct_view_id", view);
		create(c, "Grant", "grt_group_id", admin, "grt_function_id", fct, "grt_activ", "1");
		create(c, "ViewItem", "vwi_view_id", view, "vwi_position", "1", "vwi_type", "G", "vwi_show", "FltTrip", "vwi_graph_id", graph);
		io.clearCache(Grant.getSystemAdmin(), false, false, 0);
	}

	static String sql(String q, Object... values) {
		return Grant.getSystemAdmin().simpleQuery(q, TestPlatform.values(values));
	}

	private static void update(String q, Object... values) {
		Grant.getSystemAdmin().update(q, TestPlatform.values(values));
	}

	static String field(String name) {
		return sql("select row_id from m_field where fld_name=?", name);
	}

	static String create(ServletCall c, String object, String... values) throws Exception {
		java.util.List<String> p = new java.util.ArrayList<>(java.util.Arrays.asList("object", object, "action", "create"));
		for (int i = 0; i + 1 < values.length; i += 2)
			if (values[i + 1] != null) p.addAll(java.util.Arrays.asList(values[i], values[i + 1]));
		JSONObject r = json(c, "obj", p.toArray(new String[0]));
		assertEquals("create", r.getString("type"), r.toString());
		return r.getJSONObject("response").getString("row_id");
	}

	static ServletCall designer() {
		ObjectPagesTest.DesignerGrant g = new ObjectPagesTest.DesignerGrant();
		g.init(Globals.getDesignerLogin(), "test-fleet-" + System.nanoTime(), 1, null, null);
		ServletCall c = new ServletCall();
		c.session.put("theGrant", g);
		return c;
	}

	static String obj(ServletCall c, String method, String page, String... params) throws Exception {
		return c.call(new BusinessObjectServlet(), method, "/ui/obj", page, params).body;
	}

	static JSONObject json(ServletCall c, String svc, String... params) throws Exception {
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
		// the panel's create button opens the trip form without action: the trip gets its vehicle
		String trip = obj(c, "GET", "/form/FltTrip", "inst", "panel_FltTrip_trp_vehicle_id", "row_id", "0");
		assertTrue(trip.matches("(?s).*id=\"objectform_trp_vehicle_id\"[^>]*value=\"" + van + "\".*"), trip);
	}

	/** A search saved under a name is offered again as a predefined search; a search saved without name is refused */
	@Test
	void predefinedSearchSavedAndLoaded() throws Exception {
		ServletCall c = designer();
		String page = obj(c, "GET", "/search/FltVehicle", "inst", "the_FltVehicle");
		assertTrue(page.contains("/obj/search/FltVehicle?inst=the_FltVehicle&amp;action=z_req_save&#39;; f.submit();"), page); // its button sends the criteria
		assertTrue(obj(c, "POST", "/search/FltVehicle", "inst", "the_FltVehicle", "action", "z_req_save", "z_req_name", "", "vhc_kind", "VAN").contains("Give the search a name"));
		assertTrue(obj(c, "POST", "/search/FltVehicle", "inst", "the_FltVehicle", "action", "z_req_save", "z_req_name", "Vans", "vhc_kind", "VAN").contains("Search saved"));
		String id = sql("select row_id from m_research where rch_name=?", "Vans");
		obj(c, "GET", "/search/FltVehicle", "inst", "the_FltVehicle", "action", "reset");
		obj(c, "POST", "/search/FltVehicle", "inst", "the_FltVehicle", "action", "z_req_load", "z_req_id", id); // the search form again, with its criteria
		assertTrue(c.headers.getOrDefault("Location", "").matches(".*/search/FltVehicle\\?.*vhc_kind=VAN.*z_req_id=" + id + ".*"), c.headers.toString());
	}

	/** Two selected vehicles merged into one: the kept one takes the chosen values, the other is deleted; one alone is refused; the list answers both in words */
	@Test
	void mergeOfSelectedRecords() throws Exception {
		ServletCall c = designer();
		String a = create(c, "FltVehicle", "vhc_name", "Twin A", "vhc_seats", "2", "vhc_kind", "CAR"), b = create(c, "FltVehicle", "vhc_name", "Twin B", "vhc_seats", "9", "vhc_kind", "CAR");
		assertTrue(obj(c, "GET", "/list/FltVehicle", "inst", "the_FltVehicle", "action", "searchreset").contains("/obj/merge/FltVehicle?inst=the_FltVehicle")); // the list offers it
		json(c, "obj", "object", "FltVehicle", "inst", "the_FltVehicle", "action", "selectrow", "sel", a);
		obj(c, "GET", "/merge/FltVehicle", "inst", "the_FltVehicle");
		assertTrue(mergeAnswer(c).contains("Select two to five rows to merge"));
		json(c, "obj", "object", "FltVehicle", "inst", "the_FltVehicle", "action", "selectrow", "sel", b);
		String cmp = obj(c, "GET", "/merge/FltVehicle", "inst", "the_FltVehicle");
		assertTrue(cmp.contains("Twin A") && cmp.contains("Twin B"), cmp);
		obj(c, "POST", "/merge/FltVehicle", "inst", "the_FltVehicle", "action", "merge", "vhc_name", "0", "vhc_seats", "1", "vhc_kind", "0");
		assertTrue(mergeAnswer(c).contains("Rows merged"));
		assertEquals("1", sql("select count(*) from flt_vehicle where vhc_name like ?", "Twin%"));
		assertEquals("9", sql("select vhc_seats from flt_vehicle where vhc_name=?", "Twin A"));
	}

	/** The vehicle list with the message that the merge screen sends it back with */
	private static String mergeAnswer(ServletCall c) throws Exception {
		String msg = java.net.URLDecoder.decode(c.headers.getOrDefault("Location", "").replaceFirst(".*_msg=", ""), "UTF-8");
		return obj(c, "GET", "/list/FltVehicle", "inst", "the_FltVehicle", "_msg", msg);
	}

	/** A copied vehicle is created under another name; the copy form refuses an empty name */
	@Test
	void copyOfARecordIsSavedAsANewOne() throws Exception {
		ServletCall c = designer();
		obj(c, "GET", "/form/FltVehicle", "row_id", van, "action", "copy");
		String empty = obj(c, "POST", "/form/FltVehicle", "row_id", "0", "action", "save", "vhc_name", "", "vhc_seats", "3", "vhc_kind", "VAN");
		assertTrue(empty.contains("Required field"), empty);
		obj(c, "POST", "/form/FltVehicle", "row_id", "0", "action", "save", "vhc_name", "Van 1 bis", "vhc_seats", "3", "vhc_kind", "VAN");
		assertEquals("3", Grant.getSystemAdmin().simpleQuery("select vhc_seats from flt_vehicle where vhc_name=?", TestPlatform.values("Van 1 bis")));
	}

	/** The crosstab of the trips, offered on their list, sums their kilometres by vehicle, also as a pivot table and in its CSV export */
	@Test
	void crosstabSumsByItsAxes() throws Exception {
		ServletCall c = designer();
		assertTrue(obj(c, "GET", "/list/FltTrip", "inst", "the_FltTrip").contains("/obj/crosstab/FltTrip?inst=the_FltTrip&amp;crosstab=FltKmByVehicle"));
		for (String page : new String[] { obj(c, "GET", "/crosstab/FltTrip", "crosstab", "FltKmByVehicle"), obj(c, "GET", "/pivottable/FltTrip", "crosstab", "FltKmByVehicle") }) {
			String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
			assertTrue(text.contains("Van 1 Total Total 430 430 Delivery north 120 120 Delivery south 310 310"), text);
		}
		String csv = obj(c, "GET", "/crosstab/FltTrip", "crosstab", "FltKmByVehicle", "action", "export", "zexport", "CSV", "zsep", "|");
		assertTrue(csv.startsWith("|Van 1\nDelivery north|120.5\nDelivery south|310.0\n"), csv); // its labels whole, whatever the separator
	}

	/** A vehicle's photo is previewed on a page of its own, as is a CSV file; an unknown vehicle is refused */
	@Test
	void documentPreviewShowsThePhoto() throws Exception {
		String doc = TestDocuments.document("van.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\"/>");
		update("update m_document set dbd_mime=? where row_id=?", "image/svg+xml", doc);
		update("update flt_vehicle set vhc_photo=? where row_id=?", doc, van);
		ServletCall c = designer();
		String page = obj(c, "GET", "/docpreview/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "field", "vhc_photo");
		assertTrue(page.contains("van.svg") && page.contains("<img") && page.contains("doc_id=" + doc), page);
		obj(c, "GET", "/docpreview/FltVehicle", "inst", "the_FltVehicle", "row_id", "999999", "field", "vhc_photo");
		assertTrue(c.headers.getOrDefault("Location", "").contains("NOT_GRANTED"), c.headers.toString());
		// a CSV file shows its text, escaped once
		String csv = TestDocuments.document("parts.csv", "Nuts & bolts;2\n");
		update("update m_document set dbd_mime=? where row_id=?", "text/csv", csv);
		update("update flt_vehicle set vhc_photo=? where row_id=?", csv, van);
		page = obj(c, "GET", "/docpreview/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "field", "vhc_photo");
		assertTrue(page.contains("Nuts &amp; bolts;2"), page);
	}

	/** A photo whose file name holds double quotes keeps its whole name in the image's title on the vehicle's form */
	@Test
	void photoNamedWithQuotesIsTheTitleOfItsImage() throws Exception {
		String car = sql("select row_id from flt_vehicle where vhc_name=?", "Car 2"), doc = TestDocuments.document("car \"front\".svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
		update("update flt_vehicle set vhc_photo=? where row_id=?", doc, car);
		String form = obj(designer(), "GET", "/form/FltVehicle", "row_id", car, "nav", "add");
		assertTrue(form.contains("title=\"car &quot;front&quot;.svg\""), form);
	}

	/** The graph of the trips is drawn in the page as a bar chart, under its title icon */
	@Test
	void graphDrawsItsChart() throws Exception {
		String page = obj(designer(), "GET", "/graph/FltTrip", "inst", "the_FltTrip", "graph", "FltKm");
		assertTrue(page.contains("Lanvono.UI.barChart(") && page.contains("\"Van 1\""), page);
		assertTrue(page.contains("<div class=\"bordertitle\"><img class=\"icon\""), page);
	}

	/** The agenda of the trips shows each one on its start date */
	@Test
	void agendaShowsTheRecordsOnTheirDates() throws Exception {
		String page = obj(designer(), "GET", "/agenda/FltTrip", "inst", "the_FltTrip", "agenda", "FltTrips", "disp", "MONTH", "date", "2026-12-01");
		assertTrue(page.contains("Delivery north") && page.contains("Delivery south"), page);
	}

	/** Two trips in one part of a day share that day's cell of the month, so the days keep their columns */
	@Test
	void agendaMonthKeepsTwoTripsOfADayPartInOneCell() throws Exception {
		ServletCall c = designer();
		String trip = json(c, "obj", "object", "FltTrip", "action", "create", "trp_label", "Delivery east", "trp_vehicle_id", van, "trp_start", "2026-12-01 09:30:00", "trp_km", "1").getJSONObject("response").getString("row_id");
		try {
			String page = obj(c, "GET", "/agenda/FltTrip", "inst", "the_FltTrip", "agenda", "FltTrips", "disp", "MONTH", "date", "2026-12-01");
			assertTrue(page.contains("Delivery north") && page.contains("Delivery east"), page);
			assertTrue(!page.contains("</div></td><td class=\"agendacellevent"), page);
		} finally {
			json(c, "obj", "object", "FltTrip", "action", "delete", "row_id", trip);
		}
	}

	/** The tree view lists the vehicles, then the trips of the one opened, under their object's name (the trips have no translation) */
	@Test
	void treeViewOpensItsNodes() throws Exception {
		ServletCall c = designer();
		JSONObject root = json(c, "app", "action", "treeview", "name", "FltTree", "meth", "load").getJSONObject("response").getJSONObject("result");
		JSONObject vehicles = root.getJSONArray("items").getJSONObject(0);
		JSONObject opened = json(c, "app", "action", "treeview", "name", "FltTree", "meth", "open", "path", vehicles.getString("path")).getJSONObject("response").getJSONObject("result");
		assertTrue(opened.toString().contains("\"label\":\"Van 1\""), opened.toString());
		JSONObject trips = json(c, "app", "action", "treeview", "name", "FltTree", "meth", "open", "path", opened.getString("path") + "_0").getJSONObject("response").getJSONObject("result").getJSONArray("items").getJSONObject(0);
		assertEquals("FltTrip", trips.getString("label"));
	}

	/** The tree's search opens it down to the trip found, under its vehicle (it stopped at the vehicle) */
	@Test
	void treeSearchOpensTheTreeDownToTheRecordFound() throws Exception {
		update("update m_field set fld_indexable=? where fld_name=?", "1", "trp_label");
		update("update m_object set obj_indexable=? where obj_name=?", "1", "FltTrip");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		ServletCall c = designer();
		String trip = sql("select row_id from flt_trip where trp_label=?", "Delivery north");
		json(c, "obj", "object", "FltTrip", "action", "update", "row_id", trip, "trp_label", "Delivery north");
		for (int i = 0; i < 50 && sql("select count(*) from m_index where idx_key=?", "FltTrip:" + trip).equals("0"); i++) Thread.sleep(100); // indexed by a job
		json(c, "app", "action", "treeview", "name", "FltTree", "meth", "load");
		String found = json(c, "app", "action", "treeview", "name", "FltTree", "meth", "search", "text", "north").toString();
		assertTrue(found.contains("\"label\":\"Delivery north\""), found);
	}

	/** A tree that builds itself (trv_autosearch) from the vehicles stops under a trip whose vehicle it was opened from (it nested endlessly once the trips follow their links) */
	@Test
	void selfBuiltTreeStopsAtARowItCameFrom() throws Exception {
		String trip = sql("select row_id from m_object where obj_name='FltTrip'");
		try {
			update("update m_object set obj_followlink=? where row_id=?", "1", trip);
			String tree = create(designer(), "TreeView", "trv_name", "FltAuto", "trv_autosearch", "1");
			create(designer(), "TreeViewObject", "trv_tree_id", tree, "trv_level", "1", "trv_object_id", sql("select row_id from m_object where obj_name='FltVehicle'"));
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
			ServletCall c = designer();
			JSONArray vehicles = json(c, "app", "action", "treeview", "name", "FltAuto", "meth", "load").getJSONObject("response").getJSONObject("result").getJSONArray("items").getJSONObject(0).getJSONArray("items");
			String path = null;
			for (int i = 0; i < vehicles.length(); i++)
				if ("Van 1".equals(vehicles.getJSONObject(i).getString("label"))) path = vehicles.getJSONObject(i).getString("path");
			JSONObject trips = json(c, "app", "action", "treeview", "name", "FltAuto", "meth", "open", "path", path).getJSONObject("response").getJSONObject("result").getJSONArray("items").getJSONObject(0);
			JSONObject north = json(c, "app", "action", "treeview", "name", "FltAuto", "meth", "open", "path", trips.getString("path") + "_0").getJSONObject("response").getJSONObject("result");
			assertEquals(0, north.getJSONArray("items").length(), north.toString());
		} finally {
			update("update m_object set obj_followlink=null where row_id=?", trip);
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		}
	}

	/** A tree's nodes and the view that opens it are defined in their forms: the panels are shown (nodes and the nodes that embed the tree, the view's items and function, the function's grants), a record made there names its parent, a node its object, field and parent node */
	@Test
	void treeNodesAreDefinedInTheirForms() throws Exception {
		ServletCall c = designer();
		String tree = sql("select row_id from m_treeview where trv_name=?", "FltTree"), view = sql("select row_id from m_view where viw_name=?", "FltHome");
		String[][] panels = { { "TreeView", tree, "TreeViewObject", "trv_subtree_id", "trv_name", "FltTree", "trv_object_id.obo_name" }, { "View", view, "ViewItem", "vwi_view_id", "viw_name", "FltHome", "vwi_graph_id.gph_name" },
			{ "View", view, "Function", "fct_view_id", "viw_name", "FltHome", "fct_name" }, { "Function", sql("select row_id from m_function where fct_name=?", "FltHome-V"), "Grant", "grt_function_id", "fct_name", "FltHome-V", "grt_group_id.grp_name" },
			{ "TreeView", tree, "TreeViewObject", "trv_tree_id", "trv_name", "FltTree", "trv_parent_id.obo_name" } };
		String form = null;
		for (String[] p : panels) {
			obj(c, "GET", "/form/" + p[0], "row_id", p[1], "action", "update");
			String tabs = obj(c, "GET", "/panel/" + p[0], "row_id", p[1], "tabs", "true", "view", p[2] + ";" + p[3]);
			String tab = tabs.substring(tabs.indexOf("objectform_area_panel_" + p[2] + ";" + p[3] + "_tab"));
			assertTrue(!tab.substring(0, tab.indexOf('>')).contains("display: none"), tabs);
			form = obj(c, "GET", "/form/" + p[2], "inst", "panel_" + p[2] + "_" + p[3], "row_id", "0");
			assertTrue(form.matches("(?s).*id=\"objectform_" + p[3] + "." + p[4] + "\"[^>]*(>|value=\")" + p[5] + "[<\"].*"), form);
			assertTrue(form.contains("id=\"objectform_" + p[6] + "_tr\">"), p[6] + " " + form); // what is picked there is shown, not in a hidden row
		}
		for (String input : new String[] { "trv_object_id.obo_name", "trv_field_id.fld_name" })
			assertTrue(form.contains("id=\"objectform_" + input + "_tr\">"), input + " " + form);
	}

	/** Update-all sets the chosen field of the listed vehicles; a wrong number is refused */
	@Test
	void updateAllSetsAFieldOfTheListedRecords() throws Exception {
		ServletCall c = designer();
		obj(c, "GET", "/list/FltVehicle", "inst", "the_FltVehicle", "action", "search", "vhc_kind", "CAR");
		json(c, "obj", "object", "FltVehicle", "inst", "the_FltVehicle", "action", "selectrow", "sel", "all"); // the vehicles have row selection
		String choice = obj(c, "GET", "/updateall/FltVehicle", "inst", "the_FltVehicle");
		assertTrue(choice.contains("name=\"check_vhc_seats\""), choice);
		obj(c, "POST", "/updateall/FltVehicle", "inst", "the_FltVehicle", "action", "select", "check_vhc_seats", "on");
		obj(c, "POST", "/updateall/FltVehicle", "inst", "the_FltVehicle", "action", "confirm", "vhc_seats", "4");
		assertEquals("4", sql("select vhc_seats from flt_vehicle where vhc_name=?", "Car 2"));
		assertEquals("3", sql("select vhc_seats from flt_vehicle where vhc_name=?", "Van 1"));
	}

	/** The list exported as CSV, as an Excel workbook and as a PDF document */
	@Test
	void listExportedAsCSVExcelAndPDF() throws Exception {
		ServletCall c = designer();
		obj(c, "GET", "/list/FltVehicle", "inst", "the_FltVehicle", "action", "searchreset");
		String csv = c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "object", "FltVehicle", "inst", "the_FltVehicle", "action", "list", "mode", "list", "media", "CSV", "csvsep", ";").body;
		assertTrue(csv.startsWith("vhc_name;vhc_seats;") && csv.contains("\r\nVan 1;3;2024-03-01;VAN;"), csv);
		c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "object", "FltVehicle", "inst", "the_FltVehicle", "action", "list", "mode", "list", "media", "XLS", "xlsmode", "binary");
		assertEquals("application/vnd.ms-excel", c.headers.get("Content-Type"));
		assertTrue(c.body.length() > 1000);
		c.call(new ImportExportServlet(), "POST", "/ui/importexport", null, "object", "FltVehicle", "inst", "the_FltVehicle", "action", "list", "mode", "list", "media", "PDF");
		assertTrue(c.body.startsWith("%PDF-"), c.body);
	}

	/** The module's home view shows the trips' graph */
	@Test
	void viewShowsItsItems() throws Exception {
		String page = designer().call(new MainServlet(), "GET", "/ui/view", null, "view", "FltHome").body;
		assertTrue(page.contains("Lanvono.UI.barChart(") && page.contains("\"Van 1\""), page);
	}

	/** A view whose template names first an area it has no item for, then tabs of its item and that one, shows its item (the page looped endlessly, then failed) */
	@Test
	void viewLeavesOutTheAreasItHasNoItemFor() throws Exception {
		try {
			update("update m_view set viw_template=? where viw_name=?", "[AREA:2][AREA:1,2]", "FltHome");
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
			String page = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> designer().call(new MainServlet(), "GET", "/ui/view", null, "view", "FltHome").body);
			assertTrue(page.contains("Lanvono.UI.barChart(") && !page.contains("[AREA:"), page);
		} finally {
			update("update m_view set viw_template=? where viw_name=?", "[AREA:1]", "FltHome");
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		}
	}

	/** A vehicle printed to PDF and the list to Excel by the object's script (PDFTool, ExcelPOITool), a vehicle to Word from a template file; an unknown template is refused */
	@Test
	void printTemplatesMakePDFExcelAndWord() throws Exception {
		String script = TestDocuments.document("FltVehicle.js", "FltVehicle.printPDF = function(prt) {\n"
			+ "  var o = this, f = java.io.File.createTempFile('flt', '.pdf');\n"
			+ "  PDFTool.build(com.lowagie.text.PageSize.A4, new PDFTool.PDFInterface({ setDocInfos: function(d) { d.addTitle(o.getFieldValue('vhc_name')); }, buildHeadPages: function(d) {},\n"
			+ "    buildContent: function(d) { d.add(new com.lowagie.text.Paragraph(o.getFieldValue('vhc_name') + ', ' + o.getFieldValue('vhc_seats') + ' seats', PDFTool.NORMAL)); }, buildFootPages: function(d) {} }), f.getPath(), true, null, 0, 0);\n"
			+ "  return FileTool.readFileAsBytes(f);\n};\n"
			+ "FltVehicle.printExcel = function(prt) {\n"
			+ "  var x = new ExcelPOITool(true), s = x.newSheet('Vehicles'), rows = prt.getCurrentList(this);\n"
			+ "  for (var i = 0; i < rows.size(); i++) { this.setValues(rows.get(i)); var r = x.newRow(i); r.add(x.newCell(0, this.getFieldValue('vhc_name'))); s.add(r); }\n"
			+ "  x.add(s); return x.generateToByteArray();\n};\n");
		update("update m_object set obj_script_id=? where obj_name=?", script, "FltVehicle");
		String word = TestDocuments.document("FltCard.doc", "<html><body><h1>[VALUE:vhc_name]</h1><p>[VALUE:vhc_seats] seats</p></body></html>");
		update("update m_document set dbd_mime=? where row_id=?", com.lanvono.util.tools.DocTool.getMIMEType("FltCard.doc"), word); // as an upload types it
		ServletCall c = designer();
		String veh = sql("select row_id from m_object where obj_name=?", "FltVehicle");
		create(c, "PrintTemplate", "prt_name", "FltPdf", "prt_translation", "Vehicle sheet", "prt_object_id", veh, "prt_lang", "ANY", "prt_type", "METH", "prt_usage", "O", "prt_method", "printPDF", "prt_mimetype", "pdf", "prt_visible", "1", "prt_grantable", "0");
		create(c, "PrintTemplate", "prt_name", "FltXls", "prt_object_id", veh, "prt_lang", "ANY", "prt_type", "METH", "prt_usage", "L", "prt_method", "printExcel", "prt_mimetype", "xlsx", "prt_visible", "1", "prt_grantable", "0");
		String doc = create(c, "PrintTemplate", "prt_name", "FltDoc", "prt_translation", "Vehicle card", "prt_object_id", veh, "prt_lang", "ANY", "prt_type", "FILE", "prt_usage", "O", "prt_visible", "1", "prt_grantable", "0");
		update("update m_printtemplate set prt_file=? where row_id=?", word, doc);
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		assertTrue(obj(c, "GET", "/list/FltVehicle", "inst", "the_FltVehicle", "action", "searchreset").contains("/ui/obj/print/FltVehicle?inst=the_FltVehicle&amp;template=FltXls"));
		assertTrue(obj(c, "GET", "/form/FltVehicle", "row_id", van, "nav", "add").contains("/ui/obj/print/FltVehicle?inst=the_FltVehicle&amp;row_id=" + van));
		String choice = obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "row_id", van);
		assertTrue(choice.contains("value=\"FltDoc\" checked=\"checked\"/>&nbsp;Vehicle card<br/>") && choice.contains("value=\"FltPdf\"/>&nbsp;Vehicle sheet<br/>"), choice); // the choice names the templates
		obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "template", "FltPdf");
		assertTrue(c.body.startsWith("%PDF-") && "application/pdf".equals(c.headers.get("Content-Type").replaceAll(";.*", "")), c.body);
		obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "template", "FltXls");
		assertTrue(c.body.startsWith("PK") && c.headers.get("Content-Type").startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), c.body);
		String card = obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "template", "FltDoc");
		assertTrue(card.contains("<h1>Van 1</h1><p>3 seats</p>") && c.headers.get("Content-Type").startsWith("application/msword"), card);
		String wrong = obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "template", "FltNone");
		assertTrue(wrong.contains("ERROR : No grant for print template FltNone") && !wrong.contains("at com.lanvono."), wrong); // no stack trace
	}

	/** A timesheet of the trips gets its storage object from its form's generate action, then its page shows and saves the kilometres of a trip by day */
	@Test
	void timesheetShowsTheTripsOnceItsStorageIsGenerated() throws Exception {
		ServletCall c = designer();
		String ts = create(c, "Timesheet", "tsh_name", "Km", "tsh_assign_id", sql("select row_id from m_object where obj_name=?", "FltTrip"), "tsh_type", "D", "tsh_res1_id", field("trp_vehicle_id"),
			"tsh_res2_id", field("trp_label"), "tsh_input1_id", field("trp_km"), "tsh_begindt_id", field("trp_start"), "tsh_enddt_id", field("trp_start"), "tsh_chart_res", "1", "tsh_chart_gantt", "1");
		obj(c, "GET", "/form/Timesheet", "row_id", ts, "action", "update", "nav", "add");
		String done = obj(c, "POST", "/form/Timesheet", "row_id", ts, "action", "custom", "actName", "generate");
		assertTrue(done.contains("FltTripKm"), done);
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		String page = obj(c, "GET", "/timesheet/FltTrip", "ts", "Km", "start", "2026-12-01", "end", "2026-12-31");
		assertTrue(page.contains("/scripts/timesheet.js"), page);
		obj(c, "POST", "/timesheet/FltTrip", "ts", "Km", "action", "save", "f0c0l0", "7", "f0c1l0", "5");
		assertTrue(sql("select tsh_input1 from flt_trip_km").startsWith("7;5;"), sql("select tsh_input1 from flt_trip_km"));
	}

	/** The Gantt page of a timesheet on the trips' dates and times asks for no resource chart, labels a trip's row with it, and a trip dragged a day keeps its times */
	@Test
	void ganttOfTripsMovesATripKeepingItsTimes() throws Exception {
		ServletCall c = designer();
		String south = sql("select row_id from flt_trip where trp_label=?", "Delivery south");
		json(c, "obj", "object", "FltTrip", "action", "update", "row_id", south, "trp_end", "2026-12-05 17:00:00");
		String ts = create(c, "Timesheet", "tsh_name", "Trips", "tsh_assign_id", sql("select row_id from m_object where obj_name='FltTrip'"), "tsh_type", "D", "tsh_res1_id", field("trp_vehicle_id"), "tsh_res2_id", field("trp_label"),
			"tsh_input1_id", field("trp_km"), "tsh_begindt_id", field("trp_start"), "tsh_enddt_id", field("trp_end"), "tsh_chart_res", "1", "tsh_chart_gantt", "1", "tsh_gantt_x", "1");
		obj(c, "GET", "/form/Timesheet", "row_id", ts, "action", "update", "nav", "add");
		obj(c, "POST", "/form/Timesheet", "row_id", ts, "action", "custom", "actName", "generate");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		String page = obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "mode", "gantt", "start", "2026-12-01", "end", "2026-12-31");
		assertTrue(page.contains("&gantt=0") && !page.contains("&chart=0"), page); // the chart's request answered 500 in Gantt-only mode
		String gantt = obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "mode", "gantt", "gantt", "0");
		assertTrue(gantt.contains("\"id\":\"Delivery south\",\"label\":\"Delivery south\""), gantt);
		obj(c, "POST", "/timesheet/FltTrip", "ts", "Trips", "mode", "gantt", "action", "save", "pgantt", "b" + south + ";3;3;" + van + ";Delivery south"); // dragged a day later
		assertEquals("2026-12-04 09:00:00", sql("select trp_start from flt_trip where row_id=?", south));
		assertEquals("2026-12-06 17:00:00", sql("select trp_end from flt_trip where row_id=?", south));
	}

	/** A vehicle printed from a template whose label tag names no field, whose filter tag names a field alone and whose first trips' block names an unknown link field: the print ends, the other tags and blocks filled */
	@Test
	void printOfATemplateWithShortTagsAndAnUnknownLinkFieldEnds() throws Exception {
		String word = TestDocuments.document("FltTags.doc", "<html><body><h1>[VALUE:vhc_name]</h1><p>[LABEL:][LABEL:vhc_seats]</p><p>[FILTER:vhc_name]</p>"
			+ "[BEGIN:FltTrip:trp_none]<i>[VALUE:trp_label]</i>[END:FltTrip][BEGIN:FltTrip:trp_label=Delivery north]<u>[VALUE:trp_label]</u>[END:FltTrip]</body></html>");
		update("update m_document set dbd_mime=? where row_id=?", com.lanvono.util.tools.DocTool.getMIMEType("FltTags.doc"), word);
		String veh = sql("select row_id from m_object where obj_name=?", "FltVehicle");
		String doc = create(designer(), "PrintTemplate", "prt_name", "FltTags", "prt_object_id", veh, "prt_lang", "ANY", "prt_type", "FILE", "prt_usage", "O", "prt_visible", "1", "prt_grantable", "0");
		try {
			update("update m_printtemplate set prt_file=? where row_id=?", word, doc);
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
			ServletCall c = designer();
			String card = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> obj(c, "GET", "/print/FltVehicle", "inst", "the_FltVehicle", "row_id", van, "template", "FltTags"));
			assertTrue(card.contains("<h1>Van 1</h1><p>[LABEL:]vhc_seats</p><p>%</p><u>Delivery north</u></body>"), card);
		} finally {
			update("delete from m_printtemplate where row_id=?", doc);
		}
	}

	/** The first session after a clear cache gets the print button of a trip, whose templates Card and Sheet load in another order than the object's map holds them */
	@Test
	void printButtonOfTwoTemplatesAfterAClearCache() throws Exception {
		String trip = sql("select row_id from m_object where obj_name=?", "FltTrip"), id = sql("select min(row_id) from flt_trip");
		try {
			for (String name : new String[] { "Card", "Sheet" })
				create(designer(), "PrintTemplate", "prt_name", name, "prt_object_id", trip, "prt_lang", "ANY", "prt_type", "DEFAULT", "prt_usage", "O", "prt_visible", "1", "prt_grantable", "0");
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
			String form = obj(designer(), "GET", "/form/FltTrip", "row_id", id, "nav", "add");
			assertTrue(form.contains("/ui/obj/print/FltTrip?inst=the_FltTrip&amp;row_id=" + id), form);
		} finally {
			update("delete from m_printtemplate where prt_object_id=?", trip);
		}
	}

	/** Constraints of the trips: a back one with a static effect too sets its value on save; a front one reading a parameter written in lower case makes the form's script */
	@Test
	void constraintsApplyOnSaveAndOnTheForm() throws Exception {
		String trip = sql("select row_id from m_object where obj_name=?", "FltTrip"), mdl = sql("select row_module_id from m_object where row_id=?", trip);
		String km = sql("select row_id from m_objfield where obf_object_id=? and obf_field_id=?", trip, field("trp_km")), label = sql("select row_id from m_objfield where obf_object_id=? and obf_field_id=?", trip, field("trp_label"));
		String[][] rules = { { "298901", "FltKmFixed", "SB", "7", km }, { "298902", "FltLabelAsked", "F", "[param:FLT_LABEL]", label } };
		for (String[] r : rules) {
			update("insert into m_constraint (row_id,row_module_id,cst_name,cst_type,cst_object_id,cst_order,cst_expr,cst_effects) values (?,?,?,?,?,?,?,?)", r[0], mdl, r[1], "E", trip, 10, "true", r[2]);
			update("insert into m_const_impact (row_id,row_module_id,csi_const_id,csi_expr,csi_field_prop,csi_objfield_id,csi_order) values (?,?,?,?,?,?,?)", r[0], mdl, r[0], r[3], "E", r[4], 1);
		}
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		try {
			ServletCall c = designer();
			String form = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> obj(c, "GET", "/form/FltTrip", "row_id", "0"));
			assertTrue(form.contains("_CONSTRAINTS_FltTrip"), form);
			String id = create(c, "FltTrip", "trp_label", "Constrained", "trp_vehicle_id", van, "trp_start", "2026-12-05 08:00:00", "trp_km", "1");
			assertEquals("7", sql("select trp_km from flt_trip where row_id=?", id));
		} finally {
			update("delete from m_const_impact where csi_const_id in (?,?)", rules[0][0], rules[1][0]);
			update("delete from m_constraint where row_id in (?,?)", rules[0][0], rules[1][0]);
			update("delete from flt_trip where trp_label=?", "Constrained");
			new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		}
	}
}
