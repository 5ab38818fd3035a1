/*
 * Runs a pulse animator only while its view is attached to a window: started on attach, cancelled
 * on detach.
 */
package com.velsania.smltrack.vps

import android.animation.ObjectAnimator
import android.view.View

class PulseAttachListener(private val animator: ObjectAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { animator.start() }
    override fun onViewDetachedFromWindow(v: View) { animator.cancel() }
}
