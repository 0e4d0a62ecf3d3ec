package com.lanvono.util.integration;

import org.json.JSONTokener;

/**
 * Adapter to process JSON payloads with JSONTokener
 */
public abstract class SimpleJSONAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process() {
		// A non-null result is printed on the out field directly, so the output writer must
		// already exist.
		String res = process(new JSONTokener(this.getInputReader()));
		if (res != null) this.out.println(res);
	}

	/**
	 * Method to override to process the incoming JSON payload
	 * @param json JSON token
	 * @return direct output or null
	 */
	public abstract String process(JSONTokener json);
}
