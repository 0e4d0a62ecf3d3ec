package com.lanvono.webapp.servlets.ui;

import static com.lanvono.webapp.servlets.ui.ObjectUIJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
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
		create(c, "Timesheet", "tsh_name", "Trips", "tsh_assign_id", sql("select row_id from m_object where obj_name='FltTrip'"), "tsh_type", "D", "tsh_res1_id", field("trp_vehicle_id"),
			"tsh_res2_id", field("trp_label"), "tsh_input1_id", field("trp_km"), "tsh_begindt_id", field("trp_start"), "tsh_enddt_id", field("trp_end"), "tsh_chart_gantt", "1", "tsh_gantt", "1");
		new Integration().clearCache(Grant.getSystemAdmin(), false, false, 0);
		c = designer();
		obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "start", "2026-12-01", "end", "2026-12-31");
		String gantt = obj(c, "GET", "/timesheet/FltTrip", "ts", "Trips", "gantt", "0");
		assertTrue(gantt.contains("\"label\":\"Van 1\""), gantt);
	}

	private static String objfield(String object, String field) {
		return sql("select f.row_id from m_objfield f, m_object o where f.obf_object_id=o.row_id and o.obj_name='" + object + "' and f.obf_field_id=" + field(field));
	}

	/** The place map of the vehicles puts a marker on each one's coordinates, with its name; a map without a name is refused */
	@Test
	void placeMapMarksTheRecordsOnTheirCoordinates() throws Exception {
		ServletCall c = designer();
		json(c, "obj", "object", "FltVehicle", "action", "update", "row_id", sql("select row_id from flt_vehicle where vhc_name='Van 1'"), "vhc_place", "48.8566;2.3522");
		create(c, "PlaceMap", "pcm_name", "FltPlaces", "pcm_object_id", sql("select row_id from m_object where obj_name='FltVehicle'"), "pcm_coords_id", field("vhc_place"), "pcm_label1_id", field("vhc_name"));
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
}
