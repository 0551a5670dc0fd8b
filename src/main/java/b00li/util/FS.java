/*
 * Static file helpers over java.io that swallow errors and signal failure by returning false, null
 * or 0 instead of throwing. putFileStringSafely combines putFileString, renameFile and removeFile
 * to replace a file through a temporary sibling.
 */
package b00li.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class FS
{
	public static boolean mkdirs(String dir)
	{
		try
		{
			File f = new File(dir);
			if (!f.exists())
			{
				// The return value of mkdirs is ignored; success means the path now exists as a
				// directory. A regular file already at the path gives false.
				f.mkdirs();
				return f.exists() && f.isDirectory();
			}
			else
			{
				return f.isDirectory();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static byte[] getFileBytes(String filePath)
	{
		FileInputStream ips = null;
		try
		{
			ips = new FileInputStream(filePath);
			// available() is taken as the file length, and the single read must fill the buffer or
			// null is returned. An empty file yields a zero-length array, not null.
			int size = ips.available();
			byte[] ret = new byte[size];
			if (ips.read(ret)!=size) return null;
			return ret;
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (ips!=null) try{ips.close();}catch(Throwable e){}
		}

		return null;
	}

	public static String getFileString(String filename,String charset)
	{
		byte[] buf = getFileBytes(filename);
		if (buf==null) return null;
		try
		{
			return new String(buf, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static  String getFileString(String filename)
	{
		return getFileString(filename,"UTF-8");
	}

	public static long getFileModifiedTime(String filename)
	{
		try
		{
			File f = new File(filename);
			// lastModified returns 0 for a missing file, which matches the fallback below.
			return f.lastModified();
		}
		catch (Throwable e)
		{
		}
		return 0;
	}

	public static boolean putFileString(String filename, String data)
	{
		FileOutputStream fs = null;
		try
		{
			fs = new FileOutputStream(filename);
			// getBytes uses the platform default charset, while getFileString(String) decodes as
			// UTF-8.
			fs.write(data.getBytes());
			return true;
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (fs!=null) try{fs.close();}catch (Throwable e ){}
		}
		return false;
	}

	public static boolean putFileBytes(String filename, byte[] data)
	{
		FileOutputStream fs = null;
		try
		{
			fs = new FileOutputStream(filename);
			fs.write(data);
			return true;
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (fs!=null) try{fs.close();}catch (Throwable e ){}
		}
		return false;
	}

	public static boolean removeFile(String filename)
	{
		try
		{
			File f = new File(filename);
			return f.delete();
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	public static boolean renameFile(String filename, String tgt_filename)
	{
		try
		{
			File f = new File(filename);
			return f.renameTo(new File(tgt_filename));
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	public static boolean putFileStringSafely(String filename, String data)
	{
		// The target is touched only by the final rename, so a failed write leaves it as it was.
		// The temporary file is removed after either failure. Example: "a.json" is written through
		// "a.json.$$$".
		String tgt_filename = filename+".$$$";
		if (!putFileString(tgt_filename,data))
		{
			removeFile(tgt_filename);
			return false;
		}
		if (!renameFile(tgt_filename,filename))
		{
			removeFile(tgt_filename);
			return false;
		}

		return true;
	}
}
