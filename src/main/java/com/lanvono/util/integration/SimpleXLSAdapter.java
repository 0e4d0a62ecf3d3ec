package com.lanvono.util.integration;

import com.lanvono.util.AppLog;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Simple Excel adapter interface
 */
public abstract class SimpleXLSAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Current sheet (0 based index)
	 */
	protected int currentSheet = -1;

	/**
	 * Current row (0 based index)
	 */
	protected int currentRow = -1;

	/**
	 * Current cell (0 based index)
	 */
	protected int currentCell = -1;

	/**
	 * Adapter main process method: walks through the workbook sheets, rows and cells
	 * @throws InterruptedException if the process is interrupted
	 */
	@Override
	public void process() throws InterruptedException {
		this.setStatus('T');
		try {
			// n counts non-null cell results. A positive pc triggers an intermediate import every
			// pc results.
			int n = 0, pc = this.getProcessCount();
			// HSSF handles the binary .xls format only.
			HSSFWorkbook workbook = new HSSFWorkbook(this.getInputStream());
			startProcessWorkbook(workbook);
			// Sheet loop
			for (currentSheet = 0; currentSheet < workbook.getNumberOfSheets(); currentSheet++) {
				HSSFSheet sheet = workbook.getSheetAt(currentSheet);
				if (sheet != null) {
					startProcessSheet(sheet);
					// Row loop
					for (currentRow = sheet.getFirstRowNum(); currentRow <= sheet.getLastRowNum(); currentRow++) {
						HSSFRow row = sheet.getRow(currentRow);
						if (row != null) {
							startProcessRow(row);
							// Cell loop
							for (currentCell = row.getFirstCellNum(); currentCell < row.getLastCellNum(); currentCell++) {
								HSSFCell cell = row.getCell(currentCell);
								if (cell != null) {
									String res = processCell(cell);
									if (res != null) {
										this.setStatus('I');
										this.getOutputWriter().println(res);
										n++;
										// For example, pc=100 with 250 results imports after 100
										// and 200; the final 50 are imported after the loops.
										if (pc > 0 && n % pc == 0) this.directProcess();
									}
								}
							}
							endProcessRow(row);
						}
					}
					endProcessSheet(sheet);
				}
			}
			// The last chunk is imported before endProcessWorkbook runs.
			if (pc > 0 && n % pc != 0) this.directProcess();
			endProcessWorkbook(workbook);
		} catch (InterruptedException ie) {
			// An interruption sets status 'C' and propagates. Any other error sets 'L' and is
			// swallowed.
			AppLog.info(getClass(), "process", "Interrupted !", getGrant());
			this.setStatus('C');
			throw ie;
		} catch (Exception e) {
			// The index fields keep the position of the failure, since they are not reset.
			AppLog.error(getClass(), "process", "Error during Excel workbook processing (at sheet " + currentSheet + ", row " + currentRow + ", cell " + currentCell + ")", e, getGrant());
			this.setStatus('L');
		}
	}

	/**
	 * Start process of a workbook
	 * @param workbook Workbook
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void startProcessWorkbook(HSSFWorkbook workbook) throws Exception, InterruptedException;

	/**
	 * End process of a workbook
	 * @param workbook Workbook
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void endProcessWorkbook(HSSFWorkbook workbook) throws Exception, InterruptedException;

	/**
	 * Start process of a sheet
	 * @param sheet Excel sheet
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void startProcessSheet(HSSFSheet sheet) throws Exception, InterruptedException;

	/**
	 * End process of a sheet
	 * @param sheet Excel sheet
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void endProcessSheet(HSSFSheet sheet) throws Exception, InterruptedException;

	/**
	 * Start process of a row
	 * @param row Excel row
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void startProcessRow(HSSFRow row) throws Exception, InterruptedException;

	/**
	 * End process of a row
	 * @param row Excel row
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract void endProcessRow(HSSFRow row) throws Exception, InterruptedException;

	/**
	 * Process a cell
	 * @param cell Excel cell
	 * @return one or more results to be written onto the output stream
	 * @throws Exception in case of error during process
	 * @throws InterruptedException if the process is interrupted
	 */
	protected abstract String processCell(HSSFCell cell) throws Exception, InterruptedException;	
}
