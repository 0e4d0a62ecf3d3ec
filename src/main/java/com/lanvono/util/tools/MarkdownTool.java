package com.lanvono.util.tools;

public class MarkdownTool {
}
