// A small stand-in of singleinstanceapp written for this project, holding only what the project calls.
package org.codeartisans.singleinstanceapp

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.newsclub.net.unix.AFUNIXServerSocket
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress

private val logger = KotlinLogging.logger {}

/**
 * Keeps one running instance per [unixSocketPath]: a later start hands its arguments over the socket
 * to the running one ([onIncomingArgs] there) and then calls [onClientExit].
 */
class SingleInstanceApp(
    private val unixSocketPath: Path,
    private val onIncomingArgs: (Array<String>) -> Unit,
    private val onClientExit: () -> Unit,
    private val serverDispatcher: CoroutineDispatcher,
) {
    private var server: AFUNIXServerSocket? = null

    fun lock(args: Array<String>) {
        val address = AFUNIXSocketAddress.of(unixSocketPath)
        val client = try {
            AFUNIXSocket.connectTo(address)
        } catch (e: IOException) {
            null // No file, or a stale one left by a dead process
        }
        if (client != null) {
            client.use {
                DataOutputStream(it.outputStream).run {
                    writeInt(args.size)
                    args.forEach(::writeUTF)
                    flush()
                }
                DataInputStream(it.inputStream).readBoolean()
            }
            onClientExit()
            return
        }
        Files.deleteIfExists(unixSocketPath)
        unixSocketPath.parent?.let { Files.createDirectories(it) }
        val server = AFUNIXServerSocket.bindOn(address).also { this.server = it }
        CoroutineScope(serverDispatcher).launch {
            while (!server.isClosed) {
                try {
                    server.accept().use {
                        val input = DataInputStream(it.inputStream)
                        onIncomingArgs(Array(input.readInt()) { input.readUTF() })
                        DataOutputStream(it.outputStream).run {
                            writeBoolean(true)
                            flush()
                        }
                    }
                } catch (e: Exception) {
                    logger.warn(e) { "Single-instance hand-over failed" }
                }
            }
        }
    }
}
