/*
 * Decides whether a looped content id may play, returning -1 when blocked, 0 when its conditions
 * pass but the random roll fails, and 1 when it should play. tryPlay fetches the id's IniDataCheck
 * from the IniData stored by init, runs it through passesCheck, then through checkQuota against
 * CooldownStore counts when an animation number is given, then rolls against its percent.
 * passesCheck turns up to four "type;value" strings into ConditionEntry objects and evaluates them
 * through DataListenerUtil as an AND or OR group. Until init runs, the lookup yields null, so
 * every non-zero id is blocked.
 */
package app.scene

import android.annotation.SuppressLint
import android.content.Context
import app.condition.DataListenerUtil
import app.condition.IniData
import app.util2.LogUtils
import app.util2.TextUtils2
import com.wx.desktop.renderdesignconfig.ini.bean.IniDataCheck

/**
 * 用于处理数据依赖类场景资源的加载，
 */
object DataChecker {
    /**
     * 上次检测时间，1秒进行一次检测
     */
    private var lastCheckTime: Long = 0
    /**
     * Null until init is called; tryPlay treats a null here like a missing config entry.
     */
    private var iniUtil: IniData? = null

    @SuppressLint("StaticFieldLeak")
    private var tag = "DataCheck"


    /**
     * 配置读取
     */
    fun init(context: Context, iniUtil: IniData) {
        this.iniUtil = iniUtil
        DataListenerUtil.init(context, iniUtil)
    }

    /**
     * 尝试播放特定的循环id
     * 通过条件查看 是否能播放id
     */
    fun tryPlay(loopId: Int, animNumber: String? = null): Int {
        //资源更新中
        if (Scene.resourceUpdating){
            // This runs before the id 0 check, so an update blocks id 0 too.
            return -1
        }
        // Id 0 needs no config and skips conditions, quota and roll.
        if (loopId == 0) {
            return 1
        }
        // 条件筛选
        val data: IniDataCheck? = iniUtil?.getById(loopId, IniDataCheck::class.java)

        // 条件不满足
        if (!passesCheck(data)){
            // A missing config entry also ends here, because passesCheck returns false for null
            // data.
            return -1
        }
        // 数量限制

        if (animNumber != null) {
            // 数量不符合限制

            if (!checkQuota(
                    CooldownStore[animNumber],
                    data!!.totalNum,
                    data.dayNum,
                    data.sceneNum,
                    data.playNum
                )
            ) {
                // Any count that has reached its configured limit blocks play; data is non-null
                // here because passesCheck rejected null.
                return -1
            }
        }

        val roll = Utils.randomInRange(0, 100)

        // With percent 30, a roll of 45 returns 0 and a roll of 30 returns 1, since only a roll
        // strictly above percent refuses.
        return if (roll > data!!.percent) {

            0

        } else {
            // 概率播放
            1

        }


    }


    /**
     * 检查条件是否满足：此中条件为两两比较，每个条件可以为与或关系，总的也可以是与或关系。
     *
     * 返回false 被拦截
     */
    private fun passesCheck(data:IniDataCheck?): Boolean {
        if (data==null){
            return false
        }
        val currentTime = System.currentTimeMillis()
        // 加载电池信息 1s一次
        if (lastCheckTime < currentTime - 1000) {
            // Refreshes only when more than 1000 ms have passed, so a check at 5800 after one at
            // 5000 reuses the old battery data.
            DataListenerUtil.reloadBattery()
            lastCheckTime = currentTime
        }
        //  条件关系为或，其中一个条件满足就可以
        val conditionList: MutableList<DataListenerUtil.ConditionEntry> = ArrayList()
        val pair1 = parseCheck(data.checkParam1)
        if (pair1 != null) {
            conditionList.add(pair1)
        }
        val pair2 = parseCheck(data.checkParam2)
        if (pair2 != null) {
            conditionList.add(pair2)
        }
        val pair3 = parseCheck(data.checkParam3)
        if (pair3 != null) {
            conditionList.add(pair3)
        }
        val pair4 = parseCheck(data.checkParam4)
        if (pair4 != null) {
            conditionList.add(pair4)
        }

        // 处理条件
        var i = 0
        val size = conditionList.size
        while (i < size) {
            val type = conditionList[i]
            // Value 1 means AND and stops on the first failing entry; any other value means OR and
            // stops on the first passing one.
            if (data.relationType == 1) { // 与
                if (!DataListenerUtil.checkCondition( type.type, type.value)) {
                    return false
                }
            } else {// 或
                if (DataListenerUtil.checkCondition( type.type, type.value)) {
                    return true // 条件true，或条件满足，return
                }
            }

            i++
        }
        // 空配置也返回true
        if (data.relationType == 1) {
            return true
        } else if (conditionList.size == 0) {
            return true
        }

        return false
    }

    fun checkQuota(
        data: CooldownStore.PlayCounts,
        min_total: Int, min_day: Int, min_scene: Int, min_play: Int
    ): Boolean {
        // 统计到的数量，已达到上限
        if (min_total != -1 && data.totalCount >= min_total) {
            return false
        } else if (min_day != -1 && data.dayCount >= min_day) {
            return false
        } else if (min_scene != -1 && data.sceneCount >= min_scene) {
            return false
        } else if (min_play != -1 && data.playCount >= min_play) {
            return false
        }
        return true
    }

    /**
     * 将字符串格式化
     */
    fun parseCheck(s: String): DataListenerUtil.ConditionEntry? {
        if (TextUtils2.isEmpty(s)) {
            return null
        }
        val subs = s.split(";")
        if (subs.size < 2) {
            LogUtils.logDebugTagged(tag, "DataCheck param less 2 : $s")
            return null
        }
        // "5;abc" becomes entry (5, "abc"), parts after the second are ignored, and a non-numeric
        // first part makes toInt throw NumberFormatException.
        return DataListenerUtil.ConditionEntry(subs[0].toInt(), subs[1])
    }
}
