/*
 * Renders the web page for one step of a business process, after applying the action the user
 * posted for that step. display looks up the process and the activity context through the grant of
 * the page given to init, and runs the requested action: lock, unlock, validate, cancel activity,
 * cancel process or go back. It then redirects, returns a script block, shows an end dialog, or
 * builds the step form. The form's body is picked by the activity's type letter from the private
 * builders further down, and generateActionBar adds the buttons. Each button writes the hidden
 * action field that the next request reads back. init must be called before any other method,
 * because every method reads the grant through m_html, and display locks the grant and then the
 * process while it works.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.ProcessRoad;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ProcessForm utility class
 *
 * For internal use only. Documented as javadoc for informational purposes.
 */
public class ProcessForm implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Page set by init; it supplies the grant, the session, translated labels (T) and links. It
	 * stays null until init is called, and every method dereferences it.
	 */
	protected HTMLPage m_html = null;

	public void init(HTMLPage p)
	{
		m_html = p;
	}

	private String getURL(String url)
	{
		try
		{
			// Evaluates a forward expression through the grant. On ScriptException the error is
			// logged and null is returned, and callers pass that result straight to
			// HTMLTool.getAbsoluteURL.
			return m_html.m_grant.evalURLExpression(url);
		}
		catch (ScriptException e)
		{
			AppLog.error(getClass(), "getURL", "URL expression evaluation error", e, m_html.m_grant);
			return null;
		}
	}

	/**
	* Display a process
	* @param name Process name (can be null)
	* @param action Display action
	* @param step Current step
	* @param pid Process File PID (can be null)
	* @param aid Activity File ID (can be null)
	* @param params Servlet parameters
	*/
	@SuppressWarnings("rawtypes")
	public String display(String name, String action, String step, String pid, String aid, ServletParameters params) throws Exception
	{
		// Nothing is appended without a grant or a process, so in those cases the result is an
		// empty string.
		StringBuilder html = new StringBuilder();

		Grant g = m_html.getGrant();
		if (g == null)
			return html.toString();

		// Requests that share this grant object run through the rest of the method one at a time.
		synchronized(g)
		{
			ObjectContextWeb ctx = new ObjectContextWeb(m_html.getSession());
			ctx.process = true;
			ctx.params = params;
			StringBuilder t = new StringBuilder();
			Message m = null;
			boolean endMessage = false;
			// Each flag matches one fixed action name. Any other value leaves them all false,
			// unless it matches a transition below.
			boolean valid = "valid".equals(action);
			boolean start = "start".equals(action);
			boolean lock = "lock".equals(action);
			boolean unlock = "unlock".equals(action);
			boolean back = "back".equals(action);
			boolean cancelProcess = "cancelpcs".equals(action);
			boolean cancelActivity = "cancelacy".equals(action);
			String forward, url;
			List<String> v;
			// When no process is found the whole block is skipped and the empty page is returned.
			Processus p = g.getProcessus(name, pid);
			if (p != null) synchronized(p)
			{
				Activity a = p.getActivity(step);
				// A null context ends the request with a redirect home before any action runs.
				ActivityFile context = p.getContext(a, aid);
				if (context == null) // No context => error => redirect home
					return "REDIRECT:" + HTMLTool.getHomeURL();
				String js = "";
				/*** Action ***/
				String button = null;
				// An action that equals the name of one of this step's outgoing transitions is
				// treated as a validation. For example, action "approve" matching a transition
				// sets valid=true and button="approve", and that choice is stored as the
				// Next/Button data file before validation.
				List<Transition> na = p.getNextActions(step,true);
				for (int i=0; na!=null && i<na.size(); i++)
				{
					if (action.equals(na.get(i).getAction().getName()))
					{
						valid = true;
						button = action;
					}
				}
				// Read-only is decided in order: "read" sets it and every other action clears it,
				// "open" clears it explicitly, and then missing write permission or a planned
				// status forces it back on, whatever the action was.
				context.setReadOnly("read".equals(action));
				if("open".equals(action))
					context.setReadOnly(false);
				if (!a.isWriteGranted(g) || context.getStatus()==ActivityFile.STATE_PLANNED)
					context.setReadOnly(true);
				if (start || lock) // Lock
				{
					// start and lock share this path. On success the context is replaced by the
					// locked copy carried in the message under "Activity".
					m = p.lock(a, aid);
					if (m.isOk())
						context = (ActivityFile)m.get("Activity");
				}
				else if (unlock) // Unlock and ask to reload the list form
				{
					// A successful unlock leaves the step for the process list. A failed one falls
					// through to the error display and the form is rendered again.
					m = p.unlock(a, aid);
					if (m.isOk())
						return "REDIRECT:"+HTMLTool.getProcessURL("list",name,null);
				}
				else if (valid)
				{
					// Reads the posted form into the context and returns the edited object, which
					// may be null; the updateModelers call below handles that case.
					ObjectDB obj = ctx.readActivityContext(context, false);
					// The chosen transition is recorded, or removed so that a choice from an
					// earlier post does not carry into this validation.
					if(button!=null)
						context.addDataFile("Next", "Button", button);
					else
						context.removeDataFile("Next", "Button");
					// Errors collected by the context while reading the form are reported before
					// the process is validated, so it does not move on with the invalid data.
					List<ObjectContext.FormMessage> err = ctx.getErrors();
					// The check is for null, not for emptiness, so any non-null error list skips
					// validate and the errors go into a fresh Message.
					m = err==null ? p.validate(context, obj) : new Message();
					for (int i=0; err!=null && i<err.size(); i++)
						m.raiseError(err.get(i).message);
					if (m.isOk()) // Apply action and if everything is ok, update modelers
					{
						// The script that refreshes modelers for the edited object is collected in
						// js and emitted with whatever page is produced.
						js += Application.updateModelers(p.getGrant(), obj!=null ? obj.getName() : null, obj!=null ? obj.getRowId() : null, ctx);

						// In Multi-users, get next context id and aid after validation.
						context = (ActivityFile)m.get("Activity");
						// After validation the returned activity becomes the current one. step,
						// pid, name and aid are reassigned so that the hidden inputs and the
						// navbar target it.
						if(context!=null)
						{
							a = context.getActivity();
							p = a.getProcessus();
							step = a.getStep();
							pid = a.getProcessus().getPID();
							name = p.getName();

							// Type 'E' marks the end, which shows the end message. Any other next
							// activity is locked right away for this user.
							if(a.getType()!='E')
							{
								aid = context.getAID();
								m = p.lock(a, aid);
								if (m.isOk())
									context = (ActivityFile)m.get("Activity");
							}
							else
							{
								endMessage = true;
							}
						}
					}
				}
				else if (cancelProcess) // Cancel the current process and redirect
				{
					// On success the redirect target is, in order, the evaluated Forward URL, the
					// process list for multi-user processes, or home. On failure control falls
					// through to the error display.
					m = p.abandon();
					if (m.isOk())
					{
						forward = (String)m.get("Forward");
						if (forward!=null)
						{
							url = HTMLTool.getAbsoluteURL(getURL(forward));
							js += "document.location.replace('" + Tool.toJS(url) + "');";
						}
						else if(p.isMultiUsers())
						{
							js += "document.location.replace('" + Tool.toJS(HTMLTool.getProcessURL("list",name,null)) + "');";
						}
						else
						{
							js += "document.location.replace('" + Tool.toJS(HTMLTool.getHomeURL()) + "');";
						}
						return HTMLTool.jsBlock(js);
					}
				}
				else if (cancelActivity)
				{
					// A successful cancel moves to the next activity exactly as validation does
					// above.
					m = p.cancel(a, aid);
					if (m.isOk())
					{
						// In Multi-users, get next context id and aid after cancellation.
						context = (ActivityFile)m.get("Activity");
						if(context!=null)
						{
							a = context.getActivity();
							p = a.getProcessus();
							step = a.getStep();
							pid = a.getProcessus().getPID();
							name = p.getName();

							if(a.getType()!='E')
							{
								aid = context.getAID();
								m = p.lock(a, aid);
								if (m.isOk())
									context = (ActivityFile)m.get("Activity");
							}
							else
							{
								endMessage = true;
							}
						}
					}
				} 
				else if (back)
				{
					// Going back needs a reversible activity and an existing previous context.
					// Otherwise nothing happens and the same form is shown again.
					if(context.getActivity().isReversible())
					{
						ActivityFile previous = p.getPreviousContext(context);
						if(previous!=null)
						{
							// The current activity is unlocked before moving backward. The road
							// entry is popped, and the redirect asks for action=lock so that the
							// previous activity is locked again when it opens.
							m = p.unlock(a, aid);
							p.backward(context, previous);
							if(p.getProcessRoad()!=null)
								p.getProcessRoad().pop();
							return "REDIRECT:" + HTMLTool.getProcessURL("form", name, "step=" + previous.getActivity().getStep() + "&pid=" + pid + "&aid=" + previous.getAID() + "&action=lock");
						}
					}
				}
				// Errors from whichever action ran become context messages. Rendering then
				// continues, and they are shown at the head of the form.
				if (m!=null && !m.isOk())
				{
					v = m.getErrors();
					for (int j=0; j<v.size(); j++)
						ctx.addMessage(null,v.get(j),g);
				}
				else if(endMessage) // Display a message to the user and provide a way back (button)
				{
					// Processus Undo
					UndoRedo ur = (UndoRedo) p.getGrant().getObjectParameter("_UNDO_REDO_");
					if(ur != null && p.isUndoable())
					{
						UndoRedoPool urp = UndoRedoPool.getPool(g, true);
						urp.push(ur);
						js += Application.refreshUndoRedo(p.getGrant());
					}
					p.getGrant().removeParameter("_UNDO_REDO_");

					// m here is still the validation or cancel result, because no lock runs for an
					// end activity, so Forward comes from that result.
					forward = (String)m.get("Forward");

					// A user dialog stays on screen with the activity text. Multi-user processes
					// get a Close form posting to the list, single-user ones get a Close button
					// only when a Forward URL exists, and otherwise there is no button at all.
					if(a.isUserDialog())
					{
						// Display a message that is a user dialog
						String title = p.getDisplay();
						t.append("<table><tr><td><p><br/>");
						t.append(Tool.toHTML(a.getDisplay()));
						t.append("<br/><br/></p></td></tr>");
						if(p.isMultiUsers())
						{
							t.append("<tr><td class=\"worksubmit\"><p class=\"worksubmit\">");
							t.append(HTMLTool.openSimpleForm(ctx.formName, HTMLTool.getProcessURL("list", name, null), "POST"));
							t.append(HTMLTool.hiddenInput(ctx.formName, "action", "list"));
							t.append("<input type=\"submit\" class=\"button\" value=\"" + m_html.T("CLOSE") + "\">");
							t.append(HTMLTool.closeForm(ctx.formName));
							t.append("</p></td></tr>");
						}
						else
						{
							if(forward!=null)
							{
								url = HTMLTool.getAbsoluteURL(getURL(forward));
								t.append("<tr><td class=\"worksubmit\"><p class=\"worksubmit\">");
								t.append("<input type=\"button\" class=\"button\" value=\"" + m_html.T("CLOSE") + "\" onclick=\"document.location.replace('" + Tool.toJS(url) + "');\">");
								t.append("</p></td></tr>");
							}
						}
						t.append("</table>");
						t.append(HTMLTool.jsBlock(js));
						return HTMLTool.title(g, Tool.toHTML(title), "process", null, getNavbar(p), a.getMiniHelp()) + 
							HTMLTool.border(t.toString(), HTMLTool.getIconURL(g,"process"), title, null);
					}
					else
					{
						// A non-dialog end redirects at once, using the same target order as
						// cancelling the process.
						if(forward!=null)
						{
							url = HTMLTool.getAbsoluteURL(getURL(forward));
							js += "document.location.replace('" + Tool.toJS(url) + "');";
						}
						else if(p.isMultiUsers())
						{
							js += "document.location.replace('" + Tool.toJS(HTMLTool.getProcessURL("list",name,null)) + "');";
						}
						else
						{
							js += "document.location.replace('" + Tool.toJS(HTMLTool.getHomeURL()) + "')";
						}
						return HTMLTool.jsBlock(js);
					}

				}
				/*** Forms content ***/
				String content = null;
				// The activity type letter selects the form body builder. A letter not listed here
				// leaves content null.
				switch (a.getType())
				{
					case 'C':
					content = getSelectList(p,context,ctx,false);
					break;
					case 'D':
					case 'N':
					case 'U':
					content = getNewUpdDelForm(p,context,ctx);
					break;
					case 'G':
					content = getMessageForm(p,context,null);
					break;
					case 'I':
					content = getConditionForm(p,context,ctx,null);
					break;
					case 'M':
					content = getSelectList(p,context,ctx,true);
					break;
					case 'R':
					content = getSearchForm(p,context,ctx);
					break;
					case 'X':
					content = getExternalForm(p,context,ctx);
					break;
				}
				/*** Display forms ***/
				if(context.isReadOnly())
					t.append(HTMLTool.openSimpleForm(ctx.formName, null, null));
				else
					t.append(HTMLTool.openForm(ctx.formName, HTMLTool.getProcessURL("form", name, null), "POST", true, "onsubmit=\"Lanvono.UI.showLoading();\""));
				// The default action "valid" is sent when the form is submitted without a button
				// having changed it. step, pid and aid carry the values that may have been updated
				// above, so the next request finds the same context.
				t.append(HTMLTool.hiddenInput(ctx.formName, "action", "valid"));
				t.append(HTMLTool.hiddenInput(ctx.formName, "step", step));
				t.append(HTMLTool.hiddenInput(ctx.formName, "pid", pid));
				t.append(HTMLTool.hiddenInput(ctx.formName, "aid", aid));
				// modeldiv and modelreload are passed through to the next post only when this
				// request carried them.
				String modeldiv = ctx.params.getParameter("modeldiv");
				if(modeldiv!=null)
					t.append(HTMLTool.hiddenInput(ctx.formName, "modeldiv", modeldiv));
				String modelreload = ctx.params.getParameter("modelreload");
				if(modelreload!=null)
					t.append(HTMLTool.hiddenInput(ctx.formName, "modelreload", modelreload));

				// The FORM_INLINED_MESSAGE grant parameter decides how the collected messages are
				// rendered in the HEAD position.
				boolean inlinedMsg = Tool.isTrue(g.getParameter("FORM_INLINED_MESSAGE"));
				t.append(ObjectFormTemplate.displayMessages(null, ctx, inlinedMsg, "HEAD"));
				t.append(content);
				t.append(generateActionBar(p,context,ctx));
				t.append(HTMLTool.closeForm(ctx.formName, ctx.focusField, "valid"));

				t.append(HTMLTool.jsBlock(js));

				// The calendar and link popups are placed inside the same bordered block as the
				// form.
				String calpopup = HTMLTool.urlPopup(g, ctx.formName, "cal", HTMLTool.getIconURL(g,"cal"), "&nbsp;", true, null)+
				HTMLTool.urlPopup(g, ctx.formName, "link", HTMLTool.getIconURL(g,"link"), "&nbsp;", true, null);
				String activity = HTMLTool.border(t.toString() + calpopup, HTMLTool.getIconURL(g,"process"), null, null);
				String helpButton = "";
				String help = a.getHelp();
				// Without PROCESS_INLINED_HELP, help is a title icon that opens a popup. Its
				// margin comes from POPUP_DEFAULT_MARGIN, with 50 passed as the fallback.
				if (!Tool.isEmpty(help) && !p.getGrant().getFlagParameter("PROCESS_INLINED_HELP"))
				{
					url = HTMLTool.getProcessURL("help", p.getName(), "step=" + a.getStep() + "&popup=true");
					helpButton  = "&nbsp;" + HTMLTool.imageJS(
						null,
						"help",
						m_html.T("HELP"),
						HTMLTool.getIconURL(g, "help"),
						"Lanvono.UI.popup({ margin: " + m_html.getGrant().getIntParameter("POPUP_DEFAULT_MARGIN", 50) + ", url: '" + url + "' });",
						0
					);
				}
				html.append(HTMLTool.title(g, Tool.toHTML(p.getDisplay() + " - " + a.getDisplay()) + helpButton , "process", null, getNavbar(p), HTMLTool.prepareURLs(g, a.getMiniHelp())));

				// With PROCESS_INLINED_HELP set, the form and a help div sit side by side, and the
				// div is filled client-side from the help URL, which here has no popup flag.
				if (!Tool.isEmpty(help) && p.getGrant().getFlagParameter("PROCESS_INLINED_HELP"))
				{
					html.append("<table><tr>");
					html.append("<td>").append(activity).append("</td>");
					html.append("<td>");
					String divId = HTMLTool.getFormDivId(ctx.formName, "help");
					url = HTMLTool.getProcessURL("help", p.getName(), "step=" + a.getStep());
					html.append("<div id=\"" + divId + "\" class=\"workhelp_inlined\"></div>");
					html.append(HTMLTool.jsBlock("fillDivWithURL(\"" + divId + "\", \"" + url + "\", true);"));
					html.append("</td>");
					html.append("</tr></table>");
				}
				else
				{
					html.append(activity);
				}
			}
		}
		return html.toString();
	}

	private String generateActionBar(Processus p, ActivityFile af, ObjectContextWeb ctx)
	{
		// Tab indexes start at 5000; only the Define link below consumes one.
		ctx.tab=5000;
		StringBuilder t=new StringBuilder();
		t.append("<table>");
		t.append("<tr>");
		Activity a = af.getActivity();
		Grant g = m_html.getGrant();

		//Next Action
		List<Transition> na = p.getNextActions(a.getStep(),true);
		// One submit button per outgoing transition. Each writes the transition's action name into
		// the hidden action field, which display matches against the same transition list.
		if(!af.isReadOnly() && na!=null && !na.isEmpty())
		{
			for (int i=0; i<na.size(); i++)
			{
				Action act=na.get(i).getAction();
				t.append("<td class=\"worksubmit\">");
				String buttonId = HTMLTool.getFormButtonId(ctx.formName, "button");
				t.append("<input id=\"" + buttonId + "\" type=\"submit\" class=\"button\" onclick=\"getField('action').value='" + act.getName() + "'; return validForm('ERR_FORM_LOCK');\" value=\"" + act.getDisplay(g.getLang()) + "\">");
				t.append("</td>");
			}
		}
		//Validate
		if(!af.isReadOnly())
		{
			t.append("<td class=\"worksubmit\">");
			String validId = HTMLTool.getFormButtonId(ctx.formName, "valid");
			// The label is VALID when the process type is non-zero and NEXT otherwise.
			t.append("<input id=\"" + validId+ "\" type=\"submit\" class=\"buttonstate\" onclick=\"getField('action').value='valid'; return validForm('ERR_FORM_LOCK');\" value=\"" + m_html.T((p.getType()!=0)?"VALID":"NEXT") + "\">");
			t.append("</td>");
		}

		//Back
		if(!af.isReadOnly() && a.isReversible())
		{
			t.append("<td class=\"worksubmit\">");
			String backId = HTMLTool.getFormButtonId(ctx.formName, "back");
			t.append("<input id=\"" + backId + "\" type=\"submit\" class=\"button\" onclick=\"getField('action').value='back'; return validForm('ERR_FORM_LOCK');\" value=\"" + m_html.T("BACK") + "\">");
			t.append("</td>");
		}
		//CancelActivity
		if(!af.isReadOnly() && a.isCancelGranted(g) )
		{
			t.append("<td class=\"worksubmit\">");
			String cancelActId = HTMLTool.getFormButtonId(ctx.formName, "cancelacy");
			// The same cancelacy action is labelled as a cancel for multi-user processes and as a
			// skip for single-user ones.
			t.append("<input id=\"" + cancelActId + "\" type=\"submit\" class=\"button\" onclick=\"getField('action').value='cancelacy'; return validForm('ERR_FORM_LOCK');\" value=\"" + m_html.T((p.isMultiUsers())?"CANCEL_ACTIVITY":"SKIP_ACTIVITY") + "\">");
			t.append("</td>");
		}
		//CancelProcess
		if(!af.isReadOnly() && p.isCancelGranted(g))
		{
			t.append("<td class=\"worksubmit\">");
			String cancelPcsId = HTMLTool.getFormButtonId(ctx.formName, "cancelpcs");
			t.append("<input id=\"" + cancelPcsId + "\" type=\"submit\" class=\"button\" onclick=\"getField('action').value='cancelpcs'; return validForm('ERR_FORM_LOCK');\" value=\"" + m_html.T("CANCEL_PROCESSUS") + "\">");
			t.append("</td>");
		}
		//Unlock Activity
		if(!af.isReadOnly() && p.isMultiUsers())
		{
			t.append("<td class=\"worksubmit\">");
			String unlockId = HTMLTool.getFormButtonId(ctx.formName, "unlock");
			t.append("<input id=\"" + unlockId + "\" type=\"submit\" class=\"button\" onclick=\"getField('action').value='unlock'; return validForm('ERR_FORM_LOCK');\" value=\"" + m_html.T("UNLOCK_ACTIVITY") + "\">");
			t.append("</td>");
		}
		//Close
		if(p.isMultiUsers())
		{
			t.append("<td class=\"worksubmit\">");
			String closeId = HTMLTool.getFormButtonId(ctx.formName, "list");
			t.append("<input id=\"" + closeId + "\" type=\"button\" class=\"button\" onclick=\"if (validForm('ERR_FORM_LOCK')) document.location.replace('"+  Tool.toJS(HTMLTool.getProcessURL("list", p.getName(), null)) + "');\" value=\"" + m_html.T("CLOSE") + "\">");
			t.append("</td>");
		}

		//Define
		boolean isAdmin = g.hasResponsibility(Globals.getAdminGroup());
		// Only members of the admin group get a link to the activity's definition form.
		if(isAdmin)
		{
			t.append("<td class=\"worksubmit\">");
			t.append(m_html.link(ctx.formName, "design", "<img class=\"icon\" src=\""+HTMLTool.getIconURL(g, "define")+"\" title=\""+Tool.toHTML(m_html.T("DEFINE"))+"\">", "_work", HTMLTool.getFormURL("BPMActivity", null, a.getId(), "nav=add"), true, null, ctx.tab++));
			t.append("</td>");
		}

		t.append("</tr>");
		t.append("</table>");

		return t.toString();
	}

	/**
	* Display help
	*/
	public String displayHelp(String name, String step, boolean popup) throws Exception
	{
		// The help text goes through prepareURLs in both modes. The popup mode wraps it in a full
		// page whose Close button calls popupClose on the parent window, and the other mode
		// returns only the fragment.
		Grant g = m_html.getGrant();
		Processus p = g.getProcessus(name, null);
		Activity a = p.getActivity(step);
		String h = HTMLTool.prepareURLs(g, a.getHelp());
		if (popup)
		{
			StringBuilder help = new StringBuilder();

			help.append(m_html.open(m_html.T("HELP"), null, true, false, false, false, false, false, false, false, false, null, null, "work"));
			help.append(
				HTMLTool.title(
					g, 
					Tool.toHTML(m_html.T("HELP")), 
					"process", 
					"help", null, null
				)
			);
			help.append(
				HTMLTool.border(
					"<div class=\"ui_clean\">" + h + "</div>" +
					"<div>"  + HTMLTool.buttonJS(null, "close", m_html.T("CLOSE"), "window.parent.Lanvono.UI.popupClose();", "buttonaction", 0) + "</div>"
				)
			);
			help.append(m_html.close());

			return help.toString();
		}
		else
		{
			return h;
		}
	}

	private String getNavbar(Processus p)
	{
		// Returns an empty string when there is no process or no road; otherwise the road's
		// railway text, HTML-escaped inside a paragraph.
		if (p == null) return "";

		ProcessRoad pr = p.getProcessRoad();
		if (pr == null) return "";

		return "<p>" + Tool.toHTML(pr.getRailway()) + "</p>";
	}

	/*** Fixed information ***/

	/*
		@param templateTag JSP tag in the JSP template
	*/
	public static String getMessageForm(Processus p, ActivityFile context, String templateTag)
	{
		// display passes a null template tag here.
		return context.parseTemplate(templateTag);
	}

	/*** Editable ***/

	/*
		@param templateTag JSP tag in the JSP template
	*/
	private String getConditionForm(Processus p, ActivityFile context, ObjectContextWeb ctx, String templateTag)
	{
		// Placeholders have the form [AREAVAL:n] or [AREAVAL:n:value]. For example,
		// "[AREAVAL:2:yes]" gives index 2 and value "yes" and renders the field of data file
		// Data/"AREA:2", while "[AREAVAL:3]" gives an empty value.
		ctx.updateFormEnabled = true;
		String t = context.parseTemplate(templateTag);

		String key = "[AREAVAL:";
		int i = t.indexOf(key);
		int j = t.indexOf(']',i);
		// The loop stops when no further key is found or no ']' follows it.
		while (i >= 0 && j > i)
		{
			String content = "";
			String code = t.substring(i + key.length(), j);
			try
			{
				int k = code.indexOf(':');
				// A non-numeric index, or any other failure while building the input, replaces the
				// placeholder with an error div instead of stopping the page.
				int index = Integer.parseInt(k < 0 ? code : code.substring(0, k));
				String val = k < 0 ? "" : code.substring(k + 1);
				DataFile df = context.getDataFile("Data", "AREA:" + index, true);
				ObjectField f = df.getData().getField();
				content = buildInput(f, val, ctx, context.isReadOnly());
			}
			catch (Exception e)
			{
				content = "<div>Error parsing field " + code + "</div>";
			}

			t = t.substring(0, i) + content + t.substring(j + 1); // Replace code

			// The search resumes at offset j of the rewritten text, which is an offset taken
			// before the replacement.
			i = t.indexOf(key, j);
			j = t.indexOf(']', i);
		} 

		return t;
	}

	/**
	* Get the content page for external activity
	* @param p Processus
	* @param context Activity file
	* @param ctx Object context web
	* @return Content from the request URL or null in case of internal error
	*/
	public static String getExternalContent(Processus p, ActivityFile context, ObjectContextWeb ctx)
	{
		// The Page/Method data file names the page method invoked on the process. Without it the
		// result is null, which getExternalForm uses to fall back.
		DataFile df = context.getDataFile("Page", "Method", false);
		if(df != null)
		{
			String method = new String(df.getValue(0));

			try
			{
				// A context is created when the caller passes none, and in all cases it is flagged
				// as a process form with form updates enabled.
				if (ctx == null) ctx = new ObjectContextWeb();
				ctx.process = true;
				ctx.updateFormEnabled = true;
				return p.invokePageMethod(context, ctx, method);
			}
			catch (MethodException e)
			{
				// A MethodException comes back as page text naming the method and the expected
				// parameter list.
				return "Process getExternalForm error. Check method implementation: " + method + "(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) " + e.getMessage();
			}
		}
		return null;
	}

	//Page.Name
	private String getExternalForm(Processus p, ActivityFile context, ObjectContextWeb ctx)
	{
		// An external URL takes precedence and is included as a JSP. Otherwise the page method is
		// tried, and otherwise a fixed notice is shown.
		String url = context.getExternalURL();
		if(url!=null)
			return ServletTool.jspInclude(url);

		String content = getExternalContent(p, context, ctx);
		if(content!=null)
			return content;

		return "No Page.Name or Page.Method specified.";
	}

	//Build Input Simple
	private String buildInput(ObjectField f, String val, ObjectContextWeb ctx, boolean readonly)
	{
		Grant g = m_html.getGrant();
		// The field is rendered against the grant's temporary BPMActivityFile object, after
		// registering access to that object.
		g.addAccessObject("BPMActivityFile");
		ObjectDB obj = g.getTmpObject("BPMActivityFile");
		boolean isAdmin = g.hasResponsibility(Globals.getAdminGroup());
		String label = Tool.toHTML(f.getDisplay());
		if (isAdmin)
		{
			String url = HTMLTool.getFormURL ("Field", null, f.getId(), "nav=add");
			// For admins the label links to the field definition. The link id is the input name
			// with dots replaced, so "a.b" becomes "a__b_edit".
			label = HTMLTool.link(null, f.getInput().replaceAll("\\.", "__") + "_edit", label, "_work", url, null, null, "def", 0);
		}
		String cls = "workfieldname" + (f.isRequired() ? " workrequired" : "");
		StringBuilder t = new StringBuilder();
		t.append(HTMLTemplate.standardFieldnameCell(label, (isAdmin ? m_html.T("OPEN") + " " + f.getFullInput() : null), cls, null, true));
		t.append(HTMLTemplate.openStandardFieldCell(obj.getStyle(f, val), null, true));
		// The field is editable only when it is updatable on forms and the activity is not
		// read-only.
		boolean bUpdatable = f.isUpdatableOnForm() && !readonly;
		t.append(ObjectFormTemplate.displayField(obj, f, f.getName(), val, ctx, m_html, bUpdatable, null, null));
		t.append(ObjectFormTemplate.displayFieldButtons(obj, f, ctx, m_html, null, null, null));
		t.append(HTMLTemplate.closeStandardFieldCell());
		return t.toString();
	}

	//Object.Name
	@SuppressWarnings("rawtypes")
	private String getNewUpdDelForm(Processus p, ActivityFile context, ObjectContextWeb ctx) throws Exception
	{
		// Activity types D, N and U require an object; a missing one raises an exception that
		// propagates out of display.
		ObjectDB obj = ctx.initActivityObject(p,context,false);
		if (obj==null)
			throw new Exception("Missing activity data : Object.Name");

		StringBuilder t = new StringBuilder();
		t.append(HTMLTool.hiddenInput(ctx.formName, "object", obj.getName()));
		// Parse main template
		Map<String,String> panelAreas = new HashMap<String,String>();
		ObjectTemplateParser parser = new ObjectTemplateParser(obj);
		String parsedTemplate = parser.apply(obj.getTemplateRoot(), ctx, m_html, null, panelAreas, null, true);
		t.append(parsedTemplate);
		// The object's read-only flag is reset after the template has been rendered.
		obj.setReadOnly(false);
		return t.toString();
	}

	//Object.Name
	private String getSearchForm(Processus p, ActivityFile context, ObjectContextWeb ctx) throws Exception
	{
		ObjectDB obj = ctx.initActivityObject(p,context,false);
		if (obj==null)
			throw new Exception("Missing activity data : Object.Name");

		List<String> reqFields = new ArrayList<String>();
		List<String> semiReqFields = new ArrayList<String>();
		StringBuilder t = new StringBuilder();
		t.append("<table class=\"worksearch\">");
		// Search rows are built from the object's current filters.
		t.append(ObjectSearch.buildTrFields(obj, "", obj.getFilters(), ctx, m_html, reqFields, semiReqFields, true));
		t.append("</table>");
		return t.toString();
	}

	//List
	private String getSelectList(Processus p, ActivityFile context, ObjectContextWeb ctx, boolean multi)
	{
		// Without an activity object the list area is empty.
		ObjectDB obj = ctx.initActivityObject(p,context,false);
		if (obj==null)
			return "";

		Grant g=p.getGrant();
		// The row count is read from value 0 of the Page/Count data file. It drives the pagination
		// and the empty-list warning.
		long count=Long.parseLong(context.getDataFile("Page","Count", false).getValue(0));
		List<String[]> rows = obj.getCurrentList();
		String[] selected = null;
		// Earlier selections are the values of the data file named after the row-id field's input,
		// and they are used to re-check rows.
		DataFile rid = context.getDataFile("Field", obj.getRowIdField().getInput(), false);
		if (rid != null)	
			selected = rid.getValues();

		StringBuilder t = new StringBuilder();
		/*** Generate list ***/
		t.append("<table class=\"worklist\">");
		String pagination = ObjectList.buildTdsPagination(obj, ctx, m_html, count, null);
		// The colspan adds one column for the selection inputs; for example, 4 fields give colspan
		// 5.
		t.append("<tr><td class=\"worklisttools\" colspan=\""+Integer.toString(obj.getFields().size()+1)+"\">");
		t.append("<table><tr>").append(pagination).append("</tr></table>");
		t.append("</td></tr>");
		if (count==0)
		{
			t.append("<tr><td><div class=\"workwarning\"><img class=\"icon\" src=\""+HTMLTool.getIconURL(g, "warning")+"\">");
			t.append(Tool.toHTML(m_html.T("NO_ROW_FOUND")));
			t.append("</div></td></tr>");
		}
		else
		{
			t.append("<tr><td class=\"workheadfieldname\">&nbsp;</td>").append(ObjectList.buildTdTitles(obj, ctx, false)).append("</tr>");
			for (int i=0; i<rows.size(); i++)
			{
				String[] val= rows.get(i);
				// Odd row indexes get the "worklistalt" class; for example, rows 0, 1 and 2 get
				// worklist, worklistalt and worklist.
				t.append("<tr class=\"worklist" + (i % 2 > 0 ? "alt" : "") + "\">");
				String rowId=val[0];
				if(!context.isReadOnly())
				{
					// Checkbox column
					boolean sel = false;
					// The scan stops at the first stored value equal to this row's id, which is
					// val[0].
					for(int j=0; !sel && selected!=null && j<selected.length; sel=rowId.equals(selected[j++]));
					// Selection
					t.append("<td class=\"workfieldtools\">");
					if(multi)
						t.append("<input type=\"checkbox\" name=\"row_id\" value=\""+rowId+"\""+(sel?" checked=\"checked\"":"")+"/>");
					else
						t.append("<input type=\"radio\" name=\"row_id\""+((selected==null && i==0)||sel?" checked=\"checked\"":"")+" value=\""+rowId+"\"/>");
					t.append("</td>");
				}
				t.append(ObjectList.buildTdLine(obj, val, m_html, ctx, i));
				t.append("</tr>");
			}
		}
		// The same pagination cells are repeated below the rows.
		t.append("<tr><td class=\"worklisttools\" colspan=\""+Integer.toString(obj.getFields().size()+1)+"\">");
		t.append("<table><tr>").append(pagination).append("</tr></table>");
		t.append("</td></tr>");
		t.append("</table>");
		return t.toString();
	}
}
