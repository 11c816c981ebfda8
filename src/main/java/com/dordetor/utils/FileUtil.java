/*
 * Provides static file helpers for hashing, sizes, reading and writing text, deleting trees and
 * copying. Most helpers report failure by printing the stack trace and returning null or false;
 * copyFile and readFileSize declare their exceptions to the caller instead. Modification times go
 * through DateUtil.DateToDouble, so they share its day-count form.
 */
package com.dordetor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Calendar;

public class FileUtil
{
	/***
	 * 计算文件的MD5值
	 * @param file
	 * @return 十六进制MD5字符串，不是文件或出错时返回null
	 */
	public static String getFileMD5(File file)
	{
		if (!file.isFile())
		{
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[8192];
		int len;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Reads in 8 KB chunks so large files are hashed without being loaded whole into
			// memory.
			while ((len = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, len);
			}
			// MD5 gives 16 bytes, so the result is always 32 lowercase hex digits.
			return bytesToHexString(digest.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}
	private static String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			// Formatter adds 256 to a negative byte for %x, so (byte)-1 prints as "ff" instead of
			// a sign.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public static double readUpdateTime(String file)
	{
		return readUpdateTime(new File(file));
	}
	/***
	 * 获取文件最后修改时间
	 * @param file
	 * @return
	 */
	public static double readUpdateTime(File file)
	{
		Calendar cal = Calendar.getInstance();
		// File.lastModified returns 0 for a missing file, which converts to the epoch, 25569 in a
		// UTC zone.
		cal.setTimeInMillis(file.lastModified());
		return DateUtil.DateToDouble(cal.getTime());
	}

	/***
	 * 读取文件目录大小
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static long readFileSize(File f) throws Exception
	{
		long size = 0;
		if (f.isFile())
		{
			size += f.length();
		}
		else
		{
			// listFiles returns null for an unreadable or missing path, which the loop treats as
			// empty, so a missing path sizes to 0.
			File flist[] = f.listFiles();
			for (int i = 0; flist != null && i < flist.length; i++)
			{
				if (flist[i].isDirectory())
				{
					size = size + readFileSize(flist[i]);
				}
				else
				{
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	/***
	 * 读取输入流
	 * @param inStream
	 * @return 去掉换行符后拼接的字符串
	 */
	public static String readInputStream(InputStream inStream)
	{
		StringBuilder sb = new StringBuilder();
		String line;
		// Uses the platform default charset and leaves the stream open, so the caller still owns
		// it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		try
		{
			while ((line = reader.readLine()) != null)
			{
				// readLine drops line terminators, so "a\nb" comes back as "ab".
				sb.append(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}

	/***
	 * 文件写入字符串
	 * @param file
	 * @param fileStr
	 * @return 是否写入成功
	 */
	public static boolean writeFile(File file, String fileStr)
	{

		try
		{
			if (!file.exists())
			{
				file.createNewFile();
			}
			// FileWriter truncates any existing content; try-with-resources closes the writer even
			// when write throws.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
			{
				writer.write(fileStr);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	public static boolean writeFile(String fileName, String msg)
	{
		// Turns forward slashes into the platform separator and creates missing parent directories
		// before writing.
		File file = new File(fileName.replace("/" , File.separator));
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		return writeFile(file, msg);
	}

	/***
	 * 格式化文件大小为B、KB等格式
	 * @param fileSize
	 * @return
	 */
	public static String FormatFileSize(long fileSize)
	{
		// The pattern always prints two decimals and drops a lone leading zero: 1536 gives 1.50K
		// and 0 gives .00B.
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";

		if (fileSize < 1024)
		{
			fileSizeString = df.format((double)fileSize) + "B";
		}
		else if (fileSize < 1048576)
		{
			fileSizeString = df.format((double)fileSize / 1024) + "K";
		}
		else if (fileSize < 1073741824)
		{
			fileSizeString = df.format((double)fileSize / 1048576) + "M";
		}
		else
		{
			fileSizeString = df.format((double)fileSize / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/***
	 * 删除目录及目录下文件
	 * @param dir
	 * @return 返回是否删除成功
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; children != null && i < children.length; i++)
			{
				// Children are deleted first because a directory must be empty before its own
				// delete can succeed; the first failure returns false and leaves the remaining
				// entries in place.
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	/***
	 * 文件拷贝
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copyFile(File src, File dst) throws IOException
	{

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try
		{
			in = new BufferedInputStream(new FileInputStream(src));
			// FileOutputStream replaces any existing destination content.
			out = new BufferedOutputStream(new FileOutputStream(dst));

			final byte[] buf = new byte[5 * 1024];
			for (int i; (i = in.read(buf)) != -1;)
			{
				out.write(buf, 0, i);
			}
			// Flushes the buffered output before the streams are closed in the finally block.
			out.flush();
		}
		finally
		{
			if (null != in)
			{
				in.close();
			}
			if (null != out)
			{
				out.close();
			}
		}
	}
}
