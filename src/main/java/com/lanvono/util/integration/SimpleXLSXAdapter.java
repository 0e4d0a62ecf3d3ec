package com.lanvono.util.integration;

import java.io.IOException;

import com.lanvono.util.AppLog;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XLSX format processing abstract simple implementation
 */
public abstract class SimpleXLSXAdapter extends SimpleAdapter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Position fields start at -1 ("not reached yet"). They are fields rather than locals so the
	 * error log can report where processing stopped.
	 */
	protected int currentSheet = -1;
	protected int currentRow = -1;
	protected int currentCell = -1;

	@Override
	public void process() throws InterruptedException
	{
		setStatus('T');
		XSSFWorkbook wb = null;
		try {
			// n counts the non-null cell results and pc is the batch size between directProcess
			// calls.
			int	n = 0,
				pc = getProcessCount();

			wb = new XSSFWorkbook(getInputStream());
			startProcessWorkbook(wb);

			currentSheet = 0;
			while(currentSheet < wb.getNumberOfSheets()) {
				XSSFSheet sheet = wb.getSheetAt(currentSheet);
				if(sheet != null) {
					startProcessSheet(sheet);
					currentRow = sheet.getFirstRowNum();
					// getLastRowNum is the index of the last row itself, hence <= here.
					while(currentRow <= sheet.getLastRowNum()) {
						// Rows missing from the sheet come back null and are skipped, but the
						// counter still advances.
						XSSFRow row = sheet.getRow(currentRow);
						if(row != null) {
							startProcessRow(row);
							currentCell = row.getFirstCellNum();
							// getLastCellNum is one past the last cell, hence <. A row without
							// cells reports -1 for both bounds, so this loop does not run.
							while(currentCell < row.getLastCellNum()) {
								XSSFCell cell = row.getCell(currentCell);
								if(cell != null) {
									String res = processCell(cell);
									if(res != null) {
										setStatus('I');
										getOutputWriter().println(res);
										n++;
										// Flushes every pc results. With pc=100 and 250 results,
										// directProcess runs after the 100th and the 200th.
										if(pc > 0 && n % pc == 0) directProcess();
									}
								}
								currentCell++;
							}
							endProcessRow(row);
						}
						currentRow++;
					}
					endProcessSheet(sheet);
				}
				currentSheet++;
			}
			// This call flushes the remaining 50. When n is an exact multiple of pc, the last
			// batch was already flushed in the loop. With pc <= 0, directProcess is never called.
			if(pc > 0 && n % pc != 0) directProcess();
			endProcessWorkbook(wb);
		} catch (InterruptedException e) {
			AppLog.info(getClass(), "process", "Interrupted !", getGrant());
			setStatus('C');
			// The status is set and the event logged before rethrowing, so the caller still sees
			// the interruption.
			throw e;
		} catch (Exception e) {
			// Any other error is logged with the last sheet, row and cell position and is not
			// rethrown, so process returns normally.
			AppLog.error(getClass(), "process", "Error during Excel workbook processing (at sheet "+currentSheet+", row "+currentRow+", cell "+currentCell+")", e, getGrant());
			setStatus('L');
		} finally {
			if(wb != null) {
				try {
					wb.close();
				} catch (IOException e) {
					AppLog.error(getClass(), "process", "Error closing Excel workbook", e, getGrant());
				}
			}
		}
	}

	/**
	 * Start Workbook processing
	 * @param wb Workbook
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void startProcessWorkbook(XSSFWorkbook wb) throws Exception, InterruptedException;

	/**
	 * End Workbook processing
	 * @param wb Workbook
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void endProcessWorkbook(XSSFWorkbook wb) throws Exception, InterruptedException;

	/**
	 * Start Sheet processing
	 * @param sheet Sheet
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void startProcessSheet(XSSFSheet sheet) throws Exception, InterruptedException;

	/**
	 * End Sheet processing
	 * @param sheet Sheet
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void endProcessSheet(XSSFSheet sheet) throws Exception, InterruptedException;

	/**
	 * Start Row processing
	 * @param row Row
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void startProcessRow(XSSFRow row) throws Exception, InterruptedException;

	/**
	 * End Row processing
	 * @param row Row
	 * @throws Exception
	 * @throws InterruptedException
	 */
	protected abstract void endProcessRow(XSSFRow row) throws Exception, InterruptedException;

	/**
	 * Process Cell
	 * @param cell Cell
	 * @return Cell processing string (if any)
	 * @throws Exception Cell processing error
	 * @throws InterruptedException Thread has been interrupted
	 */
	protected abstract String processCell(XSSFCell cell) throws Exception, InterruptedException;

}
