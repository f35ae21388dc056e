/*
 * Holds the sent-link queries; it defines no operations of its own.
 */
package application.core.links

import application.core.database.sqldelight.SentLinksQueries

class RealSentLinksRepository(val sentLinksQueries: SentLinksQueries)
