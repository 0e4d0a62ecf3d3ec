package com.lanvono.webapp.servlets.ui.captcha;

import com.lanvono.util.Tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visual captcha server for the registration form (visualCaptcha client protocol):
 * <ul>
 * <li><code>GET /vcaptcha/start/N</code> draws N images, one of them being the answer, and returns
 * <code>{values, imageName, imageFieldName, audioFieldName}</code></li>
 * <li><code>GET /vcaptcha/image/I</code> returns the I-th image as PNG (twice as large with <code>retina=1</code>)</li>
 * </ul>
 * The form then posts the value of the chosen image under imageFieldName, see {@link #validate(HttpServletRequest)}.
 * There is no audio challenge: <code>/vcaptcha/audio</code> answers 404.
 */
@WebServlet(name="Captcha", urlPatterns={"/vcaptcha/*"})
public class CaptchaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** HTTP session attribute of the current captcha */
	public static final String SESSION_ATTRIBUTE = "VCAPTCHA";

	/** Image names (what the user is asked to click) */
	static final String[] NAMES = { "Circle", "Square", "Triangle", "Star", "Diamond", "Cross", "Hexagon", "Ring", "Arrow" };

	/** Image size in pixels (doubled for retina) */
	private static final int SIZE = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Captcha state kept in the HTTP session */
	static class Captcha implements Serializable {
		private static final long serialVersionUID = 1L;
		/** Shape index of each proposed image */
		List<Integer> shapes = new ArrayList<Integer>();
		/** Value of each proposed image */
		List<String> values = new ArrayList<String>();
		/** Value of the answer image */
		String answer;
		String imageName;
		String imageFieldName;
		String audioFieldName;
	}

	private static String randomValue() {
		byte[] b = new byte[10];
		RANDOM.nextBytes(b);
		return Tool.toHex(b);
	}

	/**
	 * New captcha of n images (between 2 and the number of names)
	 * @param n Number of images
	 * @return Captcha
	 */
	static Captcha newCaptcha(int n) {
		n = Math.max(2, Math.min(NAMES.length, n));
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < NAMES.length; i++) all.add(i);
		Collections.shuffle(all, RANDOM);
		Captcha c = new Captcha();
		for (int i = 0; i < n; i++) {
			c.shapes.add(all.get(i));
			c.values.add(randomValue());
		}
		int a = RANDOM.nextInt(n);
		c.answer = c.values.get(a);
		c.imageName = NAMES[c.shapes.get(a)];
		c.imageFieldName = randomValue();
		c.audioFieldName = randomValue();
		return c;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		String[] p = path.replaceFirst("^/+", "").split("/");
		HttpSession session = request.getSession();
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		if ("start".equals(p[0])) {
			int n = 5;
			try {
				if (p.length > 1) n = Integer.parseInt(p[1]);
			} catch (NumberFormatException e) {
				// Default number of images
			}
			Captcha c = newCaptcha(n);
			session.setAttribute(SESSION_ATTRIBUTE, c);
			JSONObject json = new JSONObject()
				.put("values", new JSONArray(c.values))
				.put("imageName", c.imageName)
				.put("imageFieldName", c.imageFieldName)
				.put("audioFieldName", c.audioFieldName);
			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().write(json.toString());
		} else if ("image".equals(p[0]) && p.length > 1) {
			Captcha c = (Captcha)session.getAttribute(SESSION_ATTRIBUTE);
			int i;
			try {
				i = Integer.parseInt(p[1]);
			} catch (NumberFormatException e) {
				i = -1;
			}
			if (c == null || i < 0 || i >= c.shapes.size()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			boolean retina = "1".equals(request.getParameter("retina")) || "true".equals(request.getParameter("retina"));
			response.setContentType("image/png");
			ImageIO.write(drawImage(c.shapes.get(i), retina ? 2 * SIZE : SIZE), "png", response.getOutputStream());
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Draw a captcha image
	 * @param shape Shape index (see NAMES)
	 * @param size Size in pixels
	 * @return Image with a transparent background
	 */
	static BufferedImage drawImage(int shape, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(70, 70, 70));
			double m = size * 0.1, s = size - 2 * m, c = size / 2.0;
			Shape sh;
			switch (shape) {
				case 0: sh = new Ellipse2D.Double(m, m, s, s); break;
				case 1: sh = new Rectangle2D.Double(m + s * 0.05, m + s * 0.05, s * 0.9, s * 0.9); break;
				case 2: sh = polygon(new double[] { c, m, size - m, size - m, m, size - m }); break;
				case 3: sh = star(c, c, s / 2, s / 5, 5); break;
				case 4: sh = polygon(new double[] { c, m, size - m, c, c, size - m, m, c }); break;
				case 5: {
					double t = s / 3;
					sh = polygon(new double[] { m + t, m, m + 2 * t, m, m + 2 * t, m + t, size - m, m + t, size - m, m + 2 * t,
						m + 2 * t, m + 2 * t, m + 2 * t, size - m, m + t, size - m, m + t, m + 2 * t, m, m + 2 * t, m, m + t, m + t, m + t });
					break;
				}
				case 6: sh = star(c, c, s / 2, s / 2, 3); break;
				case 7: {
					g.setStroke(new BasicStroke((float)(s / 6)));
					g.draw(new Ellipse2D.Double(m + s / 12, m + s / 12, s - s / 6, s - s / 6));
					return img;
				}
				default: {
					double t = s / 4;
					sh = polygon(new double[] { m, c - t / 2, c, c - t / 2, c, m, size - m, c, c, size - m, c, c + t / 2, m, c + t / 2 });
					break;
				}
			}
			g.fill(sh);
		} finally {
			g.dispose();
		}
		return img;
	}

	private static Shape polygon(double[] xy) {
		Path2D.Double p = new Path2D.Double();
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
		p.closePath();
		return p;
	}

	/** Star of n branches (a regular 2n-gon when both radiuses are equal) */
	private static Shape star(double cx, double cy, double r1, double r2, int n) {
		double[] xy = new double[4 * n];
		for (int i = 0; i < 2 * n; i++) {
			double r = i % 2 == 0 ? r1 : r2;
			double a = -Math.PI / 2 + i * Math.PI / n;
			xy[2 * i] = cx + r * Math.cos(a);
			xy[2 * i + 1] = cy + r * Math.sin(a);
		}
		return polygon(xy);
	}

	/**
	 * Check the captcha answer posted with a request: the value posted under the image field name
	 * must be the answer value. The captcha can be checked once, it is removed from the session.
	 * @param request HTTP request of the submitted form
	 * @return true if the right image has been chosen
	 */
	public static boolean validate(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) return false;
		Captcha c = (Captcha)session.getAttribute(SESSION_ATTRIBUTE);
		if (c == null) return false;
		session.removeAttribute(SESSION_ATTRIBUTE);
		String v = request.getParameter(c.imageFieldName);
		return v != null && v.equals(c.answer);
	}
}
