package com.lanvono.util.tools;

public class Base64Tool {
}
