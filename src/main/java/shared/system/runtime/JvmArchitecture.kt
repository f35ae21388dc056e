/*
 * Maps the os.arch property, read once, to X64, Arm64 or Other.
 */
package shared.system.runtime

enum class JvmArchitecture { X64, Arm64, Other }

val currentJvmArchitecture: JvmArchitecture = when (System.getProperty("os.arch")) {
    "amd64", "x86_64" -> JvmArchitecture.X64
    "aarch64", "arm64" -> JvmArchitecture.Arm64
    else -> JvmArchitecture.Other
}
