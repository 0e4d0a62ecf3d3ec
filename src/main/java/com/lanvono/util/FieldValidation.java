/*
 * Checks a field's value before it is kept and computes calculated values. validate first
 * normalises the value in place on the field (null becomes empty, an empty required value takes a
 * default, an over-long value is cut), then adds required and minimum size errors and passes the
 * value to validateType for the per-type checks. Each error is a code prefix, the field display
 * label and "#ERROR#" plus the field input name. validate and validateType return null instead of
 * an empty list when nothing failed, while validateFilter always returns a list; eval runs a
 * field's calculation expression through the object.
 */
package com.lanvono.util;

import com.lanvono.bpm.Processus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Field value validation and evaluation tools
 */
public class FieldValidation 
{
	/**
	 * Validate a field value
	 * @param f Field
	 * @param obj Object
	 * @param process Process
	 * @param g Grant
	 * @return Error messages or null
	 */
	public static List<String> validate(ObjectField f, ObjectDB obj, Processus process, Grant g)
	{
		// A referenced field that can't be updated is not checked at all and gives null.
		if(f.isReferenced() && !f.isUpdatable()) return null;
		
		// A field with a non-empty calculation expression is skipped the same way.
		if(f.getCalcExpr() != null && f.getCalcExpr().length() > 0) return null;
		
		ArrayList<String> ret=new ArrayList<>();
		String val=f.getValue();
		
		// A null value is written back to the field as "", so the length checks and validateType
		// below never see null.
		if(val==null)
		{
			val="";
			f.setValue(val);
		}
		
		// An empty required value is replaced by the object's default for this field, or by the
		// field's own default when there is no object, and stored on the field.
		if(f.isRequired() && val.length()==0)
		{
			val = obj != null ? obj.getFieldDefaultValue(f) : f.getDefault();
			f.setValue(val);
		}
		// Over-long values are cut silently rather than reported, e.g. size 5 turns "abcdefg" into
		// "abcde" on the field.
		if(val.length()>f.getSize())
		{
			val=val.substring(0,f.getSize());
			f.setValue(val);
		}

		String error="#ERROR#"+f.getInput();
		String msg=f.getDisplay()+error;
		// The required error is raised only if the value is still empty after the default step,
		// and never for names Tool.isTimestampField accepts; otherwise a non-empty value shorter
		// than the minimum size gives ERR_FIELD_MIN_SIZE with the translated "SIZE" label.
		if(f.isRequired() && val.length()==0 && !Tool.isTimestampField(f.getName()))
			ret.add("ERR_REQUIRED:"+msg);
		else if(val.length()>0 && val.length() < f.getMinSize())
			ret.add("ERR_FIELD_MIN_SIZE:"+f.getDisplay()+" ("+g.T("SIZE")+" "+f.getMinSize()+")"+error);
		
		// Type errors are appended after any required or size error.
		List<String> v = validateType(f, val, obj, process);
		if(v!=null) ret.addAll(v);
		return !ret.isEmpty() ? ret : null;
	}

	/**
	 * Validate a field value (type only)
	 * @param f Field
	 * @param val Value
	 * @param obj Object
	 * @param process Process
	 * @return Error messages or null
	 */
	public static List<String> validateType(ObjectField f, String val, ObjectDB obj, Processus process)
	{
		List<String> ret = new ArrayList<>();
		
		String error="#ERROR#"+f.getInput();
		String msg=f.getDisplay()+error;
		
		// Types with no case here add no error.
		switch(f.getType())
		{
		case ObjectField.TYPE_INT: // integer
			if(val.length()>0)
			{
				// An optional minus then digits: "-12" passes, "+12" and "1.0" fail.
				Pattern p=Pattern.compile("^\\-?\\d+$");
				if(!p.matcher(val).matches()) ret.add("ERR_NUMBER:"+msg);
			}
			break;
		case ObjectField.TYPE_FLOAT: // decimal types
		case ObjectField.TYPE_BIGDECIMAL:
			if(val.length()>0)
			{
				// The leading "0" is added only to the local copy, so ".5" is checked as "0.5";
				// the pattern also accepts "3." but rejects "-.5".
				if(val.startsWith(".")) val="0"+val;
				Pattern p=Pattern.compile("^\\-?\\d+\\.?\\d*$");
				if(!p.matcher(val).matches()) ret.add("ERR_FLOAT:"+msg);
			}
			break;
		case ObjectField.TYPE_DATE: // date
			{
				// Empty is valid; a 10-character value is read as year at 0-3, month at 5-6 and
				// day at 8-9, and the characters at 4 and 7 are never checked; any other length
				// fails.
				boolean b=false;
				if(val.length()==0) b=true;
				if(val.length()==10)
				{
					String DD=val.substring(8,10);
					String MM=val.substring(5,7);
					String AAAA=val.substring(0,4);
					b=Tool.isDate(DD,MM,AAAA);
				}
				if(!b) ret.add("ERR_DATE:"+msg);
				break;
			}
		case ObjectField.TYPE_DATETIME: // datetime
			{
				boolean b=false;
				if(val.length()==0) b=true;
				// Same date layout plus hours at 11-12, minutes at 14-15 and seconds at 17-18 of a
				// 19-character value.
				if(val.length()==19)
				{
					String DD=val.substring(8,10);
					String MM=val.substring(5,7);
					String AAAA=val.substring(0,4);
					String HH=val.substring(11,13);
					String MI=val.substring(14,16);
					String SS=val.substring(17,19);
					b=Tool.isDate(DD,MM,AAAA) && Tool.isTime(HH,MI,SS);
				}
				if(!b)ret.add("ERR_DATETIME:"+msg);
				break;
			}
		case ObjectField.TYPE_TIME: // time
			{
				boolean b=false;
				if(val.length()==0) b=true;
				// An 8-character value gives hours at 0-1, minutes at 3-4 and seconds at 6-7.
				if(val.length()==8)
				{
					String HH=val.substring(0,2);
					String MI=val.substring(3,5);
					String SS=val.substring(6,8);
					b=Tool.isTime(HH,MI,SS);
				}
				if(!b) ret.add("ERR_TIME:"+msg);
				break;
			}
		case ObjectField.TYPE_ENUM: // enumeration
			// Checked only with a non-batch object; on a miss fixLists rebuilds every list and the
			// code is tried again, and names ending in "_lang" are never reported.
			if(obj!=null && !obj.isBatchInstance() && !Tool.isEmpty(val) && !f.getList().containsCode(val, false))
			{
				fixLists(obj);
				if(!f.getList().containsCode(val, false) && !f.getName().endsWith("_lang"))
					ret.add("ERR_ENUM:"+msg);
			}	
			break;
		case ObjectField.TYPE_ENUM_MULTI: // multiple enumeration
			// Codes are separated by ";", and unlike the single enumeration there is no batch
			// check.
			if(obj!=null && !Tool.isEmpty(val) && !f.getList().containsCodes(val.split(";"), false))
			{
				fixLists(obj);
				if(!f.getList().containsCodes(val.split(";"), false)) ret.add("ERR_ENUM:"+msg);
			}	
			break;
		case ObjectField.TYPE_EMAIL: // regular expression checked types
		case ObjectField.TYPE_REGEXP:
		case ObjectField.TYPE_PHONENUM:
		case ObjectField.TYPE_COLOR:
		case ObjectField.TYPE_GEOCOORDS:
			if(val.length()>0)
			{
				boolean ok=true;
				
				String re=f.getRegExp();
				if(!Tool.isEmpty(re))
				{
					Pattern p=null;
					try
					{
						// A pattern that fails to compile is logged and leaves p null, so the
						// value passes this step.
						p=Pattern.compile(re);
					}
					catch(Exception e)
					{
						AppLog.error(FieldValidation.class, "validate", "Regular expression compile error", e, null);
					}
					if(p!=null && !p.matcher(val).matches())
					{
						ok=false;
						if(f.getType()==ObjectField.TYPE_EMAIL)
							ret.add("ERR_EMAIL:"+f.getDisplay()+error);
						else if(f.getType()==ObjectField.TYPE_PHONENUM)
							ret.add("ERR_PHONENUM:"+f.getDisplay()+error);
						else if(f.getType()==ObjectField.TYPE_COLOR)
							ret.add("ERR_COLOR:"+f.getDisplay()+error);
						else if(f.getType()==ObjectField.TYPE_GEOCOORDS)
							ret.add("ERR_GEOCOORDS:"+f.getDisplay()+error);
						else
							ret.add("ERR_REGEXP:"+f.getDisplay()+" ("+f.getRegExpMsg()+")"+error);
					}
				}
				
				// The named method, taking one String, runs only if the pattern step passed; a
				// non-empty String it returns is used as the error message.
				if(ok)
				{
					String me=f.getRegExpMethod();
					if(!Tool.isEmpty(me))
					{
						try
						{							
							if(obj!=null)
							{
								try
								{
									Method m=obj.getClass().getMethod(me, String.class);
									String r=(String)m.invoke(obj, val);
									if(!Tool.isEmpty(r)) ret.add(r+error);
								}
								catch(NoSuchMethodException e)
								{
									// A missing method on the object is ignored when a process
									// exists, so the process is tried next.
									if(process==null) throw e;
								}
							}
							if(process!=null)
							{
								Method m=process.getClass().getMethod(me, String.class);
								String r=(String)m.invoke(process, val);
								if(!Tool.isEmpty(r)) ret.add(r+error);
							}
						}
						catch(Exception e)
						{
							// Any other failure is logged and adds no error.
							AppLog.log("ECORED0001", FieldValidation.class, "validate", new String[] { "Error executing validation method "+me }, e);
						}
					}
				}
			}
			break;
		case ObjectField.TYPE_DOC: // document types
		case ObjectField.TYPE_IMAGE:
			DocumentDB doc = f.getDocument();
			// The document's own error text becomes the message.
			if(doc!=null && !Tool.isEmpty(doc.getError()))
				ret.add(doc.getError()+error);
		}
		
		return !ret.isEmpty() ? ret : null;
	}

	/**
	 * For every enumeration field of the object, rebuilds linked lists from the field's current
	 * value.
	 */
	private static void fixLists(ObjectDB obj)
	{
		for(int i=0; i<obj.getFields().size(); i++)
		{
			ObjectField f=obj.getField(i);
			if(f.getType()==ObjectField.TYPE_ENUM)
			{
				Iterator<String> e=f.getList().getLinkedFields();
				while(e!=null && e.hasNext())
				{
					// Each linked entry is split on ":" and its second part is used, so each entry
					// must hold a colon.
					String[] p=e.next().split(":");
					f.getList().initLinkedField(obj, p[1], f.getValue());
				}
				if(f.getStateModel()!=null)
				{
					// With a state model the list is rebuilt while the field holds its old value,
					// then the new code is put back.
					if(!Tool.isEmpty(f.getOldValue()))
					{
						String code=f.getValue();
						f.setValue(f.getOldValue());
						f.getList().initList(obj, false);
						f.setValue(code);
					}
					else
						f.getList().initList(obj, false);
				}
			}
		}
	}
	
	/**
	 * Validate a filter field value
	 * @param f Field
	 * @param obj Object
	 * @param process Process
	 * @param g Grant
	 * @return Error messages
	 */
	public static List<String> validateFilter(ObjectField f, ObjectDB obj, Processus process, Grant g)
	{
		List<String> ret = new ArrayList<>();
		
		// Only a search required level of 2 with an empty filter gives an error.
		if(f.getSearchRequired() == 2 && f.isFilterEmpty())
			ret.add("ERR_SEARCHREQUIRED:"+f.getDisplay());
		
		return ret;
	}
	
	/**
	 * Parse the value expression of the field
	 * Evaluate the epression of the field and parse the value according to the field type
	 */
	public static String eval(ObjectField f, ObjectDB obj, int context, String[] row)
	{
		try
		{
			String expr = f.getCalcExpr();
			// No expression, or any exception (logged with the object's grant), gives null.
			if(Tool.isEmpty(expr)) return null;
			return f.parseEvalValue(obj.evalExpression(expr, context, row));
		}
		catch(Exception e)
		{
			AppLog.error(FieldValidation.class, "eval", "Error parsing expression: "+f.getCalcExpr(), e, obj.getGrant());
		}
		return null;
	}
}
