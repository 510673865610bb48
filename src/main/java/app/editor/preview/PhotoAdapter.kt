/*
 * Binds a list of image Uris to RecyclerView rows, each showing one picture in a ratio-constrained
 * view. Creating a holder applies the width-to-height ratio once. Binding tags the view with its
 * Uri and enqueues a decode on the lifecycle scope through the shared loader, and the callback
 * shows the bitmap only while that tag still matches.
 */
package app.editor.preview

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.widget.editor.ImageLoader
import com.heytap.widgetengine.home.view.RatioImageView
import kotlinx.coroutines.launch

class PhotoAdapter(
    currentList: List<Uri>,
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val imageLoader: ImageLoader<Uri>,
    private val ratioWidth: Int,
    private val ratioHeight: Int
) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    var items = currentList

    /**
     * Decode bound is the shorter screen side, so a 1080 by 2400 display passes 1080.
     */
    private val maxSize = context.resources.displayMetrics.heightPixels.coerceAtMost(context.resources.displayMetrics.widthPixels)

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val uri = items[position]
        // A recycled holder can be rebound to a new Uri before an earlier decode finishes; the tag
        // check in the callback then drops the stale bitmap.
        holder.imageView.tag = uri
        lifecycleScope.launch {
            imageLoader.enqueue(uri, {}, { BitmapLoader.decode(it, context, maxSize, Rect(), true) }, { it }
            ) { key, bitmap ->
                if (bitmap != null && holder.imageView.tag == key) {
                    holder.imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.itemPhotoPreview, parent, false)
        return PhotoViewHolder(itemView).apply {
            if(ratioWidth>0 && ratioHeight>0) {
                // For example, 3 and 4 give 0.75; if either value is zero or negative, no ratio is
                // set.
                imageView.ratio = ratioWidth*1f/ratioHeight
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RatioImageView = itemView.findViewById(IdRes.photoImage)!!
    }
}
