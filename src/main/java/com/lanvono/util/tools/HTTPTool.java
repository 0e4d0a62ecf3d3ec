package com.lanvono.util.tools;

public class HTTPTool extends com.lanvono.util.Tool {
}
