package card

import android.content.ComponentName

/**
 * The app widgets added last: when (ms), their ids and their provider. An update of an id that
 * isn't stored yet is skipped for 5 s after a pin of the same provider that didn't include it.
 */
@Volatile
var recentWidget: Triple<Long, Collection<Int>?, ComponentName?> = Triple(0L, null, null)
