/*
 * Shows the feedback screen and connects it to the view model. Submissions go to the view model,
 * its UI state drives the submitting flag, and its one-off results are shown as toasts.
 */
package com.evdanex.roadtravel.ui.activities.feedback

import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.feedback.screen.FeedbackScreen
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import dagger.hilt.android.AndroidEntryPoint

/**
 *@description: 用户反馈页
 */
@AndroidEntryPoint
class FeedbackActivity : Hilt_FeedbackActivity() {
    val viewModel by viewModels<FeedbackViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContent {
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            // Keying on Unit starts the collector once when the composable enters, so uiState
            // recompositions do not restart the collection of results.
            LaunchedEffect(Unit) {
                viewModel.feedbackResult.collect {
                    when(it)
                    {
                        is FeedbackResult.Success -> {
                            Toast.makeText(this@FeedbackActivity, it.message, Toast.LENGTH_SHORT).show()
                            // Only a success closes the screen after the toast; an error leaves it
                            // open so the user can resubmit.
                            finish()
                        }

                        is FeedbackResult.Error -> {
                            Toast.makeText(this@FeedbackActivity, it.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            GradientBackground {
                // isSubmitting is true when the state is Loading, or when it is Success with
                // data.isLoading set, so either form means a submission is in progress.
                FeedbackScreen(
                    onBack = { finish() },
                    onSubmit = { viewModel.userFeedback(it) },
                    isSubmitting = (uiState is UiState.Success && (uiState as UiState.Success<FeedbackUiState>).data.isLoading) || uiState is UiState.Loading
                )
            }

        }
    }
}
