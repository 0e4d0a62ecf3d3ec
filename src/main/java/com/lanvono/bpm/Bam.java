package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Business Activity Monitoring
 */
public class Bam {
	/**
	 * Single shared outer instance. BamFilter, BamItem and BamCodeLabel are inner classes, so
	 * every instance of them is created through it.
	 */
	private static Bam INSTANCE = new Bam();

	/**
	 * Activities view
	 * @param grant Grant object
	 * @param start Start date
	 * @param end End date
	 * @param status Status
	 * @param process Process
	 * @return List<BamItem>
	 */
	public static List<BamItem> getActivities(Grant grant, String start, String end, String status, String process){
		// Only a non-empty process sets a scope. With no scope, prepareActivity filters on every
		// process from getProcessMetrics.
		BamFilter filter = INSTANCE.new BamFilter();
		filter.startDatetime = start;
		filter.endDatetime = end;
		filter.status = status;
		if(!Tool.isEmpty(process)){
			filter.scopes = new ArrayList<>(1);
			filter.scopes.add(process);
		}
		return INSTANCE.prepareActivity(filter, grant);
	}
	
	/**
	 * Processes view
	 * @param grant Grant object
	 * @param start Start date
	 * @param end End date
	 * @param status Status
	 * @return List<BamItem>
	 */
	public static List<BamItem> getProcesses(Grant grant, String start, String end, String status) {
		BamFilter filter = INSTANCE.new BamFilter();
		filter.startDatetime = start;
		filter.endDatetime = end;
		filter.status = status;
		return INSTANCE.prepareProcess(filter, grant);
	}

	/**
	 * Status view
	 * @param grant Grant object
	 * @param start Start date
	 * @param end End date
	 * @param object Object
	 * @param history Activate historic
	 * @return List<BamItem>
	 */
	public static List<BamItem>	getStatus(Grant grant, String start, String end, String object, boolean history) {
		BamFilter filter = INSTANCE.new BamFilter();
		filter.startDatetime = start;
		filter.endDatetime = end;
		// An empty object leaves elements null, so prepareStatus goes through every object from
		// getStatusMetrics.
		if(!Tool.isEmpty(object)){
			filter.elements = new ArrayList<>(1);
			filter.elements.add(object);
		}
		return INSTANCE.prepareStatus(filter, grant, history);
	}

	@SuppressWarnings({ "unchecked" })
	public static List<String[]> getStatusMetrics(Grant grant) {
		// Cached on the grant, so the query, access checks and display lookups run once per grant.
		// Rows are [row_id, obj_name, display, status field name].
		List<String[]> metrics = (ArrayList<String[]>) grant.getObjectParameter("_BAM_OBJECTS_");
		if(metrics==null) {
			// Objects with history enabled whose non-reference field uses a list holding a BPM
			// state code with positive order; distinct merges several matching states.
			metrics = grant.query("select distinct o.row_id, o.obj_name, '', f.fld_name from m_object o, bpm_state s, m_list_code c, m_objfield l, m_field f " +
				"where s.sta_state_id = c.row_id and c.lov_list_id = f.fld_list_id and f.row_id = l.obf_field_id and o.row_id = l.obf_object_id and l.obf_ref_object_id is null and c.lov_order_by > 0 and o.obj_historic = '1' order by o.obj_name");
			for(int i=0; i<metrics.size(); i++) {
				String object = metrics.get(i)[1];
				String hist = object + "Historic";
				if(!grant.accessObject(object) || !grant.accessObject(hist)) {
					// Removing shifts later rows down, so i-- checks the same index again. A row
					// stays only when both the object and its Historic object are accessible.
					metrics.remove(i);
					i--;
				} else {
					ObjectDB obj = grant.getObject("bam_"+object, object);
					// Fills the empty third column of the query with the object's display label.
					metrics.get(i)[2] = obj.getDisplay();
				}
			}
			grant.setParameter("_BAM_OBJECTS_", (ArrayList<String[]>)metrics);
		}
		return metrics;
	}

	@SuppressWarnings("unchecked")
	public static List<String[]> getProcessMetrics(Grant grant) {
		// Same per-grant cache as the status metrics; rows are [row_id, pcs_name, display], only
		// for processes of type '1'.
		List<String[]> metrics = (ArrayList<String[]>) grant.getObjectParameter("_BAM_PROCESSES_");
		if(metrics==null) {
			metrics = grant.query("select p.row_id, p.pcs_name, '' from bpm_process p where p.pcs_type='1' order by p.pcs_name");
			for(int i=0; i<metrics.size(); i++) {
				String pcs = metrics.get(i)[1];
				if(!grant.accessProcess(pcs)) {
					metrics.remove(i);
					i--;
				} else {
					Processus process = grant.getProcessus(pcs,null);
					metrics.get(i)[2] = process.getDisplay();
				}
			}
			grant.setParameter("_BAM_PROCESSES_", (ArrayList<String[]>)metrics);
		}
		return metrics;
	}

	private class BamFilter {
		private List<String> scopes = null;
		private List<String> elements = null;
		private String status = null;
		@SuppressWarnings("unused")
		private List<String> owners = null;
		private String startDatetime = null;
		private String endDatetime = null;
	}

	public class BamCodeLabel {
		private String code, label;

		public BamCodeLabel(String codeValue, String labelValue) { this.code=codeValue; this.label=labelValue; }
		public String getCode() { return code; }
		public String getLabel() { return label; }
	}
	
	public class BamItem {
		private BamCodeLabel scope, element, status;
		private String owner, datetime;
		private long duration, timelag;

		public BamCodeLabel	getScope() { return this.scope; }
		public BamCodeLabel	getElement() { return this.element; }
		public BamCodeLabel	getStatus() { return this.status; }
		public String getOwner() { return this.owner; }
		public String getDatetime() { return this.datetime; }
		public long	getDuration() { return this.duration; }
		public long	getTimelag() { return this.timelag; }
	}

	private static String quoteValue(String value) {
		// Doubles single quotes so the value can sit inside '...' in a filter expression; null
		// becomes an empty literal.
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * One item per row of each status object, or of its Historic object when history is set. A
	 * duration is the time until the next transition.
	 */
	private ArrayList<BamItem> prepareStatus(BamFilter filter, Grant grant, boolean history){
		ArrayList<BamItem> result = new ArrayList<>();

		List<String[]> metrics = getStatusMetrics(grant);

		String filterOwners = null;
		if(!Tool.isEmpty(filter.owners)){
			// Owners [a, b] give "in ('a','b')".
			filterOwners = "in (";
			for(int i=0; i<filter.owners.size(); i++){
				if(i>0)
					filterOwners += ",";
				filterOwners += "'"+quoteValue(filter.owners.get(i))+"'";
			}
			filterOwners+=")";
		}

		for(int i=0; i<metrics.size(); i++) {
			String[] val = metrics.get(i);
			String object = val[1];
			String field = val[3];
			// Filtre sur les éléments
			if(Tool.isEmpty(filter.elements) || filter.elements.contains(object)) {
				// Missing rights are granted only for this call; the early exit and the finally
				// block revoke only what was added here, so existing rights remain.
				boolean readObj = grant.accessObject(object);
				if(!readObj)
					grant.addAccessObject(object);
				ObjectDB obj = grant.getObject("bam_"+object,object);
				ObjectDB current = obj;
				String hist = object + "Historic";
				boolean readHist = grant.accessObject(hist);
				// Met le curseur sur la table historique si la case est cochée
				if(history) {
					if(!readHist)
						grant.addAccessObject(hist);
					current = grant.getObject("bam_"+hist,hist);
					if(current==null || !current.isLoaded()) {
						// Retire les droits temporaires avant de passer à l'objet suivant
						if(!readObj)
							grant.delAccessObject(object);
						if(!readHist)
							grant.delAccessObject(hist);
						continue;
					}
				}
				int firstItem = result.size();
				try {
					// The objects come from the grant and are reused, so filters, orders and
					// loaded values are changed only under the grant lock.
					synchronized(grant) { // Pour éviter l'interférence d'autre thread
						// Réinitialise les filtres
						current.resetFilters();
						current.resetOrders();
						// Récupère la référence de la ligne (si historique)
						ObjectField refId = current.getField("row_ref_id", false);
						// Récupère la date de MAJ
						ObjectField date = current.getField("updated_dt");
						// A continue inside the try still runs the finally block, so temporary
						// rights are removed.
						if(date==null)
							continue;
						if(history) {
							// Rows of one record are then consecutive, ordered by row_idx; the
							// change detection on row_ref_id below relies on it.
							refId.setOrder(1);
							current.setFieldOrder("row_idx", 2);
						}
						// Récupère l'utilisateur
						ObjectField owner = current.getField("updated_by");
						if(owner==null)
							continue;
						if(filterOwners!=null)
							owner.setFilter(filterOwners);
						// Récupère le champ statut
						ObjectField status = current.getField(field);
						if(status == null)
							continue;
						// Récupère la liste de statuts (et vérifie la liste)
						ObjectFieldList statusList = status.getList();
						// Terminal states are read from this list below, so an object whose list
						// has no items is skipped.
						if(Tool.isEmpty(statusList.getAllItems()))
							continue;
						// Applique le filtre statut si besoin
						if(!Tool.isEmpty(filter.status))
							current.getStatusField().setFilter(filter.status);
						// Applique le filtre sur les dates si besoin
						if(filter.startDatetime!=null)
							date.setFilterDateMin(filter.startDatetime);
						if(filter.endDatetime!=null)
							date.setFilterDateMax(filter.endDatetime);
						// Lance la recherche
						List<String[]> rows = current.search();
						String firstDate = null;
						String currentId = null;
						BamItem previous = null;
						// Récupère les donnnées
						for(int j=0; j<rows.size(); j++) {
							// Loads the row into the fields, so the getValue calls below read this
							// row.
							current.setValues(rows.get(j));
							// Ajout de l'item dans le résultat
							BamItem item = new BamItem();
							result.add(item);
							// Si historique, alors il s'agit d'une nouvelle ligne, on prend la date du premier item
							if(history && (currentId==null || !currentId.equals(refId.getValue()))){
								if(previous!=null && firstDate!=null){
									boolean term = statusList.getItem(previous.status.getCode(),true).isTerminal();
									if(term)
										previous.duration = -Tool.diffDatetime(firstDate, previous.datetime);
								}
								currentId = refId.getValue();
								firstDate = date.getValue();
								previous = null;
							}
							// Chargement de l'item
							item.element = new BamCodeLabel(obj.getName(), obj.getDisplay());
							item.status = new BamCodeLabel(status.getValue(), status.getDisplayValue());
							item.datetime = date.getValue();
							item.owner = owner.getValue();
							// Durée de l'activité
							if(previous!=null) {
								// Durée entre les deux états
								previous.duration = Tool.diffDatetime(previous.datetime,item.datetime);
							}
							previous = item;
						}
						// Ajout de la durée de l'élément s'il s'agit d'un statut terminal
						if(history && previous!=null && firstDate!=null) {
							boolean term = statusList.getItem(previous.status.code,true).isTerminal();
							if(term)
								previous.duration = -Tool.diffDatetime(firstDate, previous.datetime);
						}
					}
				} catch (Exception e) {
					AppLog.error(getClass(), "prepareStatus", "BAM error", e, grant);
					result.subList(firstItem, result.size()).clear();
				} finally {
					if(!readObj)
						grant.delAccessObject(object);
					if(!readHist)
						grant.delAccessObject(hist);
				}
			}
		}

		return result;
	}

	private ArrayList<BamItem> prepareActivity(BamFilter filter, Grant grant) {
		ArrayList<BamItem> result = new ArrayList<>();
		
		List<String[]> metrics = getProcessMetrics(grant);
		if(Tool.isEmpty(metrics))
			return result;
		
		// Initialisation du curseur
		ObjectDB acf = Grant.getSystemAdmin().getObject("bam_BPMActivityFile", "BPMActivityFile");
		
		// Exclusion des activités de type B et E
		acf.setSearchSpec("t_acf_activity_id.acy_type not in ('B','E')");
		synchronized(acf) {
			// Réinitialisation des filtres
			acf.resetFilters();

			// Définition des filtres sur les process
			if(!Tool.isEmpty(filter.scopes)) {
				String filterValue = "in ('";
				for(int i=0; i<filter.scopes.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(filter.scopes.get(i));
				}
				filterValue += "')";
				acf.setFieldFilter("acy_process_id.pcs_name", filterValue);
			} else{
				// With no scope, only processes the grant may access are searched, e.g. in
				// ('P1','P2'). metrics is not empty here, so the list has at least one name.
				String filterValue = "in ('";
				for(int i=0; i<metrics.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(metrics.get(i)[1]);
				}
				filterValue += "')";
				acf.setFieldFilter("acy_process_id.pcs_name", filterValue);
			}
	
			// Définition des filtres sur les activités
			if(!Tool.isEmpty(filter.elements)) {
				String filterValue = "in ('";
				for(int i=0; i<filter.elements.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(filter.elements.get(i));
				}
				filterValue += "')";
				acf.setFieldFilter("acf_activity_id.acy_name", filterValue);
			}
	
			// Définition des filtres sur les status 
			ObjectField status = acf.getField("acf_status");
			if(!Tool.isEmpty(filter.status))
				status.setFilter(filter.status);
	
			// Définition des filtres sur les utilisateurs :
			ObjectField owner = acf.getField("acf_owner_id.usr_login");
			if(!Tool.isEmpty(filter.owners)) {
				String filterValue = "in ('";
				for(int i=0; i<filter.owners.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(filter.owners.get(i));
				}
				filterValue += "')";
				owner.setFilter(filterValue);
			}
	
			// Filtre sur les dates :
			if(filter.startDatetime!=null)
				acf.getField("acf_pcf_id.pcf_end_dt").setFilterDateMin(filter.startDatetime);
			if(filter.endDatetime!=null)
				acf.getField("acf_pcf_id.pcf_start_dt").setFilterDateMax(filter.endDatetime);
			
			// Shortcuts pour les champs
			ObjectField pcsName = acf.getField("acy_process_id.pcs_name");
			ObjectField acyName = acf.getField("acf_activity_id.acy_name");
			ObjectField waitTime = acf.getField("acf_waiting");
			ObjectField start = acf.getField("acf_start_dt");
			ObjectField end = acf.getField("acf_end_dt");
			//Lancement de la recherche
			List<String[]> rows = acf.search();
			// Parcourir les activités pour remplir results
	
			for(int i=0; i<rows.size(); i++) {
				acf.setValues(rows.get(i));
				// Ajout de l'item dans la liste de résultats
				BamItem item = new BamItem();
				result.add(item);
				// Chargement de l'item
				item.scope = new BamCodeLabel(pcsName.getValue(), pcsName.getValue());
				item.element = new BamCodeLabel(acyName.getValue(), acyName.getValue());
				item.status = new BamCodeLabel(status.getValue(), status.getDisplayValue());
				item.datetime = start.getValue();
				item.owner = owner.getValue();
				// The waiting value is multiplied by 60 before the start to end difference is
				// added; a waiting of 2 adds 120.
				item.duration = waitTime.getLong(0)*60 + Tool.diffDate(start.getValue(), end.getValue());
			}
		}
		return result;
	}

	private ArrayList<BamItem> prepareProcess(BamFilter filter, Grant grant) {
		ArrayList<BamItem> result = new ArrayList<>();
	
		List<String[]> metrics = getProcessMetrics(grant);
		if(Tool.isEmpty(metrics))
			return result;
	
		// System admin object shared by all callers, hence the lock on pcf below.
		ObjectDB pcf = Grant.getSystemAdmin().getObject("bam_BPMProcessFile", "BPMProcessFile");
	
		synchronized(pcf) {
			pcf.resetFilters();
	
			// Définition des filtres sur les process
			if(!Tool.isEmpty(filter.scopes)) {
				String filterValue = "in ('";
				for(int i=0; i<filter.scopes.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(filter.scopes.get(i));
				}
				filterValue += "')";
				pcf.setFieldFilter("pcf_process_id.pcs_name", filterValue);
			}
			else{
				String filterValue = "in ('";
				for(int i=0; i<metrics.size(); i++) {
					if(i>0)
						filterValue += "','";
					filterValue += quoteValue(metrics.get(i)[1]);
				}
				filterValue += "')";
				pcf.setFieldFilter("pcf_process_id.pcs_name", filterValue);
			}
	
			// Définition des filtres sur les status
			ObjectField status = pcf.getField("pcf_status");
			if(!Tool.isEmpty(filter.status))
				status.setFilter(filter.status);
	
			if(!Tool.isEmpty(filter.owners)){
				String filterValue = "in ('";
				for(int i=0; i<filter.owners.size(); i++){
					if(i > 0)
						filterValue += "','";
					filterValue += quoteValue(filter.owners.get(i));
				}
				filterValue += "')";
				pcf.setFieldFilter("pcf_owner_id.usr_login", filterValue);
			}
	
			ObjectField deadline = pcf.getField("pcf_deadline_dt");
			ObjectField start = pcf.getField("pcf_start_dt");
			ObjectField end = pcf.getField("pcf_end_dt");
	
			// Filtre sur les dates
			if(filter.endDatetime != null)
				start.setFilterDateMax(filter.endDatetime);
			if(filter.startDatetime != null)
				end.setFilterDateMin(filter.startDatetime);
	
			// Début de la recherche et récupération des données
			ObjectField pcsName = pcf.getField("pcf_process_id.pcs_name");
			ObjectField owner = pcf.getField("pcf_owner_id.usr_login");
			List<String[]> rows = pcf.search();
			for(int i=0; i<rows.size(); i++) {
				pcf.setValues(rows.get(i));
				// Ajout de l'item dans la liste de résultats
				BamItem item = new BamItem();
				result.add(item);
				// Chargement de l'item
				item.scope = new BamCodeLabel(pcsName.getValue(), pcsName.getValue());
				item.status = new BamCodeLabel(status.getValue(), status.getDisplayValue());
				item.datetime = start.getValue();
				item.owner = owner.getValue();
				item.duration = Tool.diffDatetime(start.getValue(), end.getValue());
				// Difference between deadline and actual end.
				item.timelag = Tool.diffDatetime(deadline.getValue(), end.getValue());
			}
		}
	
		return result;
	}
}
