/*
 * A function object that writes each subtitle string it is given into the activity's subs view.
 */
package com.fenvovia.lite

// Shows each received subtitle text on the UI thread.
internal class SubsTextCallback(private val activity: VodPlayerActivity) : (String) -> Unit {
    override fun invoke(t: String) {
            activity.runOnUiThread {
                activity.subs.text = t
            }
    }
}
