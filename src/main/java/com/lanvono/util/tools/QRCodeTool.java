package com.lanvono.util.tools;

import com.lanvono.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

/**
 * <p>Utility class to generate QR Codes.</p>
 */
public class QRCodeTool
{
	/**
	 * Static helpers only; the class is not meant to be instantiated.
	 */
	private QRCodeTool() { }
	
	//--------------------------------------------------------------------------
	// QR Codes
	//--------------------------------------------------------------------------
	
	/**
	 * Generate a QR code image in byte data
	 * @param data String to get into QR code image
	 */

	public static byte[] qrCodeImage(String data)
	{
		// The whole PNG is built in memory before being returned.
		return QRCode.from(data).to(ImageType.PNG).stream().toByteArray();
	}
	
	/**
	 * Generate a QR code image in file
	 * @param path Absolute path of the generated image
	 * @param data String to get into QR code image
	 */
	public static File qrCodeImage(String path, String data)
	{
		File file = new File(path);
		// Write errors are logged, not thrown. The File is returned anyway, so callers must check
		// that it exists and is not empty.
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(qrCodeImage(data));
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AppLog.error(QRCodeTool.class, "qrCodeImage", "Error in file generation", e, null);
		}
		return file;
	}
}
