package app.list

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter

/** Shows nothing for an item that no other presenter of the list takes. */
class DefaultItemPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(0, 0) })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
