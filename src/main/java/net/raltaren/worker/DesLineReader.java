/*
 * Opens a URL, decrypts its content with DES while streaming, and splits the plaintext into UTF-8
 * lines; on any I/O or cipher setup failure it prints the stack trace and returns null.
 */
package net.raltaren.worker;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesLineReader {
	public static String[] readLines(URL url, byte[] key) {
		ArrayList<String> lines = new ArrayList<String>();
		CipherInputStream in = null;

		try {
			Cipher decipher = Cipher.getInstance("DES");
			SecretKeySpec spec = new SecretKeySpec(key, "DES");
			// A key that DES rejects makes init throw InvalidKeyException, which ends in a null
			// result.
			decipher.init(Cipher.DECRYPT_MODE, spec);

			URLConnection conn = url.openConnection();
			in = new CipherInputStream(conn.getInputStream(), decipher);

			byte[] buffer = new byte[4096];
			int len = 0;
			// Each CR or LF byte ends a line; decoding whole lines from the raw bytes keeps
			// multi-byte UTF-8 characters intact, since none of their bytes equal CR or LF.
			for (int b; (b = in.read()) >= 0;) {
				if (b == '\n' || b == '\r') {
					String line = new String(buffer, 0, len, "UTF-8");
					len = 0;
					lines.add(line);
				} else {
					buffer[len++] = (byte) b;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					// Closing the cipher stream also closes the connection's stream; a failure
					// here is ignored so the collected lines are still returned.
					in.close();
				}
			} catch (IOException e) {
			}
		}

		return (String[]) lines.toArray(new String[0]);
	}
}
