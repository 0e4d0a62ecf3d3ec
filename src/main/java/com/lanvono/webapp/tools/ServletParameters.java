package com.lanvono.webapp.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Message;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.FileSizeException;
import com.lanvono.util.tools.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONObject;

/**
 * Parameters of one servlet request: request parameters and form fields of a multipart request
 * (as multiple parameters, and as simple parameters too when single-valued), uploaded parts of a
 * multipart request (as document parameters) and the request body
 */
public class ServletParameters extends Parameters
{
	private static final long serialVersionUID = 1L;

	/** The request and response only live for the request time */
	private transient HttpServletRequest m_request = null;
	private transient HttpServletResponse m_response = null;

	/** Request body, read once on demand */
	private byte[] m_body = null;

	/** Request attribute keeping the parts read, for the parameters built again from the same request */
	private static final String PARTS_ATTRIBUTE = ServletParameters.class.getName() + ".parts";

	/**
	 * Constructor without response
	 * @param request HTTP request
	 */
	public ServletParameters(HttpServletRequest request)
	{
		this(request, null);
	}

	/**
	 * Constructor: reads the request parameters and, for a multipart request, its parts
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public ServletParameters(HttpServletRequest request, HttpServletResponse response)
	{
		setTime();
		m_request = request;
		m_response = response;
		m_root = request.getContextPath();
		m_location = request.getRequestURI();
		m_querystring = request.getQueryString();
		m_userAgent = request.getHeader("User-Agent");

		// Query string and form parameters
		boolean fix = request.getCharacterEncoding()==null && request.getContentType()!=null &&
			request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded");
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			String[] vals = e.getValue()==null ? new String[0] : e.getValue().clone();
			// Same correction as ServletTool.getParamValue when the form encoding is not set
			for (int i = 0; fix && i < vals.length; i++) {
				try {
					vals[i] = new String(vals[i].getBytes("ISO-8859-1"), Globals.getPlatformEncoding());
				} catch (Exception ex) {
					// Keep the raw value
				}
			}
			setParameters(e.getKey(), vals);
		}

		if (ServletFileUpload.isMultipartContent(request))
			readParts(request);

		// A single-valued parameter is also a simple parameter
		for (Map.Entry<String, String[]> e : getMultiParameters().entrySet())
			if (e.getValue().length == 1) setParameter(e.getKey(), e.getValue()[0]);
	}

	/**
	 * Read the parts of a multipart request: fields are added to the multiple parameters, files
	 * become document parameters (kept in memory, an upload over the max upload size gets an error)
	 */
	@SuppressWarnings("unchecked")
	private void readParts(HttpServletRequest request)
	{
		// The body can be read once: parts already read are reused
		Object[] read = (Object[])request.getAttribute(PARTS_ATTRIBUTE);
		if (read!=null) {
			m_docparams.putAll((Map<String, DocParam>)read[1]);
			addFields((Map<String, List<String>>)read[0]);
			return;
		}
		String enc = request.getCharacterEncoding()!=null ? request.getCharacterEncoding() : Globals.getPlatformEncoding();
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		try {
			FileItemIterator iter = new ServletFileUpload().getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				try (InputStream in = item.openStream()) {
					if (item.isFormField()) {
						List<String> v = fields.get(name);
						if (v==null) {
							v = new ArrayList<String>();
							fields.put(name, v);
						}
						v.add(Streams.asString(in, enc));
					} else {
						String path = item.getName()==null ? "" : item.getName().replaceAll("\\\\", "/");
						try {
							setDocument(name, path, Tool.getBytes(in, SystemParameters.getMaxUploadSize()), null);
						} catch (FileSizeException e) {
							DocParam d = setDocument(name, path, null, null);
							d.error = Message.formatError("ERR_MAX_UPLOAD_SIZE", e.getMessage() + "Mo", name);
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.error(getClass(), "readParts", "Unable to read multipart request", e, null);
		}
		request.setAttribute(PARTS_ATTRIBUTE, new Object[] { fields, new LinkedHashMap<String, DocParam>(m_docparams) });
		addFields(fields);
	}

	/** Add form fields after the request parameters of the same name */
	private void addFields(Map<String, List<String>> fields)
	{
		for (Map.Entry<String, List<String>> f : fields.entrySet()) {
			String[] prev = getMultiParameters().get(f.getKey());
			List<String> v = new ArrayList<String>();
			if (prev!=null) v.addAll(Arrays.asList(prev));
			v.addAll(f.getValue());
			setParameters(f.getKey(), v.toArray(new String[0]));
		}
	}

	/**
	 * HTTP request
	 * @return Request
	 */
	public HttpServletRequest getRequest() { return m_request; }

	/**
	 * HTTP response
	 * @return Response (may be null)
	 */
	public HttpServletResponse getResponse() { return m_response; }

	/**
	 * HTTP session of the request (created if none)
	 * @return Session
	 */
	public HttpSession getSession() { return m_request.getSession(); }

	/**
	 * Is it a POST request?
	 * @return true for the POST method
	 */
	public boolean isPOST() { return "POST".equalsIgnoreCase(m_request.getMethod()); }

	/**
	 * Current location with its query string
	 * @return Location URL
	 */
	public String getLocationURL()
	{
		return getLocation(m_querystring);
	}

	/**
	 * Request body (read once, empty when the container has read it as form parameters or parts)
	 * @return Body bytes
	 * @throws IOException if the body cannot be read
	 */
	public byte[] getBody() throws IOException
	{
		if (m_body==null) m_body = Tool.readStreamToByteArray(m_request.getInputStream());
		return m_body;
	}

	/**
	 * Request body as a JSON object
	 * @return JSON object, null if the body is not a JSON object
	 */
	public JSONObject getJSONObject()
	{
		try {
			String enc = m_request.getCharacterEncoding()!=null ? m_request.getCharacterEncoding() : Globals.getPlatformEncoding();
			String b = new String(getBody(), enc).trim();
			return b.startsWith("{") ? new JSONObject(b) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
