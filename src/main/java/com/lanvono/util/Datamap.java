package com.lanvono.util;

import java.io.Serializable;

/**
 * Datamap class holding exchange rules definition dedicated to import/export engine
 *
 */
public class Datamap implements Serializable
{
	/**
	 * Fixed so serialized instances stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	/** Import type (A->B) */
	public static final char DTM_IN = '1';
	/** Export type (B->A) */
	public static final char DTM_OUT = '2';
	/** Import/export type (A<->B) */
	public static final char DTM_INOUT = '3';
	
	
	// Name (code C20)
	protected String m_name = null;
	// Conditional object A (code C30)
	protected String m_objectA = null;
	// Input code A (G.import/export tag C20) else output pattern (?)
	protected String m_inputA = null;
	// Type (IN/OUT/INOUT)
	protected char m_type = DTM_INOUT;
	// Conditional object B (code C30)
	protected String m_objectB = null;
	// Input code B (G.import/export tag C20) else output pattern (?)
	protected String m_inputB = null;
	
	// Constructor
	public Datamap(String name, String objectA, String inputA, char type, String objectB, String inputB){
		// Values are stored as given, with no check. The DTM_INOUT field default is always
		// overwritten here.
		m_name=name;
		m_objectA=objectA;
		m_inputA=inputA;
		m_type=type;
		m_objectB=objectB;
		m_inputB=inputB;
	}

	/**
	 * Name getter
	 * @return the datamap name
	 */
	public String getName(){ return m_name; }
	
	/**
	 * Object A getter
	 * @return the datamap object A
	 */
	public String getObjectA(){ return m_objectA; }

	/**
	 * Input A getter
	 * @return the datamap input A
	 */
	public String getInputA(){ return m_inputA; }

	/**
	 * Datamap type getter
	 * @return the datamap exchange type (IN/OUT/INOUT)
	 */
	public char getType(){ return m_type; }

	/**
	 * Object B getter
	 * @return the datamap object B
	 */
	public String getObjectB(){ return m_objectB; }

	/**
	 * Input B getter
	 * @return the datamap input B
	 */
	public String getInputB(){ return m_inputB; }
}
