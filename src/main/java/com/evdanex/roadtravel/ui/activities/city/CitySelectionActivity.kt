/*
 * Hosts the city picker in Compose and returns the chosen city to the caller as an activity
 * result. When the screen reports a selection, the city's fields go into a result intent, the
 * result is set to OK and the activity finishes. A back press finishes it with a cancelled result.
 * The global permission overlay is drawn after the screen, so it sits on top of it.
 */
package com.evdanex.roadtravel.ui.activities.city

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.evdanex.roadtravel.basiclibrary.permission.compose.GlobalPermissionOverlay
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import com.evdanex.roadtravel.ui.activities.city.viewmodel.CitySelectionViewModel
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CitySelectionActivity : Hilt_CitySelectionActivity() {

    /**
     * Scoped to this activity, so the same view model instance is kept across recreation such as
     * rotation.
     */
    private val viewModel: CitySelectionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            GradientBackground {
                CitySelectionScreen(
                    viewModel = viewModel,
                    onCitySelected = { city: CityItemData ->
                        val resultIntent = Intent().apply {
                            // The receiving side reads these exact keys back from the result
                            // intent, so renaming one here breaks that lookup.
                            putExtra("selected_city_id", city.id)
                            putExtra("selected_city_name", city.name)
                            putExtra("selected_city_pinyin", city.pinyin)
                            putExtra("selected_city_lng", city.lng)
                            putExtra("selected_city_lat", city.lat)
                            putExtra("selected_city_province", city.province)
                        }
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    },
                    onBackPressed = {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                )
            }
            
            // 添加全局权限遮罩层
            GlobalPermissionOverlay()
        }
    }

    companion object {
        /**
         * Launches the picker with an empty intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CitySelectionActivity::class.java))
        }
    }
}
