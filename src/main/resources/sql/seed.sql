-- Seed of a new database: system parameters, modules, built-in users with their groups and
-- responsibilities, and the system objects that start, login and user management need.
-- No licence key: the licence check stays in force.

-- Modules, named after the hook packages com.lanvono.objects.<module>
insert into m_module (row_id,mdl_name,mdl_version) values (1,'System','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (2,'Interface','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (3,'Workflow','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (4,'Document','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (5,'TreeView','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (6,'WebContent','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (7,'Social','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (8,'Chat','1.0');
insert into m_module (row_id,mdl_name,mdl_version) values (9,'Modeler','1.0');

-- Standard adapters of the I/O services (Java classes com.lanvono.adapters.System.<name>)
insert into m_adapter (row_id,row_module_id,adp_name,adp_type,adp_atomic) values (1,1,'CSVAdapter','JAVA','0');
insert into m_adapter (row_id,row_module_id,adp_name,adp_type,adp_atomic) values (2,1,'JSONAdapter','JAVA','0');
insert into m_adapter (row_id,row_module_id,adp_name,adp_type,adp_atomic) values (3,1,'SQLScript','JAVA','0');

-- System parameters (all others take their defaults in the code)
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (1,1,'HASH_PASSWORD','SHA-256:BASE64','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (2,1,'LOG_SQL_SYSTEM','no','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (3,1,'LOG_SQL_USER','no','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (4,1,'USE_ORACLE_SEQUENCE','no','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (5,1,'USE_POSTGRESQL_SEQUENCE','no','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (6,1,'USE_ROWID_TABLE','no','APP');
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (7,1,'OAUTH2_PROVIDER','lanvono','APP');
-- Module of users made at run time, e.g. by self-registration (User.getDefaultModule): not a system module
insert into m_system (row_id,row_module_id,sys_code,sys_value,sys_type) values (8,1,'USER_RESP_DEFAULTMODULENAME','Application','APP');

-- Default disposition: the one every grant loads (no class or script: plain Disposition)
insert into m_disposition (row_id,row_module_id,dis_code) values (1,1,'default');

-- Lists: languages (LANG) and the date format (DATE/FORMAT)
insert into m_list (row_id,row_module_id,lov_name) values (1,1,'LANG');
insert into m_list (row_id,row_module_id,lov_name) values (2,1,'DATE');
insert into m_list_code (row_id,row_module_id,lov_list_id,lov_code,lov_order_by) values (1,1,1,'ENU',1);
insert into m_list_code (row_id,row_module_id,lov_list_id,lov_code,lov_order_by) values (2,1,1,'FRA',2);
insert into m_list_code (row_id,row_module_id,lov_list_id,lov_code,lov_order_by) values (3,1,2,'FORMAT',1);
insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (1,1,1,'ENU','English');
insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (2,1,1,'FRA','Anglais');
insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (3,1,2,'ENU','French');
insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (4,1,2,'FRA','Français');
insert into m_list_value (row_id,row_module_id,lov_code_id,lov_lang,lov_value) values (5,1,3,'ANY','yyyy-MM-dd');

-- Texts (TEXT): one per language at least, so that each language has its text map
insert into m_lov (row_id,row_module_id,lov_name,lov_lang,lov_code,lov_value) values (1,1,'TEXT','ENU','ERROR','Error');
insert into m_lov (row_id,row_module_id,lov_name,lov_lang,lov_code,lov_value) values (2,1,'TEXT','FRA','ERROR','Erreur');

-- MIME types of the served files (index mode: 0 none, 1 rich, 2 text)
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (1,1,'txt','text/plain','2');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (2,1,'html','text/html','1');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (3,1,'css','text/css','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (4,1,'js','application/javascript','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (5,1,'json','application/json','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (6,1,'xml','text/xml','1');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (7,1,'pdf','application/pdf','1');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (8,1,'png','image/png','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (9,1,'jpg','image/jpeg','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (10,1,'gif','image/gif','0');
insert into m_docmime (row_id,row_module_id,dmi_ext,dmi_name,dmi_index) values (11,1,'svg','image/svg+xml','0');

-- Groups, built-in users (password = login, hashed as HASH_PASSWORD says) and responsibilities
insert into m_group (row_id,row_module_id,grp_name,grp_type) values (1,1,'ADMIN','G');
insert into m_group (row_id,row_module_id,grp_name,grp_type) values (2,1,'PUBLIC','G');
insert into m_user (row_id,row_module_id,usr_login,usr_password,usr_last_name,usr_lang,usr_active,usr_menu,usr_extra,usr_menu_defhidden,usr_menu_defcollapsed,usr_minrows,usr_maxrows) values (1,1,'system','{SHA256}u8XmYeEGxtzY3G3RhkVML8ujxxD7TY5xpgyT6vB38HM=','System','ENU','0','1','1','0','0',10,20);
insert into m_resp (row_id,row_module_id,rsp_login_id,rsp_group_id,rsp_start_dt,rsp_activ) values (1,1,1,1,DATE '2000-01-01','1');
insert into m_user (row_id,row_module_id,usr_login,usr_password,usr_last_name,usr_lang,usr_active,usr_menu,usr_extra,usr_menu_defhidden,usr_menu_defcollapsed,usr_minrows,usr_maxrows) values (2,1,'designer','{SHA256}Hk9SqVnwBUa/9uLyrfa76nKbhq6XwQMqpzMMEUh2G8Q=','Designer','ENU','1','1','1','0','0',10,20);
insert into m_resp (row_id,row_module_id,rsp_login_id,rsp_group_id,rsp_start_dt,rsp_activ) values (2,1,2,1,DATE '2000-01-01','1');
insert into m_user (row_id,row_module_id,usr_login,usr_password,usr_last_name,usr_lang,usr_active,usr_menu,usr_extra,usr_menu_defhidden,usr_menu_defcollapsed,usr_minrows,usr_maxrows) values (3,1,'public','{SHA256}76HzdddhlPpRo1Vql+ZB5haF+RTURpedpQpVGkMz/9c=','Public','ENU','0','1','1','0','0',10,20);
insert into m_resp (row_id,row_module_id,rsp_login_id,rsp_group_id,rsp_start_dt,rsp_activ) values (3,1,3,2,DATE '2000-01-01','1');

-- Fields (names are global: one row per name, shared by the objects that use it)
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1,1,'row_id','row_id','0',11,0,'0',0,0,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (2,1,'created_dt','created_dt','5',19,0,'0',2,0,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (3,1,'created_by','created_by','3',100,0,'0',2,0,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (4,1,'updated_dt','updated_dt','5',19,0,'0',2,0,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (5,1,'updated_by','updated_by','3',100,0,'0',2,0,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (6,1,'row_module_id','row_module_id','0',11,0,'1',0,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (7,1,'mdl_name','mdl_name','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (8,1,'mdl_version','mdl_version','3',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (9,1,'mdl_comment','mdl_comment','13',4000,0,'0',3,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (10,1,'mdl_url','mdl_url','3',255,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (11,1,'mdl_autoupd','mdl_autoupd','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (12,1,'mdl_lastupd','mdl_lastupd','5',19,0,'0',2,0,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (13,1,'mdl_lastparam_dt','mdl_lastparam_dt','5',19,0,'0',2,0,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (14,1,'mdl_xml','mdl_xml','13',1000000,0,'0',0,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (15,1,'sys_code','sys_code','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (16,1,'sys_value','sys_value','13',4000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (17,1,'sys_type','sys_type','3',3,0,'0',3,1,1,0,'APP','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (18,1,'usr_login','usr_login','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (19,1,'usr_password','usr_password','9',255,0,'0',0,1,null,null,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (20,1,'usr_first_name','usr_first_name','3',50,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (21,1,'usr_last_name','usr_last_name','3',50,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (22,1,'usr_email','usr_email','12',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_list_id,fld_enumlist,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (23,1,'usr_lang','usr_lang','7',1,'LANG',3,0,'1',3,1,1,0,'ENU','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (24,1,'usr_active','usr_active','3',1,0,'1',3,1,1,0,'1','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (25,1,'usr_menu','usr_menu','8',1,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (26,1,'usr_extra','usr_extra','8',1,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (27,1,'usr_menu_defhidden','usr_menu_defhidden','8',1,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (28,1,'usr_menu_defcollapse','usr_menu_defcollapsed','8',1,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (29,1,'usr_subhead','usr_subhead','8',1,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (30,1,'usr_minrows','usr_minrows','1',3,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (31,1,'usr_maxrows','usr_maxrows','1',3,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (32,1,'usr_image_id','usr_image_id','20',11,0,'0',2,1,null,null,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (33,1,'usr_title','usr_title','3',50,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (34,1,'usr_address1','usr_address1','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (35,1,'usr_address2','usr_address2','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (36,1,'usr_zipcode','usr_zipcode','3',20,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (37,1,'usr_city','usr_city','3',50,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (38,1,'usr_state','usr_state','3',50,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (39,1,'usr_country','usr_country','3',50,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (40,1,'usr_home_num','usr_home_num','3',30,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (41,1,'usr_work_num','usr_work_num','3',30,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (42,1,'usr_cell_num','usr_cell_num','3',30,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (43,1,'grp_name','grp_name','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (44,1,'grp_type','grp_type','3',10,0,'0',3,1,1,0,'G','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (45,1,'rsp_login_id','rsp_login_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (46,1,'rsp_group_id','rsp_group_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (47,1,'rsp_start_dt','rsp_start_dt','4',10,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (48,1,'rsp_end_dt','rsp_end_dt','4',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (49,1,'rsp_activ','rsp_activ','8',1,0,'0',3,1,1,0,'1','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (50,1,'lky_key','lky_key','13',4000,0,'1',3,1,0,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (51,1,'lky_type','lky_type','3',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (52,1,'lky_owner_name','lky_owner_name','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (53,1,'lky_editor','lky_editor','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (54,1,'lky_product','lky_product','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (55,1,'lky_version','lky_version','3',20,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (56,1,'lky_sys_name','lky_sys_name','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (57,1,'lky_ip','lky_ip','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (58,1,'lky_max_user','lky_max_user','1',6,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (59,1,'lky_nb_user','lky_nb_user','1',6,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (60,1,'lky_activ_dt','lky_activ_dt','4',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (61,1,'lky_expir_dt','lky_expir_dt','4',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (62,1,'ptf_endpoint','ptf_endpoint','3',255,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (63,1,'obj_name','obj_name','3',100,0,'1',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (64,1,'obo_name','obj_name','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (65,1,'obo_type','obj_type','3',1,0,'0',3,1,1,0,'O','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (66,1,'obo_dbtable','obj_dbtable','3',255,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (67,1,'obo_class','obj_class','3',255,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (68,1,'obo_usets','obj_usets','8',1,0,'0',3,1,1,0,'1','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (69,1,'obo_comment','obj_comment','13',4000,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (70,1,'obo_cache','obj_cache','3',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (71,1,'obo_searchspec','obj_searchspec','13',4000,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (72,1,'obo_delspec','obj_delspec','13',4000,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (73,1,'obo_distinct','obj_distinct','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (74,1,'obo_dfltref','obj_dfltref','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (75,1,'obo_template_id','obj_template_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (76,1,'obo_extend_id','obj_extend_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (77,1,'obo_rowid_id','obj_rowid_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (78,1,'obo_script_id','obj_script_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (79,1,'obo_historic','obj_historic','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (80,1,'obo_srh_predef','obj_srh_predef','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (81,1,'obo_export','obj_export','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (82,1,'obo_copy','obj_copy','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (83,1,'obo_useform','obj_useform','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (84,1,'obo_updall','obj_updall','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (85,1,'obo_title','obj_title','3',100,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (86,1,'obo_pagine','obj_pagine','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (87,1,'obo_nosearch','obj_nosearch','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (901,1,'obo_exportorder','obj_exportorder','1',3,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (88,1,'fld_name','fld_name','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (89,1,'fld_dbname','fld_dbname','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (90,1,'fld_type','fld_type','3',3,0,'1',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (91,1,'fld_size','fld_size','1',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (92,1,'fld_precision','fld_precision','1',3,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (93,1,'fld_required','fld_required','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (94,1,'fld_visible','fld_visible','1',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (95,1,'fld_updatable','fld_updatable','1',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (96,1,'fld_research','fld_research','1',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (97,1,'fld_researchreq','fld_researchreq','1',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (98,1,'fld_dfault','fld_dfault','3',255,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (99,1,'fld_calc','fld_calc','13',4000,0,'0',2,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (100,1,'fld_enumlist','fld_enumlist','3',255,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (101,1,'fld_list_id','fld_list_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (102,1,'fld_type_id','fld_type_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (103,1,'fld_more','fld_more','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (104,1,'fld_listmore','fld_listmore','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (105,1,'fld_copy','fld_copy','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (106,1,'obf_object_id','obf_object_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (107,1,'obf_field_id','obf_field_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (108,1,'obf_order','obf_order','1',6,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (109,1,'obf_ref_object_id','obf_ref_object_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (110,1,'obf_ref_field_id','obf_ref_field_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (111,1,'obf_cascad','obf_cascad','3',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (112,1,'obf_card','obf_card','3',10,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (113,1,'obf_copy','obf_copy','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (114,1,'obf_ref_export','obf_ref_export','8',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (115,1,'obf_ref_order','obf_ref_order','1',6,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (116,1,'obf_visible','obf_visible','1',1,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (117,1,'obf_input','obf_input','3',255,0,'0',2,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (118,1,'obf_area_id','obf_area_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (119,1,'fct_name','fct_name','3',100,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (120,1,'fct_function','fct_function','3',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (121,1,'fct_object_id','fct_object_id','0',11,0,'1',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (122,1,'fct_action_id','fct_action_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (123,1,'fct_view_id','fct_view_id','0',11,0,'0',0,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (124,1,'grt_group_id','grt_group_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (125,1,'grt_function_id','grt_function_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (126,1,'grt_activ','grt_activ','8',1,0,'0',3,1,1,0,'1','0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (127,1,'usp_user_id','usp_user_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (128,1,'usp_param_id','usp_param_id','0',11,0,'1',0,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (129,1,'usp_value','usp_value','13',4000,0,'0',3,1,1,0,null,'0','0','0','1');

-- Objects, hook classes resolved as com.lanvono.objects.System.<name>
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1,1,'Module','O','m_module',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (2,1,'SystemParam','O','m_system',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (3,1,'User','O','m_user',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (4,1,'Group','O','m_group',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (5,1,'Responsability','O','m_resp',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct,obj_useform,obj_list_edit) values (6,1,'LicenseKey','O','m_licensekey',null,'1','1','1','1','0','0','1','N');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (7,1,'PlatformNode','O','m_platform_node',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (8,1,'ObjectInternal','O','m_object','t.obj_type=''O''','1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (9,1,'Field','O','m_field',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (10,1,'ObjectFieldSystem','O','m_objfield',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (11,1,'Function','O','m_function',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (12,1,'Grant','O','m_grant',null,'1','1','1','1','0','0');
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (13,2,'UserSysParam','O','m_user_sysparam',null,'0','1','1','1','0','0');

-- Object fields: own fields, foreign keys (obf_ref_object_id) and joined fields (obf_ref_field_id = the foreign key)
-- Module (m_module): mdl_name, mdl_version, mdl_comment, mdl_url, mdl_autoupd, mdl_lastupd, mdl_lastparam_dt, mdl_xml
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1,1,1,7,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (2,1,1,8,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (3,1,1,9,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (4,1,1,10,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (5,1,1,11,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (6,1,1,12,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (7,1,1,13,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (8,1,1,14,80,null,null,null);
-- SystemParam (m_system): sys_code, sys_value, sys_type, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (9,1,2,15,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (10,1,2,16,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (11,1,2,17,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (12,1,2,6,40,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (13,1,2,7,50,1,6,null);
-- User (m_user): usr_login, usr_password, usr_first_name, usr_last_name, usr_email, usr_lang, usr_active, usr_menu, usr_extra, usr_menu_defhidden, usr_menu_defcollapse, usr_subhead, usr_minrows, usr_maxrows, usr_image_id, usr_title, usr_address1, usr_address2, usr_zipcode, usr_city, usr_state, usr_country, usr_home_num, usr_work_num, usr_cell_num, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (14,1,3,18,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (15,1,3,19,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (16,1,3,20,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (17,1,3,21,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (18,1,3,22,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (19,1,3,23,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (20,1,3,24,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (21,1,3,25,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (22,1,3,26,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (23,1,3,27,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (24,1,3,28,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (25,1,3,29,120,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (26,1,3,30,130,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (27,1,3,31,140,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (28,1,3,32,150,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (29,1,3,33,160,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (30,1,3,34,170,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (31,1,3,35,180,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (32,1,3,36,190,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (33,1,3,37,200,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (34,1,3,38,210,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (35,1,3,39,220,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (36,1,3,40,230,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (37,1,3,41,240,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (38,1,3,42,250,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (39,1,3,6,260,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (40,1,3,7,270,1,6,null);
-- Group (m_group): grp_name, grp_type, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (41,1,4,43,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (42,1,4,44,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (43,1,4,6,30,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (44,1,4,7,40,1,6,null);
-- Responsability (m_resp): rsp_login_id->User, rsp_login_id.usr_login, rsp_group_id->Group, rsp_group_id.grp_name, rsp_start_dt, rsp_end_dt, rsp_activ, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (45,1,5,45,10,3,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (46,1,5,18,20,3,45,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (47,1,5,46,30,4,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (48,1,5,43,40,4,46,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (49,1,5,47,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (50,1,5,48,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (51,1,5,49,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (52,1,5,6,80,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (53,1,5,7,90,1,6,null);
-- LicenseKey (m_licensekey): lky_key, lky_type, lky_owner_name, lky_editor, lky_product, lky_version, lky_sys_name, lky_ip, lky_max_user, lky_nb_user, lky_activ_dt, lky_expir_dt
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (54,1,6,50,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (55,1,6,51,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (56,1,6,52,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (57,1,6,53,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (58,1,6,54,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (59,1,6,55,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (60,1,6,56,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (61,1,6,57,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (62,1,6,58,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (63,1,6,59,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (64,1,6,60,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (65,1,6,61,120,null,null,null);
-- PlatformNode (m_platform_node): ptf_endpoint
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (66,1,7,62,10,null,null,null);
-- ObjectInternal (m_object): obo_name, obo_type, obo_dbtable, obo_class, obo_usets, obo_comment, obo_cache, obo_searchspec, obo_delspec, obo_distinct, obo_dfltref, obo_template_id, obo_extend_id, obo_rowid_id, obo_script_id, obo_historic, obo_srh_predef, obo_export, obo_copy, obo_useform, obo_updall, obo_title, obo_pagine, obo_nosearch, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (67,1,8,64,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (68,1,8,65,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (69,1,8,66,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (70,1,8,67,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (71,1,8,68,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (72,1,8,69,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (73,1,8,70,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (74,1,8,71,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (75,1,8,72,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (76,1,8,73,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (77,1,8,74,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (78,1,8,75,120,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (79,1,8,76,130,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (80,1,8,77,140,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (81,1,8,78,150,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (82,1,8,79,160,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (83,1,8,80,170,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (84,1,8,81,180,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (85,1,8,82,190,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (86,1,8,83,200,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (87,1,8,84,210,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (88,1,8,85,220,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (89,1,8,86,230,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (90,1,8,87,240,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (901,1,8,901,245,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (91,1,8,6,250,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (92,1,8,7,260,1,6,null);
-- Field (m_field): fld_name, fld_dbname, fld_type, fld_size, fld_precision, fld_required, fld_visible, fld_updatable, fld_research, fld_researchreq, fld_dfault, fld_calc, fld_enumlist, fld_list_id, fld_type_id, fld_more, fld_listmore, fld_copy, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (93,1,9,88,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (94,1,9,89,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (95,1,9,90,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (96,1,9,91,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (97,1,9,92,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (98,1,9,93,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (99,1,9,94,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (100,1,9,95,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (101,1,9,96,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (102,1,9,97,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (103,1,9,98,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (104,1,9,99,120,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (105,1,9,100,130,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (106,1,9,101,140,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (107,1,9,102,150,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (108,1,9,103,160,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (109,1,9,104,170,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (110,1,9,105,180,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (111,1,9,6,190,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (112,1,9,7,200,1,6,null);
-- ObjectFieldSystem (m_objfield): obf_object_id->ObjectInternal, obf_object_id.obo_name, obf_field_id->Field, obf_field_id.fld_name, obf_field_id.fld_dbname, obf_field_id.fld_type, obf_field_id.fld_size, obf_field_id.fld_precision, obf_field_id.fld_required, obf_order (user key with obf_object_id and obf_field_id), obf_ref_object_id->ObjectInternal, obf_ref_object_id.obo_name, obf_ref_field_id->Field, obf_ref_field_id.fld_name, obf_cascad, obf_card, obf_copy, obf_ref_export, obf_ref_order, obf_visible, obf_input, obf_area_id, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (113,1,10,106,10,8,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (114,1,10,64,20,8,106,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (115,1,10,107,30,9,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (116,1,10,88,40,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (117,1,10,89,50,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (118,1,10,90,60,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (119,1,10,91,70,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (120,1,10,92,80,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (121,1,10,93,90,9,107,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (122,1,10,108,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (123,1,10,109,110,8,null,'N','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (124,1,10,110,120,9,null,'N','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (125,1,10,111,130,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (126,1,10,112,140,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (127,1,10,113,150,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (128,1,10,114,160,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (129,1,10,115,170,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (130,1,10,116,180,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (131,1,10,117,190,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (132,1,10,118,200,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (133,1,10,6,210,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (134,1,10,7,220,1,6,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (4000,1,10,64,115,8,109,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (4001,1,10,88,125,9,110,null);
-- Function (m_function): fct_name, fct_function, fct_object_id->ObjectInternal, fct_object_id.obo_name, fct_action_id, fct_view_id, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (135,1,11,119,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (136,1,11,120,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (137,1,11,121,30,8,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (138,1,11,64,40,8,121,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (139,1,11,122,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (140,1,11,123,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (141,1,11,6,70,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (142,1,11,7,80,1,6,null);
-- Grant (m_grant): grt_group_id->Group, grt_group_id.grp_name, grt_function_id->Function, grt_function_id.fct_name, grt_activ, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (143,1,12,124,10,4,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (144,1,12,43,20,4,124,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (145,1,12,125,30,11,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (146,1,12,119,40,11,125,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (147,1,12,126,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (148,1,12,6,60,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (149,1,12,7,70,1,6,null);
-- UserSysParam (m_user_sysparam, module Interface for its hook class, no technical columns): usp_user_id->User, usp_user_id.usr_login, usp_param_id->SystemParam, usp_param_id.sys_code, usp_value, row_module_id->Module, row_module_id.mdl_name
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (150,1,13,127,10,3,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (151,1,13,18,20,3,127,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (152,1,13,128,30,2,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (153,1,13,15,40,2,128,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (154,1,13,129,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (155,1,13,6,60,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (156,1,13,7,70,1,6,null);

-- Functions (CMS = read, create, update, delete) granted to the ADMIN group
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1,1,'Module-CMS','CMS',1);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1,1,1,1,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (2,1,'SystemParam-CMS','CMS',2);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (2,1,1,2,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (3,1,'User-CMS','CMS',3);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (3,1,1,3,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (4,1,'Group-CMS','CMS',4);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (4,1,1,4,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (5,1,'Responsability-CMS','CMS',5);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (5,1,1,5,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (6,1,'LicenseKey-CMS','CMS',6);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (6,1,1,6,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (7,1,'PlatformNode-CMS','CMS',7);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (7,1,1,7,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (8,1,'ObjectInternal-CMS','CMS',8);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (8,1,1,8,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (9,1,'Field-CMS','CMS',9);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (9,1,1,9,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (10,1,'ObjectFieldSystem-CMS','CMS',10);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (10,1,1,10,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (11,1,'Function-CMS','CMS',11);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (11,1,1,11,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (12,1,'Grant-CMS','CMS',12);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (12,1,1,12,'1');

-- ModuleLink (m_module_link), the module dependencies: mdk_parent_id->Module, mdk_parent_id.mdl_name, mdk_cascad, row_module_id->Module, row_module_id.mdl_name
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (90,1,'ModuleLink','O','m_module_link',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (902,1,'mdk_parent_id','mdk_parent_id','0',11,0,'1',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (903,1,'mdk_cascad','mdk_cascad','3',1,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (902,1,90,902,10,1,null,'C','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (903,1,90,7,20,1,902,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (904,1,90,903,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (905,1,90,6,40,1,null,'R','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (906,1,90,7,50,1,6,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (90,1,'ModuleLink-CMS','CMS',90);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (90,1,1,90,'1');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (13,1,'UserSysParam-CMS','CMS',13);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (13,1,1,13,'1');

-- System objects of the I/O purge, index and feedback services and of the cron jobs (rows 1000-1999):
-- each object with its fields, object fields, CMS function and the actions the jobs call (m_action and
-- a function 'A' linking the action to the object), all granted to ADMIN
-- AppLogger (m_log): log lines written by AppLog for the events stored in the database; action SYS_CLEAR_LOGS (deleteLogs) of the I/O service PURGELOGS
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1001,1,'AppLogger','O','m_log',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1010,1,'log_date','log_date','5',19,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1011,1,'log_user','log_user','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1012,1,'log_event_id','log_event_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1013,1,'log_subject','log_subject','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1014,1,'log_method','log_method','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1015,1,'log_row_id','log_row_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1016,1,'log_platform','log_platform','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1017,1,'log_dump1','log_dump1','13',4000,0,'0',3,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1018,1,'log_dump2','log_dump2','13',4000,0,'0',3,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1019,1,'log_job_id','log_job_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1010,1,1001,1010,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1011,1,1001,1011,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1012,1,1001,1012,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1013,1,1001,1013,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1014,1,1001,1014,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1015,1,1001,1015,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1016,1,1001,1016,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1017,1,1001,1017,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1018,1,1001,1018,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1019,1,1001,1019,100,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1001,1,'AppLogger-CMS','CMS',1001);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1001,1,1,1001,'1');
insert into m_action (row_id,row_module_id,act_name,act_type,act_method,act_async,act_confirm,act_plus) values (1001,1,'SYS_CLEAR_LOGS','L','deleteLogs',0,'0','0');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id,fct_action_id) values (1011,1,'AppLogger-SYS_CLEAR_LOGS','A',1001,1001);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1011,1,1,1011,'1');
-- AsyncJob (m_async_job): asynchronous and cron jobs tracked by CronJob; action SYS_CLEAR_JOBS (deleteJobs) of the I/O service PURGEJOBS
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1002,1,'AsyncJob','O','m_async_job',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1020,1,'job_uid','job_uid','3',1000,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1021,1,'job_status','job_status','3',1,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1022,1,'job_start_dt','job_start_dt','5',19,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1023,1,'job_end_dt','job_end_dt','5',19,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1024,1,'job_action','job_action','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1025,1,'job_object_inst','job_object_inst','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1026,1,'job_crontab_id','job_crontab_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1020,1,1002,1020,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1021,1,1002,1021,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1022,1,1002,1022,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1023,1,1002,1023,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1024,1,1002,1024,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1025,1,1002,1025,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1026,1,1002,1026,70,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1002,1,'AsyncJob-CMS','CMS',1002);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1002,1,1,1002,'1');
insert into m_action (row_id,row_module_id,act_name,act_type,act_method,act_async,act_confirm,act_plus) values (1002,1,'SYS_CLEAR_JOBS','L','deleteJobs',0,'0','0');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id,fct_action_id) values (1012,1,'AsyncJob-SYS_CLEAR_JOBS','A',1002,1002);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1012,1,1,1012,'1');
-- XMLSupervisor (m_xml): supervision of the imported flows; action SYS_CLEAR_SUPERV (purge) of the I/O service PURGESUPERVISIONS
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1003,1,'XMLSupervisor','O','m_xml',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1030,1,'xsp_status','xsp_status','3',1,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1031,1,'xsp_origin','xsp_origin','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1032,1,'xsp_user_id','xsp_user_id','0',11,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1033,1,'xsp_run_dt','xsp_run_dt','5',19,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1034,1,'xsp_effect_dt','xsp_effect_dt','5',19,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1035,1,'xsp_duration','xsp_duration','2',12,3,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1036,1,'xsp_adapter_id','xsp_adapter_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1037,1,'xsp_src_id','xsp_src_id','17',11,0,'0',3,1,null,null,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1038,1,'xsp_file_id','xsp_file_id','17',11,0,'0',3,1,null,null,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1039,1,'xsp_log_id','xsp_log_id','17',11,0,'0',3,1,null,null,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1040,1,'xsp_err_id','xsp_err_id','17',11,0,'0',3,1,null,null,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1027,1,1003,1030,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1028,1,1003,1031,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad,obf_card,obf_visible,obf_copy) values (1029,1,1003,1032,30,3,null,'N','0,n','0','0');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1030,1,1003,18,40,3,1032,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1031,1,1003,1033,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1032,1,1003,1034,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1033,1,1003,1035,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1034,1,1003,1036,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1035,1,1003,1037,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1036,1,1003,1038,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1037,1,1003,1039,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1038,1,1003,1040,120,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1003,1,'XMLSupervisor-CMS','CMS',1003);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1003,1,1,1003,'1');
insert into m_action (row_id,row_module_id,act_name,act_type,act_method,act_async,act_confirm,act_plus) values (1003,1,'SYS_CLEAR_SUPERV','L','purge',0,'0','0');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id,fct_action_id) values (1013,1,'XMLSupervisor-SYS_CLEAR_SUPERV','A',1003,1003);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1013,1,1,1013,'1');
-- ObjectIndex (m_index): SQL search index (row id idx_key = object:row_id); action rebuildObjectIndex of the I/O service BUILDINDEX, run as a job (it checks the job status)
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct,obj_rowid_id) values (1004,1,'ObjectIndex','O','m_index',null,'0','1','1','1','0','0',1050);
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1050,1,'idx_key','idx_key','3',1000,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1051,1,'idx_object','idx_object','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1052,1,'idx_row_id','idx_row_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1053,1,'idx_ukey','idx_ukey','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1054,1,'idx_all','idx_all','13',1000000,0,'0',0,1,0,0,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1039,1,1004,1051,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1040,1,1004,1052,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1041,1,1004,1053,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1042,1,1004,1054,40,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1004,1,'ObjectIndex-CMS','CMS',1004);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1004,1,1,1004,'1');
insert into m_action (row_id,row_module_id,act_name,act_type,act_method,act_async,act_confirm,act_plus) values (1004,1,'rebuildObjectIndex','L','rebuildObjectIndex',2,'0','0');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id,fct_action_id) values (1014,1,'ObjectIndex-rebuildObjectIndex','A',1004,1004);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1014,1,1,1014,'1');
-- DocumentSystem (m_document): stored documents; action rebuildIndex of the I/O service BUILDINDEX, run as a job (it checks the job status)
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1005,1,'DocumentSystem','O','m_document',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1060,1,'dbd_name','dbd_name','3',1000,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1061,1,'dbd_path','dbd_path','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1062,1,'dbd_mime','dbd_mime','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1063,1,'dbd_size','dbd_size','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1064,1,'dbd_vers','dbd_vers','3',10,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1065,1,'dbd_object_id','dbd_object_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1066,1,'dbd_field_id','dbd_field_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1067,1,'dbd_row_id','dbd_row_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1068,1,'dbd_index_id','dbd_index_id','1',20,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1069,1,'dbd_ondemand','dbd_ondemand','8',1,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1043,1,1005,1060,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1044,1,1005,1061,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1045,1,1005,1062,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1046,1,1005,1063,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1047,1,1005,1064,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1048,1,1005,1065,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1049,1,1005,1066,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1050,1,1005,1067,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1051,1,1005,1068,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1052,1,1005,1069,100,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1005,1,'DocumentSystem-CMS','CMS',1005);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1005,1,1,1005,'1');
insert into m_action (row_id,row_module_id,act_name,act_type,act_method,act_async,act_confirm,act_plus) values (1005,1,'rebuildIndex','L','rebuildIndex',2,'0','0');
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id,fct_action_id) values (1015,1,'DocumentSystem-rebuildIndex','A',1005,1005);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1015,1,1,1015,'1');
-- Feedback (m_feedback): user feedback saved by the feedback page and the I/O service FEEDBACK
insert into m_object (row_id,row_module_id,obj_name,obj_type,obj_dbtable,obj_searchspec,obj_usets,obj_pagine,obj_export,obj_copy,obj_historic,obj_distinct) values (1006,1,'Feedback','O','m_feedback',null,'1','1','1','1','0','0');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1080,1,'fbk_date','fbk_date','5',19,0,'0',3,1,1,0,null,'1','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1081,1,'fbk_type','fbk_type','3',1,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1082,1,'fbk_desc','fbk_desc','13',4000,0,'0',3,1,0,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1083,1,'fbk_user','fbk_user','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1084,1,'fbk_lang','fbk_lang','3',3,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1085,1,'fbk_resp','fbk_resp','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1086,1,'fbk_email','fbk_email','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1087,1,'fbk_user_agent','fbk_user_agent','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1088,1,'fbk_platform_name','fbk_platform_name','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1089,1,'fbk_platform_version','fbk_platform_version','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1090,1,'fbk_platform_build','fbk_platform_build','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1091,1,'fbk_encoding','fbk_encoding','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1092,1,'fbk_app_name','fbk_app_name','3',1000,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1093,1,'fbk_app_version','fbk_app_version','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1094,1,'fbk_server_vendor','fbk_server_vendor','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1095,1,'fbk_server_version','fbk_server_version','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1096,1,'fbk_db_driver','fbk_db_driver','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1097,1,'fbk_java_vendor','fbk_java_vendor','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1098,1,'fbk_java_version','fbk_java_version','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1099,1,'fbk_os_name','fbk_os_name','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1100,1,'fbk_os_version','fbk_os_version','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1101,1,'fbk_os_archi','fbk_os_archi','3',100,0,'0',3,1,1,0,null,'0','0','0','1');
insert into m_field (row_id,row_module_id,fld_name,fld_dbname,fld_type,fld_size,fld_precision,fld_required,fld_visible,fld_updatable,fld_research,fld_researchreq,fld_dfault,fld_fonctid,fld_more,fld_listmore,fld_copy) values (1102,1,'fbk_screen_id','fbk_screen_id','20',11,0,'0',3,1,null,null,null,'0','0','0','1');
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1053,1,1006,1080,10,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1054,1,1006,1081,20,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1055,1,1006,1082,30,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1056,1,1006,1083,40,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1057,1,1006,1084,50,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1058,1,1006,1085,60,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1059,1,1006,1086,70,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1060,1,1006,1087,80,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1061,1,1006,1088,90,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1062,1,1006,1089,100,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1063,1,1006,1090,110,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1064,1,1006,1091,120,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1065,1,1006,1092,130,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1066,1,1006,1093,140,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1067,1,1006,1094,150,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1068,1,1006,1095,160,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1069,1,1006,1096,170,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1070,1,1006,1097,180,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1071,1,1006,1098,190,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1072,1,1006,1099,200,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1073,1,1006,1100,210,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1074,1,1006,1101,220,null,null,null);
insert into m_objfield (row_id,row_module_id,obf_object_id,obf_field_id,obf_order,obf_ref_object_id,obf_ref_field_id,obf_cascad) values (1075,1,1006,1102,230,null,null,null);
insert into m_function (row_id,row_module_id,fct_name,fct_function,fct_object_id) values (1006,1,'Feedback-CMS','CMS',1006);
insert into m_grant (row_id,row_module_id,grt_group_id,grt_function_id,grt_activ) values (1006,1,1,1006,'1');

-- ====================================================================================
-- Added rows, one section per work area (rows of a section stay inside its markers)
-- ====================================================================================

-- >>> section A
-- <<< end of section A



-- >>> section B
-- <<< end of section B



-- >>> section C
-- <<< end of section C



-- >>> section D
-- <<< end of section D



-- >>> section E
-- <<< end of section E



-- >>> section F
-- <<< end of section F



-- >>> section G
-- <<< end of section G



-- >>> section H
-- <<< end of section H


