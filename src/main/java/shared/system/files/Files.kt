package shared.system.files

import java.io.File

/**
 * Lets only the owner read and write the file (and run it, when [executable]).
 */
fun File.withOwnerOnlyPermissions(executable: Boolean): File = apply {
    setReadable(false, false)
    setWritable(false, false)
    setExecutable(false, false)
    setReadable(true, true)
    setWritable(true, true)
    setExecutable(executable, true)
}
