package com.lanvono.util.integration;

public class FlowXML {
}
