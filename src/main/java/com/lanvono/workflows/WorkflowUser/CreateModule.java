/*
 * Runs a module-creation wizard whose steps are identified by codes. Validating CMDL-NEW records
 * the new module's row id; CMDL-DOM finds or creates one function per domain and keeps it in
 * mapFunction; CMDL-TSL updates translations; CMDL-GRT creates grants. The public translateDomain
 * and grantDomain build the HTML forms for the CMDL-TSL and CMDL-GRT steps and register input
 * names that the private handlers of the same names parse back. CMDL-DOM must have run for a
 * domain before CMDL-GRT can find its function. Delete access on Module is granted before an
 * abandon and removed after it.
 */
package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.webapp.ObjectContextWeb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateModule extends CreateCommon {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps a domain row id to its function row id; filled in CMDL-DOM and read in CMDL-GRT, where
	 * a domain never processed gives null.
	 */
	private Map<String, String> mapFunction = new HashMap<>();

	@Override
	public void postInstantiate(Grant g) {
		super.postInstantiate(g);
		this.simplifyModule(g);
		// Drops the default id resolved by super; the id of the module the wizard creates is set
		// at CMDL-NEW and used by every later step.
		this.moduleId = null;
		this.mapFunction.clear();
	}

	/**
	 * Add delete in session
	 */
	@Override
	public Message preAbandon() {
		this.getGrant().addAccessDelete("Module");
		return null;
	}

	/**
	 * Remove delete in session
	 */
	@Override
	public void postAbandon() {
		this.getGrant().delAccessDelete("Module");
	}

	/**
	 * Change default row_id
	 */
	@Override
	public void postLock(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("CMDL-GRP".equals(step) || "CMDL-DOM".equals(step)) {
			// Resets the Field row id when these steps are locked, so each pass starts from the
			// default id, not the one left by an earlier record.
			context.setDataFile("Field", "row_id", ObjectField.DEFAULT_ROW_ID);
		}
	}

	@Override
	public void postCancel(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("CMDL-DOM".equals(step)) {
			// Cancelling the domain step ends the wizard instead of moving on.
			context.setNextStep("CMDL-END");
		}
	}

	@Override
	public void postValidate(ActivityFile context) {
		String step = context.getActivity().getStep();
		if ("CMDL-NEW".equals(step)) {
			// All later steps and both forms filter or tag records with this id.
			this.moduleId = context.getDataFile("Field", "row_id", true).getValue(0);
		} else if ("CMDL-DOM".equals(step)) {
			this.addDomainFunction(context);
		} else if ("CMDL-TSL".equals(step)) {
			this.translateDomain(context);
		} else if ("CMDL-GRT".equals(step)) {
			this.grantDomain(context);
		}
	}

	// Translate Domaine
	private void translateDomain(ActivityFile context) {
		List<DataFile> vdf = context.getDataFiles("Data");
		ObjectDB tsl = this.getGrant().getTmpObject("TranslateDomain");
		// A null list counts as empty, and data with an empty value are skipped.
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if (val != null && val.length() != 0) {
					String name = df.getName();
					if (name.startsWith("tsl")) {
						// Names are "tsl" plus a three-character language plus the row id; e.g.
						// tslFRA42 gives lang FRA and id 42.
						String lang = name.substring(3, 6);
						String id = name.substring(6);
						// The same temporary object is reused, so filters are cleared on each
						// pass.
						tsl.resetFilters();
						tsl.setFieldFilter("tsl_id", id);
						tsl.setFieldFilter("tsl_lang", lang);
						List<String[]> v = tsl.search();
						// Only existing translation rows are updated; nothing is created when the
						// search finds none.
						if (!v.isEmpty()) {
							tsl.setValues(v.get(0));
							tsl.setFieldValue("tsl_value", val);
							tsl.update();
						}
					}
				}
			}
		}
	}

	// Add fonction for domain
	private void addDomainFunction(ActivityFile context) {
		String domId = context.getDataFile("Field", "row_id", true).getValue(0);
		String domName = context.getDataFile("Field", "obd_name", true).getValue(0);

		// Function
		ObjectDB fct = this.getGrant().getTmpObject("Function");
		fct.resetFilters();
		fct.setFieldFilter("fct_object_id", domId);
		List<String[]> v = fct.search();
		// A function is created only when the domain has none; an existing one (made by the domain
		// itself in easy mode) is the one granted in CMDL-GRT.
		if (!v.isEmpty()) this.mapFunction.put(domId, v.get(0)[0]);
		else {
			// Values are reset with the default row id so create() adds a new record; a domain
			// named Orders gets the function D-Orders of type L, tied to the wizard's module.
			fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			fct.setFieldValue("fct_name", ("D-" + domName));
			fct.setFieldValue("fct_object_id", domId);
			fct.setFieldValue("fct_function", "L");
			fct.setFieldValue("row_module_id", this.moduleId);
			fct.create();
			// Save function
			this.mapFunction.put(domId, fct.getRowId());
		}
	}

	// Grant of domain
	private void grantDomain(ActivityFile context) {
		List<DataFile> vdf = context.getDataFiles("Data");
		ObjectDB grt = this.getGrant().getTmpObject("Grant");
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				String val = df.getValue(0);
				if (val != null && val.length() != 0) {
					String name = df.getName();
					if (name.startsWith("grt")) {
						// A name such as grt12.7 gives domain 12 and group 7.
						String[] id = name.substring(3).split("[.]");
						String domId = id[0];
						String grpId = id[1];
						String fctId = this.mapFunction.get(domId);
						grt.resetFilters();
						grt.setFieldFilter("grt_function_id", fctId);
						grt.setFieldFilter("grt_group_id", grpId);
						List<String[]> v = grt.search();
						// A grant is created only when none exists for this function and group, so
						// validating again adds no duplicate.
						if (v.isEmpty()) {
							grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
							grt.setFieldValue("grt_function_id", fctId);
							grt.setFieldValue("grt_group_id", grpId);
							grt.setFieldValue("grt_activ", true);
							grt.setFieldValue("row_module_id", this.moduleId);
							grt.create();
						}
					}
				}
			}
		}
	}

	// Translate Domain
	public String translateDomain(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		Activity a = p.getActivity("CMDL-TSL");
		// Inputs are registered as dynamic data on the CMDL-TSL context under the same names the
		// private translateDomain parses.
		ActivityFile af = this.getContext(a);
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped workform\">");

		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();

		// Languages
		html.append("<tr>").append(this.getTdEmpty());
		// Header labels and input columns both go by index, so langValues[i] heads the column
		// filled for langCodes[i].
		for (int i = 0; i < langValues.length; i++) {
			html.append(this.getTdField(langValues[i]));
		}
		html.append("</tr>");

		// Domain
		ObjectDB dom = g.getTmpObject("Domain");
		dom.resetFilters();
		dom.setFieldFilter("row_module_id", this.moduleId);
		List<String[]> v = dom.search();
		for (int j = 0; j < v.size(); j++) {
			dom.setValues(v.get(j));
			html.append("<tr>");
			// Domain name
			html.append(this.getTdField(dom.getFieldValue("obd_name")));

			// Translation
			for (int i = 0; i < langCodes.length; i++) {
				String lang = langCodes[i];
				// Each input is prefilled with the stored translation for this domain and
				// language.
				String val = g.simpleQuery("select tsl_value from m_translate where tsl_id=" + dom.getRowId() + " and tsl_lang='" + lang + "' and tsl_type='D'");
				String name = "tsl" + lang + dom.getRowId();
				this.addDynamicData(af, name, val);
				html.append(this.getTdInput(name, val, 50, 100));
			}

			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}

	// Grant of domain
	public String grantDomain(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		Activity a = p.getActivity("CMDL-GRT");
		ActivityFile af = this.getContext(a);
		StringBuilder html = new StringBuilder();
		html.append("<table class=\"table table-striped worklist\">");

		// Domain
		ObjectDB dom = g.getTmpObject("Domain");
		dom.resetFilters();
		dom.setFieldFilter("row_module_id", this.moduleId);
		List<String[]> domain = dom.search();
		html.append("<tr>").append(this.getTdEmpty());
		// Header columns follow the domain list order, and each group row walks the same list, so
		// checkboxes line up under their domain.
		for (int i = 0; i < domain.size(); i++) {
			dom.setValues(domain.get(i));
			html.append(this.getTdColumn(dom.getFieldValue("obd_name")));
		}
		html.append("</tr>");

		// Grant
		ObjectDB grp = g.getTmpObject("Group");
		grp.resetFilters();
		List<String[]> group = grp.search();
		for (int j = 0; j < group.size(); j++) {
			grp.setValues(group.get(j));
			// Rows alternate classes: j=0 gives worklist, j=1 gives worklistalt.
			html.append("<tr class=\"worklist" + ((j + 1) % 2 == 0 ? "alt" : "") + "\">");
			// Group name
			html.append(this.getTdField(grp.getFieldValue("grp_name")));
			for (int i = 0; i < domain.size(); i++) {
				dom.setValues(domain.get(i));
				// Each checkbox starts unchecked and is registered with an empty value; the
				// private grantDomain acts only on those that come back non-empty.
				String name = "grt" + dom.getRowId() + "." + grp.getRowId();
				this.addDynamicData(af, name, "");
				html.append(this.getTdCheck(name, false));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}


}
