/*
 * Builds PDFs into a JUnit temporary directory through PDFTool.build and a small page builder,
 * then reads them back with PdfReader. The checks cover page order, the title metadata, the text
 * of each page and the margins set by the page event.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFToolTest {
	/**
	 * A fresh directory for each test, deleted by JUnit afterwards.
	 */
	@TempDir
	Path dir;

	/** Cover page, a table page and an appendix page */
	private static class Pages implements PDFTool.PDFInterface {
		@Override
		public void setDocInfos(Document doc) { doc.addTitle("Test report"); }
		@Override
		public void buildHeadPages(Document doc) throws DocumentException { doc.add(new Paragraph("Cover")); doc.newPage(); }
		@Override
		public void buildContent(Document doc) throws DocumentException {
			// Two columns with widths in the ratio 1:2.
			PdfPTable table = PDFTool.getTable(new int[] { 1, 2 }, true, 0, 0);
			table.addCell(PDFTool.getCell("Cell A", PDFTool.BOLD, Element.ALIGN_LEFT, true, Color.WHITE));
			table.addCell(PDFTool.getCell("Cell B", PDFTool.NORMAL, Element.ALIGN_MIDDLE, true, Color.LIGHT_GRAY));
			doc.add(table);
		}
		@Override
		public void buildFootPages(Document doc) throws DocumentException { doc.newPage(); doc.add(new Paragraph("Appendix")); }
	}

	@Test
	void buildsHeadContentAndFootPagesInOrder() throws Exception {
		File pdf = dir.resolve("report.pdf").toFile();
		PDFTool.build(PageSize.A4, new Pages(), pdf.getPath(), true, null, 0, 0);
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// The file starts with the %PDF signature.
		assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
		PdfReader reader = new PdfReader(bytes);
		// One page for the cover, one for the table and one for the appendix.
		assertEquals(3, reader.getNumberOfPages());
		assertEquals("Test report", reader.getInfo().get("Title"));
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(text.getTextFromPage(1).contains("Cover"));
		assertTrue(text.getTextFromPage(2).contains("Cell A") && text.getTextFromPage(2).contains("Cell B"));
		assertTrue(text.getTextFromPage(3).contains("Appendix"));
	}

	@Test
	void eventBandsWidenMarginsAndNumberPages() throws Exception {
		// A blank 20 by 10 PNG used as the header image.
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		File pdf = dir.resolve("event.pdf").toFile();
		// Header image only: the top margin gets the band, the bottom one too because of the page numbers
		Document doc = PDFTool.build(PageSize.A4, new Pages(), pdf.getPath(), false, PDFTool.getDocEvent(true, 30, png.toByteArray(), null), 0, 0);
		// The margin is 66 points: the 36 of the plain build below plus the 30-point band.
		assertEquals(66f, doc.topMargin());
		assertEquals(66f, doc.bottomMargin());
		PdfTextExtractor text = new PdfTextExtractor(new PdfReader(pdf.getPath()));
		// The page number is printed at the end of page 2's text.
		assertTrue(text.getTextFromPage(2).trim().endsWith("2"), text.getTextFromPage(2));
		// Without header nor page numbers there is no band
		doc = PDFTool.build(PageSize.A4, new Pages(), dir.resolve("plain.pdf").toString(), false, PDFTool.getDocEvent(false, 30, null, null), 0, 0);
		assertEquals(36f, doc.topMargin());
		assertEquals(36f, doc.bottomMargin());
	}
}
