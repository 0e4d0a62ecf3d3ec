package com.lanvono.webapp.tools;

public class ServletParameters {
}
