/*
 * Supplies the list of strings the main screen shows; the default emits one fixed three-item list,
 * once.
 */
package com.example.quantumsniperhub.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface DataRepository {
    val data: Flow<List<String>>
}

class DefaultDataRepository : DataRepository {
    override val data: Flow<List<String>> = flowOf(listOf("Android", "Compose", "Kotlin"))
}
