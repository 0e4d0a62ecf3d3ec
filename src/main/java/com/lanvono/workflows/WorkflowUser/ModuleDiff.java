package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.GitTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.webapp.ObjectContextWeb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Workflow Module diff<br/>
 * Workflow Module diff processus class
 */
public class ModuleDiff extends Processus {
	private static final long serialVersionUID = 1L;

	private static final String mdl_file1 = "AREA:1";
	private static final String mdl_file2 = "AREA:2";
	private static final String mdl_url1 = "AREA:3";
	private static final String mdl_url2 = "AREA:4";
	private static final String mdl_login1 = "AREA:5";
	private static final String mdl_login2 = "AREA:6";
	private static final String mdl_pwd1 = "AREA:7";
	private static final String mdl_pwd2 = "AREA:8";
	private static final String mdl_name = "AREA:9";

	private FlowXML patch = null;
	private String originURL = null;
	private String originLogin = null;
	private String originPwd = null;
	private String targetURL = null;
	
	@Override
	public Message preLock(ActivityFile af) {
		Activity activity = af.getActivity();
		String step = activity.getStep();

		// Input file and select module (mdl_name)
		if("MDIFF-FILES".equals(step)) {

			// Update some fields display info
			ObjectField field = activity.getData("Data", mdl_name).getField();
			field.setRequired(false);
			field.setFunctId(false);
			field.setDisplay("Module");

			// Specific mode when launching from module context
			String object = (String)getProcessParameter("LauncherName");
			String rowId = (String)getProcessParameter("LauncherId");
			boolean fromModule = "Module".equals(object) && !Tool.isEmpty(rowId);

			if(fromModule) {
				ObjectDB module = getGrant().getTmpObject("Module");
				synchronized(module) {
					module.resetFilters();
					if(module.select(rowId)) {
						String url = module.getFieldValue("mdl_url");
						af.setDataFile("Data", mdl_name, module.getFieldValue("mdl_name"));
						af.setDataFile("Data", mdl_url2, url!=null && url.startsWith("http") ? url : "");

						// Forward to the module form at the end step
						ActivityFile end = getContext(getActivity("MDIFF-END"));
						end.addDataFile("Forward", "Page", HTMLTool.getFormURL(module, "nav=add"));
					}
				}
			}

			// If we come from a module, disable some fields
			activity.getData("Data", mdl_name).getField().setUpdatable(!fromModule);
			activity.getData("Data", mdl_file1).getField().setUpdatable(!fromModule);
			activity.getData("Data", mdl_url1).getField().setUpdatable(!fromModule);
			activity.getData("Data", mdl_login1).getField().setUpdatable(!fromModule);
			activity.getData("Data", mdl_pwd1).getField().setUpdatable(!fromModule);

			// Load saved module and parameters
			if(!fromModule) {
				// 1. Origin parameters
				String[] value = getGrant().getParameter("MODULE_DIFF1", "").split("[\\n]", -1);
				if(value!=null && value.length>3) {
					af.setDataFile("Data", mdl_name, value[0]);
					af.setDataFile("Data", mdl_url1, value[1]);
					af.setDataFile("Data", mdl_login1, value[2]);
					af.setDataFile("Data", mdl_pwd1, value[3]);
				}
					// 2. Target parameters
					value = getGrant().getParameter("MODULE_DIFF2", "").split("[\\n]", -1);
					if(value!=null && value.length>3) {
						af.setDataFile("Data", mdl_url2, value[1]);
						af.setDataFile("Data", mdl_login2, value[2]);
						af.setDataFile("Data", mdl_pwd2, value[3]);
					}
			}
		}

		return null;
	}
	
	@Override
	public Message preValidate(ActivityFile af) {
		Message message = new Message();
		Activity activity = af.getActivity();
		String step = activity.getStep();

		if("MDIFF-FILES".equals(step)) {
			// Input file and select module (mdl_name)
			boolean file2 = !Tool.isEmpty(af.getDataValueName("Data", mdl_file2));
			boolean url2 = !Tool.isEmpty(af.getDataValue("Data", mdl_url2));
			boolean mdl = !Tool.isEmpty(af.getDataValue("Data", mdl_name));
			boolean source2 = file2 || (mdl && url2);
			if (!source2)
				message.raiseError("ERR_REQUIRED:Data source target (file or module+url)");
		}

		return message;
	}

	/**
	 * Display process result (diff HTML)
	 * @param p Current processus
	 * @param af Current processus activity file
	 * @param ctx Current web context
	 * @param g Grant
	 * @return HTML result
	 */
	public String displayResult(Processus p, ActivityFile af, ObjectContextWeb ctx, Grant g) {
		FlowXML origin = null, target = null;
		String html = "";
		String  file1 = null, file2 = null;
		boolean zip1 = false, zip2 = false;
		InputStream data1 = null, data2 = null;
		try {
			patch = new FlowXML(false);
			originURL = null; originLogin = null; originPwd = null; targetURL = null;
			Transition tranApplyXML = getTransition("Apply");
			tranApplyXML.getAction().disable();
			ActivityFile daf = p.getContext(p.getActivity("MDIFF-FILES"));
			// Get input sources: File/URL/Module
			String mdl = daf.getDataValue("Data", mdl_name);
			// get file 1
			file1 = daf.getDataValueName("Data", mdl_file1);
			if(Tool.isEmpty(file1)) {
				String url1 = daf.getDataValue("Data", mdl_url1);
				String login1 = daf.getDataValue("Data", mdl_login1);
				String pwd1 = daf.getDataValue("Data", mdl_pwd1);
				if(!Tool.isEmpty(url1)) {
					// git URL when git interface is enabled, if not: std system integration interface
					if(url1.startsWith("git") && g.isGITInterfaceEnable()) {
						// git ZIP repository
						file1 = mdl+"-HEAD-target.zip";
						data1 = GitTool.getModuleZIP(mdl);
						zip1 = true;
					} else {
						file1 = mdl+"-origin.xml";
						data1 = new ByteArrayInputStream(SystemTool.getModuleFromURL(url1, login1, pwd1, mdl));
						// save URLs to user system-param
						String value = mdl+"\n"+url1+"\n"+login1+"\n";
						g.setUserSystemParam(g.getLogin(), "MODULE_DIFF1", value, false);
						originURL = url1; originLogin = login1; originPwd = pwd1;
					}
				} else {
					// No URL: use local exportModule()
					Message msg = new Integration().exportModule(getGrant(), mdl, false, false, true, false);
					origin = msg.getResultXML();
				}
			} else {
				// use from file input
				zip1 = file1.endsWith(".zip");
				data1 = daf.getDataValueContent("Data", mdl_file1, true);
			}
			// get file 2
			file2 = daf.getDataValueName("Data", mdl_file2);
			if(Tool.isEmpty(file2)) {
				// no file: URL or fallback to default exportModule()
				String url2 = daf.getDataValue("Data", mdl_url2);
				String login2 = daf.getDataValue("Data", mdl_login2);
				String pwd2 = daf.getDataValue("Data", mdl_pwd2);
				if(!Tool.isEmpty(url2)) {
					// git URL when git interface is enabled, if not: std system integration interface
					if(url2.startsWith("git") && g.isGITInterfaceEnable()) {
						// git ZIP repository
						file2 = mdl+"-HEAD-target.zip";
						data2 = GitTool.getModuleZIP(mdl);
						zip2 = true;
					} else {
						file2 = mdl+"-target.xml";
						data2 = new ByteArrayInputStream(SystemTool.getModuleFromURL(url2, login2, pwd2, mdl));
						// save URLs to user system-param
						String value = mdl+"\n"+url2+"\n"+login2+"\n";
						g.setUserSystemParam(g.getLogin(), "MODULE_DIFF2", value, false);
						targetURL = url2; // don't keep other coordinates (login/pwd)
					}
				} else {
					// No URL: use local exportModule()
					Message msg = new Integration().exportModule(getGrant(), mdl, false, false, true, false);
					target = msg.getResultXML();
				}
			} else {
				// use from file input
				zip2 = file2.endsWith(".zip");
				data2 = daf.getDataValueContent("Data", mdl_file2, true);
			}
			// Create flow
			if(origin==null && !Tool.isEmpty(data1)) {
				origin = zip1 ? new FlowXML(data1) : new FlowXML(data1, "Origin");
			} 
			if(target==null && !Tool.isEmpty(data2)) {
				target = zip2 ? new FlowXML(data2) : new FlowXML(data2, "Target");
			}
			// Check inputs
			if(origin==null || target==null) {
				if(origin==null) throw new Exception("Empty origin");
				else throw new Exception("Empty target");
			}
			// Do diff ...
			String title1 = mdl+(originURL!=null ? "<br/>("+Tool.toHTML(originURL)+")" : "");
			String title2 = mdl+(targetURL!=null ? "<br/>("+Tool.toHTML(targetURL)+")" : "");
			html = target.compare(getGrant(), origin, patch, title1, title2);
			// Cleanup after diff if local directories used
			if(zip1) FileTool.deleteFileOrDir(origin.getTempDir());
			if(zip2) FileTool.deleteFileOrDir(target.getTempDir());

			// if all is ok, unlock apply2origin transition
			if(originURL!=null && patch.getSize()>0) {
				tranApplyXML.getAction().enable();
			}
		} catch(Exception e) {
			String err = "Error processing diff";
			AppLog.error(getClass(), "displayResult", err, e, null);
			html = "<div class=\"workerror\">"+err+": "+Tool.toHTML(e.getMessage())+"</div>";
		}
		return html;
	}

	/**
	 * Display patch XML (origin to target)
	 * @param p Current processus
	 * @param af Current processus activity file
	 * @param ctx Current web context
	 * @param g Grant
	 * @return HTML result
	 */
	public String displayPatch(Processus p, ActivityFile af, ObjectContextWeb ctx, Grant g) {
		String html = "";
		if(patch!=null) {
			html += "<h2>Patch XML: origin to target</h2>";
			html += "<textarea class=\"mono\" style=\"width: 100%\" rows=\"25\">"+patch.toXML()+"</textarea>";
		}
		return html;
	}

	/**
	 * Apply patch to origin and display result
	 * @param p Current processus
	 * @param af Current processus activity file
	 * @param ctx Current web context
	 * @param g Grant
	 * @return HTML result
	 */
	public String displayApply(Processus p, ActivityFile af, ObjectContextWeb ctx, Grant g) {
		String html = "";
		if(patch!=null && originURL!=null) {
			try {
					// (try) patching origin
					String log = "";
					if(!Tool.isEmpty(originURL) && !Tool.isEmpty(originLogin) && !Tool.isEmpty(originPwd)) {
						log = SystemTool.applyPatch(originURL, originLogin, originPwd, patch.toXML("").toString(), true);
					}
					// display apply log
					html += "<h2>Apply to origin result:</h2>";
					html += "<textarea class=\"mono readonly\" style=\"width: 100%\" rows=\"25\" readonly=\"readonly\">"+log+"</textarea>";
			} catch(Exception e) {
				html = "<div class=\"workerror\">Apply error: "+Tool.toHTML(e.getMessage())+"</div>";
			}
		}
		return html;
	}
}
