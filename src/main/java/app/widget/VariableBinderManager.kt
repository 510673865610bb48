/*
 * Parses ContentProviderBinder child elements into named bindings and ORs their where flags into
 * flags. It reuses a binder from the root data store when one already matches the uri and where
 * expression. After all bindings exist, it checks each binder's declared dependency for existence
 * and loops. initBinders then starts the binders with per-binding load callbacks. A successful
 * load, or an init that finds earlier data, starts the binders that depend on the finished one, so
 * loads run down a dependency chain. destroy detaches every binder for a flag and empties the
 * manager.
 */
package app.widget

import android.text.TextUtils
import app.datastore.AbstractVariableBinderRepository
import app.datastore.WidgetException
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.SizeSpec
import com.heytap.widgetengine.util.WeLog
import expression.BaseExpression
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.w3c.dom.Element

/**
 * binder管理类
 */
class VariableBinderManager(
    element: Element?,
    root: ScreenElementRoot,
    binderCallback: BinderCallback?,
    mainScope: CoroutineScope = MainScope() //主线程scope
) {

    /**
     * Bindings are kept in document order, and findValue searches them in this order. Names are
     * not checked for duplicates.
     */
    private val bindings = ArrayList<Binding>()

    /**
     * Union of the where-type bits of newly created binders and the flags of each parsed where
     * spec.
     */
    var flags = 0
        private set


    /**
     * Set only when the element produced at least one binding. destroy clears it, so load results
     * stop reaching it after that.
     */
    private var callback: BinderCallback? = null

    private val scope: CoroutineScope = mainScope

    /**
     * Holds only the ContentProviderBinder2 binders, whether new or shared, collected during
     * dependency checking.
     */
    val contentBinders = ArrayList<ContentProviderBinder2>()

    /**
     * An element whose uri is empty after trimming gives no binding.
     */
    private fun createBinding(element: Element,root: ScreenElementRoot): Binding?{
        val uri = element.getAttribute("uri").trim()
        if (TextUtils.isEmpty(uri)) {
            return null
        }
        val whereExp = buildWhereExpression(element,root)
        val name = element.getAttribute("name")


        // An existing binder for the same uri and where expression is shared. Only then are column
        // variables parsed from this element, and only when that binder is a
        // ContentProviderBinder2. A new binder gets no extras and adds its where type to flags.
        var  binder = root.dataStore.getBinding(uri, whereExp)
        var columnVariables : ArrayList<ContentProviderBinder2.ColumnVariable>? = null
        if(binder != null){
            columnVariables =  (binder as? ContentProviderBinder2)?.parseVariables(root, element)
        }else{
            binder= ContentProviderBinder2(element, root, uri,scope)
            flags = flags or binder.whereType
        }

        return  Binding(name, binder, columnVariables)
    }


    /**
     * Builds a SizeSpec from the where attributes only to collect its flags and log the resolved
     * where. The key returned for lookup is the raw whereExp attribute, or an empty string when
     * anything here throws.
     */
    private fun buildWhereExpression(element: Element,root: ScreenElementRoot):String{
        try {
            val whereStr = element.getAttribute("where")
            val whereExpStr = element.getAttribute("whereExp")
            val whereExpression = BaseExpression.parse(whereExpStr, root)
            val formatExpression = BaseExpression.parse(element.getAttribute("whereFormatExp"), root)
            val spec = SizeSpec(whereStr, element.getAttribute("whereFormat"),
                element.getAttribute("whereParas"), whereExpression, formatExpression
                , root)
            flags = flags or spec.flags
            WeLog.debug(
                "VariableBinderManager", " whereStr = " + whereStr + " , whereExpStr = "
                        + whereExpStr + " , whereResult = " + spec.resolveWhere(root.dataStore)
            )
            return whereExpStr ?: ""
        } catch (e: Exception) {
            WeLog.warn("VariableBinderManager", "catch e = " + e.message)
            return ""
        }
    }

    /**
     * Runs in two passes: all bindings are created first, so every name is known before
     * dependencies are checked.
     */
    init {
        if (element != null) {
            val childElement = element.childNodes
            val allNameSet = HashSet<String>()
            val length = childElement.length
            for (i in 0 until length) {
                val item = childElement.item(i)
                if (item is Element && item.getNodeType().toInt() == 1) {
                    val element = item as Element
                    if ("ContentProviderBinder".equals(element.tagName, ignoreCase = true)) {
                        val binding = createBinding(element,root)
                        if(binding != null){
                            bindings.add(binding)
                            allNameSet.add(binding.name)
                        }

                    }
                }
            }
            for (binding in bindings) {
                val binder: VariableBinder? = binding?.binder
                if (binder is ContentProviderBinder2) {
                    var haveDepend = false
                    val dependencyName: String? = binder.dependencyName
                    // A dependency counts only when it names another binding of this element. A
                    // self reference, an unknown name or a loop leaves haveDepend false, and the
                    // binder is then set not pending.
                    if (dependencyName != null &&
                        !TextUtils.isEmpty(dependencyName)
                        && dependencyName != binding?.name && allNameSet.contains(dependencyName)
                    ) {
                        try {
                            checkLoopDependency(dependencyName, binding?.name)
                            haveDepend =true
                            if (WeLog.isDebugEnabled()) {
                                WeLog.debug(
                                    "VariableBinders", """
     loadElement ContentProviderBinder ${binding?.name} depend on $dependencyName
     """.trimIndent()
                                )
                            }
                        } catch (e: WidgetException) {
                            // ignore
                        }
                    }
                    if (!haveDepend) {
                        binder.setDependencyPending(false)
                    }
                    contentBinders.add(binder)
                }
            }
            this.callback = if (bindings.size > 0) binderCallback else null
        }
    }

    private fun checkLoopDependency(dependencyName: String?, name: String?) {
        checkLoopDependency(dependencyName, name, HashSet())
    }

    /**
     * Follows the chain from dependencyName and throws when it comes back to name; the visited set
     * stops a cycle that does not include name. Example: A depends on B and B depends on A;
     * checking A visits B, then A, and throws.
     */
    private fun checkLoopDependency(dependencyName: String?, name: String?, visited: HashSet<String?>) {
        if (!visited.add(dependencyName)) {
            return
        }
        for (binding in bindings) {
            if (binding.binder is ContentProviderBinder2 && dependencyName == binding.name) {
                if (name == binding?.name) {
                    WeLog.warn("VariableBinders", "Loop dependency happened at $name")
                    throw WidgetException("Loop dependency happened at $name")
                }
                checkLoopDependency(binding.binder.dependencyName, name, visited)
            }
        }
    }

    /**
     * Returns the first binding's match for the variable, passing that binding's column variables.
     * Returns null when nothing matches or after destroy.
     */
    fun findValue(variable: String): String? {
        for (binding in bindings) {
            val result = binding?.let { it.binder.matchColumn(variable, it.extras) }
            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * Each callback carries its binding's name and flag, so onLoadComplete can find that binding's
     * dependents.
     */
    private fun createLoadCallback(name: String?, flag: Int): BinderCallback {
        return BinderCallback { resultCode, whereStr, forceQuery ->
            onLoadComplete(
                flag,
                name,
                this@VariableBinderManager, resultCode, whereStr, forceQuery
            )
        }
    }

    fun initBinders(flag: Int) {
        for (binding in bindings) {
            val binder = binding?.binder
            // init's result tells whether the binder will notify. A repository that will not
            // notify but already has data starts its dependents at once, without forcing a query.
            val hasNotify = binder!!.init(flag, binding.name, createLoadCallback(binding.name, flag))
            if (binder is AbstractVariableBinderRepository && !hasNotify) {
                // has data but not re query
                val dependencyLog = StringBuilder("")
                if (binder.hasLastUpdate()) {
                    if (WeLog.isDebugEnabled()) {
                        dependencyLog.append(flag).append(" ").append(binding.name)
                            .append(" init, not reallyStartQuery, hasLoadSuccess")
                    }
                    notifyDependents(binding.name, flag, false, dependencyLog)
                }
            }
        }
    }

    class Binding constructor(
        val name: String,
        val binder: VariableBinder,
        val extras: ArrayList<ContentProviderBinder2.ColumnVariable>?
    )


    fun destroy(flag: Int) {
        if (WeLog.isDebugEnabled()) {
            WeLog.debug("VariableBinders", "destroy $flag")
        }
        /**
         * Cleared first, so no later load result reaches the outer callback.
         */
        callback = null
        for (binding in bindings) {
            val binder = binding?.binder
            if (binder is ContentProviderBinder2) {
               binder.destroy(flag)
            } else {
                // Repositories that are not ContentProviderBinder2 are only unregistered for this
                // flag.
                if (binder is AbstractVariableBinderRepository) {
                    if (WeLog.isDebugEnabled()) {
                        WeLog.debug(
                            "VariableBinders", "destroy unregisterCallback " + binder.getTag() +
                                    " " + flag + " " + binder.getUri()
                        )
                    }
                    binder.removeBinder(flag)
                }
            }
        }
        /**
         * After clearing, findValue returns null and initBinders and notifyDependents do nothing.
         */
        bindings.clear()
    }



    companion object {
        /**
         * Forwards the result to the manager's callback if it is still set. On code 200 it starts
         * the dependents with forceQuery true. The log text is built only when debug logging is
         * enabled.
         */
        private fun onLoadComplete(
            flag: Int,
            name: String?,
            manager: VariableBinderManager,
            tag: String,
            resultCode: Int,
            forceQuery: Boolean
        ) {
            val dependencyLog = StringBuilder("")
            if (WeLog.isDebugEnabled()) {
                dependencyLog.append(flag).append(" ").append(name)
                    .append(" onLoadComplete, tag:").append(tag).append(" code:" + resultCode)
            }
            if (manager.callback != null) {
                manager.callback?.onResult(tag, resultCode, forceQuery)
            }
            if (resultCode == 200) {
                manager.notifyDependents(name, flag, true, dependencyLog)
            }
        }

    }


    /**
     * Starts every ContentProviderBinder2 whose dependencyName equals name and gives it its own
     * load callback. Its completion then reaches its own dependents in turn. A null name starts
     * nothing.
     */
    private fun notifyDependents(
        name: String?, flag: Int,
        forceQuery: Boolean, dependencyLog: StringBuilder
    ) {
        if (name != null) {
            for (other in bindings) {
                other?.apply{
                    if(binder is ContentProviderBinder2) {
                        val depend = binder.dependencyName
                        if (depend != null && !TextUtils.isEmpty(depend) && depend == name) {
                            if (WeLog.isDebugEnabled() && dependencyLog != null) {
                                dependencyLog.append(", find depended on it:")
                                dependencyLog.append(other.name)
                                dependencyLog.append(" to init, forceQuery ")
                                    .append(forceQuery).append("; ")
                            }
                            binder.initBinder(flag, createLoadCallback(other.name, flag),
                                true, forceQuery, dependencyLog?.toString() ?: "")
                        }
                    }
                }
            }
        }
    }


}
