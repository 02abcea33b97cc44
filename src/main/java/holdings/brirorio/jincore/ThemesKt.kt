@file:JvmName("ThemesKt")

package holdings.brirorio.jincore

import android.animation.ValueAnimator
import android.os.Build

/**
 * False when the system has animations switched off (checked on API 26+);
 * always true on older releases.
 */
fun animatorsEnabled(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
