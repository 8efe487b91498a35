/*
 * Splash screen that waits until the host MainActivity reports it can skip, then moves to the home
 * destination. While the fragment is resumed, a handler checks once per second and queues the next
 * check itself until navigation happens; onPause removes any pending check. On view creation it
 * also switches the activity title colour to red.
 */
package cn.com.telnevia.firehawk.activity.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import cn.com.telnevia.firehawk.databinding.FragmentStartBinding

class StartFragment : Fragment() {

    private var _binding: FragmentStartBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * The handler is bound to the looper of the thread that constructs the fragment, and the `!!`
     * throws there if that thread has no looper.
     */
    private val timerHandler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only message 0 is handled, and the same `what` is used by onResume and onPause, so
            // those calls start and stop this same loop.
            if (0 == msg.what) {
                var canSkip = false
                if (null != activity) {
                    canSkip = (activity as MainActivity).canSkip()
                }
                //进入下一页
                if (canSkip) {
                    val navCtrl = this@StartFragment.findNavController()
                    val dest = navCtrl.currentDestination
                    // The action runs only while StartFragment is still the current destination,
                    // so a check that arrives after navigation does not run the action from a
                    // destination that may not define it.
                    if (null != dest && dest.id == R.id.StartFragment) {
                        this@StartFragment.findNavController().navigate(R.id.action_home)
                        // Returning here ends the loop, because no further check is queued once
                        // navigation succeeds.
                        return
                    }
                }
                //若加载失败，则1秒后再次检测
                this.sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentStartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference makes any later `binding` access throw, instead of holding on to
        // the destroyed view.
        _binding = null
    }

    /**
     * Each resume queues one check message, one second later; each pause drops the pending one,
     * so the checks run, and navigate, only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        //启动加载计数器
        timerHandler.sendEmptyMessageDelayed(0, 1000)
    }

    override fun onPause() {
        // Pending checks are removed before the base pause runs, so no navigation is attempted
        // while paused.
        timerHandler.removeMessages(0)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (null != activity) {
            (activity as MainActivity).changeTitleColorToRed()
        }
    }
}
