/*
 * Helpers that read device state on demand: settings values, storage and memory sizes in bytes,
 * CPU frequency, screen size, and Bluetooth and network status. They keep no state, and each call
 * queries the platform, a procfs or sysfs file, or a hidden class through reflection. Many
 * failures turn into sentinel results, 0 or 0.0 for missing values and -1 where a state cannot be
 * read.
 */
package com.heytap.widgetengine.util

import android.Manifest
import android.app.usage.StorageStatsManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.oplus.wrapper.os.SystemProperties
import java.io.RandomAccessFile
import kotlin.math.pow
import kotlin.math.sqrt

fun Context.getAirplaneModeValue() = if (this.isAirplaneModeOn()) 1 else 0

/**
 * Rounds a kB count up to whole GiB, bumps an odd rounded-up result other than 1 or 3 once more,
 * then returns bytes. For 4,500,000 kB, 4 GiB plus a remainder gives 5, which is odd, so 6.
 * Exactly 5,242,880 kB has no remainder and stays 5.
 */
fun roundUpToGiB(memKB: Long): Long {
    // 转换为整GB（1GB = 1048576KB）
    var memGB = memKB / (1024 * 1024)
    var hasRemainder = memKB % (1024 * 1024) > 0
    if (hasRemainder) memGB += 1

    // 有余数且结果为1、3以外的奇数时再加1
    memGB = if (hasRemainder && memGB != 1L && memGB != 3L && memGB % 2 != 0L) memGB + 1 else memGB

    // 返回字节数（使用Long避免溢出）
    return memGB * 1024 * 1024 * 1024
}

/**
 * Reads the value through reflection on the internal PowerProfile class, and any Throwable, such
 * as a missing class or blocked access, yields 0.0.
 */
fun Context.getBatteryCapacity(): Double {
    return try {
        val clazz = Class.forName("com.android.internal.os.PowerProfile")
        val constructor = clazz.getConstructor(Context::class.java)
        val instance = constructor.newInstance(this)
        val method = clazz.getMethod("getAveragePower", String::class.java)
        method.invoke(instance, "battery.capacity") as Double
    } catch (e: Throwable) {
        0.0
    }
}

fun Context.getScreenBrightness(): Int {
    return Settings.System.getInt(
        contentResolver,
        Settings.System.SCREEN_BRIGHTNESS,
        255
    )
}

fun Context.getDeviceName(): String {
    // From API 25 it reads the global device_name setting, and older releases read a vendor system
    // property. Both give an empty string when unset.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        Settings.Global.getString(contentResolver, "device_name") ?: ""
    } else {
        SystemProperties.get("ro.vendor.oplus.market.name", "")
    }
}

fun getFreeSpace(path: String?): Long {
    if (TextUtils.isEmpty(path)) return 0
    val stat = StatFs(path)
    return stat.freeBytes
}

fun getTotalSpace(context: Context, path: String?): Long {
    // From API 26 the path is ignored and the total of the default internal volume is used, or 0
    // if the service is missing. Older releases multiply block size by block count for the path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val storageStatsManager = context
            .getSystemService("storagestats") as? StorageStatsManager
        return storageStatsManager?.getTotalBytes(StorageManager.UUID_DEFAULT) ?: 0L
    } else {
        if (TextUtils.isEmpty(path)) return 0
        val stat = StatFs(path)
        return stat.blockSizeLong * stat.blockCountLong
    }
}

fun getDataFreeSpace(): Long = getFreeSpace(Environment.getDataDirectory().absolutePath)
fun getDataTotalSpace(context: Context): Long = getTotalSpace(
    context,
    Environment.getDataDirectory().absolutePath
)


/**
 * Returns [total, available] in bytes, parsed from lines such as "MemTotal: 5800000 kB". Total
 * goes through roundUpToGiB, while available is the exact kB value times 1024. An absent key
 * leaves 0, and errors opening or reading the file reach the caller.
 */
fun getMemoryTotalAndAvailable(): LongArray {
    val result = longArrayOf(0, 0)
    RandomAccessFile("/proc/meminfo", "r").use { file ->
        var line: String?
        while (file.readLine().also { line = it } != null) {
            line?.takeIf { it.isNotEmpty() }?.let {
                // 提取键值对
                val matchResult = Regex("""([a-zA-Z]+):\s*(\d+)""").find(it)
                matchResult?.let { match ->
                    val (key, value) = match.destructured
                    when {
                        key.equals("MemTotal", ignoreCase = true) ->
                            result[0] = value.toLongOrNull() ?: 0
                        "MemAvailable".equals(key, ignoreCase = true) ->
                            result[1] = value.toLongOrNull() ?: 0
                    }
                }
            }
        }
    }
    result[0] = roundUpToGiB(result[0])
    result[1] *= 1024
    return result
}

fun getMinCpuFreq(): Long {
    // Runs cat on cpu0's cpufreq file and parses the trimmed output. Any failure to start, read or
    // parse returns -1.
    return try {
        ProcessBuilder("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq")
            .start().inputStream.use {
                it.bufferedReader().readText().trim().toLong()
            }
    } catch (e: Throwable) {
        -1
    }
}

/**
 * 计算屏幕对角线的尺寸，单位是英寸
 */
fun Context.getScreenDiagonalInches(): Double {
    val wm: WindowManager?
    wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val point = Point()
    wm.defaultDisplay.getRealSize(point)

    // Pixels over dots per inch give inches per axis. 1080 px at 400 xdpi is 2.7 in and 2400 px at
    // 400 ydpi is 6 in, so the diagonal is about 6.58 in.
    val screenWidth = point.x / resources.displayMetrics.xdpi
    val screenHeight = point.y / resources.displayMetrics.ydpi

    // 使用勾股定理计算对角线长度
    return sqrt(screenWidth.toDouble().pow(2.0) + screenHeight.toDouble().pow(2.0))
}

fun Context.isAirplaneModeOn(): Boolean {
    val value = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
    return value != 0
}

fun Context.getBluetoothState(): Int {
    // Returns -1 when there is no Bluetooth adapter, otherwise 1 if it is enabled and 0 if not.
    return BluetoothAdapter.getDefaultAdapter()?.let { if (it.isEnabled) 1 else 0 } ?: -1
}

/**
 * type is a ConnectivityManager network type. The result is -1 without ACCESS_NETWORK_STATE
 * permission, and 1 only when that network is both available and connected. Otherwise it is 0,
 * which includes a missing service or missing info.
 */
fun Context.getNetworkState(type: Int): Int {
    val permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) return -1
    val info =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.getNetworkInfo(type)
    return if (info?.isAvailable == true && info.isConnected) 1 else 0
}
