/*
 * Holds the link queries; it defines no operations of its own.
 */
package application.core.links

import application.core.database.sqldelight.LinksQueries

class RealLinksRepository(val linksQueries: LinksQueries)
