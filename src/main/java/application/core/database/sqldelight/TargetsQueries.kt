/*
 * Reads and writes the targets table by hand: selectAll returns a Query that maps rows to
 * LinkTarget, and each write calls notifyQueries with the table name "targets", so listeners of
 * selectAll run the query again.
 */
package application.core.database.sqldelight

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

import application.core.targets.LinkTarget

class TargetsQueries(driver: SqlDriver) : TransacterImpl(driver) {

    fun selectAll(): Query<LinkTarget> =
        Query(SELECT_ALL, arrayOf("targets"), driver, "Targets.sq", "selectAll", "SELECT id, name, exec FROM targets ORDER BY name") {
            // Columns are read by position in the SELECT order id, name, exec.
            LinkTarget(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!)
        }

    fun deleteAll() {
        driver.execute(DELETE_ALL, "DELETE FROM targets", 0)
        notifyQueries(DELETE_ALL) { emit -> emit("targets") }
    }

    fun insert(target: LinkTarget) {
        // 3 is the parameter count; bind indexes are zero-based and follow the column list.
        driver.execute(INSERT, "INSERT INTO targets(id, name, exec) VALUES (?, ?, ?)", 3) {
            bindString(0, target.id)
            bindString(1, target.name)
            bindString(2, target.exec)
        }
        notifyQueries(INSERT) { emit -> emit("targets") }
    }

    private companion object {
        /**
         * Each statement has its own identifier, which the driver uses to key the statement and
         * notifyQueries uses to name the change.
         */
        const val SELECT_ALL = 1
        const val DELETE_ALL = 2
        const val INSERT = 3
    }
}
