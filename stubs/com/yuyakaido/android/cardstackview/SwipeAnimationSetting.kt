// Stand-in for the card stack view library's swipe setting (com.yuyakaido.android.cardstackview.SwipeAnimationSetting): the direction, duration and interpolator of a swipe() call.
package com.yuyakaido.android.cardstackview

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator

class SwipeAnimationSetting private constructor(
    val direction: Direction,
    val duration: Int,
    val interpolator: Interpolator
) {
    class Builder {
        private var direction = Direction.Right
        private var duration = 200
        private var interpolator: Interpolator = AccelerateInterpolator()

        fun setDirection(direction: Direction): Builder = apply { this.direction = direction }
        fun setDuration(duration: Int): Builder = apply { this.duration = duration }
        fun setInterpolator(interpolator: Interpolator): Builder = apply { this.interpolator = interpolator }
        fun build() = SwipeAnimationSetting(direction, duration, interpolator)
    }
}
