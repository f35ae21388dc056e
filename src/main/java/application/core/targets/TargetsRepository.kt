/*
 * Contract for observing the stored link targets and replacing them all at once.
 */
package application.core.targets

import kotlinx.coroutines.flow.Flow

interface TargetsRepository {
    fun fetchAll(): Flow<List<LinkTarget>>

    suspend fun replaceAll(targets: List<LinkTarget>)
}
