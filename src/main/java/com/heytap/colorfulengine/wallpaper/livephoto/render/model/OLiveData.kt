/*
 * Mutable record for a live photo: a flag defaulting to true, an offset, a length, and the cover
 * time kept in two units.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.render.model

import androidx.annotation.Keep

@Keep
data class OLiveData(var isLivePhoto: Boolean = true,
                     var microOffset: Long = 0,
                     var length: Long = 0,
                     /** 以微秒（us）标识 **/
                     var coverTimeInUs: Long = 0,
                     /** 以毫秒（ms）标识 **/
                     var coverTimeInMs: Long = 0)
