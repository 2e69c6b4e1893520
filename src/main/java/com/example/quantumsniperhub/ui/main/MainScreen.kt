package com.example.quantumsniperhub.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.example.quantumsniperhub.data.DefaultDataRepository
import com.example.quantumsniperhub.theme.QuantumSniperHubTheme

/*
 * Stateful Composable
 * Entry point composable with knowledge of its ViewModel via a provider
 * Delegates rendering based on a UiState to a stateless version of this screen
 */
@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel = viewModel { MainScreenViewModel(DefaultDataRepository()) },
) {

    // Collection pauses below the STARTED lifecycle state, so a hidden screen renders no updates.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // A delegated property cannot be smart-cast, so the state is bound to s for each branch.
    when (val s = state) {
        is MainScreenUiState.Success -> {
            MainScreen(
                data = s.data,
                modifier = modifier
            )
        }
        is MainScreenUiState.Error -> Text("Error loading data: ${s.throwable.message}")
        // Loading draws nothing; the area stays blank until Success or Error arrives.
        MainScreenUiState.Loading -> {}
    }
}

/*
 * Stateless Composable
 * Knows nothing about the VM and has data passed in
 * Split further into smaller stateless Composables all the way down
 */
@Composable
fun MainScreen(
    data: List<String>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // An empty list leaves the Column empty; otherwise one Greeting per entry, in list order.
        for (s in data)
            Greeting(s)
    }
}

@Composable
fun Greeting(
    name: String,
    modifier: Modifier = Modifier
) {
    Text("Hello $name!", modifier = modifier)
}

// Previews recreate the use case, not the component
@Preview(showSystemUi = true, showBackground = true)
@Composable
fun MainScreenPreview() {
    QuantumSniperHubTheme {
    }
}

@Preview(showSystemUi = true, showBackground = true, heightDp = 1024)
@Composable
fun MainScreenPortraitPreview() {
    QuantumSniperHubTheme {
    }
}
