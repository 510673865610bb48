/*
 * Reads one named configuration's XML from a ROM-update content provider and reloads it when a
 * broadcast says that configuration changed. fetch moves the blocking query onto TaskExecutor,
 * where queryConfig selects the rows whose filtername equals configName, parses the first row's
 * xml column with RusConfig.parse and passes the result to the callback. listen stores a callback
 * and registers a receiver, which calls fetch again only after listen has run and only when the
 * broadcast's list names configName. oplusProvider chooses which of two provider authorities is
 * queried.
 */
package com.oplus.apm.config.impl

import android.content.BroadcastReceiver
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import app.config.ConfigFetcher
import app.config.FetchCallback
import app.config2.RusConfig
import app.events.Logger2
import app.events.TaskExecutor

class RusFetcher(private val configName: String, private val oplusProvider: Boolean): ConfigFetcher<RusConfig> {

    companion object {
        private const val ACTION_ROM_UPDATE_SUCCESS = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"

        private fun queryConfig(fetcher:RusFetcher, context: Context, callback: FetchCallback<RusConfig>?) {
            var contentProviderClient: ContentProviderClient? = null
            try {
                val columns = arrayOf("xml")
                val selectionArgs = arrayOf(fetcher.configName)
                // True queries the com.oplus authority; false queries the com.nearme one, with the
                // same table and column.
                val uri = Uri.parse(if (fetcher.oplusProvider) "content://com.oplus.romupdate.provider.db/update_list" else "content://com.nearme.romupdate.provider.db/update_list")
                val contentResolver = context.contentResolver
                // An unstable client means the provider's process dying surfaces here as an
                // exception instead of taking this process down with it.
                contentProviderClient =
                    contentResolver.acquireUnstableContentProviderClient(uri)
                // If no provider is found the client is null, and the resulting exception is
                // caught below, so the callback receives null.
                val cursor = contentProviderClient!!.query(
                    uri,
                    columns, "filtername=?",  // selection
                    selectionArgs,  // selection args
                    null
                ) // does not need to order
                // use closes the cursor whether the block ends normally or throws.
                cursor.use {
                    if (cursor != null && cursor.count > 0) {
                        val index = cursor.getColumnIndex("xml")
                        // Moves from before the first row to the first row; any further matching
                        // rows are ignored.
                        cursor.moveToNext()
                        val xml = cursor.getString(index)
                        // A parse failure throws before onResult runs and falls into the catch,
                        // which reports null instead.
                        callback?.onResult(RusConfig.parse(xml))

                        Logger2.debug("RusFetcher", "rus config : $xml")
                    } else {
                        Logger2.warn("RusFetcher", "rus config cursor is null or empty")
                    }
                }
            } catch (e: Exception) {
                Logger2.warn("RusFetcher", "get rus config failed ${e.message}")
                callback?.onResult(null)
            } finally {
                // Released in finally so the provider client is freed on success and on failure
                // alike.
                contentProviderClient?.release()
            }

        }
    }

    override fun fetch(context: Context, callback: FetchCallback<RusConfig>?) {
        // The provider query blocks, so it runs on the executor rather than on the caller's
        // thread.
        TaskExecutor.getInstance().execute {
            queryConfig(this, context, callback)
        }
    }

    /**
     * Stays null until listen sets it, so broadcasts arriving before then are ignored.
     */
    private var callback: FetchCallback<RusConfig>? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            context ?: return
            if (callback != null) {
                val list: ArrayList<String>? =
                    intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST")
                // The comparison with true treats a missing extra (null list) as no match.
                if (list?.contains(configName) == true) {
                    // reload config
                    fetch(context, callback)
                }
            }
        }
    }

    override fun listen(context: Context, callback: FetchCallback<RusConfig>?) {
        this.callback = callback
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_ROM_UPDATE_SUCCESS)
        // API 34 and later require an explicit export flag, and the broadcast comes from another
        // app, so the receiver is exported there; both branches accept only senders holding the
        // permission.
        if (Build.VERSION.SDK_INT > 33) {
            context.registerReceiver(
                receiver,
                intentFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE",
                null,
                Context.RECEIVER_EXPORTED
            )

        } else {
            context.registerReceiver(
                receiver,
                intentFilter,
                "oplus.permission.OPLUS_COMPONENT_SAFE",
                null
            )
        }
    }


}
