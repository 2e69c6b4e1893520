/*
 * Turns the repository's list flow into a StateFlow of screen states: Loading at first, then
 * Success with each emitted list, or Error with the exception if the flow fails.
 */
package com.example.quantumsniperhub.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.quantumsniperhub.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(dataRepository: DataRepository) : ViewModel() {
    /**
     * The type argument makes the flow carry the base state type, so catch can emit Error into it;
     * WhileSubscribed(5000) keeps collecting for 5 s after the last collector leaves.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data
        .map<List<String>, MainScreenUiState> { MainScreenUiState.Success(it) }
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MainScreenUiState.Loading)
}
