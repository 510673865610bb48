/*
 * Finds a caller's package name from its uid and pid. getCallerPackage returns the uid's package
 * when PackageManager lists exactly one. Otherwise it searches the running processes for the pid
 * and takes that process's first listed package, or its process name up to any colon. An empty
 * string means there was no context or no matching process.
 */
package process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.oplus.epona.c_2;

import java.util.List;

import logging.LogUtils;

public class PackageUtils {

    /**
     * 根据 pid 获取进程所属包名
     */
    private static String findProcessName(Context eponaContext, int pid) {
        ActivityManager am = (ActivityManager) eponaContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // An exception for one entry is logged, and the scan moves on to the next process.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                try {
                    if (process.pid == pid) {
                        return resolveProcessPackage(process);
                    }
                } catch (Exception e) {
                    LogUtils.d("Epona->PackageUtils", "get processName form running app processes exception %s", e.getMessage());
                }
            }
        }

        // The result is an empty string, not null, when ActivityManager is missing or no process
        // has this pid.
        return "";
    }

    /**
     * 获取 Package Name
     *
     * @param uid 应用 Uid
     * @param pid 应用进程 pid
     */
    public static String getCallerPackage(int uid, int pid) {
        Context eponaContext = c_2.g();
        if (eponaContext == null) {
            return "";
        }
        PackageManager pm = eponaContext.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        // Zero, several or no packages for the uid cannot name a single caller, so the pid
        // decides.
        if (packages != null && packages.length == 1) {
            return packages[0];
        } else {
            return findProcessName(eponaContext, pid);
        }
    }

    private static String resolveProcessPackage(ActivityManager.RunningAppProcessInfo info) {
        String[] pkgList = info.pkgList;
        if (pkgList != null && pkgList.length != 0) {
            return pkgList[0];
        } else {
            String processName = info.processName;
            // For example, a process named pkg.name:worker gives pkg.name, and a name without a
            // colon is returned whole.
            if (processName.contains(":")) {
                return processName.substring(0, processName.indexOf(":"));
            } else {
                return processName;
            }
        }
    }
}
