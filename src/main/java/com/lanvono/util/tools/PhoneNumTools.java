/*
 * Formats phone numbers for one fixed region with libphonenumber. The constructor settles a
 * two-letter region code. Each public method then parses the given number against that region and
 * formats it as E.164, RFC 3966, international or national text. The last parse is cached in
 * instance fields shared by every method, so calls on the same string reuse one parse.
 */
package com.lanvono.util.tools;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;

import org.json.JSONObject;

public class PhoneNumTools {
	private PhoneNumberUtil m_util = null;

	private String m_region = null;
	/**
	 * A null region becomes "001". A value that is neither two characters nor "001" is resolved
	 * through the system admin grant: empty gives its language code, three letters are mapped.
	 * Anything still not two characters throws. For example, " fr " is trimmed and stored as "FR".
	 */
	public PhoneNumTools(String region) throws Exception {
		this.m_util=PhoneNumberUtil.getInstance();
		String r=((region==null)?"001":region);
		r=r.trim();
		if (r.length()!=2 && !r.equals("001")) {
			Grant sys=Grant.getSystemAdmin();
			if (r.length()==0) r=sys.getLang_ISO_639_1();
			if (r.length()==3) r=sys.getLang_ISO_639_1(r.toUpperCase());
			if (Tool.isEmpty(r) || r.length()!=2) throw new Exception("Unable to determine region for "+region);
		}
		this.m_region = r.toUpperCase();

	}

	
	private String m_number=null;
	private Phonenumber.PhoneNumber m_parsedNumber=null;
	private void parseNumber(String number) throws Exception {
		// Parsing only happens when the string differs from the last one. The cache fields are set
		// after parse succeeds, so a failed parse throws and leaves the previous cache untouched.
		if (m_number==null||!m_number.equals(number)) {
			String n=(number==null)?"":number.trim();
			m_parsedNumber = m_util.parse(n, m_region);
			m_number=n;
		}
	}

	public boolean isValid(String number) throws Exception {
		this.parseNumber(number);
		return m_util.isValidNumber(m_parsedNumber);
	}
	public String getNumber(String number) throws Exception {
		this.parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
	}
	public String getURL(String number) throws Exception {
		this.parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.RFC3966);
	}

	public String getInternationalNumber(String number) throws Exception {
		this.parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}
	public String getNationalNumber(String number) throws Exception {
		this.parseNumber(number);
		return m_util.format(m_parsedNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
	}

	
	/**
	 * All five getters receive the same number. An already trimmed number is parsed once and
	 * reused by the others.
	 */
	public String toJSON(String number) throws Exception {
		return new JSONObject()
				.put("valid", isValid(number))
				.put("number", getNumber(number))
				.put("international", getInternationalNumber(number))
				.put("national", getNationalNumber(number))
				.put("url", getURL(number))
				.toString();
	}
	
	public static void main(String args[]) {
		String[] n=new String[] {
				"0144556677",	
				"01 44 55 66 77",	
				"+33 1 44 55 66 77",	
				"00 33 1 44 55 66 77",	
				"01 44 55 66",	
				"+44 1 483 536 888",	
		};
		try {
			PhoneNumTools pt=new PhoneNumTools("fr");
			for (int i=0;i<n.length;i++) {
				System.out.println(n[i]+", valid ? = "+pt.isValid(n[i])+" = "+pt.getNumber(n[i])
						+" = " + pt.getInternationalNumber(n[i])
						+" = " + pt.getNationalNumber(n[i])
						+" = " + pt.getURL(n[i])
						);
				System.out.println(pt.toJSON(n[i]));	
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
