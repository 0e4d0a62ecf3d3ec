package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GenericException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.SaveException;
import com.lanvono.util.exceptions.SearchException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.exceptions.ValidateSearchException;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools to manipulate a business object
 */
public class BusinessObjectTool {

	/**
	 * Business Object wrapped by the tool
	 */
	private ObjectDB object;
	
	/**
	 * Return warning message from Business Object save 
	 */
	public class ReturnMessage{
		/**
		 * Fields are set only by the constructor. This is an inner class, so each instance needs
		 * an enclosing BusinessObjectTool.
		 */
		private char level;
		private String message;
		private ObjectField input;
		
		/**
		 * Getter of {@link ReturnMessage#level}
		 * @return The level of the message
		 */
		public char getLevel() {
			return level;
		}
		/**
		 * Getter of {@link ReturnMessage#message}
		 * @return The message
		 */
		public String getMessage() {
			return message;
		}
		/**
		 * Getter of {@link ReturnMessage#input}
		 * @return The input of the message
		 */
		public ObjectField getInput() {
			return input;
		}
		
		/**
		 * Builder
		 * @param level The level of the message
		 * @param message The message
		 * @param input The input of the message
		 */
		public ReturnMessage(char level, String message, ObjectField input) {
			this.level = level;
			this.message = message;
			this.input = input;
		}
	}
	
	/**
	 * Constructor
	 * @param object Wrapped business object
	 */
	public BusinessObjectTool(ObjectDB object){
		this.object = object;
	}
	
	/**
	 * Constructor
	 * @param grant Grant for the object
	 * @param objectName Name of the object type
	 * @param objectInstanceName Name of the object instance
	 */
	public BusinessObjectTool(Grant grant, String objectName, String objectInstanceName){
		// getObject takes the instance name first, then the object name.
		this.object = grant.getObject(objectInstanceName,objectName);
	}
	
	/**
	 * Getter of {@link BusinessObjectTool#object}
	 * @return The object attribute of the {@link BusinessObjectTool}
	 */
	public ObjectDB getObject(){
		return this.object;
	}
	
	/**
	 * Utility not to duplicate get/copy code
	 * @param rowId Row ID
	 * @param copy Copy flag
	 * @throws GetException
	 */
	private void get(String rowId, boolean copy) throws GetException{
		// Filters are reset before every select, copy or not.
		this.object.resetFilters();
		if(!this.object.select(rowId, copy)){
			// A false select becomes a GetException whose text says whether it was for copy.
			throw new GetException("Unable to get row ID "+rowId+" for object "+object.getName()+((copy)?" for copy":""));
		}
	}
	/**
	 * Select or upadate
	 * @param rowId Row ID
	 * @throws GetException
	 */
	public void get(String rowId) throws GetException{
		get(rowId, false);
	}
	/**
	 * Select
	 * @param rowId Row ID
	 * @throws GetException
	 */
	public void select(String rowId) throws GetException{
		get(rowId);
	}
	
	/**
	 * Select for create
	 * @throws GetException
	 */
	public void getForCreate() throws GetException{
		get(ObjectField.DEFAULT_ROW_ID, false);
	}
	/**
	 * Select for create
	 * @throws GetException
	 */
	public void selectForCreate() throws GetException{
		getForCreate();
	}
	
	/**
	 * Select for copy
	 * @param rowId Row ID
	 * @throws GetException
	 */
	public void getForCopy(String rowId) throws GetException{
		get(rowId, true);
	}
	/**
	 * Select for copy
	 * @param rowId Row ID
	 * @throws GetException
	 */
	public void selectForCopy(String rowId) throws GetException{
		getForCopy(rowId);
	}
	
	/**
	 * Select for update
	 * @param rowId Row ID
	 * @throws GetException
	 */
	public void getForUpdate(String rowId) throws GetException{
		get(rowId, false);
	}
	/**
	 * Select for update
	 * @param rowId Row ID
	 * @throws GetException 
	 */
	public void selectForUpdate(String rowId) throws GetException{
		getForUpdate(rowId);
	}
	
	/**
	 * Select for delete
	 * @param rowId Row ID
	 * @throws GetException 
	 */
	public void getForDelete(String rowId) throws GetException{
		get(rowId, false);
	}
	
	/**
	 * Select for delete
	 * @param rowId Row ID
	 * @throws GetException 
	 */
	public void selectForDelete(String rowId) throws GetException{
		getForDelete(rowId);
	}
	
	/**
	 * Validate filters and  search Objects from {@link BusinessObjectTool#object}
	 * @return The search result
	 * @throws ValidateSearchException 
	 * @throws SearchException 
	 */
	public List<String[]> validateAndSearch() throws ValidateSearchException, SearchException{
		List<String> errs = this.object.validateSearch();
		if (!Tool.isEmpty(errs))
			throw new ValidateSearchException(errs);
		return search();
		
	}
	/**
	 * Search Objects from {@link BusinessObjectTool#object} without validating filters
	 * @return The search result
	 * @throws SearchException 
	 */
	public List<String[]> search() throws SearchException{
		List<String[]> rows = this.object.search();
		if(rows == null)
			throw new SearchException("Search error on  object "+this.object.getName());
		return rows;
	}
	
	/**
	 * Validate save of object
	 * @return Errors and warning from validate method
	 * @throws ValidateException With the list of the errors reasons
	 */
	public List<ReturnMessage> validate() throws ValidateException{
		List<ReturnMessage> rets = new ArrayList<ReturnMessage>();
		boolean error = false;
		
		List<String> msgs = this.object.validate();
		List<String> errs = new ArrayList<String>();
		for (int i=0; (msgs != null) && (i<msgs.size()); i++) {
			String msg = msgs.get(i);
			String code = Message.getCode(msg);
			String lib = Message.getAdditionalMessage(msg);
			// Errors keep the raw code plus additional text. Non-errors are translated with the
			// object's grant and returned as ReturnMessages.
			if (Message.isError(msg)) {
				errs.add(code + (lib != null ? ": " + lib : ""));
				error = true;
			}else{
				rets.add(new ReturnMessage(Message.getLevel(msg), object.getGrant().T(code) + (lib != null ? ": " + lib : ""), Message.getField(object, msg)));
			}
		}
		
		// Errors are thrown together after the loop, and any warnings collected alongside them are
		// discarded.
		if(error) throw new ValidateException(errs);
		// Returns null, not an empty list, when there are no warnings, so callers must null-check.
		return (!rets.isEmpty() ? rets : null);
	}
	
	/**
	 * Save of the object
	 * @return Warning from save method
	 * @throws SaveException With the save error
	 */
	public ReturnMessage save() throws SaveException{
		// If there is no row id set it to the default value (not set otherwhise)
		if(Tool.isEmpty(this.object.getRowId())){
			// An empty row ID is treated as a new record.
			this.object.setRowId(ObjectField.DEFAULT_ROW_ID);
		}
		boolean create = (ObjectField.DEFAULT_ROW_ID.equals(this.object.getRowId()));
		if(create) return create();
		else return update();
	} 
	
	/**
	 * Create the object
	 * Get an copy or set the row id of the object before insert to work
	 * @return Warning from save method
	 */
	public ReturnMessage create() throws CreateException{
		// The row ID is forced to the default, so save inserts even if a record was loaded
		// beforehand.
		this.object.getRowIdField().setValue(ObjectField.DEFAULT_ROW_ID);
		String msg = this.object.save();


		if(msg != null && msg.length() > 0){
			if (Message.isError(msg)){
				throw new CreateException(msg);
			}
			else{
				// Warning text is "translated code:additional message", with no space after the
				// colon.
				return new ReturnMessage(Message.getLevel(msg), object.getGrant().T(Message.getCode(msg)) + ":"+Message.getAdditionalMessage(msg), Message.getField(object, msg));
			}
		}
		return null;
	}

	/**
	 * Upadate the object
	 * @return Warning from save method
	 */
	public ReturnMessage update() throws UpdateException{
		String msg = this.object.save();

		if(msg != null && msg.length() > 0){
			if (Message.isError(msg)){
				throw new UpdateException(msg);
			}
			else{
				return new ReturnMessage(Message.getLevel(msg), object.getGrant().T(Message.getCode(msg)) + ":"+Message.getAdditionalMessage(msg), Message.getField(object, msg));
			}
		}
		return null;
	}
	
	
	/**
	 * Validate the object and save it (create or update in function of the rowId value)
	 * @return Warning from validate and save methods
	 * @throws ValidateException With the list of the errors reasons
	 * @throws SaveException With the save error
	 */
	public List<ReturnMessage> validateAndSave() throws ValidateException, SaveException{
		List<ReturnMessage> rets = validate();
		// Reached only when validate threw nothing, so save never runs on a record with validation
		// errors.
		ReturnMessage ret = save();
		
		if(ret!= null){
			if(rets == null ) rets = new ArrayList<ReturnMessage>();
			rets.add(ret); 
		}
		// Same null-for-empty rule as validate().
		return ((rets != null && !rets.isEmpty()) ? rets : null);
	}
	
	/**
	 * Validate the object and create it
	 * @return  Warning from validate and create methods
	 * @throws ValidateException With the list of the errors reasons
	 * @throws CreateException With the save error
	 */
	public List<ReturnMessage> validateAndCreate() throws ValidateException, CreateException{
		// Set before validate too, so validation and create both see the new-record row ID.
		this.object.getRowIdField().setValue(ObjectField.DEFAULT_ROW_ID);
		List<ReturnMessage> rets = validate();
		ReturnMessage ret = create();
		
		if(ret!= null){
			if(rets == null ) rets = new ArrayList<ReturnMessage>();
			rets.add(ret); 
		}
		return ((rets != null && !rets.isEmpty()) ? rets : null);
	}
	
	/**
	 * Validate the object and update it
	 * @return Warning from validate and update methods
	 * @throws ValidateException With the list of the errors reasons
	 * @throws UpdateException With the save error
	 */
	public List<ReturnMessage> validateAndUpdate() throws ValidateException, UpdateException{
		List<ReturnMessage> rets = validate();
		ReturnMessage ret = update();
		
		if(ret!= null){
			if(rets == null ) rets = new ArrayList<ReturnMessage>();
			rets.add(ret); 
		}
		return ((rets != null && !rets.isEmpty()) ? rets : null);
	}
	
	/**
	 * Delete the object
	 * @return Warning from delete method
	 * @throws DeleteException With the list of the errors reasons
	 */
	public ReturnMessage delete() throws DeleteException{
		String msg = this.object.delete();

		// Only a non-empty error message throws.
		if(msg != null && msg.length() > 0 && Message.isError(msg))
			throw new DeleteException(msg);
		// Like create and update, no ReturnMessage is built when delete returns no message.
		if(msg == null || msg.length() == 0) return null;
		return new ReturnMessage(Message.getLevel(msg), object.getGrant().T(Message.getCode(msg)) + ":"+Message.getAdditionalMessage(msg), Message.getField(object, msg));
	}
	
	/**
	 * Like {@link BusinessObjectTool#delete()}
	 * @return  Warning from delete method
	 * @throws DeleteException With the list of the errors reasons
	 */
	public final ReturnMessage del() throws DeleteException{
		return delete();
	}
	
	/**
	 * Log an exception message translated with the object's grant
	 * @param method Calling method name
	 * @param e Exception
	 */
	public void log(final String method,final GenericException e){
		// The message is translated with the wrapped object's grant and logged at EXCEPTION level.
		String message = e.getMessage(object.getGrant());
		AppLog.log("EXCEPTION",this.getClass(),method, message);
	}
}
