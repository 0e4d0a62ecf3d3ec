package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
* To manage Microsoft Office Excel 97-2003 (.xls) or newer Excel 2007 and upper (.xlsx) with POI. 
* <p>
* Each tool is based on a Workbook that is either HSSF or XSSF.
* <p>
* Structure model for Office XML File Formats, whatever is the version .xls or .xlsx. 
* <p>
* Office document
* <ul>
* <li> Workbook (1, on filesystem)
* <ul>
* <li> Sheet (1:N, line number limited to 1048576 for extension xlsx, to 65536 for .xls)
* <ul>
* <li> Row (1:N, numbered)
* <ul><li> Cell (1:N, numbered)</li></ul>
* </li>
* </ul>
* </li>
* </ul>
* </li>
* </ul>
*/
public class ExcelPOITool {

	/**
	* Inner class representing an Excel sheet
	*/
	public class ExcelSheet {
		/**
		* Sheet label
		*/
		public String label;
		/**
		* Rows
		*/
		public List<ExcelRow> rows;
		/**
		* Default row height (in 1/20th of a point, ignored if not positive)
		*/
		public short defaultRowHeight = -1;
		/**
		* Default cell width (in characters, ignored if not positive)
		*/
		public int defaultCellWidth = -1;
	
		/**
		* Sheet constructor
		* @param label Sheet label
		*/
		public ExcelSheet(String label) {
			this.label = WorkbookUtil.createSafeSheetName(label);
			rows = new ArrayList<>();
		}

		/**
		* Add a row to the sheet
		* @param row Row to add
		*/
		public void add(ExcelRow row) {
			rows.add(row);
		}
	}

	/**
	* Create a sheet
	* @param label Sheet label
	* @return new sheet
	*/
	public ExcelSheet newSheet(String label) {
		return new ExcelSheet(label);
	}

	/**
	* Inner class representing an Excel row
	*/
	public class ExcelRow {
		/**
		* Cells
		*/
		public List<ExcelCell> cells;
		/**
		* Row numeric index
		*/
		public int rowIndex;

		/**
		* Row constructor
		* @param rowIndex Row numeric index
		*/
		public ExcelRow(int rowIndex) {
			this.rowIndex = rowIndex;
			cells = new ArrayList<>();
		}

		/**
		* Add a cell to the row
		* @param cell Cell to add
		*/
		public void add(ExcelCell cell) {
			cells.add(cell);
		}
	}

	/**
	* Create a row
	* @param rowIndex Row numeric index
	* @return new row
	*/
	public ExcelRow newRow(int rowIndex) {
		return new ExcelRow(rowIndex);
	}

	/**
	* Inner class representing an Excel cell
	*/
	public class ExcelCell {
		/**
		* Cell content
		*/
		public String content;
		/**
		* Cell type
		*/
		public CellType type;
		/**
		* Cell style
		*/
		public CellStyle style;
		/**
		* Field (necessary to know if a date, a datetime or a number)
		*/
		public ObjectField field;
		/**
		* Cell numeric index
		*/
		public int cellIndex;

		/**
		* Cell constructor
		* @param cellIndex Cell numeric index
		* @param content Cell content
		*/
		public ExcelCell(int cellIndex, String content) {
			this(cellIndex, content, CellType.STRING);
		}

		/**
		* Cell constructor
		* @param cellIndex Cell numeric index
		* @param content Cell content
		* @param type Cell type
		*/
		public ExcelCell(int cellIndex, String content, CellType type) {
			this(cellIndex, content, type, null, null);
		}

		/**
		* Cell constructor
		* @param cellIndex Cell numeric index
		* @param content Cell content
		* @param type Cell type
		* @param styleName Cell style name
		* @param field Field (necessary to know if a date, a datetime or a number)
		*/
		public ExcelCell(int cellIndex, String content, CellType type, String styleName, ObjectField field) {
			this.cellIndex = cellIndex;
			this.content = content;
			this.type = type;
			this.style = styleName==null ? null : styles.get(styleName);
			this.field = field;
		}
	}

	/**
	* Create a cell typed and styled according to the field type
	* @param cellIndex Cell numeric index
	* @param field Field
	* @param value Cell content
	* @return new cell
	*/
	public ExcelCell newCell(int cellIndex, ObjectField field, String value) {
		CellType type = CellType.STRING;
		String style = STRING_CELL_WHITE;
		if(field==null || Tool.isEmpty(value)) {
			return newCell(cellIndex, "", type, style, field);
		} else if(field.getType() == ObjectField.TYPE_INT || field.getType() == ObjectField.TYPE_FLOAT || field.getType() == ObjectField.TYPE_BIGDECIMAL) { // numeric field types
			type = CellType.NUMERIC;
			style = NUMERIC_CELL_WHITE;
		} else if(field.getType() == ObjectField.TYPE_DATE) { // date field type
			type = CellType.NUMERIC;
			style = DATE_CELL_WHITE;
		} else if(field.getType() == ObjectField.TYPE_DATETIME) { // datetime field type
			type = CellType.NUMERIC;
			style = DATETIME_CELL_WHITE;
		}
		return newCell(cellIndex, value, type, style, field);
	}

	/**
	* Create a string cell with default style
	* @param cellIndex Cell numeric index
	* @param content Cell content
	* @return new cell
	*/
	public ExcelCell newCell(int cellIndex, String content) {
		return new ExcelCell(cellIndex, content);
	}

	/**
	* Create a cell with default style
	* @param cellIndex Cell numeric index
	* @param content Cell content
	* @param type Cell type
	* @return new cell
	*/
	public ExcelCell newCell(int cellIndex, String content, CellType type) {
		return new ExcelCell(cellIndex, content, type);
	}

	/**
	* Create a string cell
	* @param cellIndex Cell numeric index
	* @param content Cell content
	* @param type Cell type
	* @param styleName Cell style name
	* @return new cell
	*/
	public ExcelCell newCell(int cellIndex, String content, CellType type, String styleName) {
		return new ExcelCell(cellIndex, content, type, styleName, null);
	}

	/**
	* Create a cell
	* @param cellIndex Cell numeric index
	* @param content Cell content
	* @param type Cell type
	* @param styleName Cell style name
	* @param field Field (necessary to know if a date, a datetime or a number)
	* @return new cell
	*/
	public ExcelCell newCell(int cellIndex, String content, CellType type, String styleName, ObjectField field) {
		return new ExcelCell(cellIndex, content, type, styleName, field);
	}

	/******** STYLE ************/

	/**
	* Get cell string style with given background color 
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return string cell style
	*/
	private static CellStyle getCellStyle(Workbook wb, short bgcolor, boolean head) {
		CellStyle cs = wb.createCellStyle();
		cs.setVerticalAlignment(VerticalAlignment.TOP);
		cs.setWrapText(true);
		cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cs.setFillForegroundColor(bgcolor);
		BorderStyle border = head ? BorderStyle.MEDIUM : BorderStyle.THIN;
		cs.setBorderBottom(border);
		cs.setBorderTop(border);
		cs.setBorderLeft(border);
		cs.setBorderRight(border);
		return cs;
	}

	/**
	* Get cell string style with given background color 
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return string cell style
	*/
	public static CellStyle getStringCellStyle(Workbook wb, short bgcolor, boolean head) {
		return getCellStyle(wb, bgcolor, head);
	}

	/**
	* Get cell string style with given background color 
	* @param bgcolor Background color
	* @param head Header
	* @return string cell style
	*/
	public CellStyle getStringCellStyle(short bgcolor, boolean head) {
		return getCellStyle(workbook, bgcolor, head);
	}

	/**
	* Get numeric cell string style with given background color 
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return numeric cell style
	*/
	public static CellStyle getNumericCellStyle(Workbook wb, short bgcolor, boolean head) {
		return getCellStyle(wb, bgcolor, head);
	}

	/**
	* Get numeric cell string style with given background color 
	* @param bgcolor Background color
	* @param head Header
	* @return numeric cell style
	*/
	public CellStyle getNumericCellStyle(short bgcolor, boolean head) {
		return getCellStyle(workbook, bgcolor, head);
	}

	/**
	* Get date string style with given background color 
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return string cell style
	*/
	public static CellStyle getDateCellStyle(Workbook wb, short bgcolor, boolean head) {
		CellStyle cs = getCellStyle(wb, bgcolor, head);
		CreationHelper createHelper = wb.getCreationHelper();
		cs.setDataFormat(createHelper.createDataFormat().getFormat("d-mmm-yy"));
		return cs;
	}

	/**
	* Get date string style with given background color 
	* @param bgcolor Background color
	* @param head Header
	* @return string cell style
	*/
	public CellStyle getDateCellStyle(short bgcolor, boolean head) {
		return getDateCellStyle(workbook, bgcolor, head);
	}

	/**
	* Get datetime string style with given background color
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return string cell style
	*/
	public static CellStyle getDateTimeCellStyle(Workbook wb, short bgcolor, boolean head) {
		CellStyle cs = getCellStyle(wb, bgcolor, head);
		CreationHelper createHelper = wb.getCreationHelper();
		cs.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));
		return cs;
	}

	/**
	* Get datetime string style with given background color
	* @param bgcolor Background color
	* @param head Header
	* @return string cell style
	*/
	public CellStyle getDateTimeCellStyle(short bgcolor, boolean head) {
		return getDateTimeCellStyle(workbook, bgcolor, head);
	}

	/**
	* Get numeric formula string style with given background color 
	* @param wb Workbook
	* @param bgcolor Background color (usual one are WHITE, BLUE, RED, GREEN, GREY)
	* @param head Header
	* @return string cell style
	*/
	public static CellStyle getFormulaCellStyle(Workbook wb, short bgcolor, boolean head) {
		return getCellStyle(wb, bgcolor, head);
	}

	/**
	* Get numeric string formula style with given background color
	* @param bgcolor Background color
	* @param head Header
	* @return string cell style
	*/
	public CellStyle getFormulaCellStyle(short bgcolor, boolean head) {
		return getFormulaCellStyle(workbook, bgcolor, head);
	}
	
	/**
	* Predefined background colors
	*/

	/** Color WHITE */
	public static final short COLOR_WHITE = HSSFColor.HSSFColorPredefined.WHITE.getIndex();
	/** Color BLUE */
	public static final short COLOR_BLUE = HSSFColor.HSSFColorPredefined.BLUE.getIndex();
	/** Color RED */
	public static final short COLOR_RED = HSSFColor.HSSFColorPredefined.RED.getIndex();
	/** Color GREEN */
	public static final short COLOR_GREEN = HSSFColor.HSSFColorPredefined.GREEN.getIndex();
	/** Color GREY (grey 25%) */
	public static final short COLOR_GREY = HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex();

	/** String cell type */
	public static final CellType TYPE_STRING = CellType.STRING;
	/** Numeric cell type */
	public static final CellType TYPE_NUMERIC = CellType.NUMERIC;
	/** Formula cell type */
	public static final CellType TYPE_FORMULA = CellType.FORMULA;

	/** String header cell */
	public static final String STRING_HEAD_WHITE = "shw";
	/** String header cell */
	public static final String STRING_HEAD_GREY = "shgr";
	/** Numeric header cell */
	public static final String NUMERIC_HEAD_WHITE = "nhw";
	/** Numeric header cell */
	public static final String NUMERIC_HEAD_GREY = "nhgr";
	/** Formula header cell */
	public static final String FORMULA_HEAD_WHITE = "fhw";
	/** Formula header cell */
	public static final String FORMULA_HEAD_GREY = "fhgr";

	/** String cell (background white) */
	public static final String STRING_CELL_WHITE = "scw";
	/** String cell (background blue) */
	public static final String STRING_CELL_BLUE = "scb";
	/** String cell (background red) */
	public static final String STRING_CELL_RED = "scr";
	/** String cell (background green) */
	public static final String STRING_CELL_GREEN = "scg";
	/** String cell (background grey) */
	public static final String STRING_CELL_GREY = "scgr";
	/** Numeric cell (background white) */
	public static final String NUMERIC_CELL_WHITE = "ncw";
	/** Numeric cell (background blue) */
	public static final String NUMERIC_CELL_BLUE = "ncb";
	/** Numeric cell (background red) */
	public static final String NUMERIC_CELL_RED = "ncr";
	/** Numeric cell (background green) */
	public static final String NUMERIC_CELL_GREEN = "ncg";
	/** Numeric cell (background grey) */
	public static final String NUMERIC_CELL_GREY = "ncgr";
	/** Formula cell (background white) */
	public static final String FORMULA_CELL_WHITE = "fcw";
	/** Formula cell (background blue) */
	public static final String FORMULA_CELL_BLUE = "fcb";
	/** Formula cell (background red) */
	public static final String FORMULA_CELL_RED = "fcr";
	/** Formula cell (background green) */
	public static final String FORMULA_CELL_GREEN = "fcg";
	/** Formula cell (background grey) */
	public static final String FORMULA_CELL_GREY = "fcgr";
	/** Date cell (background white) */
	public static final String DATE_CELL_WHITE = "dcw";
	/** Date cell (background blue) */
	public static final String DATE_CELL_BLUE = "dcb";
	/** Date cell (background red) */
	public static final String DATE_CELL_RED = "dcr";
	/** Date cell (background green) */
	public static final String DATE_CELL_GREEN = "dcg";
	/** Date cell (background grey) */
	public static final String DATE_CELL_GREY = "dcgr";
	/** Datetime cell (background white) */
	public static final String DATETIME_CELL_WHITE = "dtcw";
	/** Datetime cell (background blue) */
	public static final String DATETIME_CELL_BLUE = "dtcb";
	/** Datetime cell (background red) */
	public static final String DATETIME_CELL_RED = "dtcr";
	/** Datetime cell (background green) */
	public static final String DATETIME_CELL_GREEN = "dtcg";
	/** Datetime cell (background grey) */
	public static final String DATETIME_CELL_GREY = "dtcgr";

	/** The Workbook */
	private Workbook workbook = null;
	/**
	* Get the Workbook
	* @return workbook
	*/
	public Workbook getWorkbook() {
		return workbook;
	}
	/** Styles */
	private Map<String, CellStyle> styles = new HashMap<>();
	/**
	* Get the Styles
	* @return styles
	*/
	public Map<String, CellStyle> getStyles() {
		return styles;
	}
	
	/**
	* Constructor
	* @throws Exception on error occurred
	* @deprecated use constructor with openxml parameter instead
	*/
	@Deprecated
	public ExcelPOITool() throws Exception {
		this((InputStream)null, false);
		AppLog.deprecation(getClass(), "constructor", "constructor with additional argument", false);
	}

	/**
	* Constructor
	* @param openxml true for .xlsx, false for .xls
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(boolean openxml) throws Exception {
		this((InputStream)null, openxml);
	}

	/**
	* Constructor
	* @param filename Filename of the source document, if not set an empty Workbook is created
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(String filename) throws Exception {
		this(filename!=null ? new FileInputStream(filename) : null, filename!=null ? "xlsx".equalsIgnoreCase(FileTool.getExtension(filename)) : false);
	}

	/**
	* Constructor
	* @param file source document, if not set an empty Workbook is created
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(File file) throws Exception {
		this(file!=null ? new FileInputStream(file) : null, file!=null ? "xlsx".equalsIgnoreCase(FileTool.getExtension(file.getPath())) : false);
	}

	/**
	* Constructor
	* @param content source document, if not set an empty Workbook is created
	* @throws Exception on error occurred
	* @deprecated use constructor with openxml parameter instead
	*/
	@Deprecated
	public ExcelPOITool(byte[] content) throws Exception {
		this(content!=null ? new ByteArrayInputStream(content) : null);
		AppLog.deprecation(getClass(), "constructor", "constructor with additional argument", false);
	}

	/**
	* Constructor
	* @param content source document, if not set an empty Workbook is created
	* @param openxml true for .xlsx, false for .xls
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(byte[] content, boolean openxml) throws Exception {
		this(content!=null ? new ByteArrayInputStream(content) : null, openxml);
	}

	/**
	* Constructor
	* @param grant Grant
	* @param doc Document, if not set an empty Workbook is created
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(Grant grant, DocumentDB doc) throws Exception {
		this(doc!=null ? doc.getInputStream() : null, "xlsx".equals(doc!=null ? doc.getExtension().toLowerCase() : null));
	}

	/**
	* Constructor
	* @param in Stream of the source document, if not set an empty Workbook is created
	* @throws Exception on error occurred
	* @deprecated use constructor with openxml parameter instead
	*/
	@Deprecated
	public ExcelPOITool(InputStream in) throws Exception {
		this(in, false);
		AppLog.deprecation(getClass(), "constructor", "constructor with additional argument", false);
	}

	/**
	* Constructor
	* @param in Stream of the source document, if not set an empty Workbook is created
	* @param openxml true for .xlsx, false for .xls
	* @throws Exception on error occurred
	*/
	public ExcelPOITool(InputStream in, boolean openxml) throws Exception {
		workbook = in!=null ? openxml ? new XSSFWorkbook(in) : new HSSFWorkbook(in) : openxml ? new XSSFWorkbook() : new HSSFWorkbook();

		styles.put(STRING_HEAD_WHITE, getStringCellStyle(workbook, COLOR_WHITE, true));
		styles.put(STRING_HEAD_GREY, getStringCellStyle(workbook, COLOR_GREY, true));
		styles.put(NUMERIC_HEAD_WHITE, getNumericCellStyle(workbook, COLOR_WHITE, true));
		styles.put(NUMERIC_HEAD_GREY, getNumericCellStyle(workbook, COLOR_GREY, true));
		styles.put(FORMULA_HEAD_WHITE, getFormulaCellStyle(workbook, COLOR_WHITE, true));
		styles.put(FORMULA_HEAD_GREY, getFormulaCellStyle(workbook, COLOR_GREY, true));

		styles.put(STRING_CELL_WHITE, getStringCellStyle(workbook, COLOR_WHITE, false));
		styles.put(STRING_CELL_BLUE, getStringCellStyle(workbook, COLOR_BLUE, false));
		styles.put(STRING_CELL_RED, getStringCellStyle(workbook, COLOR_RED, false));
		styles.put(STRING_CELL_GREEN, getStringCellStyle(workbook, COLOR_GREEN, false));
		styles.put(STRING_CELL_GREY, getStringCellStyle(workbook, COLOR_GREY, false));
		
		styles.put(NUMERIC_CELL_WHITE, getNumericCellStyle(workbook, COLOR_WHITE, false));
		styles.put(NUMERIC_CELL_BLUE, getNumericCellStyle(workbook, COLOR_BLUE, false));
		styles.put(NUMERIC_CELL_RED, getNumericCellStyle(workbook, COLOR_RED, false));
		styles.put(NUMERIC_CELL_GREEN, getNumericCellStyle(workbook, COLOR_GREEN, false));
		styles.put(NUMERIC_CELL_GREY, getNumericCellStyle(workbook, COLOR_GREY, false));

		styles.put(DATE_CELL_WHITE, getDateCellStyle(workbook, COLOR_WHITE, false));
		styles.put(DATE_CELL_BLUE, getDateCellStyle(workbook, COLOR_BLUE, false));
		styles.put(DATE_CELL_RED, getDateCellStyle(workbook, COLOR_RED, false));
		styles.put(DATE_CELL_GREEN, getDateCellStyle(workbook, COLOR_GREEN, false));
		styles.put(DATE_CELL_GREY, getDateCellStyle(workbook, COLOR_GREY, false));

		styles.put(DATETIME_CELL_WHITE, getDateTimeCellStyle(workbook, COLOR_WHITE, false));
		styles.put(DATETIME_CELL_BLUE, getDateTimeCellStyle(workbook, COLOR_BLUE, false));
		styles.put(DATETIME_CELL_RED, getDateTimeCellStyle(workbook, COLOR_RED, false));
		styles.put(DATETIME_CELL_GREEN, getDateTimeCellStyle(workbook, COLOR_GREEN, false));
		styles.put(DATETIME_CELL_GREY, getDateTimeCellStyle(workbook, COLOR_GREY, false));

		styles.put(FORMULA_CELL_WHITE, getStringCellStyle(workbook, COLOR_WHITE, false));
		styles.put(FORMULA_CELL_BLUE, getStringCellStyle(workbook, COLOR_BLUE, false));
		styles.put(FORMULA_CELL_RED, getStringCellStyle(workbook, COLOR_RED, false));
		styles.put(FORMULA_CELL_GREEN, getStringCellStyle(workbook, COLOR_GREEN, false));
		styles.put(FORMULA_CELL_GREY, getStringCellStyle(workbook, COLOR_GREY, false));
	}

	/**
	* Add a sheet
	* @param sheet Excel sheet
	* @return the sheet added to Excel file
	*/
	public Sheet add(ExcelSheet sheet) {
		return add(sheet, 0, 0);
	}

	/**
	* Add a sheet
	* @param sheet Excel sheet
	* @param autoSizeColumns Number of columns to autosize
	* @param freezeRows Number of rows to freeze
	* @return the sheet added to Excel file
	*/
	public Sheet add(ExcelSheet sheet, int autoSizeColumns, int freezeRows) {
		Sheet s = workbook.createSheet(sheet.label);
		if(sheet.defaultRowHeight > 0) s.setDefaultRowHeight(sheet.defaultRowHeight);
		if(sheet.defaultCellWidth > 0) s.setDefaultColumnWidth(sheet.defaultCellWidth);
		for(int j=0; j<sheet.rows.size(); j++) {
			ExcelRow row = sheet.rows.get(j);
			Row r = s.createRow(row.rowIndex);
			for(int k=0; k<row.cells.size(); k++) {
				ExcelCell cell = row.cells.get(k);
				Cell c = r.createCell(cell.cellIndex);
				try {
					if(cell.type == TYPE_NUMERIC) {
						if(cell.field!=null && cell.field.getType() == ObjectField.TYPE_DATE) { // date field type
							c.setCellValue(Tool.fromDate(cell.content));
						} else if(cell.field!=null && cell.field.getType() == ObjectField.TYPE_DATETIME) { // datetime field type
							c.setCellValue(Tool.fromDateTime(cell.content));
						} else { // dtype: MONEY or DECIMAL or INTEGER
							c.setCellValue(Tool.parseDecimal(cell.content).doubleValue());
						}
					} else if(cell.type == TYPE_FORMULA) {
						c.setCellFormula(cell.content);
					} else {
						c.setCellValue(cell.content);
					}
				} catch(Exception e) {
					c.setCellValue(cell.content);
				}
				if(cell.style != null) c.setCellStyle(cell.style);
			}
		}
		for(int i=0; i<autoSizeColumns; i++) s.autoSizeColumn(i);
		if(freezeRows>0) s.createFreezePane(0, freezeRows);
		return s;
	}

	/**
	* Generate Excel output to a string
	* @return Excel output in a string
	* @throws Exception on error occurred
	* @deprecated Use {@link #generateToByteArray()} instead
	*/
	@Deprecated
	public String generateToString() throws Exception {
		AppLog.deprecation(getClass(), "generateToString", "generateToByteArray", true);
		return Tool.toString(generateToByteArray());
	}

	/**
	 * Generate Excel output to a byte array
	 * @return Excel output to a byte array
	 * @throws Exception on error occurred
	 */
	public byte[] generateToByteArray() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generate(out);
		return out.toByteArray();
	}

	/**
	* Generate Excel output to a file
	* @param fileName File name
	* @throws Exception on error occurred
	*/
	public void generateToFile(String fileName) throws Exception {
		generate(new FileOutputStream(fileName));
	}

	/**
	* Generate Excel content to an output stream
	* @param out Output stream
	* @throws Exception on error occurred
	*/
	public void generate(OutputStream out) throws Exception {
		try {
			workbook.write(out);
		} finally {
			out.close();
		}
	}

	/**
	* Force formula computation
	* @param sheet the sheet containing formulas 
	*/
	public void updateFormulas(Sheet sheet) {
		int fr = sheet.getFirstRowNum();
		int lr = sheet.getLastRowNum();
		for(int i=fr; i<=lr; i++) {
			Row row = sheet.getRow(i);
			if(row != null) {
				short fc = row.getFirstCellNum();
				short lc = row.getLastCellNum();
				for(int j=Math.max(fc, 0); j<=lc; j++) {
					Cell cell = row.getCell(j);
					if(cell!=null && CellType.FORMULA.equals(cell.getCellTypeEnum())) {
						String f = cell.getCellFormula();
						if(f!=null) cell.setCellFormula(f);
					}
				}
			}
		}
	}
}
