/*
 * Sealed states MainScreen switches over: loaded strings, a failure, or loading.
 */
package com.example.quantumsniperhub.ui.main

sealed interface MainScreenUiState {
    data class Success(val data: List<String>) : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    /**
     * MainScreen draws nothing in this state.
     */
    data object Loading : MainScreenUiState
}
