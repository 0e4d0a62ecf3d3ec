/*
 * Compares the script stored on a historic record with the parent object's current script and
 * renders the line differences as an HTML table. The historic version is the diff's original and
 * the current one its revision; any failure returns a formatted error message instead of the
 * table.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.util.List;

public class ObjectInternalHistoric extends ObjectDB {
    private static final long serialVersionUID = 1L;

    public String scriptDiff() {

        try {
            StringBuilder diff = new StringBuilder();
            ObjectField s = getParentObject().getField("obo_script_id");
            List<String> source = FileTool.readFileByLine(s.getDocument().getBytes(true));
            List<String> historic = FileTool.readFileByLine(getField("obo_script_id").getDocument().getBytes(true));
            // Diffing historic to source means each delta's original side is the historic text.
            Patch<String> patch = DiffUtils.diff(historic, source);
            List<Delta<String>> deltas = patch.getDeltas();

            diff.append("Found " + deltas.size() + " differences.");

            if (!deltas.isEmpty()) {
                diff.append("<table class=\"workdiff\">");
                ObjectField v = getField("row_idx");
                // Header cells show the current script label, then the historic row index and
                // creation time.
                diff.append("<tr><th>&nbsp;</th><th>" + Tool.toHTML(s.getDisplay()) + "</th><th>" + Tool.toHTML(v.getDisplay()) + " " + v.getValue() + "<br/>" + getGrant().toFormattedDatetime(getFieldValue("created_dt_hist")) + "</th></tr>");
                for (Delta<String> delta : deltas) {
                    // Every line of a delta is joined with a trailing newline so the pre block
                    // keeps line breaks.
                    List<?> lines = delta.getOriginal().getLines();
                    StringBuilder originalText = new StringBuilder();
                    for (int i = 0; i < lines.size(); i++) {
                        originalText.append(lines.get(i).toString() + "\n");
                    }
                    lines = delta.getRevised().getLines();
                    StringBuilder revisedText = new StringBuilder();
                    for (int i = 0; i < lines.size(); i++) {
                        revisedText.append(lines.get(i).toString() + "\n");
                    }
                    // Delta type picks the CSS suffix: DELETE gives "delete", INSERT "insert",
                    // anything else "change".
                    String cls = delta.getType() == Delta.TYPE.DELETE ? "delete" : delta.getType() == Delta.TYPE.INSERT ? "insert" : "change";
                    diff.append("<tr><th>Line " + delta.getOriginal().getPosition() + "</th><td class=\"" + cls + "old\"><pre>" + Tool.toHTML(revisedText.toString()) + "</pre></td><td class=\"" + cls + "new\"><pre>" + Tool.toHTML(originalText.toString()) + "</pre></td></tr>");
                }
                diff.append("</table>");
            }
            return diff.toString();
        } catch (Exception e) {
            return Message.formatSimpleError(e.toString());
        }
    }
}
