// Stand-in for the platform's call results and I/O errors (fleet.api): holds only what src/main calls.
package fleet.api

import kotlinx.serialization.Serializable

sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw IllegalStateException(error.toString())
  }

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Failure)?.error

fun <T> T.toRpcResult(): RpcResult<T, Nothing> = RpcResult.success(this)

@Serializable
sealed class IOError {
  abstract val message: String

  @Serializable data class FileNotFound(override val message: String) : IOError()
  @Serializable data class FileAlreadyExists(override val message: String) : IOError()
  @Serializable data class DirectoryNotEmpty(override val message: String) : IOError()
  @Serializable data class FileHashMismatch(override val message: String) : IOError()
  @Serializable data class Other(override val message: String) : IOError()
}

fun ioException(error: IOError): Throwable = java.io.IOException(error.toString())

@Serializable
enum class OpenMode {
  /** Writes whether or not the file exists. */
  Create,
  /** Fails with FileAlreadyExists when the file exists. */
  New,
  /** Fails with FileNotFound when the file does not exist. */
  Existing,
}

@Serializable
data class ExitStatus(val code: Int)
