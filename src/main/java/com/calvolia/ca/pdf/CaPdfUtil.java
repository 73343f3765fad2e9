/*
 * Signs a PDF with a key from a PKCS#12 file and writes a new, signed copy. The one method loads
 * the keystore, takes the first alias's private key and certificate chain, stamps a visible
 * signature with an image and reason/location text on page 1, and embeds a detached CMS signature
 * over a SHA-256 digest. Any failure is rethrown as an unchecked exception with a short message.
 */
package com.calvolia.ca.pdf;

import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CaPdfUtil {
	/**
	 * @Description:PDF签名，如果出现错误在异常中进行处理
	 */
	public static void doPdfSign(String keyPath, String password,
			String sourcePdfPath, String signPdfPath, String signImagePath,
			String reason, String location) {
		// Declared before the try so the finally block can close whatever was opened before a
		// failure.
		PdfReader reader = null;
		FileOutputStream os = null;
		try {
			// A null password throws here, and the catch block wraps it like any other error.
			char[] passwordChars = password.toCharArray();
			// 注册BouncyCastle提供者
			Security.addProvider(new BouncyCastleProvider());
			KeyStore ks = KeyStore.getInstance("pkcs12", "BC");
			// /读取证书文件
			try (FileInputStream keyStream = new FileInputStream(keyPath)) {
				ks.load(keyStream, passwordChars);
			}
			// /取第一个别名
			String alias = ks.aliases().nextElement();
			// /检索密钥的密钥存储
			PrivateKey key = (PrivateKey) ks.getKey(alias, passwordChars);
			// /检索证书链
			Certificate[] chain = ks.getCertificateChain(alias);
			// /读取PDF文档
			reader = new PdfReader(sourcePdfPath);
			// /创建签名后的输出文件
			os = new FileOutputStream(signPdfPath);
			// The '\0' version argument keeps the source file's PDF version.
			PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
			// 设置中文的字体样式,使用系统属性ca.pdf.font中的中文字体,默认为系统路径中的宋体
			BaseFont bfChinese = BaseFont.createFont(
			        System.getProperty("ca.pdf.font", "c://windows//fonts//simsun.ttc,1"),
			        BaseFont.IDENTITY_H,
			        BaseFont.EMBEDDED);
			// A 9-point font for the appearance's text layer, so Chinese reason and location text
			// can render.
			Font FontChinese = new Font(bfChinese, 9, Font.NORMAL);
			// /得到签名的外观
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			// 设置签章
			appearance.setImage(Image.getInstance(signImagePath));
			// 设置字体
			appearance.setLayer2Font(FontChinese);
			// /设置签名的原因，通常是填写签名的证明等
			appearance.setReason(reason);
			// /用于设置签名的位置，
			appearance.setLocation(location);
			// /在第1页定义可视签名的矩形框
			appearance.setVisibleSignature(new Rectangle(5, 763, 140, 835), 1,
			        "first");
			// 使用私钥进行SHA-256签名
			ExternalSignature es = new PrivateKeySignature(key, "SHA-256", "BC");
			// /BouncyCastle摘要实现
			ExternalDigest digest = new BouncyCastleDigest();
			// /生成分离式CMS签名
			MakeSignature.signDetached(appearance, digest, es, chain, null,
			        null, null, 0, MakeSignature.CryptoStandard.CMS);
		} catch (Exception e) {
			String error = null;
			// e.toString() begins with the exception class name, so a matching phrase sits past
			// index 0; only that message is shortened to the password error, and all others are
			// passed through whole.
			if (e.toString().indexOf("wrong password or corrupted file") > 0) {
				error = "密码错误";
			} else {
				error = e.toString();
			}
	
			throw new RuntimeException(" 【PDF签名失败】\n"+",错误原因："+error);
		} finally {
			// /关闭PDF文档和输出文件
			if (reader != null) {
				reader.close();
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// 签名成功时输出文件已关闭，失败时保留原来的异常
				}
			}
		}
	}

	/**
	 * Runs one signing with fixed Windows paths; any failure surfaces as the RuntimeException from
	 * doPdfSign.
	 */
	public static void main(String[] args) {
		doPdfSign("d:\\test20121015.pfx", "<password>", "d:\\1.pdf", "d:\\2.pdf", "d:\\1.jpg","22张三","333保留石");
	}

}
