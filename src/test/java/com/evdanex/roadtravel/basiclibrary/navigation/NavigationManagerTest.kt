/*
 * Builds a real MainActivity under Robolectric and calls the Activity navigation extensions and
 * NavigationManager helpers on it. Each started intent is popped from the shadow in launch order
 * with nextStartedActivityForResult and checked for class, request code, extras and flags.
 * Parameters go in as NavigationParams and are read back as plain extras or through
 * ParamSerializer.extractParamsFromIntent. Because launches also add a "from" extra naming the
 * caller, the round-trip check removes it before comparing. The second test renders
 * InternalNavigation with two SimplePages and clicks between them.
 */
package com.evdanex.roadtravel.basiclibrary.navigation

import android.app.Activity
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.ComposeHostRule
import com.evdanex.roadtravel.basiclibrary.navigation.compose.InternalNavigation
import com.evdanex.roadtravel.basiclibrary.navigation.compose.SimplePage
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToAIChatWithPrompt
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToCitySelection
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToMainAndClearTask
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.basiclibrary.navigation.utils.ParamSerializer
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * NavigationManager as MainActivity and the other pages call it (the Activity extensions and
 * the web page helper), the parameters carried through ParamSerializer, and AppNavigation's
 * in-page graph.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationManagerTest {

    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun pagesOpenWithTheirParametersAnimationsAndResults() {
        // setup drives the activity through create, start and resume, so it can start others.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(main)
        val plan = buildJsonObject { put("id", 7); put("title", "杭州三日") }

        // 首页提示词 → AI 对话：带提示词、会话 ID，上滑进入/淡出
        main.navigateToAIChatWithPrompt(
            "杭州三日游", "conv-1",
            NavigationParams.builder().putString("inputPrompt", "被覆盖").putInt("days", 3).build()
        )
        // Each call removes and returns the oldest recorded start, so the checks below must follow
        // the launch order.
        val chat = shadow.nextStartedActivityForResult
        assertEquals(AIChatActivity::class.java.name, chat.intent.component!!.className)
        // The explicit prompt wins over the "inputPrompt" in params ("被覆盖" is dropped), while
        // other params such as days pass through.
        assertEquals("杭州三日游", chat.intent.getStringExtra("inputPrompt"))
        assertEquals("conv-1", chat.intent.getStringExtra("conversationId"))
        assertEquals(3, chat.intent.getIntExtra("days", 0))
        assertEquals("MainActivity", chat.intent.getStringExtra("from"))
        // The animations are read from the options bundle under the platform's enter and exit
        // resource keys.
        assertEquals(R.anim.slide_up_in, chat.options.getInt("android:activity.animEnterRes"))
        assertEquals(R.anim.fade_out, chat.options.getInt("android:activity.animExitRes"))

        // 城市选择与网页：等待结果（1004、1002），复杂参数整体序列化后原样取回
        main.navigateToCitySelection(NavigationParams.builder().putJsonElement("plan", plan).build())
        val city = shadow.nextStartedActivityForResult
        assertEquals(NavigationConstants.ActivityClasses.CITY_SELECTION.name, city.intent.component!!.className)
        assertEquals(1004, city.requestCode)
        // The JsonObject survives serialization into the intent and compares equal to the
        // original.
        assertEquals(plan, ParamSerializer.extractParamsFromIntent(city.intent).getJsonElement("plan"))

        NavigationManager.navigateToWebView(main, "https://legal.example/static/privacy-policy.html", "隐私政策")
        val web = shadow.nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, web.intent.component!!.className)
        assertEquals(1002, web.requestCode)
        assertEquals("隐私政策", web.intent.getStringExtra("title"))

        // One value of every supported type, so the round trip covers each map of
        // NavigationParams.
        val all = NavigationParams.builder().putString("s", "路游").putInt("i", 1).putBoolean("b", true)
            .putLong("l", 2L).putDouble("d", 3.5).putJsonElement("j", JsonPrimitive("x")).build()
        main.navigateTo(NavigationConstants.ActivityClasses.PLAN_DETAILS, all)
        val details = shadow.nextStartedActivityForResult.intent
        val back = ParamSerializer.extractParamsFromIntent(details)
        // "from" is removed from the returned strings because navigateTo adds it. Everything else
        // must match exactly.
        assertEquals(all, NavigationParams(back.stringParams - "from", back.intParams, back.booleanParams,
            back.longParams, back.doubleParams, back.jsonParams))

        main.navigateToMainAndClearTask(MainActivity::class.java)
        val restart = shadow.nextStartedActivityForResult.intent
        // The flags must be exactly NEW_TASK with CLEAR_TASK and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        NavigationManager.finishWithResult(main, Activity.RESULT_OK, NavigationParams.builder().putString("city", "厦门").build())
        assertTrue(main.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("厦门", shadow.resultIntent.getStringExtra("city"))
    }

    @Test
    fun inPageNavigationGoesToARouteAndBack() {
        rule.setContent {
            val controller = rememberNavController()
            InternalNavigation(
                controller = controller,
                startDestination = "main_home",
                content = mapOf(
                    "main_home" to { SimplePage("首页", onClick = { controller.navigate("detail") }) },
                    "detail" to { SimplePage("详情", content = { Text("第二页") }, onClick = { controller.popBackStack() }) }
                )
            )
        }
        // SimplePage's button is labelled 返回. On the home page its onClick navigates to detail, so
        // this first click moves forward.
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("第二页").assertExists()
        // On detail the same label pops the back stack, returning to 首页.
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("首页").assertExists()
    }
}
