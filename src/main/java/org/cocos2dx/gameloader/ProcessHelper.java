package org.cocos2dx.gameloader;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * /proc-based process lookup used to find and kill a named process of
 * this package.
 */
abstract class ProcessHelper {

    /**
     * Walk /proc/<pid>/cmdline until we see one equal to processName
     * (and != excludePid). Returns -1 if not found.
     */
    static int findProcessId(String processName, int excludePid) {
        File proc = new File("/proc");
        File[] entries = proc.listFiles();
        if (entries == null) {
            return -1;
        }
        for (File entry : entries) {
            String name = entry.getName();
            if (name.length() == 0 || !Character.isDigit(name.charAt(0))) {
                continue;
            }
            int pid;
            try {
                pid = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                continue;
            }
            if (pid == excludePid) {
                continue;
            }
            String cmdline = readCmdline(pid);
            if (processName.equals(cmdline)) {
                return pid;
            }
        }
        return -1;
    }

    /**
     * Kill the cocos game process of this package.
     */
    static void killGameProcess(Context context) {
        killProcessNamed(context, ":cocosgame");
    }

    /**
     * Generic: compose "<packageName><suffix>", find it in /proc, kill it
     * and wait briefly for it to exit.
     */
    static void killProcessNamed(Context context, String processSuffix) {
        if (context == null || processSuffix == null || processSuffix.length() == 0) {
            return;
        }
        String fullName = context.getPackageName() + processSuffix;
        int pid = findProcessId(fullName, Process.myPid());
        if (pid <= 0) {
            return;
        }
        Log.i("CocosProcessHelper", "killing " + fullName + " pid=" + pid);
        Process.killProcess(pid);
        waitForProcessExit(pid);
    }

    private static String readCmdline(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            int nul = line.indexOf('\u0000');
            if (nul >= 0) {
                line = line.substring(0, nul);
            }
            line = line.trim();
            return line.length() > 0 ? line : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void waitForProcessExit(int pid) {
        final long deadline = System.currentTimeMillis() + 1500L;
        while (System.currentTimeMillis() < deadline) {
            File procDir = new File("/proc/" + pid);
            if (!procDir.exists()) {
                Log.i("CocosProcessHelper", "pid " + pid + " exited");
                return;
            }
            try {
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Log.w("CocosProcessHelper", "pid " + pid + " still present after 1500ms");
    }
}
