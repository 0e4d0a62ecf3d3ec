package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Object instance access rights
 */
public class ObjectVisibility implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final char TYPE_READ = 'L';
	public static final char TYPE_CREATE = 'C';
	public static final char TYPE_UPDATE = 'M';
	public static final char TYPE_DELETE = 'S';
	public static final char TYPE_ACTION = 'A';

	private StringIntern m_id = null;
	/**
	 * Get visibility associated function code
	 * 
	 * @return Function code
	 */
	public String getId() {
		return StringIntern.getValue(m_id);
	}
	
	private char m_type = TYPE_READ;
	/**
	 * Get visibility type
	 * 
	 * @return Visibility type
	 */
	public char getType() {
		return m_type;
	}

	private StringIntern m_method = null;
	/**
	 * Get associated action method
	 * 
	 * @return Method
	 */
	public String getMethod() {
		return StringIntern.getValue(m_method);
	}
	
	private StringIntern m_org = null;
	private List<String> m_org_list = null;
	/**
	 * Get associated organisation code
	 * 
	 * @return Organisation code
	 */
	public String getOrganization() {
		return StringIntern.getValue(m_org);
	}
	
	/**
	 * Get organization associated groups parents list
	 * @return Groups parents list
	 */
	public List<String> getOrganizationGroups() {
		return m_org_list;
	}

	private boolean m_owner = false;
	/**
	 * Owner allowed
	 * 
	 * @return Owner visibility flag
	 */
	public boolean isOwner() {
		return m_owner;
	}
	
	private boolean m_group = false;
	private List<String> m_group_list = null;
	/**
	 * Hierarchical same group of owner
	 * 
	 * @return Group hierarchy visibility flag
	 */
	public boolean isGroupHierarchy() {
		return m_group;
	}
	
	private StringIntern m_sql = null;
	/**
	 * SQL condition associated with visibility
	 * 
	 * @return SQL condition
	 */
	public String getSQL() {
		return StringIntern.getValue(m_sql);
	}
	
	private StringIntern m_expression = null;
	/**
	 * Expression associated with visibility
	 * @return Expression
	 */
	public String getExpression() {
		return StringIntern.getValue(m_expression);
	}
	
	/**
	 * Object instance visibility
	 * 
	 * @param id Function ID
	 * @param type Type of visibility
	 * @param owner Owner allowed
	 * @param group Same group of owner
	 * @param organization Organization code
	 * @param expression Expression
	 * @param method Associated action method
	 * @param sql SQL condition
	 */
	public ObjectVisibility(String id, char type, boolean owner, boolean group, String organization, String expression, String method, String sql) {
		// Construction runs queries through the system admin grant to resolve organization and
		// group children, so each instance costs database work.
		this.m_id=StringIntern.get(id);
		this.m_type=type;
		this.m_owner=owner;
		this.m_group=group;
		this.m_org=StringIntern.get(organization);
		this.m_expression=StringIntern.get(expression);
		this.m_method=StringIntern.get(method);
		this.m_sql=StringIntern.get(sql);
		
		Grant g=Grant.getSystemAdmin();
		
		// m_org_list stays null when no organization is set.
		if (!Tool.isEmpty(getOrganization())) // Search for organization children
			m_org_list=g.getOrganization(getOrganization());

		// m_group_list is built only when the group flag is set; otherwise it stays null.
		if (m_group) { // Search for groups children
			List<String[]> grp=g.query(null,"select g.grp_name from m_group g, m_grant d, m_function_vis v where v.row_id='"+getId()+"' and v.fcv_function_id=d.grt_function_id and d.grt_group_id=g.row_id and d.grt_activ='1'");
			m_group_list=new ArrayList<>();
			for (int i=0;i<grp.size();i++){
				String name=StringIntern.getValue(grp.get(i)[0]);
				// A group already listed is not expanded again. Its children are appended without
				// that check.
				if(!m_group_list.contains(name)){
					m_group_list.add(name);
					List<String> list=g.getGroupChildren(name);
					if (list!=null)
						m_group_list.addAll(list);
				}
			}
		}
	}
	
	// Escapes single quotes for use inside an SQL string literal
	private static String quote(String s) {
		// "O'Brien" becomes "O''Brien"; null is passed through.
		return s==null ? null : s.replace("'", "''");
	}
	
	/**
	 * Get organisation visibility
	 * @param org Organization list
	 * @param login User login
	 * @return SQL
	 */
	public String getOrganizationVisibility(List<String> org, String login) {
		// For ["A", "O'B"] the list is 'A','O''B'.
		String grpList="";
		for (int i=0; i<org.size(); i++) {
			if (i>0) grpList+=",";
			grpList+="'"+quote(org.get(i))+"'";
		}
		if (grpList.isEmpty()) grpList="null"; // An empty list matches no group
		
		// The database's own now expression is used, so responsibility dates are compared against
		// the database clock.
		String now = Grant.getSystemAdmin().getDBNow();
		
		return "select u.usr_login from m_user u, m_resp r, m_group g"
		+" where u.row_id=r.rsp_login_id"
		+" and r.rsp_group_id=g.row_id"
		+" and g.grp_name in ("+grpList+")"
		+" and r.rsp_start_dt<="+now
		+" and (r.rsp_end_dt is null or r.rsp_end_dt>="+now+")"
		+(login==null?"":" and u.usr_login='"+quote(login)+"'");
	}
	
	/**
	 * Get group visibility
	 * @param g Grant
	 * @param login User login
	 * @return SQL
	 */
	public String getGroupVisibility(Grant g, String login) {
		// Requires the group flag at construction, since m_group_list is null otherwise. Keeps the
		// user's groups covered by this visibility, plus their children, then reuses the
		// organization query.
		List<String> grpUser=new ArrayList<>();
		for(Map.Entry<String, GroupDB> entry : g.getResp().entrySet()) {
			String group = entry.getKey();
		    if(m_group_list.contains(group))
		    	if(!grpUser.contains(group)){
		    		grpUser.add(group);
		    		List<String> list=g.getGroupChildren(group);
					if (list!=null)
						grpUser.addAll(list);
		    	}		    
		}
		return getOrganizationVisibility(grpUser, login);
	}
	
	@Override
	public String toString() {
	    StringBuilder str=new StringBuilder();
	    
	    str.append(m_type+" "+m_owner+" Groups=");
	    for (int i=0;m_group_list!=null && i<m_group_list.size(); i++) {
	    	str.append(((i==0?"":",")+m_group_list.get(i)));
	    }
	    str.append(" Orgs=");
	    for (int i=0;m_org_list!=null && i<m_org_list.size(); i++) {
	    	str.append(((i==0?"":",")+m_org_list.get(i)));
	    }
	    str.append("\n");
	    return str.toString();
	}
}
