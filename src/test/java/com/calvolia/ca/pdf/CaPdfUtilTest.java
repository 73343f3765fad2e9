/*
 * Tests signing a bundled PDF with a bundled PKCS#12 keystore and seal image, then reads the
 * output back with iText to check the signature field, its page and rectangle, its validity, hash
 * algorithm, reason and location. Two more tests check the exact RuntimeException message for a
 * wrong password and for a missing source file. Signed output goes into a JUnit temporary folder
 * that is created afresh for each test.
 */
package com.calvolia.ca.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaPdfUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String resource(String name) throws Exception {
		// Going through toURI keeps paths with spaces or non-ASCII characters usable; a missing
		// resource makes getResource return null, so this line throws.
		return new File(CaPdfUtilTest.class.getResource("/" + name).toURI()).getPath();
	}

	private String sign(String password, String sourcePdfPath) throws Exception {
		String signed = new File(tmp.getRoot(), "signed.pdf").getPath();
		CaPdfUtil.doPdfSign(resource("test.p12"), password, sourcePdfPath, signed,
				resource("seal.png"), "合同确认", "北京");
		return signed;
	}

	private String failure(String password, String sourcePdfPath) throws Exception {
		try {
			sign(password, sourcePdfPath);
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		// fail throws, so the return null only satisfies the compiler.
		fail("doPdfSign did not fail");
		return null;
	}

	@Test
	public void signsFirstPageAsVisibleDetachedSignature() throws Exception {
		// This JVM-wide property stays set after this test ends, so later tests in the same JVM
		// also see it.
		System.setProperty("ca.pdf.font", "/usr/share/fonts/truetype/arphic/uming.ttc,1");
		AcroFields fields = new PdfReader(sign("secret123", resource("test.pdf"))).getAcroFields();
		assertEquals(Collections.singletonList("first"), fields.getSignatureNames());
		assertTrue(fields.signatureCoversWholeDocument("first"));
		List<AcroFields.FieldPosition> positions = fields.getFieldPositions("first");
		assertEquals(1, positions.get(0).page);
		Rectangle box = positions.get(0).position;
		// The expected box is 135 points wide (140 − 5) and 72 points tall (835 − 763).
		assertEquals("5.0 763.0 140.0 835.0", box.getLeft() + " " + box.getBottom() + " " + box.getRight() + " " + box.getTop());
		PdfPKCS7 pkcs7 = fields.verifySignature("first");
		assertTrue(pkcs7.verify());
		assertEquals("SHA256", pkcs7.getHashAlgorithm());
		assertEquals("合同确认", pkcs7.getReason());
		assertEquals("北京", pkcs7.getLocation());
	}

	@Test
	public void reportsWrongPassword() throws Exception {
		assertEquals(" 【PDF签名失败】\n,错误原因：密码错误", failure("wrong", resource("test.pdf")));
	}

	@Test
	public void reportsOtherFailureWithItsText() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.pdf").getPath();
		String message = failure("secret123", missing);
		// The actual message is passed as the assertion text so a mismatch shows it; only the
		// prefix, ending in the missing path, is fixed.
		assertTrue(message, message.startsWith(" 【PDF签名失败】\n,错误原因：java.io.IOException: " + missing));
	}
}
