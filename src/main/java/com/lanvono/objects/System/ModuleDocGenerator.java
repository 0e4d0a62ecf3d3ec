/*
 * Builds a module's PDF documentation by passing itself to PDFTool.build as the PDFInterface whose
 * methods supply the metadata, the cover page, the content and the last pages. Those methods read
 * m_module, which process sets just before the build. buildContent converts the module's markdown
 * one line at a time. Lines between fences go out verbatim in a small monospace font. Lines
 * starting with '#' become titles sized by the number of leading '#' characters. Lines starting
 * with "- " or "* " become bulleted items, and any other non-blank line becomes a plain paragraph.
 */
package com.lanvono.objects.System;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.PDFTool;

import java.awt.Color;

/**
 * Module documentation (PDF): a cover page then the module markdown documentation
 */
public class ModuleDocGenerator implements PDFTool.PDFInterface
{
	/** Font of code blocks */
	private static final Font CODE = FontFactory.getFont(FontFactory.COURIER, 7, Font.NORMAL, Color.BLACK);

	/** Documented module */
	private Module m_module;

	/**
	 * Build the PDF documentation of a module
	 * @param path PDF file path
	 * @param module Module (selected)
	 * @return Document or null on error (logged)
	 */
	public Document process(String path, Module module)
	{
		// Must be set before the build because the callbacks read it.
		m_module = module;
		try
		{
			return PDFTool.build(PageSize.A4, this, path, true, PDFTool.getDocEvent(true, 20, null, null), 0, 0);
		}
		catch (Exception e)
		{
			// Any exception from the build is logged against the module's grant and turned into a
			// null result.
			AppLog.error(getClass(), "process", "Unable to build module documentation " + path, e, module.getGrant());
			return null;
		}
	}

	@Override
	public void setDocInfos(Document doc) throws DocumentException
	{
		doc.addTitle("Module " + m_module.getFieldValue("mdl_name") + " " + m_module.getFieldValue("mdl_version"));
		doc.addSubject("Module documentation");
		doc.addAuthor(m_module.getGrant().getLogin());
		doc.addCreator(Globals.getApplicationName());
		doc.addCreationDate();
	}

	@Override
	public void buildHeadPages(Document doc) throws DocumentException
	{
		Paragraph p = new Paragraph(m_module.getFieldValue("mdl_name"), PDFTool.TITLE0);
		// The 200-point spacing pushes the name down the cover page.
		p.setSpacingBefore(200);
		doc.add(p);
		doc.add(new Paragraph("Version " + m_module.getFieldValue("mdl_version"), PDFTool.TITLE2));
		String comment = m_module.getFieldValue("mdl_comment");
		if (!Tool.isEmpty(comment))
		{
			p = new Paragraph(comment, PDFTool.NORMAL);
			p.setSpacingBefore(20);
			doc.add(p);
		}
		// Makes the markdown content start on a page of its own after the cover.
		doc.newPage();
	}

	/**
	 * The module markdown documentation: titles, list items, code blocks and paragraphs
	 */
	@Override
	public void buildContent(Document doc) throws DocumentException
	{
		String md = m_module.markdownDoc(null);
		if (Tool.isEmpty(md))
			return;
		boolean code = false;
		// The optional \r handles both Windows and Unix line endings.
		for (String line : md.split("\r?\n"))
		{
			// The fence line itself is never printed, and any text after the backticks is ignored.
			// An unclosed fence leaves the rest of the document in code mode.
			if (line.trim().startsWith("```"))
			{
				code = !code;
				continue;
			}
			if (code)
			{
				// Code lines are not trimmed, which keeps their indentation. An empty line is
				// written as a single space so the blank line is not dropped.
				doc.add(new Paragraph(line.isEmpty() ? " " : line, CODE));
				continue;
			}
			String l = line.trim();
			if (l.isEmpty())
				continue;
			if (l.startsWith("#"))
			{
				int level = 0;
				// Counts the leading '#' characters: "### Setup" gives level 3. A line such as
				// "###" stops at its length and gives an empty title.
				while (level < l.length() && l.charAt(level) == '#')
					level++;
				// Level 1 uses TITLE0, level 2 uses TITLE1, and level 3 or deeper uses TITLE2.
				// Levels up to 2 get 12 points of space before, deeper levels 6.
				Paragraph p = new Paragraph(text(l.substring(level)), level <= 1 ? PDFTool.TITLE0 : level == 2 ? PDFTool.TITLE1 : PDFTool.TITLE2);
				p.setSpacingBefore(level <= 2 ? 12 : 6);
				p.setSpacingAfter(4);
				doc.add(p);
			}
			else if (l.startsWith("- ") || l.startsWith("* "))
			{
				// Drops the two-character marker. Since the line was trimmed, nested items print
				// at the same indentation.
				ListItem li = new ListItem(text(l.substring(2)), PDFTool.NORMAL);
				li.setListSymbol(new Chunk("\u2022 ", PDFTool.NORMAL));
				li.setIndentationLeft(10);
				doc.add(li);
			}
			else
				doc.add(new Paragraph(text(l), PDFTool.NORMAL));
		}
	}

	@Override
	public void buildFootPages(Document doc) throws DocumentException
	{
		// No last pages
	}

	/**
	 * Plain text of a markdown line (emphasis and inline code marks removed)
	 */
	private static String text(String md)
	{
		// Removes every "**" and backtick, so "**Note** `x`" gives "Note x". Single-asterisk and
		// underscore emphasis is left as it is.
		return md.replace("**", "").replace("`", "").trim();
	}
}
