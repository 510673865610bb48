/*
 * Holds screen-limit rules from the IniLimit config section and answers whether a scene or a typed
 * content id may play. load sorts each rule by type and subType into one of three maps:
 * single-value rules keyed by scene id, string rules keyed "subType&id&param", and other two-value
 * rules keyed by a combined Long. The lookup methods find a rule and pass it to checkAllParams,
 * which tests up to four "attrId,value" params through UserData.isAuthority as an AND or OR group.
 * An id without a rule is allowed, and load must run before lookups can refuse anything.
 */
package app.scene

import app.config.ContentType
import app.util2.LogUtils
import app.util2.TextUtils2
import com.wx.desktop.renderdesignconfig.ini.bean.IniLimit
import com.wx.desktop.renderdesignconfig.model.UserData

/**
 * 屏幕规则 判断
 */
object LimitChecker {

    /**
     * Passed as the param for SPINE and VIDEO lookups, and accepted in a rule's typeParam2 as
     * matching any param.
     */
    private var anyParam = "-1"
    /** 单值限制，适用于场景  */
    private val typeSingle = 1
    /** 双值类型，一个类型，一个ID，适用于场景，动画   */
    private val typeMulti = 2


    /** 字符串的类型  */
    private val subTypeA = 2
    /** 字符串的类型，与 subTypeA 相同  */
    private val subTypeB = 3

    /** 关系类型：值为1时为 与，其余为 或  */
    private const val relationAnd = 1

    /** ini限制映射 单值类型：场景ID  */
    private var intMap: MutableMap<Int, IniLimit> = LinkedHashMap()
    /** ini限制映射 双值  */
    private var longLimitMap: MutableMap<Long, IniLimit> = LinkedHashMap()
    /** ini限制映射 双值类型，二者都是字符串  */
    private var mapB: MutableMap<String, IniLimit> = LinkedHashMap()



    /**
     * 检查当前场景的 条件是否满足 默认 与
     */
    fun canPlayScene(id: Int): Boolean {
        // Only rules of type typeSingle land here, keyed by typeParam1.
        if (intMap.containsKey(id)) {
            val limit = intMap[id]
            // 单值与
            return checkAllParams(limit!!)
        }
        return true
    }


    /**
     * 查看 primaryType 中的 id 对应的条件是否满足，注意：这里是条件是关系(与||或）
     */
    fun canPlay(primaryType: Int, id: Int): Boolean {
        val key = makeKey(primaryType, id)
        // 判断 Spine视频类型
        if (primaryType == ContentType.SPINE.value || primaryType == ContentType.VIDEO.value) {
            // param2 字段都有固定值： -1
            return checkStringLimit(primaryType, id, anyParam)
        }
        // 其他类型
        if (longLimitMap.containsKey(key)) {
            val limit = longLimitMap[key]
            return checkAllParams(limit!!)
        }

        return true
    }

    fun checkStringLimit(primaryType: Int, id: Int, param: String): Boolean {
        // canPlay(2, 7) for a string type looks up "2&7&-1"; no rule under that key means the
        // content is allowed.
        val key = makeStringKey(primaryType, id, param)

        if (mapB.containsKey(key)) {
            val limit = mapB[key]
            // typeParam2字段可以有 固定值： -1 && 参数值
            if (limit?.typeParam2 == anyParam || limit?.typeParam2 == param) {
                return checkAllParams(limit!!)
            }

        }


        return true
    }


    /**
     * 加载配置文件
     */
    fun load() {
        val ini = ResManager.iniManager
        val map = ini?.getSection(IniLimit::class.java)
        if (map != null) {
            // Nothing shown clears the maps, so each call adds or overwrites entries; rules with a
            // type other than 1 or 2 are skipped.
            for ((_, value1) in map) {
                val limit = value1 as IniLimit
                if (limit.type == typeSingle) {
                    intMap[limit.typeParam1] = limit
                } else if (limit.type == typeMulti) {
                    //两个 字符串
                    if (limit.subType == subTypeA || limit.subType == subTypeB) {
                        mapB[makeStringKey(limit.subType, limit.typeParam1, limit.typeParam2)] = limit
                    } else {//剩余是 类型+id
                        longLimitMap[makeKey(
                            limit.subType,
                            limit.typeParam1
                        )] = limit
                    }

                }
            }
        }

    }

    /**
     * 根据 规则 查看 权限  ，此处根据 relationType 计算条件是 与 或  关系
     */
    private fun checkAllParams(limit: IniLimit): Boolean {
        // Empty params are left out, so a rule with only param3 set is judged on that single
        // entry.
        val sParams: MutableList<String> = ArrayList()
        if (!TextUtils2.isEmpty(limit.param1)) sParams.add(limit.param1)
        if (!TextUtils2.isEmpty(limit.param2)) sParams.add(limit.param2)
        if (!TextUtils2.isEmpty(limit.param3)) sParams.add(limit.param3)
        if (!TextUtils2.isEmpty(limit.param4)) sParams.add(limit.param4)
        var i = 0
        val len = sParams.size
        while (i < len) {

            val relateType = limit.relationType
            val checked = checkPermission(sParams[i])
            // 条件关系==与
            if (relateType == relationAnd) {
                if (!checked) {
                    return false
                }
            } else {
                // 其他（或）
                if (checked) {
                    return true
                }
            }


            i++
        }

        // After the loop, AND has passed every param, while OR has matched none and passes only
        // when there were no params.
        return limit.relationType == relationAnd || len == 0
    }


    /**
     * @param sParam 权限判断参数 字符串 “a1,b1” a1属性ID，b1属性值
     */
    private fun checkPermission(sParam: String): Boolean {
        LogUtils.logDebug("check sParam :$sParam")
        if (TextUtils2.isEmpty(sParam)) {
            return false
        }
        // "3,1" checks attribute 3 for value 1; a non-integer part makes toInt throw
        // NumberFormatException.
        val params = sParam.split(",")
        if (params.size < 2) {
            LogUtils.logDebug("权限检测参数错误:" + sParam)
            return false
        }
        //0 是 属性ID 1是值
        return UserData.isAuthority(params[0].toInt(), params[1].toInt())
    }

    /**
     * 组装数据 ：类型 * 10000000 + ID
     */
    private fun makeKey(primaryType: Int, id: Int): Long {
        // Type 2 and id 45 give 20000045; keys stay distinct only while ids remain below 10000000,
        // since type 1 with id 10000000 equals type 2 with id 0.
        val typeL = primaryType * 10000000L
        return typeL + id
    }

    /**
     * 组装数据 ：类型&ID&参数
     */
    private fun makeStringKey(primaryType: Int, id: Int, param: String): String {
        // (2, 7, "-1") gives "2&7&-1"; the trailing empty string adds nothing.
        return primaryType.toString() + "&" + id + "&" + param + ""
    }
}
