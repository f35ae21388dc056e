/*
 * Backs TargetsRepository with the targets table: fetchAll runs the name-sorted query again on IO
 * whenever the table reports a change, and replaceAll swaps the whole list.
 */
package application.core.targets

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import application.core.database.sqldelight.TargetsQueries

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class RealTargetsRepository(private val targetsQueries: TargetsQueries) : TargetsRepository {

    override fun fetchAll(): Flow<List<LinkTarget>> =
        targetsQueries.selectAll().asFlow().mapToList(Dispatchers.IO)

    override suspend fun replaceAll(targets: List<LinkTarget>) = withContext(Dispatchers.IO) {
        // Delete and inserts share one transaction, so a failing insert, such as a duplicate id,
        // rolls the delete back too.
        targetsQueries.transaction {
            targetsQueries.deleteAll()
            targets.forEach(targetsQueries::insert)
        }
    }
}
