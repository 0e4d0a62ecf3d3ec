package com.lanvono.util;

import com.lanvono.bpm.Alert;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.GrantException;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.exceptions.PrintException;

import java.util.List;
import java.util.Map;

/**
 * Object business interface
 *
 */
public interface ObjectInterface
{
	/**
	 * Clear object cache
	 */
	void clearCache();
	/**
	 * Initializes fields information for an object using a grant
	 * @param obj object to initialize
	 * @param name object name
	 * @param grant Grant
	 * @return the initialized object
	 */
	ObjectDB init(ObjectDB obj, String name, Grant grant);
	/**
	 * Initialise les fields d'un object à partir de la table
	 * @param obj Object instance
	 * @param name Object name
	 * @param grant Grant
	 */
	void initFromTable(ObjectDB obj, String name, Grant grant);
	/**
	 * Load area in object
	 * @param obj Object instance
	 * @param area Area identifier
	 * @return Area   
	 */
	public FieldArea loadFieldArea(ObjectDB obj, int area);
    /**
     * Check form values
     * @param obj Object instance
     * @param create Creating case
     * @return List of errors (if empty, form is valid)
     */
    List<String> validate(ObjectDB obj, boolean create);
    /**
     * Gets instance number
     * @param obj Object instance
     * @param mode SQL mode (condition that must be false)
     * @return Instances number
     */
    long getCount(ObjectDB obj, int mode);
    /**
     * Gets instance group by number
     * @param obj Object instance
     * @param mode SQL mode (condition that must be false)
     * @return Instances number
     */
    long getCountGroupBy(ObjectDB obj, int mode);
    /**
	 * Gets instance reference number
	 * @param obj Object instance
	 * @param fld Field name
	 * @param val Field value
	 * @return References number
	 */
    long getRefCount(ObjectDB obj, String fld, String val);
	/**
	 * Gets a query corresponding to the object search filters
	 * @param obj Object instance
	 * @param aggregate Aggregated fields
	 * @return SQL query or null if direct database access is not activated
	 */
    String getQuery(ObjectDB obj, List<ObjectField> aggregate);
    /**
     * Checks searchspec form values
     * @param obj Object instance
     * @return List of errors (if empty, form is valid)
     */
    List<String> validateSearch(ObjectDB obj);
	/**
	 * Search data using this specifications 
	 * @param obj Object instance
	 * @param subSelect Sub select condition (for bindings)
	 * @param mode Mode
	 * @return List of rows
	 */
    List<String[]> search(ObjectDB obj, boolean subSelect, int mode);
	/**
	 * Search data using this specifications without limit nor restricted fields or attributes
	 * @param obj Object instance
	 * @return List of rows
	 */
    List<String[]> searchExport(ObjectDB obj);
    /**
     * Performs a search for a crosstab chart
     * @param obj Object instance
     * @param cs Crosstab search parameters
     * @return List of rows
     */
    List<String[]> searchCrosstab(ObjectDB obj, Crosstab cs);
	/**
	 * Search grouped by using this specifications
	 * @param obj Object instance
	 * @param subSelect Sub select condition (for bindings)
	 * @param mode Mode
	 * @return List of rows
	 */
    List<String[]> searchGroupBy(ObjectDB obj, boolean subSelect, int mode);
	/**
	 * Gets identifier from a code
	 * @param obj Object instance
	 * @param id Code
	 * @return Identifier or null 
	 */
    String searchRowId(ObjectDB obj, String id);
    /**
	 * Select instance in database with a specified identifier 
     * @param obj Object instance
     * @param nrid Row identifier
     * @param fl Force load flag
     * @return Ok or ko
     */
    boolean select(ObjectDB obj, String nrid, boolean fl);
    /**
     * Create an instance in database 
     * @param obj Object instance
     * @return Ok or ko
     */
    String create(ObjectDB obj);
    /**
     * Update an instance in database 
     * @param obj Object instance
     * @return Ok or ko
     */
    String update(ObjectDB obj);
    /**
     * Save an instance in database (create or update) 
     * @param obj Object instance
     * @return Ok or ko
     */
    String save(ObjectDB obj);
    /**
     * Delete an instance in database 
     * @param obj Object instance
     * @return Ok or ko
     */
    String delete(ObjectDB obj);
    /**
     * Merge instances. The row identifier in values attribute is the one kept.
     * @param obj Object instance
     * @param ids row identifiers list
     * @param values fields to update at keep
     * @return list of errors
     */
    List<String> merge(ObjectDB obj, List<String> ids, Map<String,List<Integer>> values);
    /**
	 * Gets attached file name
	 * @param obj Object instance
	 * @param fld File field
	 * @return File name
	 */
    String getFileName(ObjectDB obj, String fld);
	/**
	 * Gets attached file path
	 * @param obj Object instance
	 * @param fld File field
	 * @return File path on filesystem
	 */
    String getFilePath(ObjectDB obj, String fld);
    /**
     * Complete values of foreign keys from row identifiers if needed 
     * @param obj Object instance
     * @param nullable Nullable identifiers
     * @return Foreign keys in error
     */
    List<String> completeForeignKeys(ObjectDB obj, boolean nullable);
    /**
	 * Get a ready to use query to search for the specified field
	 * @param obj Object instance
	 * @param fld Field name
	 * @return Ready to use where clause or null if not searchable field
	 */
    String getSearchSpec(ObjectDB obj, String fld);
	/**
	 * Gets the field's default value
	 * @param obj Object instance
	 * @param fld Field
	 * @return Default value or null
	 */
    String getFieldDefaultValue(ObjectDB obj, ObjectField fld);
	/**
	 * Gets object field alert 
	 * @param obj Object instance
	 * @param fld Field name
	 * @param live Live flag
	 * @return Alert
	 */
    Alert getAlert(ObjectDB obj, String fld, int live);
	/**
	 * Invoke an instance action
	 * @param obj Object instance
	 * @param act Action
	 * @param otv Object/technical value
	 * @return OK or KO
	 */
    String invokeAction(ObjectDB obj, Action act, Map<String,String> otv) throws GrantException, ActionException;
	/**
	 * Invoke an instance print
	 * @param obj Object instance
	 * @param tpl Print template
	 * @return OK or KO
	 */
    Object invokePrint(ObjectDB obj, PrintTemplate tpl) throws GrantException, PrintException;
	/**
	 * Generic method invocation
	 * @param obj Object to call the method on
	 * @param mtd Method name with parameters placeholders
	 * @param typ Method parameters types
	 * @param par Method parameters
	 * @return result
	 */
    Object invokeMethod(ObjectDB obj, String mtd, Class<?>[] typ, Object[] par) throws MethodException;
}
