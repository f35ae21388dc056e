/*
 * Opens a JDBC SQLite driver on one database file, ensures the targets table exists on every open,
 * and closes the driver when asked.
 */
package application.core.database.sqldelight

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import application.shared.desktop.platform.ApplicationDirectories

import okio.Path

class DesktopSqlDriverFactory(private val dbFile: Path) {

    /**
     * The database lives as flechette.db inside the application data directory.
     */
    constructor(applicationDirectories: ApplicationDirectories) : this(applicationDirectories.dataDirectory / "flechette.db")

    /** Opens the database file, creating the schema when missing. */
    fun createDriver(): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:$dbFile").also { driver ->
        try {
            driver.execute(
                null,
                "CREATE TABLE IF NOT EXISTS targets(id TEXT PRIMARY KEY, name TEXT NOT NULL, exec TEXT NOT NULL)",
                0,
            )
        } catch (e: Exception) {
            // Closes the new driver before rethrowing, so a failed schema step leaves no open
            // connection behind.
            driver.close()
            throw e
        }
    }

    fun stopDriver(driver: SqlDriver) = driver.close()
}
