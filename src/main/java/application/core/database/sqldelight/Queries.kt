/*
 * Declares four query classes that only wrap a driver with TransacterImpl transaction support and
 * define no queries.
 */
package application.core.database.sqldelight

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LinksQueries(driver: SqlDriver) : TransacterImpl(driver)

class RulesQueries(driver: SqlDriver) : TransacterImpl(driver)

class IconsQueries(driver: SqlDriver) : TransacterImpl(driver)

class SentLinksQueries(driver: SqlDriver) : TransacterImpl(driver)
