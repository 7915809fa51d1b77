package com.garsalor.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * The file name as a row title: percent-escapes such as %20 decoded.
	 */
	public static String improveTitleString(String fileName)
	{
		return Uri.decode(fileName);
	}

	/**
	 * 1536 gives "1.5 KB"; -1, a size not yet known, gives "?".
	 */
	public static String byteSizeToDimensionedString(long size, Context context)
	{
		if(size < 0)
			return context.getString(R.string.unknown);
		double value = size;
		int unit = 0;
		while(value >= 1024 && unit < UNITS.length - 1)
		{
			value = value / 1024;
			unit++;
		}
		if(unit == 0)
			return size + " " + UNITS[0];
		return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
	}

	/**
	 * The text of an error code: an HTTP status, or one of DownloadTask's own codes.
	 */
	public static String errCodeToString(int code, Context context)
	{
		switch(code)
		{
			case DownloadTask.ERR_CONNECTION:
				return context.getString(R.string.err_connection);
			case DownloadTask.ERR_FILE:
				return context.getString(R.string.err_file);
			case 404:
				return context.getString(R.string.err_not_found);
			default:
				return context.getString(R.string.err_http, code);
		}
	}

	public static String convertDate(long millis, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * 3725 gives "1h 2m 5s" and 0 gives ""; -1, a time not yet known, gives "?".
	 */
	public static String secondToTime(long seconds, Context context)
	{
		if(seconds < 0)
			return context.getString(R.string.unknown);
		String time = "";
		if(seconds >= 3600)
			time = seconds / 3600 + "h ";
		if(seconds % 3600 >= 60)
			time = time + seconds % 3600 / 60 + "m ";
		if(seconds % 60 > 0)
			time = time + seconds % 60 + "s";
		return time.trim();
	}

	/**
	 * Runs the command and waits for it; a failure is only logged.
	 */
	public static void execCMD(String command)
	{
		try {
			Runtime.getRuntime().exec(command).waitFor();
		} catch (Exception e) {
			Log.e("CICCIOSAURO", "Command failed: " + command, e);
		}
	}
}
