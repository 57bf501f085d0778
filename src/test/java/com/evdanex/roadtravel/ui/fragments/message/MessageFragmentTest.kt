/*
 * Runs MessageFragment under Robolectric in a bare FragmentActivity that holds its own Hilt
 * activity component, and drives its Compose list through opening a message, marking all read,
 * deleting one and pulling to refresh. Each step is checked against the summary line "共 N 条消息，M
 * 条未读" and, where one is shown, the latest toast. The compose rule launches nothing, so the test
 * builds the host itself, and the load waits advance the main looper clock by hand.
 */
package com.evdanex.roadtravel.ui.fragments.message

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasScrollAction
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.ui.awaitText
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A FragmentActivity that adds MessageFragment. MessageFragment's Hilt base needs its host to hold
 * an activity component, as an @AndroidEntryPoint activity does; this host holds one the same way.
 */
class MessageHostActivity : FragmentActivity(), GeneratedComponentManagerHolder {
    /**
     * Made on first use; componentManager and generatedComponent both hand out this one instance,
     * so every lookup sees the same activity component.
     */
    private val manager by lazy { ActivityComponentManager(this) }
    override fun componentManager() = manager
    override fun generatedComponent(): Any = manager.generatedComponent()
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the holder this activity's creation extras while it has none; this runs before the
        // fragment is added, so the fragment's view models are created after the holder has them.
        manager.savedStateHandleHolder.let { if (it.isInvalid) it.setExtras(defaultViewModelCreationExtras) }
        // Only on a first creation, since on recreation the fragment manager restores the fragment
        // already there; commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, MessageFragment()).commitNow()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessageFragmentTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** The list loads after the view model's simulated 800 ms request. */
    private fun awaitLoaded(stats: String) = rule.awaitCondition {
        // Each poll moves the paused main looper clock on by 200 ms, so an 800 ms delayed load
        // lands after about four polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        rule.onAllNodesWithText(stats).fetchSemanticsNodes().isNotEmpty()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text))

    @Test
    fun listOpenMarksReadMarkAllDeleteAndRefresh() {
        // setup() takes the host through create, start and resume, so the fragment is attached
        // before the rule looks for its nodes.
        Robolectric.buildActivity(MessageHostActivity::class.java).setup()
        awaitLoaded("共 5 条消息，2 条未读")
        rule.onNodeWithText("系统通知").assertExists()
        rule.onNodeWithText("优惠活动").assertExists()

        rule.onNodeWithText("系统通知").performClick()
        rule.awaitText("共 5 条消息，1 条未读")
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "打开消息详情" }

        rule.onNodeWithContentDescription("全部已读").performClick()
        rule.awaitText("共 5 条消息，0 条未读")
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "所有消息已标记为已读" }

        // The first delete button belongs to 系统通知, as the check below shows; the unread count
        // stays 0 because every message was already read.
        rule.onAllNodesWithContentDescription("删除消息")[0].performClick()
        rule.awaitText("共 4 条消息，0 条未读")
        rule.onNodeWithText("系统通知").assertDoesNotExist()

        // Pull to refresh: the reload brings back the starting counts and the deleted message, so
        // the read marks and deletion above do not outlive a refresh.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        awaitLoaded("共 5 条消息，2 条未读")
        rule.onNodeWithText("系统通知").assertExists()
    }
}
