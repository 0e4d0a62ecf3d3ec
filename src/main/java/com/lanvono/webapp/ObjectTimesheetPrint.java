/*
 * Builds a landscape A4 PDF of the current timesheet: a title row with the resource label and date
 * range, then one grid table per block of up to 30 period columns with a totals row per input
 * field, then a resource chart image. generatePDF derives the output path, clears and recreates
 * the timesheet export directory, picks header and footer images, and hands this object to
 * PDFTool.build as its PDFInterface callback. buildContent runs printTitle, printSheet and
 * printGraph in that order. printSheet shares its per-table total and sums arrays with buildLine,
 * which fills them as it writes each row of cells. The constructor replaces PDFTool's static fonts
 * before any cell is created.
 */
package com.lanvono.webapp;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ListOfValues;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Resource;
import com.lanvono.util.Timesheet;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.PDFTool;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * PDF generation helper for the timesheet
 */
public class ObjectTimesheetPrint implements PDFTool.PDFInterface {
    private Grant m_grant;
    /**
     * Kept so printGraph can ask the connector to prepare the resource chart; the timesheet below
     * is read from it once, in the constructor.
     */
    private ObjectTimesheet m_ots;
    private Timesheet m_ts;

    /**
     * ObjectTimesheetPrint constructor
     * @param ots timesheet object connector
     * @param grant session variables
     */
    public ObjectTimesheetPrint(ObjectTimesheet ots, Grant grant) {
        // These are static fields of PDFTool, so the new fonts hold for every later PDF built
        // through PDFTool in the same JVM, not just this one.
        PDFTool.TITLE0 = FontFactory.getFont("Helvetica", 18, Font.BOLD, Color.BLACK);
        PDFTool.TITLE1 = FontFactory.getFont("Helvetica", 14, Font.BOLD, Color.BLACK);
        PDFTool.TITLE2 = FontFactory.getFont("Helvetica", 11, Font.BOLD, Color.BLACK);
        PDFTool.HEADER  = FontFactory.getFont("Helvetica", 9, Font.BOLD, Color.BLACK);
        PDFTool.BOLD   = FontFactory.getFont("Helvetica", 7, Font.BOLD, Color.BLACK);
        PDFTool.NORMAL = FontFactory.getFont("Helvetica", 7, Font.NORMAL, Color.BLACK);
        PDFTool.SMALL  = FontFactory.getFont("Helvetica", 5, Font.NORMAL, Color.BLACK);
        this.m_ots = ots;
        this.m_ts = ots.getTimesheet();
        this.m_grant = grant;
    }

    /* (non-Javadoc)
     * @see com.lanvono.util.tools.PDFTool.PDFInterface#buildHeadPages(com.lowagie.text.Document)
     */
    @Override
    public void buildHeadPages(Document doc) throws DocumentException {

    }

    /* (non-Javadoc)
     * @see com.lanvono.util.tools.PDFTool.PDFInterface#buildFootPages(com.lowagie.text.Document)
     */
    @Override
    public void buildFootPages(Document doc) throws DocumentException {

    }

    /* (non-Javadoc)
     * @see com.lanvono.util.tools.PDFTool.PDFInterface#setDocInfos(com.lowagie.text.Document)
     */
    @Override
    public void setDocInfos(Document doc) throws DocumentException {
        // The title is the timesheet name and the author is the session login, so two users
        // printing the same sheet get different metadata.
        String title = this.m_ts.getName();
        doc.addTitle("Timesheet " + title);
        doc.addSubject("Timesheet");
        doc.addAuthor(this.m_grant.getLogin());
        doc.addCreator(Globals.getApplicationName());
        doc.addCreationDate();
    }

    public String generatePDF() {
        // For a timesheet named "TS01" printed by login "user1" the file is "TS01-user1.pdf" in
        // the "timesheet" folder under the export directory.
        String title = this.m_ts.getName() + "-" + this.m_grant.getLogin();
        String name = title + ".pdf";
        String path = this.m_grant.getExportDir() + "/timesheet/" + name;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            // The whole timesheet folder is removed first, so it only ever holds the file
            // generated last, whatever earlier timesheet PDFs it contained.
            if(dir.exists())
                FileTool.deleteFileOrDir(dir);
            dir.mkdirs();

            byte[] header = null;
            byte[] footer = null;
            // A configured image resource takes precedence; when none is found the bundled default
            // image is read instead, and the footer below follows the same rule.
            Resource rs = this.m_grant.getResource("IMG", "TIMESHEET_HEADER", null, null);
            if(rs != null) {
                header = rs.getDocumentContent(this.m_grant);
            } else {
                header = com.lanvono.util.Tool.readStaticResource("images/ts_header.jpg");
            }
            rs = this.m_grant.getResource("IMG", "TIMESHEET_FOOTER", null, null);
            if(rs != null) {
                footer = rs.getDocumentContent(this.m_grant);
            } else {
                footer = com.lanvono.util.Tool.readStaticResource("images/ts_footer.jpg");
            }

            PDFTool.PDFEvent event = PDFTool.getDocEvent(true, 30, header, footer);
            // The path is returned only when build completes without throwing; the page is A4
            // turned to landscape.
            PDFTool.build(PageSize.A4.rotate(), this, path, true, event, 0, 0);
            return path;
        } catch (Exception e) {
            // Any failure, from directory handling to resource reading or PDF building, is logged
            // and turned into a null result, so callers must check for null.
            AppLog.log("ECORED0001", this.getClass(), "generatePDF", new String[]{"PDF generation error"}, e, null);
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.lanvono.util.tools.PDFTool.PDFInterface#buildContent(com.lowagie.text.Document)
     */
    @Override
    public void buildContent(Document doc) throws DocumentException {
        this.printTitle(doc);
        this.printSheet(doc);
        this.printGraph(doc);
    }

    private void printTitle(Document doc) throws DocumentException {
        int[] cols = new int[2];
        cols[0] = 1;
        cols[1] = 1;
        // Two columns of equal weight: the resource label on the left and the date range on the
        // right.
        PdfPTable table = PDFTool.getTable(cols, false, 5, 5);
        Color color = Color.WHITE;

        // The label is taken from the first current line: label1 when resource1 is set, otherwise
        // label2; an empty line list throws here.
        String res = this.m_ts.getCurrentResource1() != null ? this.m_ts.getCurrentLines().get(0).resourceLabel1 : this.m_ts.getCurrentLines().get(0).resourceLabel2;
        PdfPCell cell = PDFTool.getCell(res, PDFTool.TITLE1, Element.ALIGN_LEFT, false, color);
        table.addCell(cell);

        // Element 0 of each period entry is a date string; the first and last entries give the
        // range, so an empty period throws here.
        String d1 = Tool.toFormattedDate(this.m_ts.getCurrentPeriod().get(0)[0], this.m_grant.getDateFormat());
        String d2 = Tool.toFormattedDate(this.m_ts.getCurrentPeriod().get(this.m_ts.getCurrentPeriod().size() - 1)[0], this.m_grant.getDateFormat());
        String period = this.m_grant.T("FROM") + " " + d1 + " - " + this.m_grant.T("TO") + " " + d2;
        cell = PDFTool.getCell(period, PDFTool.TITLE1, Element.ALIGN_RIGHT, false, color);
        table.addCell(cell);
        doc.add(table);
    }

    private void printSheet(Document doc) throws DocumentException {
        // The period is printed in blocks of 30 columns; with 45 entries the first table covers
        // indexes 0 to 29 and the second covers 30 to 59, with 45 to 59 left blank.
        int maxPerLine = 30;
        List<String[]> period = this.m_ts.getCurrentPeriod();
        int min = 0;
        int max = maxPerLine;

        while(min < period.size()) {
            // Weights are 3 for the resource and field labels, 1 for the line total and 1 for each
            // of the 30 period columns, so every table has the same width.
            int nCols = 3 + maxPerLine;
            int[] cols = new int[nCols];
            cols[0] = 3;
            cols[1] = 3;
            cols[2] = 1;
            for(int i=0 ; i < max - min ; i++) {
                cols[i+3] = 1;
            }
            PdfPTable table = PDFTool.getTable(cols, true, 5, 5);
            // Blank corner spanning the label, label and total columns above the rotated period
            // headers.
            PdfPCell cell = PDFTool.getColoredCell(Color.WHITE, false);
            cell.setColspan(3);
            table.addCell(cell);

            for(int j = min ; j < max ; j++) {
                // Past the end of the period a blank header keeps the row filled to the fixed
                // column count.
                if(j >= period.size()) {
                    cell = PDFTool.getColoredCell(Color.WHITE, true);
                    cell.addElement(new Phrase(" " , PDFTool.BOLD));
                    cell.setRotation(90);
                    table.addCell(cell);
                } else {
                    String[] d = period.get(j);
                    int dow = 0;
                    char type = this.m_ts.getType();
                    String label = null;

                    if(type == Timesheet.TYPE_DAY) {
                        ListOfValues dayLabel  = m_grant.getListOfValues("AGENDA_DAYS");
                        dow = Tool.getCalendarField(d[0], Calendar.DAY_OF_WEEK);
                        // Calendar gives Sunday as 1 up to Saturday as 7; this maps Monday to 1
                        // through Sunday to 7, so Sunday 1 becomes 7 and Wednesday 4 becomes 3.
                        dow = (dow < 2 ? 7 : dow - 1);
                        // The day number is characters 8 and 9 of the date string, matching the
                        // year and month positions read in the month branch below.
                        label = dayLabel.getValue("AGENDA_DAYS", String.valueOf(dow)) + " " + d[0].substring(8, 10);
                    } else if(type == Timesheet.TYPE_WEEK) {
                        String weekPrefix = this.m_grant.T("WEEK").toUpperCase().substring(0, 1);
                        // Characters 5 and 6 of element 1 follow the first letter of the
                        // translated "WEEK", then the formatted start date.
                        label = weekPrefix + d[1].substring(5, 7) + " " + Tool.toFormattedDate(d[0], this.m_grant.getDateFormat());
                    } else if(type == Timesheet.TYPE_MONTH) {
                        String day = d[0];
                        label = day.substring(5, 7);
                        // Abbreviated month name, falls back to the month number
                        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
                        try {
                            // SimpleDateFormat uses the default locale; on a parse failure the
                            // label keeps the two-digit month taken above, and the year is still
                            // appended.
                            label = monthFormat.format(Tool.getDateFormat().parse(day));
                        } catch (Exception e) {
                            // Nothing can be done here...
                        }
                        label += " " + day.substring(0, 4);
                    }
                    // Only the day type sets dow, so Saturday (6) and Sunday (7) are grey, while
                    // week and month columns keep dow 0 and stay white.
                    if(dow < 6) cell = PDFTool.getColoredCell(Color.WHITE, true);
                    else cell = PDFTool.getColoredCell(Color.LIGHT_GRAY, true);
                    cell.addElement(new Phrase(label, PDFTool.BOLD));
                    cell.setRotation(90);
                    table.addCell(cell);
                }
            }

            int nLines = this.m_ts.getCurrentLines().size();
            // InputFields iteration
            List<ObjectField> inputs = this.m_ts.getInputFields();
            // total holds one running line-total sum per input field; sums holds one per period
            // column of this table and per field, and both are rebuilt for each table.
            double[] total = new double[inputs.size()];
            double[][] sums = new double[max - min][this.m_ts.getInputFields().size()];
            // When swapped, each input field cell spans all line rows, so fields are the outer
            // loop; otherwise each resource cell spans one row per field. The loop order must
            // match the rowspans set in getResourceCell and getInputFieldCell or cells shift into
            // wrong columns.
            if(this.m_ts.isResourceAndInputSwapped()) {
                for(int k=0 ; k < inputs.size() ; k++) {
                    ObjectField f = inputs.get(k);
                    table.addCell(this.getInputFieldCell(f));
                    // We iterate on lines for this field
                    for(int i=0 ; i < nLines ; i++) {
                        Timesheet.TimesheetLine line = this.m_ts.getCurrentLines().get(i);
                        // With resource1 selected the rows show label2, otherwise label1.
                        if(this.m_ts.getCurrentResource1() != null) {
                            table.addCell(this.getResourceCell(line, 2));
                        } else {
                            table.addCell(this.getResourceCell(line, 1));
                        }
                        this.buildLine(line, table, k, total, sums, period, min, max);
                    }
                }
            } else {
                // Lines iteration
                for(int i=0 ; i < nLines ; i++) {
                    Timesheet.TimesheetLine line = this.m_ts.getCurrentLines().get(i);
                    if(this.m_ts.getCurrentResource1() != null) {
                        table.addCell(this.getResourceCell(line, 2));
                    } else {
                        table.addCell(this.getResourceCell(line, 1));
                    }
                    // We iterate on input fields
                    for(int k=0 ; k < inputs.size() ; k++) {
                        ObjectField f = inputs.get(k);
                        table.addCell(this.getInputFieldCell(f));
                        this.buildLine(line, table, k, total, sums, period, min, max);
                    }
                }
            }
            for(int k=0 ; k < inputs.size() ; k++) {
                // The "TOTAL" label appears only on the first field's row and spans the two label
                // columns.
                cell = PDFTool.getCell(k == 0 ? m_grant.T("TOTAL") : "", PDFTool.NORMAL, Element.ALIGN_CENTER, false, Color.WHITE);
                cell.setColspan(2);
                table.addCell(cell);
                ObjectField f = inputs.get(k);
                double mx = 0;
                // The field default acts as a per-column limit; a null or non-numeric default
                // leaves 0, which turns the red marking off.
                try { mx = Double.parseDouble(f.getDefault()); } catch(Exception e) { }
                cell = PDFTool.getCell(String.valueOf(total[k]), PDFTool.SMALL, Element.ALIGN_CENTER, true, Color.LIGHT_GRAY);
                table.addCell(cell);
                for(int j=min ; j < max ; j++) {
                    if(j >= period.size()) {
                        cell = PDFTool.getCell("", PDFTool.SMALL, Element.ALIGN_CENTER, false, Color.WHITE);
                        table.addCell(cell);
                    } else {
                        double d = sums[j-min][k];
                        // A column sum is red only when resource2 is set and the sum exceeds the
                        // limit, e.g. limit 8 and sum 9.5; sums of zero or less print blank.
                        cell = PDFTool.getCell(d > 0 ? String.valueOf(String.valueOf(d)) : "", PDFTool.SMALL, Element.ALIGN_CENTER, false, (this.m_ts.getCurrentResource2() != null && mx > 0 && d > mx) ? Color.RED : Color.WHITE);
                        table.addCell(cell);
                    }
                }
            }
            doc.add(table);
            min += maxPerLine;
            max += maxPerLine;
        }
    }

    private void buildLine(Timesheet.TimesheetLine line, PdfPTable table, int k, double[] total, double[][] sums, List<String[]> period, int min, int max) {
        // Without a lineTotal array the line counts as 0 for every field.
        double lineTotal = line.lineTotal != null ? line.lineTotal[k] : 0;
        PdfPCell cell = PDFTool.getCell(String.valueOf(lineTotal), PDFTool.SMALL, Element.ALIGN_RIGHT, true, Color.WHITE);
        table.addCell(cell);
        total[k] += lineTotal;

        for(int j=min; j < max ; j++) {
            if(j >= period.size()) {
                cell = PDFTool.getCell("", PDFTool.SMALL, Element.ALIGN_RIGHT, true, Color.WHITE);
                table.addCell(cell);
            } else {
                // Element 1 of the period entry keys the line's inputs; a missing key or short
                // array leaves the cell empty through the caught exception.
                String key = period.get(j)[1];
                String value = "";
                try { value = line.inputs.get(key)[k]; } catch(Exception e) { }
                cell = PDFTool.getCell(value, PDFTool.SMALL, Element.ALIGN_RIGHT, true, Color.WHITE);
                table.addCell(cell);
                double c = 0;
                // A non-numeric value is printed as is but adds 0 to the column sum.
                try { c = value.length() > 0 ? Double.parseDouble(value) : 0; } catch(Exception e) { }
                sums[j-min][k] += c;
            }
        }
    }

    private PdfPCell getResourceCell(Timesheet.TimesheetLine line, int resource) {
        int n = this.m_ts.getInputFields().size();
        PdfPCell cell = PDFTool.getCell(resource == 1 ? line.resourceLabel1 : line.resourceLabel2, !this.m_ts.isResourceAndInputSwapped() ? PDFTool.BOLD : PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE);
        // In normal mode the cell spans the n field rows that follow it for this line; a single
        // field needs no span.
        if(!this.m_ts.isResourceAndInputSwapped() && n > 1) cell.setRowspan(n);
        return cell;
    }

    private PdfPCell getInputFieldCell(ObjectField field) {
        int n = this.m_ts.getCurrentLines().size();
        PdfPCell cell = PDFTool.getCell(field.getDisplay(), this.m_ts.isResourceAndInputSwapped() ? PDFTool.BOLD : PDFTool.NORMAL, Element.ALIGN_LEFT, true, Color.WHITE);
        // In swapped mode the field cell spans one row per current line.
        if(this.m_ts.isResourceAndInputSwapped() && n > 1) cell.setRowspan(n);
        return cell;
    }



    /**
     * Adds the resource chart image to the document
     * @param doc document
     */
    private void printGraph(Document doc) {
        Image image;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectDB obj =  this.m_ts.getObjectAssign();
            // The connector call comes before the image is rendered from the assignment object.
            this.m_ots.displayResourceChart(false);
            ObjectGraph.buildTimesheetImage(obj, this.m_ts.getName(), out);
            // The chart is rendered into memory and loaded as an image, with no file written.
            image = Image.getInstance(out.toByteArray());
            doc.add(new Phrase("\n"));
            PDFTool.insertImage(doc, image, false, 5);
        } catch (Exception e) {
            // A chart failure is only logged, so the PDF is still produced, without the chart.
            AppLog.error(this.getClass(), "printGraph", "Write chart error", e, null);
        }
    }

}
