package com.lanvono.util.integration;

import com.lanvono.util.Console;
import com.lanvono.util.Grant;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
* Generic adapter interface
*/
public interface AdapterInterface {
	/**
	 * Initialize the adapter (WARNING : may be called several times)
	 * @param serviceName Name of the service (used by console)
	 * @param g Security grant
	 * @param in Input stream
	 * @param out Output stream
	 * @param err Error stream
	 * @param log Log stream
	 * @param params Parameters (if any)
	 * @param inName Name of the input (file name or request name, may be null for SQL)
	 * @param outName Name of the output (file name or response name, may be null)
	 */
	void init(String serviceName, Grant g, InputStream in, OutputStream out, OutputStream err, OutputStream log, Map<String,Object> params, String inName, String outName);
	
	/**
	 * Initialization
	 * @return Error (if any)
	 */
	String preProcess();
	
	/**
	 * Main processing
	 */
	void process() throws InterruptedException;
	
	/**
	 * Post processing
	 */
	void postProcess();

	/**
	 * Close adapter
	 */
	void close();
	
	/**
	 * Get the input stream
	 * @return Input stream
	 */
	InputStream getInputStream();
	/**
	 * Get the output stream
	 * @return Output stream
	 */
	OutputStream getOutputStream();
	/**
	 * Get the error stream
	 * @return Error stream
	 */
	OutputStream getErrorStream();
	/**
	 * Get the log stream
	 * @return Log stream
	 */
	OutputStream getLogStream();
	
	/**
	 * Get processing status
	 * @return Processing status
	 */
	char getStatus();
	/**
	 * Set processing status
	 * @param status Processing status
	 */
	void setStatus(char status);
	
	/**
	 * Get the console
	 * @return Console
	 */
	Console getConsole();
	/**
	 * Set the console
	 * @param console Console
	 */
	void setConsole(Console console);
}
