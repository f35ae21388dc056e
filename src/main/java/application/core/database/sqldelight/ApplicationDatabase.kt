/*
 * Groups one query object per table around a single SQL driver, which they all share; transactions
 * come from TransacterImpl, and the factory only wraps a given driver.
 */
package application.core.database.sqldelight

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ApplicationDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    val targetsQueries = TargetsQueries(driver)
    val linksQueries = LinksQueries(driver)
    val rulesQueries = RulesQueries(driver)
    val iconsQueries = IconsQueries(driver)
    val sentLinksQueries = SentLinksQueries(driver)
}

class ApplicationDatabaseFactory {
    fun createDatabase(driver: SqlDriver): ApplicationDatabase = ApplicationDatabase(driver)
}
