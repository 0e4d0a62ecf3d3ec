package com.lanvono.webapp.servlets.ui.captcha;

public class CaptchaServlet extends javax.servlet.http.HttpServlet {
}
