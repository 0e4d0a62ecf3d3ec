package com.lanvono.util.integration;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
* Base class for general XLSX adapters
*/
public abstract class CellBasedXLSXAdapter extends SimpleXLSXAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Start process workbook (cannot be redefined, see startProcessSheet instead)
	 * @param wb XLS Workbook
	 */
	@Override
	protected final void startProcessWorkbook(XSSFWorkbook wb) {/*nop*/}

	/**
	 * End process workbook (cannot be redefined, see endProcessSheet instead)
	 * @param wb XLS Workbook
	 */
	@Override
	protected final void endProcessWorkbook(XSSFWorkbook wb) {/*nop*/}

	/**
	 * Start process sheet (cannot be redefined, see startProcessSheet(int, String) instead)
	 * @param s XLS Sheet
	 */
	@Override
	protected final void startProcessSheet(XSSFSheet s) {
		// Sheet number is the inherited currentSheet field, not read from s, so it is whatever
		// that field holds when this hook fires.
		startProcessSheet(this.currentSheet, s.getSheetName());
	}
	
	/**
	 * Start process sheet
	 * @param num Sheet number
	 * @param name Sheet name
	 */
	public void startProcessSheet(int num, String name) {/*nop*/}
	
	/**
	 * End process sheet (cannot be redefined, see endProcessSheet(int, String) instead)
	 * @param s XLS Sheet
	 */
	@Override
	protected final void endProcessSheet(XSSFSheet s) {
		endProcessSheet(this.currentSheet, s.getSheetName());
	}
	
	/**
	 * End process sheet
	 * @param num Sheet number
	 * @param name Sheet name
	 */
	public void endProcessSheet(int num, String name) {/*nop*/}
	
	/**
	 * Start process row (cannot be redefined, see startProcessRow(int) instead)
	 * @param r XLS Row
	 */
	@Override
	protected final void startProcessRow(XSSFRow r) {
		// Row number is the inherited currentRow field, not taken from r.
		startProcessRow(this.currentRow);
	}
	
	/**
	 * Start process row
	 * @param num Row number
	 */
	public void startProcessRow(int num) {/*nop*/}
	
	/**
	 * End process row (cannot be redefined, see endProcessRow(int) instead)
	 * @param r XLS Row
	 */
	@Override
	protected final void endProcessRow(XSSFRow r) {
		endProcessRow(this.currentRow);
	}
	
	/**
	 * End process row
	 * @param num Row number
	 */
	public void endProcessRow(int num) {/*nop*/}

	/**
	 * Process a cell
	 * @param c XLS Cell (cannot be redefined, see processCell(int, int, int, Object) instead)
	 */
	@Override
	protected final String processCell(XSSFCell c) throws Exception, InterruptedException {
		Object v = null;
		// Formula cells are read by their cached result type. Numeric cells are split into Date or
		// Double, boolean cells become "true"/"false", and every other cell type is read through
		// getStringCellValue.
		CellType t = c.getCellTypeEnum();
		if(CellType.FORMULA.equals(t))
			t = c.getCachedFormulaResultTypeEnum();
		if(CellType.NUMERIC.equals(t)) {
			// Date-formatted numbers become java.util.Date; plain numbers are boxed as Double.
			if(DateUtil.isCellDateFormatted(c))
				v = c.getDateCellValue();
			else
				v = c.getNumericCellValue();
		} else if(CellType.BOOLEAN.equals(t))
			v = String.valueOf(c.getBooleanCellValue());
		else
			v = c.getStringCellValue();

		// Positions come from the inherited currentSheet, currentRow and currentCell fields; the
		// subclass result is returned unchanged.
		return processCell(this.currentSheet, this.currentRow, this.currentCell, v);
	}
	
	/**
	 * Process a cell
	 * @param sheet Sheet number
	 * @param row Row number
	 * @param cell Cell number
	 * @param value Cell value (type depends on content: String, Date or Double)
	 */
	public abstract String processCell(int sheet, int row, int cell, Object value) throws Exception, InterruptedException;

}
