package com.lanvono.util;

/**
 * General purpose static tools.
 */
public class Tool {
}
