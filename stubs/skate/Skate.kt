// Stand-in for the skate fragment library (not served): runs hide/remove/show of fragments as one
// transaction over the activity's fragment manager, adding a fragment to the container the first
// time it is shown.
package skate

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

class Skate(private val activity: FragmentActivity, private val containerId: Int) {

    class Operation(private val transaction: FragmentTransaction, private val containerId: Int) {
        fun hide(fragment: Fragment) {
            if (fragment.isAdded) transaction.hide(fragment)
        }

        fun remove(fragment: Fragment) {
            if (fragment.isAdded) transaction.remove(fragment)
        }

        fun show(fragment: Fragment) {
            if (fragment.isAdded) transaction.show(fragment) else transaction.add(containerId, fragment)
        }
    }

    fun operate(block: Operation.() -> Unit) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        Operation(transaction, containerId).block()
        transaction.commit()
    }
}
