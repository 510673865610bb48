// Stand-in for the maker's TBL metadata retriever (com.oplus.tblplayer, not served): the platform retriever does the work.
package com.oplus.tblplayer.retriever

import android.media.MediaMetadataRetriever

open class TBLMediaMetadataRetriever : MediaMetadataRetriever()
