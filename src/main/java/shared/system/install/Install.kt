package shared.system.install

import application.shared.desktop.platform.conveyorProperties

import java.io.File

/**
 * The running executable: the native launcher of a packaged start, else the java binary.
 */
val ownExecutable: File = File(ProcessHandle.current().info().command().orElse("java"))

fun isRunningFromDistributable(): Boolean = conveyorProperties != null
