/*
 * Drives feedback submission. userFeedback drops blank text, then in viewModelScope marks the
 * state as loading and asks FeedbackRepository to submit. On success, error or exception it clears
 * the loading flag. Outcome messages go out once through feedbackResult, a MutableSharedFlow built
 * with no replay, so a screen must already be collecting to see them. The lasting state is the
 * UiState held by BaseViewModel, which starts as Success with a default FeedbackUiState.
 */
package com.evdanex.roadtravel.ui.activities.feedback

import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.feedback.repository.FeedbackRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * 反馈页面的ViewModel类
 * 处理用户反馈相关的UI状态
 */
class FeedbackViewModel @Inject constructor(
    private val feedbackRepository: FeedbackRepository,
) : BaseViewModel<UiState<FeedbackUiState>>() {
    
    // 反馈结果事件流
    private val _feedbackResult = MutableSharedFlow<FeedbackResult>()
    val feedbackResult: SharedFlow<FeedbackResult> = _feedbackResult.asSharedFlow()
    
    override fun createInitialState(): UiState<FeedbackUiState> = 
        UiState.Success(FeedbackUiState())
    
    /**
     * 用户提交反馈
     */
    fun userFeedback(content: String) {
        // trim() makes whitespace-only input such as "   " count as empty, so no request is sent
        // and no result event is emitted.
        if (content.trim().isEmpty()) {
            LogManager.w("FeedbackViewModel", "反馈内容为空")
            return
        }
        
        viewModelScope.launch {
            // When the state is Success, only isLoading is flipped and the other data is kept; any
            // other state is replaced by Loading with a message.
            updateState {
                when (val currentState = this) {
                    is UiState.Success -> UiState.Success(currentState.data.copy(isLoading = true))
                    else -> UiState.Loading("提交反馈中...")
                }
            }
            
            try {
                when (val result = feedbackRepository.userFeedback(content)) {
                    is Resource.Success -> {
                        LogManager.d("FeedbackViewModel", "反馈提交成功")
                        // Builds a fresh FeedbackUiState rather than copying the current data, so
                        // any other fields go back to their defaults.
                        updateState { UiState.Success(FeedbackUiState(isLoading = false)) }
                        _feedbackResult.emit(FeedbackResult.Success("反馈提交成功，感谢您的建议！"))
                    }
                    
                    is Resource.Error -> {
                        LogManager.e("FeedbackViewModel", "反馈提交失败: ${result.message}")
                        updateState { UiState.Success(FeedbackUiState(isLoading = false)) }
                        // ifEmpty swaps in the generic message only when the message is exactly
                        // empty; a message made of spaces is passed through unchanged.
                        _feedbackResult.emit(FeedbackResult.Error(result.message.ifEmpty { "提交失败，请稍后重试" }))
                    }
                    
                    is Resource.Loading -> {
                        // Loading状态已经在上面处理了
                    }
                }
            } catch (e: Exception) {
                // Catches anything thrown by the repository call and always reports the same
                // network message, whatever the real cause.
                LogManager.e("FeedbackViewModel", "反馈提交异常", e)
                updateState { UiState.Success(FeedbackUiState(isLoading = false)) }
                _feedbackResult.emit(FeedbackResult.Error("网络异常，请检查网络连接"))
            }
        }
    }
}
