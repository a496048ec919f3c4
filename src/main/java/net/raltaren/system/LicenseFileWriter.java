/*
 * Writes a licence file through a DES CipherOutputStream. The header line is "#", the version and
 * a newline, followed by three fixed profile records, each ended by byte 13. Any setup or write
 * error is printed and the method returns.
 */
package net.raltaren.system;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("JavaDoc")
public class LicenseFileWriter {

	/**
	 * Written only into the header line.
	 */
	private String version = "20.02.10";

	public void writeLicense(FileOutputStream fileOutputStream){
		try {
			// The provider's default mode and padding for DES apply.
			Cipher cipher = Cipher.getInstance("DES");
			String keyString = "CHANGEME";
			byte[] key = keyString.getBytes("UTF-8");
			javax.crypto.spec.SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(key, "DES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			CipherOutputStream out = new CipherOutputStream(fileOutputStream, cipher);
			String input = "#" + version + "\n";
			byte input1[] = input.getBytes("UTF-8");
			out.write(input1);
			input1 = systemProfile.getBytes("UTF-8");
			out.write(input1);
			out.write((byte) 13);
			input1 = developerProfile.getBytes("UTF-8");
			out.write(input1);
			out.write((byte) 13);
			input1 = emptyProfile.getBytes("UTF-8");
			out.write(input1);
			out.write((byte) 13);
			out.flush();
			// Closing writes the final padded block and also closes the passed stream, so the
			// caller must not reuse it; on an exception neither is closed here.
			out.close();
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (NoSuchAlgorithmException nsa) {
			System.out.println(nsa);
		} catch (NoSuchPaddingException nsp) {
			System.out.println(nsp);
		} catch (java.security.InvalidKeyException ike) {
			System.out.println(ike);
		}
	}

	static String systemProfile = "DSYS;3572;42;Beispielbau GmbH;Musterstra\u00dfe 1;12345;Musterstadt;de_DE;030 /5550100;030 /55501990;order@beispielbau.example;" +
			"www.beispielbau.example;;Beispielbau GmbH;Musterstra\u00dfe 1;12345;Musterstadt;;030 /5550100;030/ 55501990;order@beispielbau.example;Bankverbindung:;Deutsche Bank;" +
			" IBAN: DE00 0000 0000 0000 0000 00 / BIC: XXXXXXXXXXX;Die Ware bleibt bis zur restlosen Bezahlung Eigentum der;BEISPIELBAU GmbH;" +
			"BEISPIELBAU GmbH \u2022 Musterstra\u00dfe 1 \u2022 12345 Musterstadt;Telefon 030/555 01 00 \u2022 Telefax 030/555 01 990;mail@beispielbau.example \u2022 www.beispielbau.example;" +
			"Handelsregister Musterstadt Nr B 00000;Gesch\u00e4ftsf\u00fchrung: Max Mustermann;1.19;1;1;1;0;1;0;VA;MW-MS-M1-M2-WN-WK-WE";

	static String developerProfile = "DDDD;1429;0;Beispielsoft;Beispielweg 2;12346;Musterstadt;de_DE;+49 30 5550123;;planer@beispielsoft.example;planer.beispielsoft.example" +
			";;;;;;;;;;;;;;;;;;;;1.19;1;1;1;1;1;1;VA-VZ;MW-MS-M1-M2-VC-G_-DA-DB-DM-WN-WK-WE";

	static String emptyProfile = "XXXX;0;0;Einstellungen ohne H\u00e4ndlercode;;;;;;;;;;;;;;;;;;;;;;;;;;;;1;1;1;0;0;1;0;VA;MW-MS-M1-M2-WN-WE";

}
