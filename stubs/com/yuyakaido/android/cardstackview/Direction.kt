// Stand-in for the card stack view library's swipe direction (com.yuyakaido.android.cardstackview.Direction).
package com.yuyakaido.android.cardstackview

enum class Direction {
    Left, Right, Top, Bottom
}
