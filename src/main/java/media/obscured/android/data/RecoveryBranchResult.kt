/*
 * Holds either a list of server endpoints or a thrown error as one result.
 */
package media.obscured.android.data

internal sealed interface RecoveryBranchResult {
  data class Endpoints(
    val values: List<ServerEndpoint>,
  ) : RecoveryBranchResult

  data class Failure(
    val error: Throwable,
  ) : RecoveryBranchResult
}
