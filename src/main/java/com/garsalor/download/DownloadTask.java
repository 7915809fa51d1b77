package com.garsalor.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Fetches one download off the UI thread: learns its size and whether the server takes byte
 * ranges (processing), fetches its parts at once into part files (downloading), joins them into
 * the final file (joining) and ends completed or failed. Every change goes to MainActivity.update.
 */
public class DownloadTask extends Thread {

	/** The app's own error codes, beside the HTTP ones. */
	public static final int ERR_CONNECTION = 1000;
	public static final int ERR_FILE = 1001;

	/** Milliseconds of one speed sampling window, and between two refreshes of the row. */
	private static final int SPEED_WINDOW = 500;
	private static final int TIMEOUT = 15000;

	private MainActivity activity;
	private DownloadStatus s;
	private DownloadTask previous;
	private volatile boolean paused = false;
	private volatile int error = -1;

	/**
	 * Sets the download processing at once; run() waits for previous, the download's last task
	 * (or null), to stop.
	 */
	public DownloadTask(MainActivity activity, DownloadStatus s, DownloadTask previous)
	{
		this.activity=activity;
		this.s=s;
		this.previous=previous;
		s.setStatus(-1);
		s.setErrorCode(-1);
	}

	public static File partFile(DownloadStatus s, int part)
	{
		return new File(s.getDownloadLocation(), s.getFileName() + ".part" + part);
	}

	/**
	 * Stops the transfers; the caller stores the paused status. The part files stay for a resume.
	 */
	public void pause()
	{
		paused=true;
	}

	@Override
	public void run()
	{
		try {
			if(previous != null)
				previous.join();
		} catch (InterruptedException e) {
			return;
		}
		activity.update(s, true);
		try {
			// A one-byte range: a server that takes ranges answers 206 with the total size.
			HttpURLConnection c = open("0-0");
			int code = c.getResponseCode();
			if(code >= 400)
			{
				c.disconnect();
				end(code);
				return;
			}
			String range = c.getHeaderField("Content-Range");
			s.setSupportsRange(code == 206 || "bytes".equals(c.getHeaderField("Accept-Ranges")));
			s.setTotalSize(range != null ? Long.parseLong(range.substring(range.indexOf('/') + 1)) : c.getContentLengthLong());
			c.disconnect();
		} catch (IOException e) {
			end(ERR_CONNECTION);
			return;
		}
		if(paused)
			return;

		final boolean ranged = s.supporstRange() && s.getTotalSize() > 0;
		final int n = ranged ? s.getDOWNLOAD_PARTS() : 1;
		for(int i = 0; i < s.getDOWNLOAD_PARTS(); i++)
			s.setSpeeds(i, 0, 0);
		s.setStatus(0);
		activity.update(s, true);

		Thread[] parts = new Thread[n];
		for(int i = 0; i < n; i++)
		{
			final int part = i;
			parts[i] = new Thread() {
				@Override
				public void run() {
					fetch(part, n, ranged);
				}
			};
			parts[i].start();
		}
		try {
			for(Thread part : parts)
			{
				while(part.isAlive())
				{
					part.join(SPEED_WINDOW);
					activity.update(s, false);
				}
			}
		} catch (InterruptedException e) {
			return;
		}
		if(paused)
			return;
		if(error != -1)
		{
			end(error);
			return;
		}

		s.setStatus(2);
		activity.update(s, false);
		File file = new File(s.getDownloadLocation(), s.getFileName());
		try {
			OutputStream out = new FileOutputStream(file);
			for(int i = 0; i < n; i++)
				Files.copy(partFile(s, i).toPath(), out);
			out.close();
		} catch (IOException e) {
			end(ERR_FILE);
			return;
		}
		for(int i = 0; i < n; i++)
			partFile(s, i).delete();
		s.setTotalSize(file.length());
		s.setCompletedTime(System.currentTimeMillis());
		end(-1);
	}

	/**
	 * Fetches part i of n into its part file. A ranged part goes on from its file's length; an
	 * unranged download starts over.
	 */
	private void fetch(int i, int n, boolean ranged)
	{
		File file = partFile(s, i);
		long from = s.getTotalSize() * i / n;
		long to = s.getTotalSize() * (i + 1) / n - 1;
		long done = ranged ? file.length() : 0;
		s.setChunkProgress(i, done);
		if(ranged && from + done > to)
			return;
		try {
			HttpURLConnection c = open(ranged ? (from + done) + "-" + to : null);
			if(c.getResponseCode() >= 400)
			{
				fail(c.getResponseCode());
				c.disconnect();
				return;
			}
			InputStream in = c.getInputStream();
			OutputStream out;
			try {
				out = new FileOutputStream(file, done > 0);
			} catch (IOException e) {
				fail(ERR_FILE);
				c.disconnect();
				return;
			}
			byte[] buffer = new byte[8192];
			long windowStart = System.currentTimeMillis();
			int windowBytes = 0;
			int read;
			while(!paused && error == -1 && (read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				done += read;
				windowBytes += read;
				s.setChunkProgress(i, done);
				long now = System.currentTimeMillis();
				if(now - windowStart >= SPEED_WINDOW)
				{
					s.setSpeeds(i, windowBytes, now - windowStart);
					windowStart = now;
					windowBytes = 0;
				}
			}
			out.close();
			c.disconnect();
		} catch (IOException e) {
			fail(ERR_CONNECTION);
		}
	}

	private HttpURLConnection open(String range) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(s.getURL()).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if(range != null)
			c.setRequestProperty("Range", "bytes=" + range);
		return c;
	}

	/**
	 * The first error of any part stops the others and fails the download.
	 */
	private void fail(int code)
	{
		if(error == -1)
			error=code;
	}

	/**
	 * code -1 ends completed, any other failed with that code. A paused download is left as it is.
	 */
	private void end(int code)
	{
		if(paused)
			return;
		s.setErrorCode(code);
		s.setStatus(code == -1 ? 4 : 3);
		activity.update(s, true);
	}
}
