/*
 * Holds the rule queries; it defines no operations of its own.
 */
package application.core.rules

import application.core.database.sqldelight.RulesQueries

class RealRulesRepository(val rulesQueries: RulesQueries)
