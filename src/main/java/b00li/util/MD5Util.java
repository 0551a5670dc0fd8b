/*
 * Computes lowercase hexadecimal MD5 digests of a string's UTF-8 bytes or of a file's contents
 * read in 64 KB chunks, both through one shared hex encoder.
 */
package b00li.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Util
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String MD5(String s)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getFileMD5String(File f)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(f);
			try
			{
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
					md.update(buf, 0, n);
			}
			finally
			{
				in.close();
			}
			return toHex(md.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any open or read failure yields an empty string instead of a hash, unlike
			// MD5(String), which throws.
			return "";
		}
	}

	private static String toHex(byte[] bytes)
	{
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// Each byte becomes two characters, high nibble first, and the mask keeps negative
			// bytes in 0 to 15, so byte -1 gives "ff".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			out[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(out);
	}
}
