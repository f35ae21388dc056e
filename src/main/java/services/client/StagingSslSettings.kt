package services.client

import javax.net.ssl.SSLContext

/**
 * No staging certificate ships with this build, so the context trusts the JVM's default authorities.
 */
object StagingSslSettings {
    val sslContext: SSLContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }
}
