/*
 * Checks the navigation graph loaded by a started app: each listed action, looked up on the screen
 * that uses it, must lead to the expected destination, and every node of the graph must be a
 * fragment that can be built through a public no-argument constructor. The actions table maps each
 * screen to its pairs of action id and destination id.
 */
package cn.com.telnevia.firehawk.activity

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigator
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class NavigationTest {
    /**
     * Started in full so the activity's navigation host has inflated its graph.
     */
    private val host = AppHost()

    /** Every action the screens navigate by, from the screen that uses it, and where it leads. */
    private val actions = mapOf(
        R.id.StartFragment to listOf(R.id.action_home to R.id.devicesFragment),
        R.id.tp960HomeFragment to listOf(R.id.home_go_back to R.id.devicesFragment, R.id.meat_list to R.id.meatListFragment,
            R.id.edit_temp0 to R.id.createRangeFragment, R.id.home_go_history to R.id.historyListFragment,
            R.id.go_tp960_trend to R.id.tp960TrendFragment),
        R.id.menuFragment to listOf(R.id.menu_go_home to R.id.devicesFragment, R.id.menu_go_contact_us to R.id.contactsUsFragment,
            R.id.menu_go_wr to R.id.warrantyRegistrationFragment, R.id.menu_go_about to R.id.aboutFragment, R.id.go_faq to R.id.faqFragment),
        R.id.homeSettingFragment to listOf(R.id.home_setting_go_back to R.id.devicesFragment, R.id.go_faq to R.id.faqFragment),
        R.id.clockFragment to listOf(R.id.clock_go_back to R.id.devicesFragment),
        R.id.meatListFragment to listOf(R.id.meatList_go_back to R.id.tp960HomeFragment, R.id.meatList_go_attention to R.id.attentionFragment,
            R.id.edit_rare_temp to R.id.editRareTempFragment, R.id.edit_temp to R.id.createTargetFragment,
            R.id.create_target to R.id.createTargetFragment, R.id.create_range to R.id.createRangeFragment),
        R.id.createTargetFragment to listOf(R.id.create_target_go_back to R.id.meatListFragment),
        R.id.createRangeFragment to listOf(R.id.create_range_go_back to R.id.meatListFragment),
        R.id.editRareTempFragment to listOf(R.id.edit_rare_go_back to R.id.meatListFragment),
        R.id.historyListFragment to listOf(R.id.history_go_trend to R.id.historyTrendFragment, R.id.history_go_home to R.id.tp960HomeFragment),
        R.id.historyTrendFragment to listOf(R.id.history_trend_go_back to R.id.historyListFragment),
        R.id.tp960TrendFragment to listOf(R.id.tp960_trend_go_back to R.id.tp960HomeFragment),
        R.id.contactsUsFragment to listOf(R.id.contact_go_back to R.id.menuFragment),
        R.id.warrantyRegistrationFragment to listOf(R.id.wr_go_back to R.id.menuFragment),
    )

    @Test
    fun everyActionResolvesToAScreenThatExists() {
        // The graph comes from the running host, so it is the one the screens navigate by.
        val graph = host.nav.graph
        for ((screen, screenActions) in actions) {
            // !! makes a missing screen or action fail the test at once with a
            // NullPointerException.
            val node = graph.findNode(screen)!!
            for ((action, destination) in screenActions) {
                assertEquals(destination, node.getAction(action)!!.destinationId)
            }
        }
        // Iterating a graph yields its direct child nodes; the cast requires each to be a fragment
        // destination, so any other kind of node fails here.
        for (node in graph) {
            val fragment = Class.forName((node as FragmentNavigator.Destination).className)
            // getConstructor finds only a public no-argument constructor, and asSubclass rejects a
            // class that is not a Fragment, so either lack throws.
            assertNotNull(fragment.asSubclass(Fragment::class.java).getConstructor().newInstance())
        }
    }
}
