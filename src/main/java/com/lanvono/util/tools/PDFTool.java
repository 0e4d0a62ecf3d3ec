package com.lanvono.util.tools;

public class PDFTool {
	public static class PDFEvent {}
	public interface PDFInterface {}
}
