/*
 * A framed text input that measures its text in units, where each non-ASCII character except the
 * ellipsis counts as 2 and anything else as 1, and shows the result as "current/limit" in a
 * counter label. The counter turns to the error colour when it reaches the limit. The constructor
 * inflates the layout, applies the height style and reads the character and line limits from XML
 * attributes, then installs a text watcher. While edit state is on, onTextChanged undoes
 * insertions that exceed the line limit and cuts the text through truncateToLimit, which stores
 * textValue and currentNum. afterTextChanged then draws currentNum and notifies the listener.
 */
package com.heytap.widgetengine.home.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import display.DisplayUtils
import logging.Logger
import res.R
import kotlin.math.roundToInt

class EditInputView
constructor(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private val container: ConstraintLayout
    private val editText: EditText
    private val counterView: TextView
    // Displayed maximum. The watcher allows twice this many units, so the default 10 admits 20
    // ASCII or 10 wide characters.
    private var limitNum: Int = 10
    private var textValue: String = ""
    // Count left by the last truncateToLimit call, read by afterTextChanged to draw the counter.
    private var currentNum: Int = 0
    // Gates the watcher: while false, onTextChanged changes nothing.
    private var editState: Boolean = false

    private var afterChangeListener: AfterChangeListener? = null

    private var limitLine: Int = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.view_edit_input_layout, this, true)
        container = findViewById(R.id.cl_container)
        counterView = findViewById(R.id.tv_text_num)
        editText = findViewById(R.id.et_text_content)
        // editState is still false here, so the field starts unfocused with the normal background.
        setEditState(editState)
        val array = context.obtainStyledAttributes(attrs, R.styleable.widgetengine_EditInputView)
        val heightStyle = array.getString(R.styleable.widgetengine_EditInputView_heightStyle)
        this.setHeightStyle(heightStyle)

        setLimitNum(array.getInt(R.styleable.widgetengine_EditInputView_limitNum, 10))
        setLimitLine(array.getInt(R.styleable.widgetengine_EditInputView_limitLine, 1))

        // Installed after both limits are read, so the first change is already checked against
        // them.
        this.addTextWatcher()
        array.recycle()
    }

    /**
     * 按长度截断文本（非 ASCII 字符除省略号外计为 2），保存结果并返回当前字数
     */
    private fun truncateToLimit(inputText: String, limit: Int): Int {
        // Returns without touching textValue or currentNum, so callers must handle empty text
        // themselves.
        if (inputText.length == 0) {
            return 0
        }
        var charLen: Int
        var num: Int = limit
        var text: String = inputText
        val length = text.length
        var charLenSTmp = 0
        var lastIndex = 0
        for (i in 0 until length) {
            if (text[i].code >= 128 && text[i].code != 8230) {
                charLenSTmp += 2
            } else {
                charLenSTmp += 1
            }
            // Weight rises by 1 or 2 per step, so over-limit text always hits one cut point:
            // exactly the limit, or a wide character reaching limit + 1, which is left out.
            if (num == charLenSTmp) {
                lastIndex = i + 1
            } else if (text[i].code >= 128 && text[i].code != 8230 && num + 1 == charLenSTmp) {
                lastIndex = i
            }
        }
        // Example with limit 4 and "a中中": units run 1, 3, 5, and 5 is limit + 1 on a wide
        // character, so lastIndex is 2 and the kept text is "a中".
        if (charLenSTmp > num) {
            text = inputText.substring(0, lastIndex)
        }
        textValue = text
        // Halves the uncut total, rounding up. "a中中" gives (5 + 1) / 2 = 3, which is not below 4,
        // so 4 is returned; "ab中" under a limit of 20 gives (4 + 1) / 2 = 2.
        charLen = (charLenSTmp + 1) / 2
        if (charLen < num) {
            num = charLen
        }
        currentNum = num
        return num
    }

    private fun addTextWatcher() {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!editState || s == null) {
                    return
                }
                //固有数据（改变之前）
                val sb = StringBuilder(s)
                // Removing the count characters inserted at start rebuilds the text as it was
                // before this edit.
                val beforeStr = sb.delete(start, start + count).toString()
                if (editText.lineCount > limitLine) {
                    // setText fires this watcher again, nested, before this call goes on.
                    editText.setText(beforeStr)
                    editText.setSelection(beforeStr.length)
                }

                textValue = editText.text.toString()


                var mb = false
                // count == 0 means nothing was inserted. When the text ends with an ellipsis, that
                // ellipsis is dropped, and mb keeps the cursor at start instead of the end.
                if (count == 0 && textValue.endsWith("…")) {
                    textValue = textValue.substring(0, textValue.length - 1)
                    mb = true
                }

                // The return value is ignored; the result arrives through textValue and
                // currentNum.
                truncateToLimit(textValue, limitNum * 2)

                // Text is rewritten only when truncation changed it, so the nested callback this
                // triggers finds equal text and stops.
                if (textValue != editText.text.toString()) {
                    editText.setText(textValue)

                    val length: Int = editText.text.length
                    if (mb && start < length) {
                        editText.setSelection(start)
                    } else {
                        editText.setSelection(length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                Logger.log(TAG, "setLimitLine afterText:" + editText.text.toString())
                // Needed because truncateToLimit leaves currentNum stale on empty input.
                if (editText.text == null || editText.text.length == 0) {
                    currentNum = 0
                }
                counterView.text = "$currentNum/$limitNum"
                // Only an exact match gives the error colour, and watcher counts never exceed
                // limitNum.
                if (currentNum == limitNum) {
                    counterView.setTextColor(
                        ContextCompat.getColor(
                            getContext(), R.color.edit_text_error_color
                        )
                    )
                } else {
                    counterView.setTextColor(
                        ContextCompat.getColor(
                            getContext(), R.color.edit_text_normal_color
                        )
                    )
                }
                // The listener receives the widget's final text after any trimming.
                afterChangeListener?.onAfterChange(editText.text.toString())
            }
        })
    }

    private fun setHeightStyle(heightStyle: String?) {
        // Any value other than "3", null included, gives the 62dp height and leaves the counter
        // margin unchanged.
        if ("3" == heightStyle) {
            layoutParams = container.getLayoutParams()
            layoutParams.height =
                DisplayUtils.dp(
                    94f
                ).roundToInt()
            container.setLayoutParams(layoutParams)
            val params: ConstraintLayout.LayoutParams =
                counterView.getLayoutParams() as ConstraintLayout.LayoutParams
            params.topMargin = DisplayUtils.dp(39f).roundToInt()
            counterView.setLayoutParams(params)
        } else {
            layoutParams = container.getLayoutParams()
            layoutParams.height =
                DisplayUtils.dp(
                    62f
                ).roundToInt()
            container.setLayoutParams(layoutParams)
        }
    }

    /**
     * 是否处于编辑状态
     */
    fun setEditState(editState: Boolean) {
        this.editState = editState
        if (editState) {
            // Focus, cursor and background change together, so the look always matches whether the
            // watcher is active.
            editText.requestFocus()
            editText.isCursorVisible = true
            container.background = ContextCompat.getDrawable(
                context, R.drawable.bg_edit_input_focused
            )
        } else {
            editText.clearFocus()
            editText.isCursorVisible = false
            container.background = ContextCompat.getDrawable(
                context, R.drawable.bg_edit_input_normal
            )
        }
    }

    fun setLimitLine(limitLine: Int) {
        this.limitLine = limitLine
        // Only 1 switches to single-line mode. Larger values rely on the lineCount check in
        // onTextChanged.
        if (limitLine == 1) {
            editText.setSingleLine()
        }
    }

    fun setLimitNum(limitNum: Int) {
        // Does not redraw the counter. The new limit shows on the next text change or setText.
        this.limitNum = limitNum
    }

    /**
     * 获取输入内容
     */
    fun getText(): String {
        return editText.text.toString()
    }

    /**
     * 设置输入结果
     */
    fun setText(text: String?) {
        // A null argument keeps the current text but still recounts and moves the cursor to the
        // end.
        if (text != null) {
            editText.setText(text)
        }
        // While editing, the watcher fired by setText does the counting. Otherwise the watcher
        // returns early, so the counter is set here using limitNum units rather than twice that.
        if (!editState) {
            // Overwrites textValue and currentNum, but the EditText keeps its full text even when
            // it is over the limit.
            val currentNum: Int = truncateToLimit(editText.text.toString(), limitNum)
            counterView.text = "$currentNum/$limitNum"
            if (currentNum == limitNum) {
                counterView.setTextColor(
                    ContextCompat.getColor(
                        getContext(), R.color.edit_text_error_color
                    )
                )
            } else {
                counterView.setTextColor(
                    ContextCompat.getColor(
                        getContext(), R.color.edit_text_normal_color
                    )
                )
            }
        }
        editText.setSelection(editText.text.length)
    }

    /**
     * 输入框
     */
    fun getEditText(): EditText {
        return editText
    }

    /**
     * 输入改变
     */
    fun setAfterChangeListener(afterChangeListener: AfterChangeListener) {
        this.afterChangeListener = afterChangeListener
    }

    // A fun interface, so a lambda can be passed to setAfterChangeListener.
    fun interface AfterChangeListener {
        /**
         * 输入改变
         *
         * @param afterText 输入改变后的结果
         */
        fun onAfterChange(afterText: String?)
    }

    companion object {
        private const val TAG = "LimitTextInputView"
    }
}
