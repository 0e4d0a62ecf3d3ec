package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LDAP utility
 */
public class LDAPTool {

	/**
	 * Constructor with LDAP server URL
	 * @param url LDAP server URL
	 */
	public LDAPTool(String url) {
		this(url, null, null);
	}
	
	/**
	 * Constructor with LDAP server URL and user DN/password for further authentications
	 * @param url LDAP server URL
	 * @param userdn User DN
	 * @param password User password
	 */
	public LDAPTool(String url, String userdn, String password) {
		this.url = url;
		this.userdn = userdn;
		defaultEnv = getEnv(userdn, password);
	}
	
	private String url = null;
	
	/**
	 * Get the LDAP URI
	 * @return LDAP URI as given on constructor
	 */
	public String getURI() {
		return url;
	}
	
	private String userdn = null;

	/**
	 * Get the user DN
	 * @return Username as given on constructor
	 */
	public String getUsername() {
		return userdn;
	}
	
	private Hashtable<String, String> getEnv(String userdn, String password) {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		if(userdn != null)
			env.put(Context.SECURITY_PRINCIPAL, userdn);
		if(password != null)
			env.put(Context.SECURITY_CREDENTIALS, password);
		return env;
	}
	
	private Hashtable<String, String> defaultEnv = null;
	
	/**
	 * Try to bind with the default constructor configuration
	 * @param silent Don't log errors
	 * @return true if success, false if not
	 */
	public boolean bind(boolean silent) {
		return bind(defaultEnv, silent);
	}
	
	/**
	 * Try to bind with a given user DN/password
	 * @param userdn User DN
	 * @param password User password
	 * @param silent Don't log errors
	 * @return true if success, false if not
	 */
	public boolean bind(String userdn, String password, boolean silent) {
		if(Tool.isEmpty(password))
			return false;
		return bind(getEnv(userdn, password), silent);
	}
	
	private boolean bind(Hashtable<String, String> env, boolean silent) {
		Context ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			return true;
		} catch(NamingException e) {
			if(!silent)
				AppLog.error(getClass(), "bind", "Unable to bind to LDAP " + url + " with user " + env.get(Context.SECURITY_PRINCIPAL), e, null);
			return false;
		} finally {
			try {
				if(ctx != null)
					ctx.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Search objects in directory
	 * @param searchBase Search base DN
	 * @param searchFilter Null (or empty) for all
	 * @param subtree True for subtree or false for top level only
	 * @param returnAttrs Returned attributes, null for all
	 * @param sortAttrs Sorted attributes, null for none
	 * @param limit Max records, 0 for all
	 * @param silent Don't log errors
	 * @return JSONArray of matching objects (empty if none, null if error)
	 */
	public JSONArray search(String searchBase, String searchFilter, boolean subtree, String[] returnAttrs, String[] sortAttrs, long limit, boolean silent) {
		return search(defaultEnv, searchBase, searchFilter, subtree, returnAttrs, sortAttrs, limit, silent);
	}
	
	/**
	 * Search objects with a given user DN/password
	 * @param userdn User DN
	 * @param password User password
	 * @param searchBase Search base DN
	 * @param searchFilter Null (or empty) for all
	 * @param subtree True for subtree or false for top level only
	 * @param returnAttrs Returned attributes, null for all
	 * @param sortAttrs Sorted attributes, null for none
	 * @param limit Max records, 0 for all
	 * @param silent Don't log errors
	 * @return JSONArray of matching objects (empty if none, null if error)
	 */
	public JSONArray search(String userdn, String password, String searchBase, String searchFilter, boolean subtree, String[] returnAttrs, String[] sortAttrs, long limit, boolean silent) {
		return search(getEnv(userdn, password), searchBase, searchFilter, subtree, returnAttrs, sortAttrs, limit, silent);
	}
	
	private JSONObject getAttributes(Attributes as) throws NamingException {
		JSONObject o = new JSONObject();
		NamingEnumeration<? extends Attribute> ae = as.getAll();
		while(ae.hasMore()) {
			Attribute a = ae.next();
			if(a.size() > 1) {
				JSONArray v = new JSONArray();
				NamingEnumeration<?> e = a.getAll();
				while(e.hasMore())
					v.put(e.next());
				o.put(a.getID(), v);
			} else {
				o.put(a.getID(), a.get(0));
			}
		}
		return o;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray search(Hashtable<String, String> env, String searchBase, String searchFilter, boolean subtree, String[] returnAttrs, String[] sortAttrs, long limit, boolean silent) {
		LdapContext ctx = null;
		String sf = Tool.isEmpty(searchFilter) ? "objectClass=*" : searchFilter;
		try {
			ctx = new InitialLdapContext(env, null);
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
			if(!Tool.isEmpty(returnAttrs)) searchControls.setReturningAttributes(returnAttrs);
			if(!Tool.isEmpty(sortAttrs)) {
				try {
					Control ctrl = new SortControl(sortAttrs, false);
					ctx.setRequestControls(new Control[]{ctrl});
				} catch(IOException e) {}
			}
			if(limit > 0L)
				searchControls.setCountLimit(limit);
			NamingEnumeration<javax.naming.directory.SearchResult> n = ctx.search(searchBase, sf, searchControls);
			JSONArray r = new JSONArray();
			while(n.hasMoreElements()) {
				javax.naming.directory.SearchResult sr = n.next();
				JSONObject attrs = getAttributes(sr.getAttributes());
				attrs.put(attrs.has("dn") ? "_dn_" : "dn", sr.getNameInNamespace());
				r.put(attrs); 
			}
			return r;
		} catch(NamingException e) {
			if(!silent)
				AppLog.error(getClass(), "search", "Unable to search " + sf + " in " + searchBase + " in LDAP " + url + " with user " + env.get(Context.SECURITY_PRINCIPAL), e, null);
			return null;
		} finally {
			try {
				if(ctx != null)
					ctx.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Get a given DN with default configuration
	 * @param dn DN
	 * @param silent Don't log errors
	 * @return JSONObject of object with its attributes (null if error)
	 */
	public JSONObject get(String dn, boolean silent) {
		return get(defaultEnv, dn, silent);
	}
	
	/**
	 * Get a given DN with a given user DN/password
	 * @param userdn User DN
	 * @param password User password
	 * @param dn DN
	 * @param silent Don't log errors
	 * @return JSONObject of object with its attributes (null if error)
	 */
	public JSONObject get(String userdn, String password, String dn, boolean silent) {
		return get(getEnv(userdn, password), dn, silent);
	}
	
	private JSONObject get(Hashtable<String, String> env, String dn, boolean silent) {
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			return getAttributes(ctx.getAttributes(dn));
		} catch(NamingException e) {
			if(!silent)
				AppLog.error(getClass(), "get", "Unable to get " + dn + " in LDAP " + url + " with user " + env.get(Context.SECURITY_PRINCIPAL), e, null);
			return null;
		} finally {
			try {
				if(ctx != null)
					ctx.close();
			} catch(Exception e) {}
		}
	}
}
