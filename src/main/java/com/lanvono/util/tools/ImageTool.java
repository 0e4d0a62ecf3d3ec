package com.lanvono.util.tools;

import com.lanvono.util.AppLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Image manipulation tool
 */
public class ImageTool {
	/**
	 * Default constructor
	 */
	private ImageTool() {
		super();
	}
	
	/**
     * Resizes an image with a given maxsize (height or width whichever is biggest)
     * @param imagePath source image path
     * @param maxsize maximum size of at least one dimension of the image (pixels)
     * @param format output image format (GIF, JPEG, PNG or other if supported)
     * @param outDir output directory for resized image
     * @return resized file (including directory and name)
     */
	public static File resizeImage(File imagePath, int maxsize, String format, String outDir) {
		File file = null;
		try {
			BufferedImage src = ImageIO.read(imagePath);
			if(src == null || maxsize <1) 
				return null;
			if (src.getHeight() == 0 || src.getWidth() == 0 )
				return null;
			//calculating height & width
			int width = maxsize, height = maxsize * src.getHeight() / src.getWidth();
			if (height > maxsize) {
				height = maxsize;
				width = maxsize * src.getWidth() / src.getHeight() ;
			}
			final BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);	
			final Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.drawImage(src, 0, 0, width, height, 0, 0, src.getWidth(), src.getHeight(), null);
			g.dispose();
			//File name & path
			String name = "resized_"+imagePath.getName();
			int i = name.lastIndexOf('.');
			if(i<0)  {
				name = name + "_"+ maxsize +"."+ format;
			} 
			else {
				name = name.substring(0,i) + "_" + maxsize + "." + format;
			}
			file = new File(outDir + "/" + name);
			if (file.exists()) {
				file.delete();
			}			
			try (FileImageOutputStream fos = new FileImageOutputStream(file)) {
				if (!ImageIO.write(out, format, fos))
					throw new IOException("No image writer for format " + format);
			}
		}
		catch (Exception e) {
			AppLog.error(ImageTool.class, "resizeImage", "Error in file generation", e, null);
			if (file != null)
				file.delete();
			file = null;
		}
		return file;
	}
	
	/**
	 * Resize the given image and return it in PNG format
	 * @param orig original image content
	 * @param width new width
	 * @return resized image content
	 * @throws Exception on any error
	 */
	public static byte[] resizeToPNG(byte[] orig, int width) throws Exception {
		return resize(orig, width, "png");
	}

	/**
	 * Resize the given image and return it in JPG format
	 * @param orig original image content
	 * @param width new width
	 * @return resized image content
	 * @throws Exception on any error
	 */
	public static byte[] resizeToJPG(byte[] orig, int width) throws Exception {
		return resize(orig, width, "jpg");
	}
	
	/**
	 * Resize the given image 
	 * @param orig original image content
	 * @param width new width
	 * @param format image format
	 * @return resized image content
	 * @throws Exception on any error
	 */
	private static byte[] resize(byte[] orig, int width, String format) throws Exception {
		// Reading image into a buffered image
	    ByteArrayInputStream bis = new ByteArrayInputStream(orig);
	    BufferedImage image = ImageIO.read(bis);

	    // Calculate new heght
	    float ratio = (float)image.getHeight(null)/image.getWidth(null);
	    int height = Math.round(width * ratio);

	    // Do scaling
	    Image tmp = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
	    int type = image.getType();
	    boolean alpha = image.getColorModel().hasAlpha();
	    if (alpha && "jpg".equals(format))
	    	type = BufferedImage.TYPE_INT_RGB;
	    else if (type == BufferedImage.TYPE_CUSTOM)
	    	type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	    BufferedImage dest = new BufferedImage(width, height, type);
	    dest.getGraphics().drawImage(tmp, 0, 0, null);

	    // Output buffered image into bytes array
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    if (!ImageIO.write(dest, format, bos))
	    	throw new IOException("No image writer for format " + format);
	    bos.close();
	    return bos.toByteArray();
	}
	
	/**
	 * Draw a text over a background and return the result as an image
	 * @param text text
	 * @param fontName font name
	 * @param fontSize font size
	 * @param width image width
	 * @param height image height
	 * @param posX x position of the text
	 * @param posY y position of the text
	 * @param format output format (png, jpeg, etc.)
	 * @return image as bytes (null on any error)
	 */
	public static byte[] text2image(String text, String fontName, int fontSize, int width, int height, int posX, int posY, String format) {
		try {
			BufferedImage buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = buf.getGraphics();
			g.setColor(Color.WHITE);
			Font font = new Font(fontName, Font.PLAIN, fontSize); 
			FontMetrics metrics = g.getFontMetrics(font);
			int x = posX > 0 ? posX : (width - metrics.stringWidth(text)) / 2; 
			int y = posY > 0 ? posY : (height - metrics.getHeight()) / 2; 
			g.fillRect(0, 0, width, height);
			g.setFont(font);
			g.setColor(Color.BLACK); 
			g.drawString(text, x, height - y);
			g.dispose();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			ImageIO.write(buf, format, baos);
			baos.flush(); 
			byte[] data = baos.toByteArray();
			baos.close();
			return data;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Draw a text over a background and return the result as an PNG image
	 * @param text text
	 * @param fontSize font size
	 * @param width image width
	 * @param height image height
	 * @param posX x position of the text
	 * @param posY y position of the text
	 * @return image as bytes (null on any error)
	 */
	public static byte[] text2png(String text, int fontSize, int width, int height, int posX, int posY) {
		return text2image(text, "Arial", fontSize, width, height, posX, posY, "png");
	}
	
	/**
	 * Draw a text over a background and return the result as an JPG image
	 * @param text text
	 * @param fontSize font size
	 * @param width image width
	 * @param height image height
	 * @param posX x position of the text
	 * @param posY y position of the text
	 * @return image as bytes (null on any error)
	 */
	public static byte[] text2jpg(String text, int fontSize, int width, int height, int posX, int posY) {
		return text2image(text, "Arial", fontSize, width, height, posX, posY, "jpg");
	}
}
