package com.galsaza.action.upgrade;

/**
 * One reading of a speaker's firmware upgrade. code: 0 unknown, 1 downloading, 2 download
 * failed, 3 writing, 4 written, 5 write failed, 6 done, 8 not upgrading. percent is the download
 * percent of the current file; total is the size of all files, base the size of the files
 * before the current one, weight the current file's size and written the bytes written so far.
 */
public class UpgradeStatus {
    public int code = 0;
    public int percent = 0;
    public long base = 0;
    public long weight = 0;
    public long total = 0;
    public long written = 0;
}
