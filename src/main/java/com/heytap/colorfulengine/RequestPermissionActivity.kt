/*
 * Activity that requests the runtime permissions named in its launch intent and returns whether
 * they were granted. onCreate takes a single "RequestPermission" extra or, failing that, a
 * "RequestPermissions" array. It stores the result in pendingPermissions and hands it to
 * PermissionUtils, finishing at once if the permissions are already held.
 * onRequestPermissionsResult rechecks the stored permissions and, if any is still missing, shows a
 * dialog whose buttons lead to settings or cancel. onDestroy increments a counter in system
 * settings and then ends the process.
 */
package com.heytap.colorfulengine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.common.getDefaultDisplay
import app.common.DialogDismissListener
import app.common.DialogFinishClickListener
import app.common.LogUtils
import app.common.MultiChoiceClickListener
import app.common.PermissionUtils
import com.garberex.appcompat.dialog.b_2

open class RequestPermissionActivity : AppCompatActivity() {
    private var pendingPermissions: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null extra becomes empty so the isEmpty check below routes to the array extra.
        var requestPermission = intent.getStringExtra("RequestPermission")
        if (requestPermission == null) {
            requestPermission = ""
        }

        pendingPermissions = if (!TextUtils.isEmpty(requestPermission)) {
            arrayOf(requestPermission)
        } else {
            intent.getStringArrayExtra("RequestPermissions")
        }

        // With neither extra set, onCreate returns without requesting anything or finishing.
        val permissions = pendingPermissions ?: return
        // The same code, 0x11, is matched in onRequestPermissionsResult; any other code finishes
        // with false.
        val requestCode = 0x11
        PermissionUtils.checkPermissionAndAction(
            this,
            requestCode,
            permissions
        ) {
            finishWithResult(true) // 有权限，直接操作
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reads the counter with default 0 and writes it back plus one, so the first destroy
        // stores 1.
        Settings.System.putInt(
            contentResolver,
            "colorful_engine_permissions_changed",
            Settings.System.getInt(
                contentResolver,
                "colorful_engine_permissions_changed",
                0
            ) + 1
        )

        LogUtils.debug(TAG, "onDestroy: ")
        // 关闭 RequestPermissionActivity 时 杀死主进程
        System.exit(0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.debug(
            TAG,
            "onRequestPermissionsResult: " +
                    "requestCode = $requestCode, permissions = ${permissions.contentToString()}, grantResults = ${grantResults.contentToString()}"
        )

        if (requestCode == 0x11) {
            // Grant state comes from rechecking pendingPermissions rather than from grantResults;
            // a null pendingPermissions counts as not granted.
            val isAllGranted =
                pendingPermissions?.let { PermissionUtils.arePermissionsGranted(this, it) } ?: false
            LogUtils.debug(
                TAG,
                "onRequestPermissionsResult: " +
                        "shouldShowRequestPermissionRationale = ${shouldShowRationale(pendingPermissions)}, " +
                        "isAllGranted = $isAllGranted"
            )
            //判断权限是否已经被禁止
            if (!isAllGranted) {
                val defaultDisplay = getDefaultDisplay()
                // The default display's id decides the dialog theme, whether the dialog can be
                // cancelled, and the flag passed to the click and dismiss listeners.
                val isSecondDisplay = defaultDisplay.displayId == 1
                val theme = R.style.Theme_COUI_Main_Light
                val style = R.style.COUIAlertDialog_Center_Tiny
                val builder =
                    if (isSecondDisplay) b_2(
                        this,
                        theme,
                        style
                    ) else b_2(this)
                builder.setTitle(R.string.permission_block_title_storage)
                builder.setMessage(R.string.permission_block_storage_message)
                builder.setPositiveButton(
                    R.string.permission_block_setting,
                    MultiChoiceClickListener(
                        this,
                        isSecondDisplay,
                        pendingPermissions,
                        true
                    )
                )
                builder.setNegativeButton(
                    R.string.permission_block_cancel,
                    DialogFinishClickListener(true, this)
                )
                // Only the second-display case can be cancelled with back; outside touches are
                // disabled for both cases below.
                builder.setCancelable(isSecondDisplay)
                builder.setOnDismissListener(
                    DialogDismissListener(
                        true,
                        isSecondDisplay,
                        this
                    )
                )

                val dialog = builder.show()
                // The result of show may be null, so setCanceledOnTouchOutside is applied only
                // when a dialog was returned.
                dialog?.setCanceledOnTouchOutside(false)
            } else {
                finishWithResult(true)
            }
        } else {
            finishWithResult(false)
        }

    }

    companion object {
        private const val TAG = "RequestPermissionActivity"
    }

    /**
     * The result code is always RESULT_CANCELED; the grant state travels only in the
     * "is_permissions_granted" extra.
     */
    private fun finishWithResult(isGranted: Boolean) {
        val intent = Intent()
        intent.putExtra("is_permissions_granted", isGranted)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * True when any pending permission should show a rationale; false for a null array. It is used
     * only in the log message.
     */
    private fun shouldShowRationale(permissions: Array<out String>?): Boolean = permissions?.any {
        shouldShowRequestPermissionRationale(it)
    } ?: false
}
