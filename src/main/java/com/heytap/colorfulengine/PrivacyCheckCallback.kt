/*
 * Carries the weather-settings answer back to checkPrivacy. onSuccess sets the shared flag to
 * whether the response has statement_intent_flag, while onFail leaves it unchanged. Both log the
 * elapsed time and count down the latch, so the waiting thread resumes before its timeout.
 */
package com.heytap.colorfulengine

import callback.RequestCallback
import app.common.LogUtils
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

class PrivacyCheckCallback(
    private var useSp: Ref.BooleanRef,
    private var startTime: Long,
    private var latch: CountDownLatch,
) : RequestCallback<JSONObject> {

    override fun onFail(errMsg: String?) {
        val cost = System.currentTimeMillis() - startTime
        LogUtils.debug("IntroductionPanelProvider", "checkPrivacy onFail useSP: ${useSp.element}, costTime: ${cost}ms")
        latch.countDown()
    }

    override fun onSuccess(data: JSONObject?) {
        useSp.element = data?.has("statement_intent_flag") == true
        val cost = System.currentTimeMillis() - startTime
        LogUtils.debug("IntroductionPanelProvider", "checkPrivacy onSuccess useSP: ${useSp.element}, costTime: ${cost}ms")
        latch.countDown()
    }
}
