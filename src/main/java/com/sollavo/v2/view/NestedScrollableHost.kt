package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds a horizontally scrolling list (its first child) inside a vertical list that itself sits in
 * a horizontal pager: a sideways drag scrolls the child while it can scroll that way, and goes to
 * the pager once it can't; an up or down drag goes to the vertical list.
 */
class NestedScrollableHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    /** Whether the child can scroll on when the finger moves by dx (content moves against it). */
    private fun canChildScroll(dx: Float): Boolean {
        val child = if (childCount > 0) getChildAt(0) else return false
        return child.canScrollHorizontally(if (dx < 0) 1 else -1)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        return super.onInterceptTouchEvent(e)
    }

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        // A child that can't scroll sideways at all leaves every gesture to the parents
        if (!canChildScroll(-1f) && !canChildScroll(1f)) {
            return
        }
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = e.x
                initialY = e.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - initialX
                val dy = e.y - initialY
                if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                    if (abs(dy) > abs(dx)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    } else {
                        parent?.requestDisallowInterceptTouchEvent(canChildScroll(dx))
                    }
                }
            }
        }
    }
}
