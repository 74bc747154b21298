// Stand-in for the card stack view library's swipe direction (com.yuyakaido.android.cardstackview.Direction, also called a_2).
package com.yuyakaido.android.cardstackview

enum class Direction {
    Left, Right, Top, Bottom
}

/** The same direction under the short name some callers use. */
typealias a_2 = Direction
