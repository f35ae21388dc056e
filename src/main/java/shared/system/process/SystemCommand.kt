package shared.system.process

import java.io.IOException

/**
 * Runs [command], waits for it and hands its output (stderr merged) to [block]; a non-zero exit throws.
 */
fun <T> systemCommandLineOutputOf(vararg command: String, block: (String) -> T): T {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    val exitCode = process.waitFor()
    if (exitCode != 0) throw IOException("'${command.first()}' exited with $exitCode: $output")
    return block(output)
}
