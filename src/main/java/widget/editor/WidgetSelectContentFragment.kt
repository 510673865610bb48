/*
 * Fragment whose view is inflated from LayoutIds.widget_select_content without attaching it to the
 * container.
 */
package widget.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.datastore.LayoutIds

class WidgetSelectContentFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.widget_select_content, container, false)
    }
}
