package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Console;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.Message;
import com.lanvono.util.Tool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation adapter providing a base framework and tools
 */
public abstract class SimpleAdapter implements AdapterInterface, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Get the name of this adapter
	 * @return adapter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Adapter name
	 */
	private String name;

	/**
	 * Get the grant of this adapter
	 * @return grant
	 */
	public Grant getGrant() {
		return grant;
	}

	/**
	 * Adapter grant
	 */
	private Grant grant = null;

	/**
	 * Console
	 */
	protected transient Console console = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Console getConsole() {
		return console;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConsole(Console console) {
		this.console = console;
	}

	/**
	 * Input stream
	 */
	private transient InputStream inStream = null;
	/**
	 * Input reader
	 */
	private transient BufferedReader in = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStream() {
		return inStream;
	}

	/**
	 * Set this adapter input stream
	 * @param is input stream
	 */
	public void setInputStream(InputStream is) {
		// Closing the reader also closes the stream it wraps. Only the raw stream is closed when
		// no reader was created. The previous input is always released before it is replaced.
		if (in != null)
			try { in.close(); } catch (Exception e) {}
		else if (inStream != null)
			try { inStream.close(); } catch (Exception e) {}
		inStream = is;
		in = null;
	}

	/**
	 * Set this adapter input data
	 * @param data input data
	 */
	public void setInputData(byte[] data) {
		setInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Get this adapter input reader
	 * @return reader or null
	 */
	public BufferedReader getInputReader() {
		// The reader is created lazily over the current stream and uses the platform default
		// charset.
		if (in == null && inStream != null) {
			in = new BufferedReader(new InputStreamReader(inStream));
		}
		return in;
	}

	/**
	 * Output stream
	 */
	private transient OutputStream outStream = null;
	/**
	 * Output writer
	 */
	protected transient PrintWriter out = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputStream getOutputStream() {
		return outStream;
	}

	/**
	 * Set this adapter output stream
	 * @param os output stream
	 */
	public void setOutputStream(OutputStream os) {
		// This follows the same rule as the input: close the writer if present, else the raw
		// stream. The writer is then rebuilt lazily.
		if (out != null)
			try { out.close(); } catch (Exception e) {}
		else if (outStream != null)
			try { outStream.close(); } catch (Exception e) {}
		out = null;
		outStream = os;
	}

	/**
	 * Get this adapter output writer
	 * @return writer or null if no output stream set
	 */
	public PrintWriter getOutputWriter() {
		// A PrintWriter built this way has no autoflush, so output stays buffered until flush or
		// close.
		if (out == null && outStream != null)
			out = new PrintWriter(outStream);
		return out;
	}

	/**
	 * Process count
	 */
	private int processCount = 0;

	/**
	 * Set the process count
	 * @param processCount
	 */
	public void setProcessCount(int processCount) {
		this.processCount = processCount;
	}

	/**
	 * Get the process count
	 * @return proccess count
	 */
	public int getProcessCount() {
		return processCount;
	}
	
	/**
	 * Append given data to output stream
	 * @param data data to append
	 */
	public void append(String data) {
		// This uses the writer field directly, so getOutputWriter must already have created it.
		out.println(data);
	}
	
	/**
	 * Get the status
	 * @return status
	 */
	@Override
	public char getStatus() {
		return status;
	}
	
	/**
	 * Set the status<br/>
	 * May be set during {@link #preProcess()}, {@link #process()} or {@link #postProcess()} if the default behavior
	 * determining the status is not relevant
	 * @param status status
	 */
	@Override
	public void setStatus(char status) {
		this.status = status;
	}
	
	/** Status */
	private char status = 'T';

	/** tracking ID */
	private String trackId;

	/** origin */
	private String origin;

	/**
	 * Returns tracking Id
	 * @return tracking ID
	 */
	public String getTrackingId() {
		return this.trackId;
	}

	/**
	 * Returns origin
	 * @return origin
	 */
	public String getOrigin() {
		return this.origin;
	}

	/**
	 * Adapter parameters
	 */
	private transient Map<String, Object> params = null;
	
	/**
	 * Get all the adapter parameters (key-value pairs)
	 * @return adapter parameters
	 */
	public Map<String, Object> getParameters() {
		return params;
	}
	
	/**
	 * Get the value of a given adapter parameter
	 * @param param parameter
	 * @return parameter value or null
	 */
	public Object getParameter(String param) {
		// Returns null for every key when no parameter map was given at init.
		return params == null ? null : params.get(param);
	}
	
	/**
	 * Set the value of a given adapter parameter
	 * @param param parameter
	 * @param value parameter value
	 */
	public void setParameter(String param, Object value) {
		// The map given to init is not copied, so values set here land in the caller's map.
		if (params == null) params = new HashMap<String, Object>();
		params.put(param, value);
	}
	
	/**
	 * Error stream
	 */
	private transient PrintWriter err = null;
	/**
	 * Error output stream
	 */
	private transient OutputStream errStream = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputStream getErrorStream() {
		return errStream;
	}

	/**
	 * Set this adapter error stream
	 * @param es error stream
	 */
	public void setErrorStream(OutputStream es) {
		if (err != null)
			try { err.close(); } catch (Exception e) {}
		else if (errStream != null)
			try { errStream.close(); } catch (Exception e) {}
		errStream = es;
		err = null;
	}

	/**
	 * Get this adapter error writer
	 * @return error writer or null
	 */
	public PrintWriter getErrorWriter() {
		if (err == null && errStream != null)
			err = new PrintWriter(errStream);
		return err;
	}

	/**
	 * Append an error
	 * @param data error message
	 */
	public void appendError(String data) {
		// Without an error stream, errors go to the application log instead.
		if (getErrorWriter() != null)
			getErrorWriter().println(data);
		else
			AppLog.error(getClass(), "appendError", data, null, getGrant());
	}

	/**
	 * Repport stream
	 */
	private transient OutputStream logStream = null;
	/**
	 * Repport writer
	 */
	protected transient PrintWriter log = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputStream getLogStream() {
		return logStream;
	}

	/**
	 * Set this adapter repport stream
	 * @param ls repport stream
	 */
	public void setLogStream(OutputStream ls) {
		if (log != null)
			try { log.close(); } catch (Exception e) {}
		else if (logStream != null)
			try { logStream.close(); } catch (Exception e) {}
		logStream = ls;
		log = null;
	}

	/**
	 * Get the adapter log writer
	 * @return log writer
	 */
	public PrintWriter getLogWriter() {
		if (log == null && logStream != null)
			log = new PrintWriter(logStream);
		return log;
	}

	/**
	 * Append a log
	 * @param level repport level (I, W, E)
	 * @param lineNumber line number
	 * @param data repport message
	 */
	public void appendLog(char level, long lineNumber, String data) {
		// For example, level 'W' gives the code "WCOREIO001".
		String code = level + "COREIO001";
		AppLog.log(grant, getLogWriter(), code, lineNumber, data);
	}

	/**
	 * Append an info repport
	 * @param data repport message
	 */
	public void appendLog(String data) {
		this.appendLog('I', 0L, data);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(String name, Grant grant, InputStream inStream, OutputStream outStream, OutputStream errStream, OutputStream logStream, Map<String, Object> params, String trackId, String origin) {
		this.name = name;
		this.grant = grant;
		this.params = params;
		this.trackId = trackId;
		this.origin = origin;
		// Stream setup failures are logged, not thrown. Streams set before the failure stay in
		// place.
		try {
			// Each setter closes the previous stream, so calling init again releases the streams
			// of the previous run.
			setInputStream(inStream);
			setOutputStream(outStream);
			setErrorStream(errStream);
			setLogStream(logStream);
		} catch (Exception e) {
			String msg = "Fatal error - " + e.getMessage();
			AppLog.error(this.getClass(), "init", msg, e, getGrant());
		}
	}

	/** {@inheritDoc} */
	@Override
	public String preProcess() {
		// Clear cache
		String clear = (String) this.getParameter("CLEAR_CACHE");
		// Effective date
		String effect = (String) this.getParameter("EFFECTIVE_DATE");
		// Date
		Date dtEffect = Tool.fromDateTime(effect);
		if (this.getOutputWriter() != null) {
			// When processCount is positive, the header carries neither the effective date nor the
			// clear-cache flag.
			this.getOutputWriter().println(FlowXML.xmlHeader(false, this.processCount > 0 ? null : dtEffect, this.processCount > 0 ? null : clear));
		}
		// Repport message
		this.appendLog('I', 0, "Start adapter: " + getClass().getSimpleName());
		// Requires init to have set a non-null grant.
		this.appendLog('I', 0, "  User: " + this.getGrant().getLogin());
		this.appendLog('I', 0, "  Date: " + (new Date()).toString());
		return null;
	}
	
	/**
	 * Call by XML process adapter in order to execute an intermediate process
	 */
	public void directProcess() throws Exception {
		// The footer closes the current document, and the flush makes buffered content reach the
		// stream before it is read back.
		if (this.getOutputWriter() != null) {
			this.getOutputWriter().println(FlowXML.xmlFooter());
			this.getOutputWriter().flush();
		}
		// Get XML
		String xml = this.outStream != null ? this.outStream.toString() : "";
		Message res = new Integration().importXML(this.grant, new ByteArrayInputStream(xml.getBytes()), "Intermediate processing for process count = " + this.getProcessCount(), null, new HashMap<>());
		String l = (String) res.get("LOG");
		// The import log is written through the log writer when one is available.
		if (l != null && this.getLogWriter() != null) this.getLogWriter().println(l);
		if (this.outStream != null) {
			this.outStream.close();
			if (this.outStream instanceof ByteArrayOutputStream) ((ByteArrayOutputStream) this.outStream).reset();
		}
		if (this.getOutputWriter() != null) {
			// A new header opens the next chunk, so the next directProcess or postProcess footer
			// closes a whole document.
			this.getOutputWriter().println(FlowXML.xmlHeader());
		}
	}

	/** {@inheritDoc} */	
	@Override
	public void postProcess() {
		// This footer closes the document opened by the preProcess header or the last
		// directProcess.
		if (this.getOutputWriter() != null) this.getOutputWriter().println(FlowXML.xmlFooter());
		this.appendLog('I', 0, "End adapter: " + getClass().getSimpleName());
		this.appendLog('I', 0, "  Date: " + (new Date()).toString());
		this.appendLog('I', 0, "  Status: " + this.getStatus());
	}
	
	/** {@inheritDoc} */	
	@Override
	public void close() {
		// Try to close input
		try {
			// Only wrappers created lazily are closed here; streams never wrapped stay open. Each
			// close has its own try, so one failure does not stop the rest.
			if (this.in != null) this.in.close();
		} catch (Exception e) {
			AppLog.error(getClass(), "close", "Unable to close input stream", e, getGrant());
		}
		// Try to close output
		try {
			if (this.out != null) this.out.close();
		} catch (Exception e) {
			AppLog.error(getClass(), "close", "Unable to close output stream", e, getGrant());
		}
		// Try to close error
		try {
			if (this.err != null) this.err.close();
		} catch (Exception e) {
			AppLog.error(getClass(), "close", "Unable to close error stream", e, getGrant());
		}
		// Try to close repport
		try {
			if (this.log != null) this.log.close();
		} catch (Exception e) {
			AppLog.error(getClass(), "close", "Unable to close log stream", e, getGrant());
		}
	}
}
