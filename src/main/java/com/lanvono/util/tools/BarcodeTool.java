package com.lanvono.util.tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Barcode utility
 */
public class BarcodeTool {
	private BarcodeTool() {
	}

	/**
	 * Get a checksum
	 * @param code Code
	 * @return Checksum
	 */
	public static int checkSum(String code) {
		// Weights alternate 1,3 from the first digit, e.g. "123" gives 1+6+3=10, so the check
		// digit is 0. A non-digit throws NumberFormatException.
		int val = 0;
		for (int i=0;i<code.length(); i++)
			val += Integer.parseInt(Character.toString(code.charAt(i)))*((i%2==0) ? 1 : 3);
		int checksum_digit = (10-(val % 10));
		if(checksum_digit == 10)
			checksum_digit=0;
		return checksum_digit;
	}

	/**
	 * Generates an EAN-13 image
	 * @param ean The EAN-13 code (including its check digit, which is verified)
	 * @return A byte array containing the resulting image or null in case of error
	 */
	public static byte[] ean13Image(String ean) {
		EAN13Bean bean = new EAN13Bean();
		// The given code must already contain a valid check digit.
		bean.setChecksumMode(ChecksumMode.CP_CHECK);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Binary JPEG at 150 dpi.
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/jpeg", 150, BufferedImage.TYPE_BYTE_BINARY, false, 0);
			bean.generateBarcode(canvas, ean);
			canvas.finish();
		} catch (Exception e) {
			// Errors are only printed, and the caller gets null.
			System.err.println(e.getMessage());
			return null;
		}
		return out.toByteArray();
	}
}
