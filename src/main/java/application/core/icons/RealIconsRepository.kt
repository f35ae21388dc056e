/*
 * Holds the SQL driver and icon queries; it defines no operations.
 */
package application.core.icons

import app.cash.sqldelight.db.SqlDriver

import application.core.database.sqldelight.IconsQueries

class RealIconsRepository(val driver: SqlDriver, val iconsQueries: IconsQueries)
