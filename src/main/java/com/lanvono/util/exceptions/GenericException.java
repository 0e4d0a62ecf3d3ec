/*
 * Keeps an exception's messages in two linked forms: an array of key:value strings and a Message
 * that holds them as errors. Each constructor fills both, either by copying entries out of a given
 * Message or by building a Message from the array through buildFullMessage, which must run after
 * m_messages is set. The text passed to Exception joins the entries with "; ", while
 * getMessage(Grant) joins translated entries with ";" alone. The Throwable and no-argument
 * constructors leave both fields null.
 */
package com.lanvono.util.exceptions;

import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.Tool;

import java.util.List;

/**
 * Generic exception.
 */
public class GenericException extends Exception {
	private static final long serialVersionUID = 1L;

	private Message m_fullmessage = null;
	private String[] m_messages = null;

	/**
	 * Constructor
	 */
	public GenericException() {
	}
	/**
	 * Constructor
	 * @param e A previous exception
	 */
	public GenericException(Throwable e) {
		super(e);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GenericException(String message) {
		super(message);
		// The empty check runs after super, so the Exception text keeps the original value while
		// m_messages holds "Unknown error".
		if (Tool.isEmpty(message)) message = "Unknown error";
		m_messages = new String[] { message };
		this.buildFullMessage();
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GenericException(Message message) {
		super(message != null ? message.getFullErrors() : null);
		int n = (message!=null && message.getErrors() != null ? message.getErrors().size() : 0) +
				(message!=null && message.getFatals() != null ? message.getFatals().size() : 0);
		// Errors fill the first slots, then fatals; with 2 errors and 1 fatal, n is 3 and the
		// fatal lands in slot 2.
		if (n == 0) m_messages = null;
		else {
			int i = 0;
			m_messages = new String[n];
			for (; message.getErrors() != null && i < message.getErrors().size(); i++)
				m_messages[i] = message.getErrors().get(i);
			for (int j = 0; message.getFatals() != null && j < message.getFatals().size(); j++, i++)
				m_messages[i] = message.getFatals().get(j);
		}
		// The given Message is kept even when n is 0, so m_messages can be null while this is not.
		m_fullmessage = message;
	}
	/**
	 * Constructor
	 * @param messages The normalized exception message, array of key:value
	 */
	public GenericException(String[] messages) {
		super(getSingleMessage(messages));
		// A null array gives "" as Exception text and null for both fields.
		m_messages = messages;
		this.buildFullMessage();	
	}
	/**
	 * Constructor
	 * @param messages The normalized exception message, list of key:value
	 */
	public GenericException(List<String> messages) {
		super(getSingleMessage(messages));
		// A null or empty list gives null for both fields.
		if (messages != null && !messages.isEmpty()) {
			m_messages = new String[messages.size()];
			for (int i = 0; i < messages.size(); i++)
				m_messages[i] = messages.get(i);
		} else m_messages = null;
		this.buildFullMessage();
	}
	
	/**
	 * Raises each entry as an error in array order.
	 */
	private void buildFullMessage() {
		if (m_messages!=null) {
			m_fullmessage = new Message();
			for (int i = 0; i < m_messages.length; i++)
				m_fullmessage.raiseError(m_messages[i]);
		} else m_fullmessage = null;
	}
	
	public String[] getMessages() {
		return m_messages;
	}
	
	public Message getFullMessage() {
		return m_fullmessage;
	}
	
	protected static String getSingleMessage(String[] messages) {
		StringBuilder message = new StringBuilder();
		for(int i = 0; messages != null && i<messages.length; i++) {
			// For {"a","b"} this builds "a; b".
			message.append((i == 0 ? "" : "; ") + messages[i]);
		}
		return message.toString();
	}
	
	protected static String getSingleMessage(List<String> messages) {
		StringBuilder message = new StringBuilder();
		for(int i = 0; messages != null && i<messages.size(); i++) {
			message.append((i == 0 ? "" : "; ") + messages.get(i));
		}
		return message.toString();
	}
	
	public String[] getMessages(Grant g) {
		if (m_messages!=null) {
			String[] ms = new String[m_messages.length];
			for(int i=0; i<m_messages.length; i++) {
				String err = m_messages[i];
				if (err!=null) {
					// Translate the key part of a key:value message
					String[] e = err.split(":",2);
					ms[i] = g.T(e[0]) + (e.length==2 ? " " + e[1] : "");
				}else{
					ms[i] = "Unknown message";
				}
			}
			return ms;
		}else return null;
	}
	
	public String getMessage(Grant g) {
		if (m_messages!=null) {
			StringBuilder m = new StringBuilder();
			String[] tes = this.getMessages(g);
			for(int i=0; i<tes.length; i++) {
				m.append((i==0 ? "" : ";") + tes[i]);
			}
			return m.toString();
		}else return null;
	}
}
