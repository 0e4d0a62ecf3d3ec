package com.lanvono.util.tools;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * PDF helpers (itext): shared fonts, page events (header/footer images and page numbers) and document building
 */
public class PDFTool
{
	/** Default page margin (points) */
	public static final int DEFAULT_MARGIN = 36;

	/** Main title font */
	public static Font TITLE0 = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD, Color.BLACK);
	/** Title font */
	public static Font TITLE1 = FontFactory.getFont(FontFactory.HELVETICA, 13, Font.BOLD, Color.BLACK);
	/** Sub-title font */
	public static Font TITLE2 = FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD, Color.BLACK);
	/** Table header font */
	public static Font HEADER = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD, Color.BLACK);
	/** Bold font */
	public static Font BOLD = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD, Color.BLACK);
	/** Normal font */
	public static Font NORMAL = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL, Color.BLACK);
	/** Small font */
	public static Font SMALL = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, Color.BLACK);

	private PDFTool()
	{
	}

	/**
	 * Content of a PDF built by {@link PDFTool#build(Rectangle, PDFInterface, String, boolean, PDFEvent, int, int)}
	 */
	public interface PDFInterface
	{
		/**
		 * Set the document informations (title, author...), called before the document is opened
		 * @param doc Document
		 * @throws DocumentException Error
		 */
		void setDocInfos(Document doc) throws DocumentException;

		/**
		 * Build the first pages (cover...)
		 * @param doc Document
		 * @throws DocumentException Error
		 */
		void buildHeadPages(Document doc) throws DocumentException;

		/**
		 * Build the content
		 * @param doc Document
		 * @throws DocumentException Error
		 */
		void buildContent(Document doc) throws DocumentException;

		/**
		 * Build the last pages (appendix...)
		 * @param doc Document
		 * @throws DocumentException Error
		 */
		void buildFootPages(Document doc) throws DocumentException;
	}

	/**
	 * Page event: header image on top, footer image at the bottom and page number of each page
	 */
	public static class PDFEvent extends PdfPageEventHelper
	{
		private boolean m_pageNumber;
		private int m_height;
		private Image m_header;
		private Image m_footer;

		/**
		 * Constructor
		 * @param pageNumber Write the page number at the bottom right
		 * @param height Height of the header and footer bands (points)
		 * @param header Header image (or null)
		 * @param footer Footer image (or null)
		 */
		public PDFEvent(boolean pageNumber, int height, Image header, Image footer)
		{
			m_pageNumber = pageNumber;
			m_height = height;
			m_header = header;
			m_footer = footer;
		}

		/**
		 * Height the header takes on top of each page
		 * @return Height (points)
		 */
		public int getHeaderHeight()
		{
			return m_header != null ? m_height : 0;
		}

		/**
		 * Height the footer takes at the bottom of each page
		 * @return Height (points)
		 */
		public int getFooterHeight()
		{
			return m_footer != null || m_pageNumber ? m_height : 0;
		}

		@Override
		public void onEndPage(PdfWriter writer, Document doc)
		{
			Rectangle page = doc.getPageSize();
			float width = page.getWidth() - doc.leftMargin() - doc.rightMargin();
			try
			{
				if (m_header != null)
					addBandImage(writer, m_header, doc.leftMargin(), page.getHeight() - doc.topMargin(), width);
				if (m_footer != null)
					addBandImage(writer, m_footer, doc.leftMargin(), doc.bottomMargin() - m_height, width);
			}
			catch (DocumentException e)
			{
				throw new com.lowagie.text.ExceptionConverter(e);
			}
			if (m_pageNumber)
				ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
					new Phrase(String.valueOf(writer.getPageNumber()), SMALL),
					page.getWidth() - doc.rightMargin(), doc.bottomMargin() - m_height / 2f, 0);
		}

		/**
		 * Add an image scaled to fit a band, vertically centered in it
		 * @param writer Writer
		 * @param img Image
		 * @param x Left of the band
		 * @param bottom Bottom of the band
		 * @param width Width of the band
		 * @throws DocumentException Error
		 */
		private void addBandImage(PdfWriter writer, Image img, float x, float bottom, float width) throws DocumentException
		{
			img.scaleToFit(width, m_height);
			img.setAbsolutePosition(x, bottom + (m_height - img.getScaledHeight()) / 2);
			writer.getDirectContent().addImage(img);
		}
	}

	/**
	 * Get a page event
	 * @param pageNumber Write the page numbers
	 * @param height Height of the header and footer bands (points)
	 * @param header Header image data (or null)
	 * @param footer Footer image data (or null)
	 * @return Page event
	 * @throws Exception Invalid image
	 */
	public static PDFEvent getDocEvent(boolean pageNumber, int height, byte[] header, byte[] footer) throws Exception
	{
		return new PDFEvent(pageNumber, height, header == null ? null : Image.getInstance(header), footer == null ? null : Image.getInstance(footer));
	}

	/**
	 * Build a PDF file
	 * @param pageSize Page size
	 * @param pdf Content
	 * @param path PDF file path
	 * @param infos Set the document informations (see {@link PDFInterface#setDocInfos(Document)})
	 * @param event Page event (or null)
	 * @param marginX Left and right margins (0 for the default margin)
	 * @param marginY Top and bottom margins without the event bands (0 for the default margin)
	 * @return Document (closed)
	 * @throws Exception Error
	 */
	public static Document build(Rectangle pageSize, PDFInterface pdf, String path, boolean infos, PDFEvent event, int marginX, int marginY) throws Exception
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			return build(pageSize, pdf, out, infos, event, marginX, marginY);
		}
	}

	/**
	 * Build a PDF in a stream
	 */
	private static Document build(Rectangle pageSize, PDFInterface pdf, OutputStream out, boolean infos, PDFEvent event, int marginX, int marginY) throws Exception
	{
		int mx = marginX > 0 ? marginX : DEFAULT_MARGIN;
		int my = marginY > 0 ? marginY : DEFAULT_MARGIN;
		Document doc = new Document(pageSize, mx, mx,
			my + (event != null ? event.getHeaderHeight() : 0),
			my + (event != null ? event.getFooterHeight() : 0));
		PdfWriter writer = PdfWriter.getInstance(doc, out);
		if (event != null)
			writer.setPageEvent(event);
		if (infos)
			pdf.setDocInfos(doc);
		doc.open();
		pdf.buildHeadPages(doc);
		pdf.buildContent(doc);
		pdf.buildFootPages(doc);
		doc.close();
		return doc;
	}

	/**
	 * Get a table of full page width
	 * @param widths Relative widths of the columns
	 * @param border Border of the default cell
	 * @param spacingBefore Space before the table (points)
	 * @param spacingAfter Space after the table (points)
	 * @return Table
	 * @throws DocumentException Invalid widths
	 */
	public static PdfPTable getTable(int[] widths, boolean border, int spacingBefore, int spacingAfter) throws DocumentException
	{
		PdfPTable table = new PdfPTable(widths.length);
		table.setWidths(widths);
		table.setWidthPercentage(100);
		table.setSpacingBefore(spacingBefore);
		table.setSpacingAfter(spacingAfter);
		table.getDefaultCell().setBorder(border ? Rectangle.BOX : Rectangle.NO_BORDER);
		return table;
	}

	/**
	 * Get a text cell
	 * @param text Text
	 * @param font Font
	 * @param align Horizontal alignment (Element.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_JUSTIFIED) or vertical one (Element.ALIGN_MIDDLE, ALIGN_TOP, ALIGN_BOTTOM: text centered)
	 * @param border Border
	 * @param bgcolor Background color
	 * @return Cell
	 */
	public static PdfPCell getCell(String text, Font font, int align, boolean border, Color bgcolor)
	{
		PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
		if (align == Element.ALIGN_MIDDLE || align == Element.ALIGN_TOP || align == Element.ALIGN_BOTTOM || align == Element.ALIGN_BASELINE)
		{
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(align);
		}
		else
		{
			cell.setHorizontalAlignment(align);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		}
		cell.setBorder(border ? Rectangle.BOX : Rectangle.NO_BORDER);
		cell.setBackgroundColor(bgcolor);
		return cell;
	}

	/**
	 * Get an empty colored cell
	 * @param bgcolor Background color
	 * @param border Border
	 * @return Cell
	 */
	public static PdfPCell getColoredCell(Color bgcolor, boolean border)
	{
		PdfPCell cell = new PdfPCell();
		cell.setBorder(border ? Rectangle.BOX : Rectangle.NO_BORDER);
		cell.setBackgroundColor(bgcolor);
		return cell;
	}

	/**
	 * Add an image, scaled down to the page if larger
	 * @param doc Document
	 * @param image Image
	 * @param fullWidth Scale the image to the full page width
	 * @param align Alignment (Element.ALIGN_LEFT, ALIGN_RIGHT, or ALIGN_CENTER / ALIGN_MIDDLE)
	 * @throws DocumentException Error
	 */
	public static void insertImage(Document doc, Image image, boolean fullWidth, int align) throws DocumentException
	{
		float width = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
		float height = doc.getPageSize().getHeight() - doc.topMargin() - doc.bottomMargin();
		if (fullWidth)
			image.scaleToFit(width, Float.MAX_VALUE);
		if (image.getScaledWidth() > width || image.getScaledHeight() > height)
			image.scaleToFit(width, height);
		image.setAlignment(align == Element.ALIGN_LEFT ? Image.LEFT : align == Element.ALIGN_RIGHT ? Image.RIGHT : Image.MIDDLE);
		doc.add(image);
	}
}
