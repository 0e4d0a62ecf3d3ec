package com.lanvono.webapp;

public class ResponsivePage {
}
