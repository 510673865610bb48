/*
 * Attaches owner to the view as a keyed tag under OwnerTagKey.key.
 */
package app.viewtag

import android.view.View

fun View.setOwner(owner: ViewOwner) = setTag(OwnerTagKey.key, owner)
