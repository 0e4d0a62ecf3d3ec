/*
 * Writes a crosstab as a PDF file in the user's export directory and returns its path. generatePDF
 * chooses the header and footer images and the page orientation, then passes this object to
 * PDFTool.build, which calls back the interface methods, among them setDocInfos and buildContent.
 * buildContent prints the title, then the table in blocks of at most 20 value columns, then an
 * optional caption, and finally the graph on its own page. The constructor overwrites the static
 * PDFTool fonts, so these sizes apply to any later PDF built through PDFTool, not only this one.
 */
package com.lanvono.webapp;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Crosstab.Axis;
import com.lanvono.util.Crosstab.NodeLine;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Resource;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.PDFTool;
import com.lanvono.util.tools.PDFTool.PDFEvent;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Crosstab print class for generate PDF
 */
public class ObjectCrosstabPrint implements com.lanvono.util.tools.PDFTool.PDFInterface {
	private Grant m_grant;
	private Crosstab m_ct;

	/**
	 * Fonts are assigned to static PDFTool fields, so they persist after this print; the three
	 * axis lists are read once here and their sizes drive every column span and row count below.
	 */
	public ObjectCrosstabPrint(Crosstab ct) {
		PDFTool.TITLE0 = FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD, Color.BLACK);
		PDFTool.TITLE1 = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, Color.BLACK);
		PDFTool.TITLE2 = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, Color.BLACK);
		PDFTool.HEADER = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD, Color.BLACK);
		PDFTool.BOLD = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.BOLD, Color.BLACK);
		PDFTool.NORMAL = FontFactory.getFont(FontFactory.HELVETICA, 7, Font.NORMAL, Color.BLACK);
		PDFTool.SMALL = FontFactory.getFont(FontFactory.HELVETICA, 5, Font.NORMAL, Color.BLACK);

		m_ct = ct;
		m_columnsAxis = m_ct.getColumnAxis(false);
		m_linesAxis = m_ct.getLineAxis(false);
		m_valuesAxis = m_ct.getValueAxis(false);
		m_grant = ct.getObject().getGrant();
	}

	/**
	 * Cached at construction, so later changes to the crosstab axes are not reflected in the
	 * printout.
	 */
	private List<Axis> m_columnsAxis = null; // Columns axis
	private List<Axis> m_linesAxis = null; // Lines axis
	private List<Axis> m_valuesAxis = null; // Values axis

	@Override
	public void buildHeadPages(Document doc) throws DocumentException {
		// Do nothing
	}

	@Override
	public void buildFootPages(Document doc) throws DocumentException {
		// Do nothing
	}

	/**
	 * Author is the login of the crosstab object's grant, not necessarily the caller.
	 */
	@Override
	public void setDocInfos(Document doc) throws DocumentException {
		String title = m_ct.getName();
		doc.addTitle("Crosstab "+title);
		doc.addSubject("Crosstab");
		doc.addAuthor(m_grant.getLogin());
		doc.addCreator(Globals.getApplicationName());
		doc.addCreationDate();
	}

	/**
	 * Returns the written file path, or null after logging if anything fails; the file name
	 * combines the crosstab name and the login, so each user keeps one file per crosstab.
	 */
	public String generatePDF() {
		String title = m_ct.getName()+"-"+m_grant.getLogin();
		String name = title+".pdf";
		String path = m_grant.getExportDir()+"/crosstab/"+name;
		try{
			File file = new File(path);
			File dir = file.getParentFile();
			// The whole crosstab export directory is removed before writing, so any earlier PDF in
			// it is lost.
			if (dir.exists()) FileTool.deleteFileOrDir(dir); // Delete directory only if exists
			dir.mkdirs(); // Make directories

			byte[] header = null;
			byte[] footer = null;
			// A user resource named CROSSTAB_HEADER overrides the bundled image; the footer below
			// follows the same rule.
			Resource rs = m_grant.getResource("IMG", "CROSSTAB_HEADER", null, null);
			if(rs != null){
				header = rs.getDocumentContent(m_grant);
			}else{
				header = Tool.readStaticResource("images/ct_header.jpg");
			}

			rs = m_grant.getResource("IMG", "CROSSTAB_FOOTER", null, null);
			if(rs != null){
				footer = rs.getDocumentContent(m_grant);
			}else{
				footer = Tool.readStaticResource("images/ct_footer.jpg");
			}

			PDFEvent event = PDFTool.getDocEvent(true, 30, header, footer);
			//A4 => 8.2677 x 11.6929 inches
			Rectangle pageSize = m_ct.getColumnValues().size()<=10 ? PageSize.A4 : PageSize.A4.rotate();
			PDFTool.build(pageSize, this, path, true, event, 0, 0);
			return path;
		}catch(Exception e){
			AppLog.log("ECORED0001", getClass(), "generatePDF", new String[] { "PDF generation error" }, e, null);
			return null;
		}
	}

	/**
	 * When the graph is printed it starts a new page that repeats the title.
	 */
	@Override
	public void buildContent(Document doc) throws DocumentException {
		printTitle(doc); // Title
		printTable(doc); // Table
		if(m_ct.getCaption() != null) printCaption(doc); // Caption
		Graphic g = m_ct.getGraphic(); // Graph
		if(g != null && g.isVisible()) {
			doc.newPage();
			printTitle(doc); 
			printGraph(doc);
		}
	}

	/**
	 * Prints one table per block of maxCols columns; for 45 columns, nTables is 2 + 1 = 3,
	 * covering columns 0-19, 20-39 and 40-44.
	 */
	public void printTable(Document doc) throws DocumentException {
		List<String> columns = m_ct.getColumnValues();
		List<String> lines = m_ct.getLineValues();
		Map<String, String> labels = m_ct.getLabels();
		List<Object> val[][] = m_ct.getCellValues();
		char method = m_ct.getMethod();
		boolean subtotal = m_ct.isSubtotalVisible();
		boolean bText = (method == Crosstab.METHOD_TEXT);

		int nl = m_linesAxis.size();
		int nc = m_columnsAxis.size();
		int nv = m_valuesAxis.size();

		// Leading columns before the data hold the line labels: one per line axis, at least one,
		// plus one more for the value name when there are two or more value axes (nl=2, nv=3 gives
		// 3).
		int cspan = nv < 2 ? ( nl > 0 ? nl : 1 ) : nl + 1;
		int maxCols = 20;
		int nTables = (columns.size() / maxCols) + (columns.size() % maxCols > 0 ? 1 : 0);
		int col = 0;
		for(int t=0; t<nTables; t++){
			// Once there are 20 or more columns every block is 20 wide, so the last partial block
			// is padded with blank cells to stay aligned with the earlier ones.
			int nCols = cspan + (columns.size()<maxCols ? columns.size():maxCols);
			int[] cols = new int[nCols];
			for(int i=0; i<cols.length; i++) cols[i] = 1;

			PdfPTable table = PDFTool.getTable(cols, true, 0, 0);
			// Repeats the header rows, one per column axis, on each new page.
			table.setHeaderRows(nc);

			// For header level c each column label is split on "~" and part c is used; adjacent
			// columns with the same part are merged, so labels "A~x" and "A~y" give one "A" cell
			// spanning 2 at level 0.
			for(int c=0; c<nc; c++){

				PdfPCell cell = PDFTool.getColoredCell(Color.WHITE, false);
				cell.setColspan(cspan);
				table.addCell(cell);

				String cur = null;
				int colspan = 0;
				for(int i=col; i<col+maxCols && i<columns.size(); i++){
					String key = "COLUMN:"+(columns.get(i));
					String label = labels.get(key);
					if(label == null) label = columns.get(i);
					String[] lbl = label.split("~");
					String lb = c < lbl.length ? lbl[c] : "";

					if(cur == null) cur = lb;
					if(lb.equals(cur)) colspan++;
					else{
						cell = PDFTool.getCell(cur, PDFTool.HEADER, Element.ALIGN_CENTER, true, Color.WHITE);
						cell.setColspan(colspan);
						// Only the deepest header row is rotated, and only for numeric methods, to
						// keep narrow value columns readable.
						if(!bText && c >= nc-1) cell.setRotation(90);
						table.addCell(cell);
						cur = lb;
						colspan = 1;
					}
				}

				cell = PDFTool.getCell(cur, PDFTool.HEADER, Element.ALIGN_CENTER, true, Color.WHITE);
				cell.setColspan(colspan);
				if(!bText && c >= nc-1) cell.setRotation(90);
				table.addCell(cell);

				// Fills the unused tail of the last block, for example 15 blank cells when the
				// block holds columns 40-44.
				if(columns.size()>=maxCols && col+maxCols>columns.size())
					for(int i=0; i<(col+maxCols)-columns.size(); i++)
						table.addCell(PDFTool.getColoredCell(Color.white, false));
			}

			// Subtotal rows need both line values and line axes, otherwise there is nothing to
			// group.
			boolean bSubTotal = subtotal && (!lines.isEmpty())  && (!m_linesAxis.isEmpty()); // Add subTotal to the model ?
			// The line tree is rebuilt for each block, although its input does not depend on the
			// block.
			NodeLine root = m_ct.buildLineTree(m_grant, lines, labels, val, bText);

			// The root starts at level -1 so its children are at level 0 and the root's color
			// index is 0.
			toTableRows(table, root, columns, val, bText, bSubTotal, -1, col, maxCols);
			doc.add(table);

			doc.add(new Paragraph("\n"));
			col += maxCols;
		}
	}

	/**
	 * Emits the rows for node n and then, depth first, for its children. Each shown node produces
	 * one table row per value axis, collected in lines[k]; the line label cells go only into
	 * lines[0] with a rowspan covering all value rows.
	 */
	private void toTableRows(PdfPTable table, NodeLine n, List<String> columns, List<Object> val[][], boolean bText, boolean subTotal, int level, int col, int maxCols){

		int nValues = m_valuesAxis.size();
		List<PdfPCell> lines[] = new ArrayList[nValues > 0 ? nValues : 1];
		for(int i=0; i<lines.length; i++) lines[i] = new ArrayList<PdfPCell>();

		boolean isEmpty = n.values == null || n.values.length == 0;
		// Without subtotals only nodes with an index and a path are printed, plus the root, which
		// holds the grand total.
		boolean showLine = subTotal || (n.index >= 0 && n.path != null) || n.parent == null;
		if(!isEmpty && showLine){
			// The root has no path and is labelled with the translated TOTAL text.
			String[] line = n.path != null ? n.path.split("~") : new String[]{m_grant.T("TOTAL")};
			int rowspan = nValues > 1 ? nValues : 1;
			Color bgcolor = Tool.toColor(m_ct.getSubtotalColor(level+1));

			// With subtotals, columns for ancestor levels get blank cells in that level's color
			// and only a left border, so deeper rows look indented.
			for(int i=0; i<m_linesAxis.size(); i++)
				if(i < level && subTotal){
					Color bgcolor2 = Tool.toColor(m_ct.getSubtotalColor(i+1));
					PdfPCell cell = PDFTool.getCell("", PDFTool.NORMAL, Element.ALIGN_RIGHT, false, bgcolor2);
					cell.setBorder(Rectangle.LEFT);
					cell.setRowspan(rowspan);
					lines[0].add(cell);
				}else{
					PdfPCell cell = PDFTool.getCell(i < line.length ? line[i] : "", PDFTool.HEADER, Element.ALIGN_RIGHT, true, bgcolor);
					// Cells beyond the node's path depth get only a top border, so they visually
					// join the label before them.
					cell.setBorder(i < line.length ? Rectangle.TOP | Rectangle.LEFT : Rectangle.TOP);
					cell.setRowspan(rowspan);
					lines[0].add(cell);
				}

			for(int k=0; k<lines.length; k++){

				// After the data cells, the last partial block gets the same blank padding as the
				// header.
				Axis axis = Crosstab.getAxis(m_valuesAxis, k);

				// This value name cell is the extra leading column counted in cspan.
				if(nValues > 1 || m_linesAxis.isEmpty()){
					PdfPCell cell = PDFTool.getCell(axis.m_display, PDFTool.NORMAL, Element.ALIGN_RIGHT, true, bgcolor);
					lines[k].add(cell);
				}

				for(int j=col; j<col+maxCols && j<columns.size(); j++)
					if(bText){
						// A missing value at index k prints as empty text; the numeric branch uses
						// zero instead.
						String value = k < n.values[j].size() ? String.valueOf(n.values[j].get(k)) : "";
						PdfPCell cell = PDFTool.getCell(value, PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE);
						lines[k].add(cell);
					}else{
						BigDecimal cellValue = k < n.values[j].size() ? (BigDecimal) n.values[j].get(k) : new BigDecimal(0);
						// With no value axes the precision falls back to 0 decimals.
						String formatted = Tool.toFormattedFloat(cellValue, 50, nValues==0 ? 0 : axis.m_precision, m_grant.getLang());

						// Total rows (index below zero) and the overall last column are printed
						// bold on the subtotal color; the last column appears only in the final
						// block.
						if(j != columns.size()-1 && n.index >= 0){
							PdfPCell cell = PDFTool.getCell(formatted, PDFTool.NORMAL, Element.ALIGN_RIGHT, true, Color.WHITE);
							lines[k].add(cell);
						}else{
							PdfPCell cell = PDFTool.getCell(formatted, PDFTool.BOLD, Element.ALIGN_RIGHT, true, bgcolor);
							lines[k].add(cell);
						}
					}

				// For alignment case
				if(columns.size()>=maxCols && col+maxCols>columns.size())
					for(int i=0; i<(col+maxCols)-columns.size(); i++)
						lines[k].add(PDFTool.getColoredCell(Color.white, false));
			}

			// Rows are added in order lines[0], lines[1] and so on, because the rowspan cells in
			// lines[0] take the leading positions of the rows that follow.
			for(int k=0; k<lines.length; k++)
				for(int i=0; i<lines[k].size(); i++) 
					table.addCell(lines[k].get(i));
		}

		level ++;
		// Level is raised once before recursing, so all children of a node share the same depth.
		for(int i=0; n.children != null && i<n.children.size(); i++)
			toTableRows(table, n.children.get(i), columns, val, bText, subTotal, level, col, maxCols);
	}

	/**
	 * Add table title
	 * @param doc the Document to add the title
	 * @throws DocumentException the document exception
	 */
	private void printTitle(Document doc) throws DocumentException {
		Paragraph p = new Paragraph();
		p.add( new Phrase(m_ct.getDisplay(), PDFTool.TITLE1) );
		doc.add(p);
	}

	/**
	 * Caption PDF print
	 * @throws DocumentException the document exception
	 */
	private void printCaption(Document doc) throws DocumentException {
		// A two-column table, 288pt wide with widths 1:3, lists columns, lines and values; each
		// row appears only when its axis list is not empty.
		Paragraph p = new Paragraph();
		p.add( new Phrase(m_grant.T("CAPTION"), PDFTool.TITLE2) );
		doc.add(p);

		PdfPTable table = new PdfPTable(2);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setSpacingBefore(10f);
		table.setWidths(new int[]{ 1, 3 });
		table.setTotalWidth(288f);
		table.setLockedWidth(true);
		if(!m_columnsAxis.isEmpty()){
			table.addCell( PDFTool.getCell(m_grant.T("COLUMN"), PDFTool.BOLD, Element.ALIGN_RIGHT, true, Color.WHITE) );
			StringBuilder t = new StringBuilder();
			for(int i=0; i<m_columnsAxis.size(); i++){
				Axis x = m_columnsAxis.get(i);
				if(i>0) t.append("\n");
				t.append(x.m_display);
			}
			table.addCell( PDFTool.getCell(t.toString(), PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE) );
		}

		if(!m_linesAxis.isEmpty()){
			table.addCell( PDFTool.getCell(m_grant.T("LINE"), PDFTool.BOLD, Element.ALIGN_RIGHT, true, Color.WHITE) );
			StringBuilder t = new StringBuilder();
			for(int i=0; i<m_linesAxis.size(); i++){
				Axis x = m_linesAxis.get(i);
				if(i>0) t.append("\n");
				t.append(x.m_display);
			}
			table.addCell( PDFTool.getCell(t.toString(), PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE) );
		}

		if(!m_valuesAxis.isEmpty()){
			table.addCell( PDFTool.getCell(m_grant.T("VALUE"), PDFTool.BOLD, Element.ALIGN_RIGHT, true, Color.WHITE) );
			StringBuilder t = new StringBuilder();
			ListOfValues fn = m_ct.getObject().getGrant().getListOfValues("CTB_FUNCTION");
			for(int i=0; i<m_valuesAxis.size(); i++){
				Axis x = m_valuesAxis.get(i);
				// Numeric value axes are shown as the CTB_FUNCTION label of their method around
				// the display name, for example a label F gives F(display); text axes show the
				// display name alone.
				String f = x.m_method != Crosstab.METHOD_TEXT ? fn.getValue("CTB_FUNCTION", String.valueOf(x.m_method))+"("+x.m_display+")" : x.m_display;
				if(i>0) t.append("\n");
				t.append(f);
			}
			table.addCell( PDFTool.getCell(t.toString(), PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE) );
		}

		doc.add(table);
	}

	/**
	 * Crosstab graphic printing
	 */
	private void printGraph(Document doc) {
		// Text crosstabs have no chart; the title page added by buildContent still remains. Any
		// error while rendering the image is logged, and the document continues without the chart.
		try{
			if(m_ct.getMethod() == Crosstab.METHOD_TEXT) return; // No graph for text

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectDB obj = m_ct.getObject();
			// The chart is rendered into memory and then embedded as an image.
			ObjectGraph.buildCrosstabImage(
				obj,
				m_ct.getName(),
				out
			);

			Image image = Image.getInstance(out.toByteArray());
			doc.add(new Phrase("\n"));
			PDFTool.insertImage(doc, image, false, Element.ALIGN_MIDDLE);
		}catch(Exception e){
			AppLog.error(getClass(), "printGraph", "Write chart error", e, null);
		}
	}
}
