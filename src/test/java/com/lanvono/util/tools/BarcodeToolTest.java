/*
 * Checks EAN-13 check digits and images: the weights 1 and 3 on 400638133393 sum to 89, which
 * gives check digit 1, so 4006381333931 yields a JPEG.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BarcodeToolTest {
	@Test
	void ean13CheckDigitAndImage() {
		assertEquals(1, BarcodeTool.checkSum("400638133393"));
		assertEquals(0, BarcodeTool.checkSum("123"));
		byte[] img = BarcodeTool.ean13Image("4006381333931");
		assertNotNull(img);
		assertEquals((byte) 0xFF, img[0]); // JPEG starts with FF D8
		assertEquals((byte) 0xD8, img[1]);
		assertNull(BarcodeTool.ean13Image("4006381333932"), "a wrong check digit is refused");
	}
}
