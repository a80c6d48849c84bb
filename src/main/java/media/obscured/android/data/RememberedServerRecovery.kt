/*
 * Recovers a server by running timed probes of one remembered endpoint alongside a discovery call
 * in one coroutine scope, with both branches reporting into a shared channel. The receiving loop
 * counts results until both branches have reported. It stops early on a non-empty list or an
 * identity-change failure, and cancels both branches when it does. Other failures only mark a
 * branch as finished, so the result is an empty list when neither branch finds anything.
 */
package media.obscured.android.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Races one staged probe series for the remembered server with a discovery pass.
 *
 * Discovery starts immediately. The remembered pass waits for each configured offset on the
 * recovery timeline before probing. The first non-empty endpoint list wins; a
 * [ServerIdentityChangedException] from either branch is rethrown.
 */
internal suspend fun recoverRememberedServer(
    policy: RememberedServerRetryPolicy = RememberedServerRetryPolicy(),
    probeRemembered: suspend (attempt: Int, timeoutMs: Long) -> ServerEndpoint?,
    discover: suspend () -> List<ServerEndpoint>,
    onProgress: (RememberedServerRecoveryProgress) -> Unit = {},
    nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    wait: suspend (Long) -> Unit = { delay(it) },
): List<ServerEndpoint> = coroutineScope {
    // Capacity two lets each branch send its one result without suspending, even after the
    // receiver has already returned.
    val channel = Channel<RecoveryBranchResult>(2)
    val recoveryStartedAtMs = nowMs()
    val rememberedJob = launch {
        try {
            val offsets = policy.attemptOffsetsMs.iterator()
            if (!offsets.hasNext()) {
                channel.send(RecoveryBranchResult.Endpoints(emptyList()))
                return@launch
            }
            var offsetMs = offsets.next()
            // Offsets are measured from the recovery start, so a delay of zero or less means that
            // moment has passed and the probe runs at once.
            val firstDelay = offsetMs - (nowMs() - recoveryStartedAtMs)
            if (firstDelay > 0L) {
                wait(firstDelay)
            }
            var attempt = 1
            while (true) {
                // Total is the offset count, and the flag is true for every attempt after the
                // first.
                onProgress(
                    RememberedServerRecoveryProgress(
                        attempt,
                        policy.attemptOffsetsMs.size,
                        attempt > 1,
                    ),
                )
                val endpoint = probeRemembered(attempt, policy.timeoutFor(attempt))
                if (endpoint != null) {
                    channel.send(RecoveryBranchResult.Endpoints(listOf(endpoint)))
                    return@launch
                }
                if (!offsets.hasNext()) {
                    channel.send(RecoveryBranchResult.Endpoints(emptyList()))
                    return@launch
                }
                offsetMs = offsets.next()
                // Time spent probing is subtracted. For example, offsets 0 and 5000 with a 3000 ms
                // first probe wait only 2000 ms before attempt 2.
                val delayUntilAttempt = offsetMs - (nowMs() - recoveryStartedAtMs)
                if (delayUntilAttempt > 0L) {
                    wait(delayUntilAttempt)
                }
                attempt++
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling a losing branch stops it instead of
            // sending a Failure.
            throw error
        } catch (error: Throwable) {
            channel.send(RecoveryBranchResult.Failure(error))
        }
    }
    val discoveryJob = launch {
        try {
            channel.send(RecoveryBranchResult.Endpoints(discover()))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            channel.send(RecoveryBranchResult.Failure(error))
        }
    }

    var received = 0
    // Each branch sends exactly one result, so two receives mean both have finished.
    while (received < 2) {
        when (val result = channel.receive()) {
            is RecoveryBranchResult.Endpoints -> {
                received++
                if (result.values.isNotEmpty()) {
                    rememberedJob.cancel()
                    discoveryJob.cancel()
                    channel.close()
                    return@coroutineScope result.values
                }
            }

            is RecoveryBranchResult.Failure -> {
                // Other failures are only counted, which leaves the remaining branch free to
                // produce endpoints.
                received++
                // An identity change from either branch aborts the whole recovery.
                if (result.error is ServerIdentityChangedException) {
                    rememberedJob.cancel()
                    discoveryJob.cancel()
                    channel.close()
                    throw result.error
                }
            }
        }
    }
    // Reached only when both branches reported empty lists or failures other than an identity
    // change.
    channel.close()
    emptyList()
}
