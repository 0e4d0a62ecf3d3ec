-- Schema of every table the code names, for HSQLDB (loaded once into a new database).
-- Conventions: row_id is the key (the platform computes it), flags are char(1) '0'/'1',
-- *_id columns hold row ids, created_*/updated_* are the technical columns of objects with obj_usets='1'.

-- Multiversion concurrency control: the platform reads through updatable result sets and hands read
-- connections back to the pool without a commit; in the default locking mode those reads keep table
-- locks that block later writes from other connections (e.g. a job status update).
set database transaction control mvcc;

create table bpm_activity (
	row_id bigint not null primary key,
	acy_alert_id bigint,
	acy_duration_unit char(1),
	acy_max_duration int,
	acy_name varchar(1000),
	acy_process_id bigint,
	acy_process_tsl varchar(1000),
	acy_reversible char(1),
	acy_step int,
	acy_type varchar(1000),
	acy_user_dlg varchar(1000),
	row_module_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_activity_file (
	row_id bigint not null primary key,
	acf_activity_id bigint,
	acf_data longvarchar,
	acf_deadline_dt timestamp,
	acf_end_dt timestamp,
	acf_owner_id bigint,
	acf_pcf_id bigint,
	acf_plan_dt timestamp,
	acf_serial varchar(100),
	acf_start_dt timestamp,
	acf_status varchar(1000),
	acf_waiting varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_alert (
	row_id bigint not null primary key,
	alt_action varchar(1000),
	alt_activ char(1),
	alt_delay int,
	alt_media varchar(1000),
	alt_name varchar(1000),
	alt_quantity int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_alert_content (
	row_id bigint,
	atc_alert_id bigint,
	atc_lang varchar(1000),
	atc_message longvarchar,
	atc_subject varchar(1000)
);
create table bpm_data (
	row_id bigint not null primary key,
	dta_activity_id bigint,
	dta_field_id bigint,
	dta_group varchar(100),
	dta_name varchar(1000),
	dta_order int,
	dta_value longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_grant_act (
	row_id bigint,
	gta_activity_id bigint,
	gta_grant varchar(1000),
	gta_group_id bigint
);
create table bpm_grant_pcs (
	row_id bigint,
	gtp_grant varchar(1000),
	gtp_group_id bigint,
	gtp_process_id bigint
);
create table bpm_help (
	row_id bigint,
	hlp_abstract varchar(1000),
	hlp_activity_id bigint,
	hlp_content longvarchar,
	hlp_lang varchar(1000)
);
create table bpm_process (
	row_id bigint not null primary key,
	pcs_alert_id bigint,
	pcs_class varchar(1000),
	pcs_compensate_id bigint,
	pcs_duration_unit char(1),
	pcs_main_del char(1),
	pcs_mainact_id bigint,
	pcs_max_duration int,
	pcs_name varchar(1000),
	pcs_persist_depth int,
	pcs_persitant char(1),
	pcs_script_id bigint,
	pcs_short_name varchar(1000),
	pcs_type varchar(1000),
	row_module_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_process_file (
	row_id bigint not null primary key,
	pcf_acf_id bigint,
	pcf_deadline_dt timestamp,
	pcf_end_dt timestamp,
	pcf_object varchar(1000),
	pcf_owner_id bigint,
	pcf_process_id bigint,
	pcf_serial varchar(100),
	pcf_start_dt timestamp,
	pcf_status varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_recipient (
	row_id bigint,
	atr_alert_id bigint,
	atr_copy char(1),
	atr_group_id bigint,
	atr_order int,
	atr_query longvarchar,
	atr_spam char(1),
	atr_user_id bigint
);
create table bpm_state (
	row_id bigint not null primary key,
	sta_access char(1),
	sta_activ char(1),
	sta_alert_id bigint,
	sta_label varchar(1000),
	sta_lovname varchar(1000),
	sta_read char(1),
	sta_state varchar(1000),
	sta_state_id bigint,
	sta_terminal char(1),
	sta_timeout int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_statetran (
	row_id bigint not null primary key,
	stm_action_id bigint,
	stm_activ char(1),
	stm_callback varchar(1000),
	stm_callbackscript longvarchar,
	stm_condition varchar(1000),
	stm_from_id bigint,
	stm_groups varchar(1000),
	stm_name varchar(1000),
	stm_notif_id bigint,
	stm_to_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table bpm_statetran_grp (
	row_id bigint,
	stg_activ char(1),
	stg_group_id bigint,
	stg_object_id bigint,
	stg_transition_id bigint
);
create table bpm_transition (
	row_id bigint not null primary key,
	trs_action_id bigint,
	trs_alert_id bigint,
	trs_callback varchar(1000),
	trs_condition varchar(1000),
	trs_from_id bigint,
	trs_name varchar(1000),
	trs_process_id bigint,
	trs_to_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table cht_chat (
	row_id bigint,
	cht_chatroom_id bigint,
	cht_timestamp timestamp
);
create table m_act_field (
	row_id bigint not null primary key,
	row_module_id bigint,
	afd_action_id bigint,
	afd_field_id bigint,
	afd_order int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_action (
	row_id bigint not null primary key,
	row_module_id bigint,
	act_async int,
	act_comment longvarchar,
	act_confirm char(1),
	act_confirm_expr longvarchar,
	act_confirm_ui longvarchar,
	act_count int,
	act_exec varchar(1000),
	act_image varchar(1000),
	act_job_depth int,
	act_method varchar(1000),
	act_name varchar(1000),
	act_plus char(1),
	act_script longvarchar,
	act_type varchar(1000),
	act_url varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_adapter (
	row_id bigint not null primary key,
	row_module_id bigint,
	adp_atomic char(1),
	adp_class varchar(1000),
	adp_name varchar(1000),
	adp_script longvarchar,
	adp_script_id bigint,
	adp_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_agenda (
	row_id bigint not null primary key,
	row_module_id bigint,
	agd_date_id bigint,
	agd_duration_id bigint,
	agd_end_hr varchar(5),
	agd_flying char(1),
	agd_group_id bigint,
	agd_label1_id bigint,
	agd_label2_id bigint,
	agd_label3_id bigint,
	agd_label4_id bigint,
	agd_label5_id bigint,
	agd_name varchar(1000),
	agd_object_id bigint,
	agd_opendays varchar(1000),
	agd_quantum int,
	agd_start_hr varchar(5),
	agd_user_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_async_job (
	row_id bigint not null primary key,
	job_action varchar(1000),
	job_crontab_id bigint,
	job_end_dt timestamp,
	job_object_inst varchar(1000),
	job_start_dt timestamp,
	job_status varchar(1000),
	job_uid varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_cache_info (
	row_id bigint,
	cin_class varchar(1000),
	cin_inst varchar(1000),
	cin_lang varchar(1000),
	cin_login varchar(1000),
	cin_object varchar(1000),
	cin_prct varchar(1000),
	cin_session_id varchar(255),
	cin_size bigint
);
create table m_const_group (
	row_id bigint,
	row_module_id bigint,
	csg_activ char(1),
	csg_const_id bigint,
	csg_group_id bigint
);
create table m_const_impact (
	row_id bigint,
	row_module_id bigint,
	csi_apply varchar(1000),
	csi_const_id bigint,
	csi_expr longvarchar,
	csi_field_prop varchar(1000),
	csi_object_prop varchar(1000),
	csi_objfield_id bigint,
	csi_order int,
	csi_target varchar(1000)
);
create table m_constraint (
	row_id bigint not null primary key,
	row_module_id bigint,
	cst_effects varchar(1000),
	cst_expr longvarchar,
	cst_field_id bigint,
	cst_method varchar(1000),
	cst_name varchar(1000),
	cst_object_id bigint,
	cst_order int,
	cst_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_crontab (
	row_id bigint not null primary key,
	row_module_id bigint,
	crn_cronexpr varchar(1000),
	crn_enabled char(1),
	crn_function_id bigint,
	crn_job_depth int,
	crn_name varchar(1000),
	crn_runas_id bigint,
	crn_unique char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_crosstab (
	row_id bigint not null primary key,
	row_module_id bigint,
	ctb_caption varchar(1000),
	ctb_fixedcolors char(1),
	ctb_function varchar(1000),
	ctb_grantable char(1),
	ctb_name varchar(1000),
	ctb_object_id bigint,
	ctb_precision int,
	ctb_subtotal char(1),
	ctb_totalcolor varchar(1000),
	ctb_visible char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_crosstab_axis (
	row_id bigint not null primary key,
	row_module_id bigint,
	cax_chart varchar(1000),
	cax_crosstab_id bigint,
	cax_formula varchar(1000),
	cax_function varchar(1000),
	cax_hidden char(1),
	cax_objfield_id bigint,
	cax_order int,
	cax_precision int,
	cax_subtotal char(1),
	cax_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_crosstab_group (
	row_id bigint,
	row_module_id bigint,
	ctg_crosstab_id bigint,
	ctg_group_id bigint
);
create table m_datamap (
	row_id bigint,
	row_module_id bigint,
	dtm_name varchar(1000),
	dtm_obf_id bigint,
	dtm_obfmap_id bigint,
	dtm_type varchar(1000)
);
create table m_disp_sysparam (
	row_id bigint,
	row_module_id bigint,
	dsp_disp_id bigint,
	dsp_param_id bigint,
	dsp_value longvarchar
);
create table m_disposition (
	row_id bigint not null primary key,
	row_module_id bigint,
	dis_class varchar(1000),
	dis_code varchar(1000),
	dis_script_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_docdemand (
	row_id bigint not null primary key,
	ddm_doc_id bigint,
	ddm_from_dt date,
	ddm_motiv varchar(1000),
	ddm_resp_msg varchar(1000),
	ddm_status varchar(1000),
	ddm_to_dt date,
	ddm_user_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_docfield (
	row_id bigint not null primary key,
	row_module_id bigint,
	dfl_field_id bigint,
	dfl_index_id bigint,
	dfl_order int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_docgroup (
	row_id bigint,
	dog_doc_id bigint,
	dog_grant varchar(1000),
	dog_group_id bigint
);
create table m_docindex (
	row_id bigint not null primary key,
	row_module_id bigint,
	din_field_id bigint,
	din_grant varchar(1000),
	din_name varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_docmime (
	row_id bigint,
	row_module_id bigint,
	dmi_ext varchar(1000),
	dmi_index varchar(1000),
	dmi_name varchar(1000)
);
create table m_document (
	row_id bigint not null primary key,
	dbd_content blob,
	dbd_field_id bigint,
	dbd_index longvarchar,
	dbd_index_id bigint,
	dbd_mime varchar(1000),
	dbd_name varchar(1000),
	dbd_object_id bigint,
	dbd_ondemand char(1),
	dbd_path varchar(1000),
	dbd_resp_id bigint,
	dbd_row_id bigint,
	dbd_size bigint,
	dbd_thumbnail blob,
	dbd_vers varchar(1000),
	updated_dt timestamp,
	created_dt timestamp,
	created_by varchar(100),
	updated_by varchar(100)
);
create table m_feedback (
	row_id bigint not null primary key,
	fbk_date timestamp,
	fbk_type varchar(1000),
	fbk_desc longvarchar,
	fbk_user varchar(1000),
	fbk_lang varchar(1000),
	fbk_resp varchar(1000),
	fbk_email varchar(1000),
	fbk_user_agent varchar(1000),
	fbk_platform_name varchar(1000),
	fbk_platform_version varchar(1000),
	fbk_platform_build varchar(1000),
	fbk_encoding varchar(1000),
	fbk_app_name varchar(1000),
	fbk_app_version varchar(1000),
	fbk_server_vendor varchar(1000),
	fbk_server_version varchar(1000),
	fbk_db_driver varchar(1000),
	fbk_java_vendor varchar(1000),
	fbk_java_version varchar(1000),
	fbk_os_name varchar(1000),
	fbk_os_version varchar(1000),
	fbk_os_archi varchar(1000),
	fbk_screen_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_field (
	row_id bigint not null primary key,
	row_module_id bigint,
	fld_autocomp char(1),
	fld_calc longvarchar,
	fld_case varchar(1000),
	fld_classification varchar(1000),
	fld_column varchar(1000),
	fld_comment longvarchar,
	fld_copy char(1),
	fld_dbname varchar(1000),
	fld_dfault varchar(1000),
	fld_enumlist varchar(1000),
	fld_fonctid char(1),
	fld_groupby char(1),
	fld_indexable char(1),
	fld_list_id bigint,
	fld_listmore char(1),
	fld_listsum int,
	fld_minsize int,
	fld_more char(1),
	fld_name varchar(1000),
	fld_objlist varchar(1000),
	fld_precision int,
	fld_rendering varchar(1000),
	fld_required char(1),
	fld_research int,
	fld_researchreq int,
	fld_righttoleft char(1),
	fld_size int,
	fld_type varchar(3),
	fld_type_id bigint,
	fld_updall char(1),
	fld_updatable int,
	fld_visible int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_field_type (
	row_id bigint not null primary key,
	row_module_id bigint,
	flt_code varchar(1000),
	flt_method varchar(1000),
	flt_regexp varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_function (
	row_id bigint not null primary key,
	row_module_id bigint,
	fct_action_id bigint,
	fct_function varchar(1000),
	fct_name varchar(1000),
	fct_object_id bigint,
	fct_view_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_function_vis (
	row_id bigint not null primary key,
	row_module_id bigint,
	fcv_bsh longvarchar,
	fcv_function_id bigint,
	fcv_group char(1),
	fcv_method varchar(1000),
	fcv_name varchar(1000),
	fcv_org_id bigint,
	fcv_owner char(1),
	fcv_sql longvarchar,
	fcv_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_grant (
	row_id bigint not null primary key,
	row_module_id bigint,
	grt_activ char(1),
	grt_function_id bigint,
	grt_group_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_graph (
	row_id bigint not null primary key,
	row_module_id bigint,
	gph_grantable char(1),
	gph_height int,
	gph_name varchar(1000),
	gph_object_id bigint,
	gph_visible int,
	gph_width int,
	gph_ymin int,
	gph_yscale int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_graph_axis (
	row_id bigint,
	row_module_id bigint,
	gax_alpha varchar(1000),
	gax_chart varchar(1000),
	gax_color varchar(1000),
	gax_field_id bigint,
	gax_graph_id bigint,
	gax_method varchar(1000),
	gax_order int,
	gax_type varchar(1000)
);
create table m_graph_group (
	row_id bigint,
	row_module_id bigint,
	gpg_graph_id bigint
);
create table m_group (
	row_id bigint not null primary key,
	row_module_id bigint,
	grp_home_id bigint,
	grp_name varchar(1000),
	grp_parent_id bigint,
	grp_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_index (
	row_id bigint,
	idx_all longvarchar,
	idx_key varchar(1000),
	idx_object varchar(1000),
	idx_row_id bigint,
	idx_ukey varchar(1000)
);
create table m_licensekey (
	row_id bigint not null primary key,
	lky_activ_dt date,
	lky_editor varchar(1000),
	lky_expir_dt date,
	lky_ip varchar(1000),
	lky_key longvarchar,
	lky_max_user int,
	lky_nb_user int,
	lky_owner_name varchar(1000),
	lky_product varchar(1000),
	lky_sys_name varchar(1000),
	lky_type varchar(1000),
	lky_version varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_link_map (
	row_id bigint,
	row_module_id bigint,
	lmp_link_id bigint,
	lmp_obf_id bigint,
	lmp_obfmap_id bigint,
	lmp_value longvarchar
);
create table m_list (
	row_id bigint not null primary key,
	row_module_id bigint,
	lov_name varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_list_code (
	row_id bigint not null primary key,
	row_module_id bigint,
	lov_code varchar(1000),
	lov_list_id bigint,
	lov_order_by int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_list_link (
	row_id bigint,
	row_module_id bigint,
	fll_code_id bigint,
	fll_linked_id bigint,
	fll_list_id bigint,
	fll_objfield_id bigint
);
create table m_list_value (
	row_id bigint,
	row_module_id bigint,
	lov_code_id bigint,
	lov_lang varchar(1000),
	lov_value longvarchar
);
create table m_log (
	row_id bigint not null primary key,
	log_date timestamp,
	log_dump1 longvarchar,
	log_dump2 longvarchar,
	log_event_id bigint,
	log_job_id bigint,
	log_method varchar(1000),
	log_platform varchar(1000),
	log_row_id bigint,
	log_serie1 varchar(1000),
	log_serie2 varchar(1000),
	log_serie3 varchar(1000),
	log_serie4 varchar(1000),
	log_serie5 varchar(1000),
	log_serie6 varchar(1000),
	log_subject varchar(1000),
	log_user varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_log_event (
	row_id bigint not null primary key,
	row_module_id bigint,
	lev_canal varchar(1000),
	lev_code varchar(1000),
	lev_depth int,
	lev_enabled char(1),
	lev_level char(1),
	lev_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_lov (
	row_id bigint,
	row_module_id bigint,
	lov_code varchar(1000),
	lov_event_id bigint,
	lov_lang varchar(1000),
	lov_name varchar(1000),
	lov_order_by int,
	lov_value longvarchar
);
create table m_map (
	row_id bigint,
	row_module_id bigint,
	map_domain_id bigint,
	map_ext varchar(1000),
	map_object_id bigint,
	map_order int,
	map_process_id bigint
);
create table m_model_tplcon (
	row_id bigint,
	mtc_confield_id bigint,
	mtc_content_id bigint,
	mtc_name varchar(1000),
	mtc_order int,
	mtc_parentfield_id bigint,
	mtc_rel_confield_id bigint,
	mtc_rel_parfield_id bigint,
	mtc_relation_id bigint,
	mtc_tpl_object_id bigint
);
create table m_model_tpllnk (
	row_id bigint,
	mtl_bridge varchar(1000),
	mtl_cc_bridge varchar(1000),
	mtl_cc_color varchar(1000),
	mtl_cc_curved varchar(1000),
	mtl_cc_label varchar(1000),
	mtl_cc_render varchar(1000),
	mtl_cc_thick varchar(1000),
	mtl_cc_type varchar(1000),
	mtl_color varchar(1000),
	mtl_curved varchar(1000),
	mtl_fromfield_id bigint,
	mtl_fromobj_id bigint,
	mtl_link_id bigint,
	mtl_linkfrom_id bigint,
	mtl_linkto_id bigint,
	mtl_name varchar(1000),
	mtl_render varchar(1000),
	mtl_showlabel varchar(1000),
	mtl_template_id bigint,
	mtl_thickness decimal(10,2),
	mtl_tofield_id bigint,
	mtl_toobj_id bigint,
	mtl_type varchar(1000)
);
create table m_model_tplobj (
	row_id bigint,
	mto_color varchar(1000),
	mto_cps_cont varchar(1000),
	mto_cps_field varchar(1000),
	mto_name varchar(1000),
	mto_object_id bigint,
	mto_radius int,
	mto_resizable varchar(1000),
	mto_shadow varchar(1000),
	mto_show_field varchar(1000),
	mto_template_id bigint,
	mto_type varchar(1000)
);
create table m_module (
	row_id bigint not null primary key,
	created_by varchar(100),
	created_dt timestamp,
	mdl_autoupd char(1),
	mdl_comment longvarchar,
	mdl_lastparam_dt timestamp,
	mdl_lastupd timestamp,
	mdl_name varchar(1000),
	mdl_url varchar(1000),
	mdl_version varchar(1000),
	mdl_xml longvarchar,
	updated_by varchar(100),
	updated_dt timestamp
);
create table m_module_link (
	row_id bigint not null primary key,
	row_module_id bigint,
	mdk_cascad varchar(1000),
	mdk_parent_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_object (
	row_id bigint not null primary key,
	row_module_id bigint,
	obj_btn_close varchar(1000),
	obj_btn_copy char(1),
	obj_btn_del varchar(1000),
	obj_btn_delall char(1),
	obj_btn_export char(1),
	obj_btn_listadd varchar(1000),
	obj_btn_listedit varchar(1000),
	obj_btn_merge varchar(1000),
	obj_btn_prefs varchar(1000),
	obj_btn_reload varchar(1000),
	obj_btn_save varchar(1000),
	obj_btn_saveclose varchar(1000),
	obj_btn_updall char(1),
	obj_cache varchar(1000),
	obj_class varchar(1000),
	obj_comment longvarchar,
	obj_copy char(1),
	obj_dashboard char(1),
	obj_dbtable varchar(1000),
	obj_delall char(1),
	obj_delspec longvarchar,
	obj_dfltref varchar(1000),
	obj_distinct char(1),
	obj_export char(1),
	obj_exportorder int,
	obj_extend_id bigint,
	obj_followlink char(1),
	obj_groupby char(1),
	obj_historic char(1),
	obj_icon varchar(1000),
	obj_indexable char(1),
	obj_list_edit varchar(1000) default 'N',
	obj_listsearch char(1),
	obj_mergeable char(1),
	obj_name varchar(1000),
	obj_nohome char(1),
	obj_nosearch char(1),
	obj_pagine char(1),
	obj_printable char(1),
	obj_refcount char(1),
	obj_rowid_id bigint,
	obj_script_id bigint,
	obj_searchspec longvarchar,
	obj_selrow char(1),
	obj_social varchar(1000),
	obj_srh_predef char(1),
	obj_template_id bigint,
	obj_title varchar(1000),
	obj_tray char(1),
	obj_tree char(1),
	obj_type varchar(1000),
	obj_updall char(1),
	obj_useform char(1) default '1',
	obj_usets char(1),
	obj_view_id bigint,
	obj_viewmode varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_objectctxhelp (
	row_id bigint,
	row_module_id bigint,
	och_context varchar(1000),
	och_help longvarchar,
	och_lang varchar(1000),
	och_object_id bigint
);
create table m_objfield (
	row_id bigint not null primary key,
	row_module_id bigint,
	obf_area_id bigint,
	obf_associate varchar(1000),
	obf_card varchar(1000),
	obf_cascad varchar(1000),
	obf_copy char(1),
	obf_dfault_order int,
	obf_field_id bigint,
	obf_fld_dfault varchar(1000),
	obf_fld_listmore char(1),
	obf_fld_more char(1),
	obf_fld_required char(1),
	obf_fld_research int,
	obf_fld_researchreq int,
	obf_fld_updatable int,
	obf_fld_visible int,
	obf_group_by varchar(1000),
	obf_inline char(1),
	obf_input varchar(1000),
	obf_object_id bigint,
	obf_order int,
	obf_query longvarchar,
	obf_ref_export char(1),
	obf_ref_field_id bigint,
	obf_ref_object_id bigint,
	obf_ref_order int,
	obf_rendering varchar(1000),
	obf_visible int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_objfield_area (
	row_id bigint not null primary key,
	row_module_id bigint,
	ofa_icon varchar(1000),
	ofa_name varchar(1000),
	ofa_position int,
	ofa_template longvarchar,
	ofa_title char(1),
	ofa_ui longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_placemap (
	row_id bigint not null primary key,
	row_module_id bigint,
	pcm_address_id bigint,
	pcm_coords_id bigint,
	pcm_label1_id bigint,
	pcm_label2_id bigint,
	pcm_label3_id bigint,
	pcm_name varchar(1000),
	pcm_object_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_platform_node (
	row_id bigint not null primary key,
	ptf_endpoint varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_printtemplate (
	row_id bigint not null primary key,
	row_module_id bigint,
	prt_file bigint,
	prt_filename varchar(1000),
	prt_grantable char(1),
	prt_lang varchar(1000),
	prt_method varchar(1000),
	prt_mimetype varchar(1000),
	prt_name varchar(1000),
	prt_object_id bigint,
	prt_template_id bigint,
	prt_translation varchar(1000),
	prt_type varchar(1000),
	prt_usage varchar(1000),
	prt_visible char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_printtemplate_group (
	row_id bigint,
	row_module_id bigint,
	ptg_group_id bigint,
	ptg_printtmpl_id bigint
);
create table m_profile (
	row_id bigint,
	row_module_id bigint,
	prf_group_id bigint,
	prf_profile_id bigint
);
create table m_research (
	row_id bigint not null primary key,
	row_module_id bigint,
	rch_name varchar(1000),
	rch_object_id bigint,
	rch_public char(1),
	rch_request longvarchar,
	rch_user_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_resource (
	row_id bigint not null primary key,
	row_module_id bigint,
	res_cached char(1),
	res_code varchar(1000),
	res_file bigint,
	res_file_compiled bigint,
	res_image bigint,
	res_lang varchar(1000),
	res_object varchar(1000),
	res_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_resp (
	row_id bigint not null primary key,
	row_module_id bigint,
	rsp_activ char(1),
	rsp_end_dt date,
	rsp_group_id bigint,
	rsp_login_id bigint,
	rsp_start_dt date,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_resp_delegate (
	row_id bigint,
	rsd_end_dt date,
	rsd_resp_id bigint,
	rsd_start_dt date,
	rsd_usr_id bigint
);
create table m_rowid (
	row_id bigint not null primary key,
	rid_curval int,
	rid_table varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_script (
	row_id bigint not null primary key,
	row_module_id bigint,
	scr_code varchar(1000),
	scr_file bigint,
	scr_type varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_script_usage (
	row_id bigint,
	row_module_id bigint,
	scu_object varchar(1000),
	scu_script_id bigint
);
create table m_shortcut (
	row_id bigint not null primary key,
	row_module_id bigint,
	shc_icon varchar(1000),
	shc_keys varchar(1000),
	shc_name varchar(1000),
	shc_order int,
	shc_target varchar(1000),
	shc_url varchar(1000),
	shc_visible char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_shortcut_group (
	row_id bigint,
	row_module_id bigint,
	shg_activ char(1),
	shg_group_id bigint,
	shg_shortcut_id bigint
);
create table m_style (
	row_id bigint not null primary key,
	row_module_id bigint,
	sty_field varchar(1000),
	sty_image varchar(1000),
	sty_object varchar(1000),
	sty_style varchar(1000),
	sty_value longvarchar,
	sty_vmax varchar(1000),
	sty_vmin varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_system (
	row_id bigint not null primary key,
	row_module_id bigint,
	sys_code varchar(1000),
	sys_type varchar(1000),
	sys_value longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_template (
	row_id bigint not null primary key,
	row_module_id bigint,
	tpl_form longvarchar,
	tpl_image bigint,
	tpl_min longvarchar,
	tpl_name varchar(1000),
	tpl_ui longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_theme (
	row_id bigint not null primary key,
	row_module_id bigint,
	thm_active varchar(1000),
	thm_addon varchar(1000),
	thm_base varchar(1000),
	thm_color1 varchar(1000),
	thm_color2 varchar(1000),
	thm_color3 varchar(1000),
	thm_css_doc bigint,
	thm_favicon_id bigint,
	thm_font varchar(1000),
	thm_iconset varchar(1000),
	thm_logo2_id bigint,
	thm_logo_id bigint,
	thm_logo_invert varchar(1000),
	thm_menu_dact_c varchar(1000),
	thm_menu_dact_t varchar(1000),
	thm_menu_dom_c varchar(1000),
	thm_menu_dom_t varchar(1000),
	thm_menu_sact_c varchar(1000),
	thm_menu_sact_t varchar(1000),
	thm_menu_sta_c varchar(1000),
	thm_menu_sta_t varchar(1000),
	thm_menu_sub_c varchar(1000),
	thm_menu_sub_t varchar(1000),
	thm_name varchar(1000),
	thm_searchbox varchar(1000),
	thm_text2 longvarchar,
	thm_text3 longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_timesheet (
	row_id bigint not null primary key,
	row_module_id bigint,
	tsh_assign_id bigint,
	tsh_backward char(1),
	tsh_begindt_id bigint,
	tsh_chart_gantt varchar(1000),
	tsh_chart_res varchar(1000),
	tsh_enddt_id bigint,
	tsh_flying char(1),
	tsh_gantt varchar(1000),
	tsh_gantt_r char(1),
	tsh_gantt_x char(1),
	tsh_gantt_y char(1),
	tsh_input varchar(1000),
	tsh_input1_id bigint,
	tsh_input2_id bigint,
	tsh_input3_id bigint,
	tsh_month varchar(1000),
	tsh_name varchar(1000),
	tsh_parent_id bigint,
	tsh_res1_id bigint,
	tsh_res2_id bigint,
	tsh_status_id bigint,
	tsh_total varchar(1000),
	tsh_type varchar(1000),
	tsh_workload_id bigint,
	tsh_year varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_translate (
	row_id bigint not null primary key,
	row_module_id bigint,
	tsl_help longvarchar,
	tsl_id bigint,
	tsl_lang varchar(1000),
	tsl_placeholder varchar(1000),
	tsl_short_value longvarchar,
	tsl_target varchar(1000),
	tsl_type varchar(1000),
	tsl_value longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_treeview (
	row_id bigint not null primary key,
	row_module_id bigint,
	trv_autosearch char(1),
	trv_name varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_treeviewobj (
	row_id bigint not null primary key,
	row_module_id bigint,
	trv_action_id bigint,
	trv_external_id bigint,
	trv_field_id bigint,
	trv_level int,
	trv_object_id bigint,
	trv_onclick varchar(1000),
	trv_open char(1),
	trv_pagine char(1),
	trv_parent_id bigint,
	trv_process_id bigint,
	trv_shortcut_id bigint,
	trv_subtree_id bigint,
	trv_tree_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_user (
	row_id bigint not null primary key,
	row_module_id bigint,
	created_dt timestamp,
	usr_active char(1),
	usr_address1 varchar(1000),
	usr_address2 varchar(1000),
	usr_cell_num varchar(1000),
	usr_city varchar(1000),
	usr_country varchar(1000),
	usr_email varchar(1000),
	usr_extra char(1),
	usr_first_name varchar(1000),
	usr_home_id bigint,
	usr_home_num varchar(1000),
	usr_image_id bigint,
	usr_lang varchar(1000),
	usr_last_name varchar(1000),
	usr_login varchar(1000),
	usr_logout timestamp,
	usr_maxrows int,
	usr_menu char(1),
	usr_menu_defcollapsed char(1),
	usr_menu_defdomain_id bigint,
	usr_menu_defhidden char(1),
	usr_minrows int,
	usr_password varchar(1000),
	usr_state varchar(1000),
	usr_subhead char(1),
	usr_title varchar(1000),
	usr_work_num varchar(1000),
	usr_zipcode varchar(1000),
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_user_sysparam (
	row_id bigint,
	row_module_id bigint,
	usp_param_id bigint,
	usp_user_id bigint,
	usp_value longvarchar
);
create table m_view (
	row_id bigint not null primary key,
	row_module_id bigint,
	viw_disp_id bigint,
	viw_icon varchar(1000),
	viw_name varchar(1000),
	viw_order int,
	viw_scope varchar(1000),
	viw_template longvarchar,
	viw_theme_id bigint,
	viw_ui longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_view_group (
	row_id bigint,
	row_module_id bigint,
	vig_group_id bigint,
	vig_view_id bigint
);
create table m_view_item (
	row_id bigint not null primary key,
	row_module_id bigint,
	vwi_crosstab_id bigint,
	vwi_graph_id bigint,
	vwi_image varchar(1000),
	vwi_lov_code varchar(1000),
	vwi_position int,
	vwi_printtmpl_id bigint,
	vwi_research_id bigint,
	vwi_search_spec varchar(1000),
	vwi_show varchar(100),
	vwi_title varchar(1000),
	vwi_type varchar(1000),
	vwi_url varchar(1000),
	vwi_view_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_xml (
	row_id bigint not null primary key,
	xsd_status varchar(1000),
	xsp_adapter_id bigint,
	xsp_duration decimal(12,3),
	xsp_effect_dt timestamp,
	xsp_err_id bigint,
	xsp_file_id bigint,
	xsp_log_id bigint,
	xsp_origin varchar(1000),
	xsp_run_dt timestamp,
	xsp_src_id bigint,
	xsp_status varchar(1000),
	xsp_user_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table social_follow (
	row_id bigint,
	flw_followed_id bigint,
	flw_follower_id bigint,
	flw_id bigint,
	flw_status varchar(1000)
);
create table social_like (
	row_id bigint,
	lik_date timestamp,
	lik_post_id bigint,
	lik_user_id bigint
);
create table social_post (
	row_id bigint not null primary key,
	pst_date timestamp,
	pst_followersonly char(1),
	pst_level int,
	pst_object varchar(1000),
	pst_status varchar(1000),
	pst_user_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_zone (
	row_id bigint not null primary key,
	wzn_collapsible char(1),
	wzn_content longvarchar,
	wzn_defcollapsed char(1),
	wzn_height int,
	wzn_icon varchar(1000),
	wzn_lang varchar(1000),
	wzn_name varchar(1000),
	wzn_order int,
	wzn_title varchar(1000),
	wzn_url varchar(1000),
	wzn_zone varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_zone_group (
	row_id bigint,
	wzg_group_id bigint,
	wzg_webzone_id bigint
);

-- Tables the code uses that were missing: user tokens (UserToken), diagrams and their templates (Model,
-- ModelTemplate), and the histories of modules and objects (<table>_hist: the columns of the table, the
-- row it copies, its index and when and by whom it was written, as ObjectManager.historize fills them)
create table m_user_token (
	row_id bigint not null primary key,
	row_module_id bigint,
	utk_usr_id bigint,
	utk_token varchar(255),
	utk_type varchar(100),
	utk_provider varchar(100),
	utk_creationdate timestamp,
	utk_expirydate timestamp,
	utk_data longvarchar,
	utk_clientid varchar(255),
	utk_refreshtoken varchar(255),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_model_template (
	row_id bigint not null primary key,
	row_module_id bigint,
	mtp_name varchar(1000),
	mtp_type char(1),
	mtp_class varchar(1000),
	mtp_script_id bigint,
	mtp_use_bkg char(1),
	mtp_use_ctn char(1),
	mtp_use_grid char(1),
	mtp_use_note char(1),
	mtp_use_title char(1),
	mtp_use_tree char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_model (
	row_id bigint not null primary key,
	row_module_id bigint,
	mod_name varchar(1000),
	mod_doc bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table m_module_hist (
	row_id bigint not null primary key,
	row_ref_id bigint,
	row_idx int,
	created_dt_hist timestamp,
	created_by_hist varchar(100),
	created_by varchar(100),
	created_dt timestamp,
	mdl_autoupd char(1),
	mdl_comment longvarchar,
	mdl_lastparam_dt timestamp,
	mdl_lastupd timestamp,
	mdl_name varchar(1000),
	mdl_url varchar(1000),
	mdl_version varchar(1000),
	mdl_xml longvarchar,
	updated_by varchar(100),
	updated_dt timestamp
);
create table m_object_hist (
	row_id bigint not null primary key,
	row_ref_id bigint,
	row_idx int,
	created_dt_hist timestamp,
	created_by_hist varchar(100),
	row_module_id bigint,
	obj_btn_close varchar(1000),
	obj_btn_copy char(1),
	obj_btn_del varchar(1000),
	obj_btn_delall char(1),
	obj_btn_export char(1),
	obj_btn_listadd varchar(1000),
	obj_btn_listedit varchar(1000),
	obj_btn_merge varchar(1000),
	obj_btn_prefs varchar(1000),
	obj_btn_reload varchar(1000),
	obj_btn_save varchar(1000),
	obj_btn_saveclose varchar(1000),
	obj_btn_updall char(1),
	obj_cache varchar(1000),
	obj_class varchar(1000),
	obj_comment longvarchar,
	obj_copy char(1),
	obj_dashboard char(1),
	obj_dbtable varchar(1000),
	obj_delall char(1),
	obj_delspec longvarchar,
	obj_dfltref varchar(1000),
	obj_distinct char(1),
	obj_export char(1),
	obj_exportorder int,
	obj_extend_id bigint,
	obj_followlink char(1),
	obj_groupby char(1),
	obj_historic char(1),
	obj_icon varchar(1000),
	obj_indexable char(1),
	obj_list_edit varchar(1000),
	obj_listsearch char(1),
	obj_mergeable char(1),
	obj_name varchar(1000),
	obj_nohome char(1),
	obj_nosearch char(1),
	obj_pagine char(1),
	obj_printable char(1),
	obj_refcount char(1),
	obj_rowid_id bigint,
	obj_script_id bigint,
	obj_searchspec longvarchar,
	obj_selrow char(1),
	obj_social varchar(1000),
	obj_srh_predef char(1),
	obj_template_id bigint,
	obj_title varchar(1000),
	obj_tray char(1),
	obj_tree char(1),
	obj_type varchar(1000),
	obj_updall char(1),
	obj_useform char(1),
	obj_usets char(1),
	obj_view_id bigint,
	obj_viewmode varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
-- Columns the code uses that were missing
alter table social_post add column pst_message longvarchar;
alter table m_disposition add column dis_image bigint;
alter table m_group add column grp_comment longvarchar;
alter table m_system add column sys_desc longvarchar;
alter table m_graph_group add column gpg_group_id bigint;
-- module of the rows whose hooks are configuration objects (ConfigurationObject reads row_module_id)
alter table web_zone add column row_module_id bigint;
alter table web_zone_group add column row_module_id bigint;
alter table bpm_alert add column row_module_id bigint;

-- Web content (module WebContent): sites, pages, contents and their areas, news, RSS channels and items
create table web_site (
	row_id bigint not null primary key,
	row_module_id bigint,
	wsi_name varchar(100),
	wsi_start_dt timestamp,
	wsi_end_dt timestamp,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_page (
	row_id bigint not null primary key,
	row_module_id bigint,
	wpa_name varchar(100),
	wpa_site_id bigint,
	wpa_template_id bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_content (
	row_id bigint not null primary key,
	row_module_id bigint,
	wco_name varchar(100),
	wco_lang varchar(3),
	wco_content longvarchar,
	wco_start_dt timestamp,
	wco_end_dt timestamp,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_page_content (
	row_id bigint not null primary key,
	row_module_id bigint,
	wpc_page_id bigint,
	wpc_content_id bigint,
	wpc_area int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table web_news (
	row_id bigint not null primary key,
	nws_title varchar(255),
	nws_date date,
	nws_expdate date,
	nws_description longvarchar,
	nws_image bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table rss_channel (
	row_id bigint not null primary key,
	rsc_name varchar(100),
	rsc_description varchar(1000),
	rsc_link varchar(1000),
	rsc_ttl int,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table rss_item (
	row_id bigint not null primary key,
	rsi_channel_id bigint,
	rsi_name varchar(255),
	rsi_description longvarchar,
	rsi_link varchar(1000),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);

-- the template of a model (Modeler reads its mtp_name)
alter table m_model add column mod_template_id bigint;
-- test cases
create table alm_application (
	row_id bigint not null primary key,
	row_module_id bigint,
	alm_app_name varchar(100),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table alm_testcase (
	row_id bigint not null primary key,
	row_module_id bigint,
	alm_tc_name varchar(100),
	alm_tc_desc longvarchar,
	alm_tc_app_id bigint,
	alm_tc_user_id bigint,
	alm_tc_recorded char(1),
	alm_tc_delay int,
	alm_tc_persist_run char(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table alm_teststep (
	row_id bigint not null primary key,
	row_module_id bigint,
	alm_ts_case_id bigint,
	alm_ts_num int,
	alm_ts_name varchar(100),
	alm_ts_location varchar(2000),
	alm_ts_object varchar(100),
	alm_ts_action varchar(100),
	alm_ts_params longvarchar,
	alm_ts_events longvarchar,
	alm_ts_screen bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table alm_testrun (
	row_id bigint not null primary key,
	row_module_id bigint,
	alm_tr_case_id bigint,
	alm_tr_date timestamp,
	alm_tr_user_id bigint,
	alm_tr_duration int,
	alm_tr_status varchar(1),
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);
create table alm_teststeprun (
	row_id bigint not null primary key,
	row_module_id bigint,
	alm_tsr_run_id bigint,
	alm_tsr_num int,
	alm_tsr_location varchar(2000),
	alm_tsr_object varchar(100),
	alm_tsr_action varchar(100),
	alm_tsr_params longvarchar,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);

-- Label of a list code (FieldListCode.lov_label)
alter table m_list_code add column lov_label varchar(1000);
-- Activity steps are codes such as CUSER-F (Activity.getStep, ProcessLoader orders by them)
alter table bpm_activity alter column acy_step set data type varchar(1000);
-- Module of the BPM definitions whose hooks are configuration objects (row_module_id)
alter table bpm_transition add column row_module_id bigint;
alter table bpm_data add column row_module_id bigint;
alter table bpm_grant_pcs add column row_module_id bigint;
alter table bpm_grant_act add column row_module_id bigint;
alter table bpm_help add column row_module_id bigint;
alter table bpm_state add column row_module_id bigint;
alter table bpm_statetran add column row_module_id bigint;
alter table bpm_statetran_grp add column row_module_id bigint;
-- Alerts planned by the process scheduler (BPMAlertFile)
create table bpm_alert_file (
	row_id bigint not null primary key,
	alf_aid bigint,
	alf_alert_id bigint,
	alf_iter int,
	alf_next_dt timestamp,
	alf_pid bigint,
	created_dt timestamp,
	created_by varchar(100),
	updated_dt timestamp,
	updated_by varchar(100)
);

