/*
 * Records class-reload activity as timestamps in a stats file and reports counts derived from it.
 * Class initialisation reads the file once to set the record count, first timestamp, day span and
 * the counts within the last 30 and 365 days. Each instance is a daemon thread whose listener sets
 * dirty on class events; the loop wakes every 5 seconds and appends at most one timestamp per
 * wake, however many events arrived.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class UsageStatsThread extends Thread implements ExcludedNames {

    /**
     * These are set once by loadStats and later appends do not change them; only recordCount grows
     * at runtime.
     */
    private static int recentCount;    
    private static int yearCount;
    private static int spanDays;
    private static long firstTimestamp;
    private static long recordCount;
    
    public static long getFirstTimestamp() {
		return firstTimestamp;
	}
    
    public static long getRecordCount() {
		return recordCount;
	}
    
    public static int getRecentCount() {
		return recentCount;
	}

    public static int getYearCount() {
		return yearCount;
	}

    public static int getSpanDays() {
		return spanDays;
	}

	/**
	 * Written by the listener on another thread and cleared by run; it is volatile so the loop
	 * sees the write.
	 */
	volatile boolean dirty;

    static {
    	File file = getStatsFile();
    	if (file.exists()) {
    		loadStats(file);
    	}
    }

	/**
	 * Prefers an existing javarebel.stats beside the agent's class directory. Otherwise it uses
	 * one in the user home directory, which is created if missing.
	 */
	private static File getStatsFile() {
		File codeRoot = AgentLocator.getClassDirectory().getParentFile();
		File file = new File(codeRoot, "javarebel.stats");
		if (!file.exists()) {
			File dir = ProductInfo.getUserHomeDir();
			StreamUtils.ensureDirectory(dir);
			file = new File(dir, "javarebel.stats");
		} 
		return file;
	}

	public UsageStatsThread() {
    	setDaemon(true);
        ReloaderFactory.getInstance().addClassReloadListener(new ReloadFlagListener(this));
    }

	public void run() {
		File ss = getStatsFile();
		try {
			while (true) {
				Thread.sleep(5000);
				if (dirty) {
					appendTimestamp(ss);
					recordCount++;
					dirty = false;
				}
			}
		} catch (InterruptedException e) {
			RebelLog.error(e);
		}
	}

    private static void loadStats(File file) {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String s;
			while ((s = br.readLine()) != null) {
				lines.add(s);
			}
		} catch (FileNotFoundException e) {
			RebelLog.error(e);
		} catch (IOException e) {
			RebelLog.error(e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				RebelLog.error(e);
			}
		}
		recordCount = lines.size();
		firstTimestamp = 0;
		// Needs two or more lines. For example, a first line of 0 and a last line of 172800000
		// give spanDays 2; a parse error in either line leaves firstTimestamp 0 and sets spanDays
		// to 0.
		if (lines.size() > 1) {
			try {
				long l1 = Long.parseLong(lines.get(0));
				long l2 = Long.parseLong(lines.get(lines.size() - 1));
				firstTimestamp = l1;
				spanDays = (int) ((l2 - l1) / 86400000);
			} catch (NumberFormatException e) {
				RebelLog.error(e);
				spanDays = 0;
			}
		}
		long millis = System.currentTimeMillis();
		for (Iterator<String> iter = lines.iterator(); iter.hasNext();) {
			long l;
			try {
				l = Long.parseLong((String) iter.next());
			} catch (NumberFormatException e) {
				RebelLog.error(e);
				continue;
			}
			if (millis - l < 2592000000L) recentCount++;
			if (millis - l < 31536000000L) yearCount++;
		}
	}

    private void appendTimestamp(File file) {
    	FileWriter fw = null;
		try {
			// Opens in append mode and writes one millisecond timestamp per line, the format
			// loadStats parses.
			fw = new FileWriter(file, true);
			fw.write(System.currentTimeMillis() + "\n");
		} catch (IOException e) {
			RebelLog.error(e);
		} finally {
			try {
				if (fw != null) fw.close();
			} catch (IOException e) {
				RebelLog.error(e);
			}
		}
	}

}
