package com.lanvono.util.tools;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import org.json.JSONObject;

/**
 * Phone number util
 */
public class PhoneNumTool
{
	private PhoneNumberUtil m_util = null;
	private String m_region = null;
	
	/**
	 * The region can be a 2 letters country code or a 3 characters code converted by the system grant
	 * If null, the region 001 is used
	 * @param region Region
	 * @throws Exception
	 */
	public PhoneNumTool(String region) throws Exception
	{
		m_util = PhoneNumberUtil.getInstance();
		// "001" is the libphonenumber region for non-geographic numbers, which then need a leading
		// + to parse.
		String r = region==null ? "001" : region;
		r = r.trim();
		// Two-letter codes are used as given. A three-character code is mapped through the system
		// grant. Apart from 001, anything that does not end up with exactly two characters throws,
		// naming the region as passed in.
		if (r.length()!=2 && !r.equals("001")) { 
			Grant sys = Grant.getSystemAdmin();
			if (r.length()==0) r = sys.getLang_ISO_639_1();
			if (r.length()==3) r = sys.getLang_ISO_639_1(r.toUpperCase());
			if (Tool.isEmpty(r) || r.length()!=2) throw new Exception("Unable to determine region for "+region);
		}
		m_region = r.toUpperCase();
	}
	
	private String m_number = null;
	private Phonenumber.PhoneNumber m_parsedNumber = null;
	private void parseNumber(String number) throws Exception
	{
		// The last parse is cached, so calling several formatters with the same number parses it
		// once. The cache compares against the trimmed input, so untrimmed input is parsed again.
		if (m_number==null || !m_number.equals(number)) {
			String n = number==null ? "" : number.trim();
			// Unparsable input throws NumberParseException to the caller.
			m_parsedNumber = m_util.parse(n, m_region);
			m_number = n;
		}
	}
	
	public boolean isValid(String number) throws Exception
	{
		parseNumber(number);
		return m_util.isValidNumber(m_parsedNumber);
	}
	
	/**
	 * @param number Number
	 * @return E.164 formatted number
	 * @throws Exception
	 */
	public String getNumber(String number) throws Exception
	{
		parseNumber(number);
		// E.164 output is "+" followed by digits, with no spaces or separators.
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
	}
	
	/**
	 * @param number Number
	 * @return RFC 3966 formatted number
	 * @throws Exception
	 */
	public String getURL(String number) throws Exception
	{
		parseNumber(number);
		// RFC 3966 output is a "tel:" URI.
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.RFC3966);
	}
	
	public String getInternationalNumber(String number) throws Exception
	{
		parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}
	
	public String getNationalNumber(String number) throws Exception
	{
		parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
	}
	
	
	/**
	 * The number can be in local or international (with + prefix) format
	 * @param number Number
	 * @return Validity and all number formats as a JSONObject
	 * @throws Exception
	 */
	public JSONObject toJSONObject(String number) throws Exception
	{
		// All five calls pass the same number, so the parse cache makes them share one parse.
		return new JSONObject()
				.put("valid", isValid(number))
				.put("number", getNumber(number))
				.put("international", getInternationalNumber(number))
				.put("national", getNationalNumber(number))
				.put("url", getURL(number));
	}
	
	/**
	 * The number can be in local or international (with + prefix) format
	 * @param number Number
	 * @return Validity and all number formats as a JSON string
	 * @throws Exception
	 */
	public String toJSON(String number) throws Exception
	{
		return toJSONObject(number).toString();
	}
}
