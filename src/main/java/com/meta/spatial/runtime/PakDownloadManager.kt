package com.meta.spatial.runtime

import android.os.StatFs
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.SpatialLogger
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Download lifecycle manager. Handles the full pipeline:
 * download → validate → rename → mount.
 *
 * This manager contains no SQL and no worker dependencies. It operates purely on files, state
 * machines, and an executor. Workers observe it through [DownloadHandle] and [DownloadState].
 *
 * Thread safety:
 * - [activeDownloads] is a ConcurrentHashMap for thread-safe handle registry
 * - [lockedFiles] tracks which destination files are owned by download workers
 * - Concurrent calls to [start] for the same pakName return the same handle
 * - [cleanupStalePartials] never deletes partials whose destination is locked by an active
 *   download
 */
class PakDownloadManager(
  private val downloader: PakDownloader,
  private val minimumDiskSpaceBytes: Long = 100L * 1024 * 1024,
  // Executor that runs downloads; defaults to a cached pool of daemon threads.
  private val executor: Executor = defaultExecutor(),
) {
  /** Active download handles keyed by pakName. Enables dedup and status queries. */
  private val activeDownloads = ConcurrentHashMap<String, DownloadHandle>()

  /**
   * Destination file absolute paths currently owned by active downloads. Values are the handle
   * that owns the lock, so a second download to the same file under a different pakName fails
   * fast (filesystem-level exclusion, not just name-level).
   */
  private val lockedFiles = ConcurrentHashMap<String, DownloadHandle>()

  /** Scoped logger for download lifecycle events. */
  private val logger: SpatialLogger.ScopedLogger =
      SpatialLogger.scoped(
          SpatialLogger.Category.NETWORK,
          "PakDownloadManager",
      )

  // Created lazily: only validations with a timeout use it.
  // Daemon thread, priority slightly below normal so it doesn't fight the render loop.
  private val validatorExecutorLazy = lazy {
    java.util.concurrent.Executors.newSingleThreadExecutor { r ->
      Thread(r, "PakDownload-Validator").also {
        // Being a daemon, this thread does not keep the process alive if a validator hangs.
        it.isDaemon = true
        it.priority = 4
      }
    }
  }
  private val validatorExecutor: java.util.concurrent.ExecutorService
    get() = validatorExecutorLazy.value

  companion object {
    /**
     * Tmp scratch suffix appended to the destination file name while the download is in flight.
     */
    const val TMP_SUFFIX: String = ".tmp"

    // Throttle thresholds for cancellation granularity vs UI update frequency.
    // 256 KB keeps the UI smooth without flooding; 5 MB keeps disk-stat syscalls
    // cheap.
    private const val PROGRESS_EMIT_INTERVAL_BYTES: Long = 256L * 1024

    private const val DISK_CHECK_INTERVAL_BYTES: Long = 5L * 1024 * 1024

    // Speed window cadence. 2s damps the burst-after-stall spikes that per-chunk
    // single-shot samples produce.
    private const val SPEED_WINDOW_NS: Long = 2_000_000_000L

    // Stale-partial matchers for [cleanupStalePartials]. TMP_REGEX matches the canonical
    // `<dest>.tmp` scratch (e.g. `tiny.pak.tmp`) and the `<dest>.<ns>.tmp` fallback used when the
    // canonical tmp path is a directory. PUBLISH_REGEX matches the `<dest>.<ns>.publish` staging
    // file from the copy fallback in [finalizeRename]. ALT_PARTIAL_SUFFIX_REGEX strips the
    // `.<n>.tmp` / `.<n>.publish` suffix to recover the destination path.
    private val TMP_REGEX = Regex(""".*\.pak(\.\d+)?\.tmp""")
    private val PUBLISH_REGEX = Regex(""".*\.pak\.\d+\.publish""")
    private val ALT_PARTIAL_SUFFIX_REGEX = Regex("""\.\d+(\.publish|\.tmp)$""")

    private fun defaultExecutor(): Executor {
      // The counter gives each pool thread a distinct name for logs and thread dumps.
      val counter = java.util.concurrent.atomic.AtomicInteger(0)
      return java.util.concurrent.Executors.newCachedThreadPool { r ->
        Thread(r, "PakDownload-${counter.incrementAndGet()}").also {
          it.isDaemon = true
          it.priority = 4
        }
      }
    }
  }

  // Sliding-window speed tracker. Once at least 2s have passed since the window start, the next
  // update reports throughput averaged over that window. Single-shot samples are too noisy on
  // bursty links; a 2s window damps spikes while still reacting to genuine speed changes within a
  // couple of seconds. One tracker per active download; access is synchronized.
  internal class SpeedTracker(initialBytes: Long = 0) {
    private var windowStartTime = System.nanoTime()
    private var windowStartBytes = initialBytes
    private var lastSpeed: Long = 0L

    @Synchronized
    fun update(currentBytes: Long): Long {
      val now = System.nanoTime()
      val elapsed = now - windowStartTime
      if (elapsed >= SPEED_WINDOW_NS) {
        val deltaBytes = currentBytes - windowStartBytes
        // Example: 4,194,304 bytes over a 2,000,000,000 ns window gives 4,194,304 * 1e9 / 2e9 =
        // 2,097,152 B/s. The rate is always averaged over at least SPEED_WINDOW_NS, never over a
        // single chunk.
        lastSpeed = if (elapsed > 0) deltaBytes * 1_000_000_000L / elapsed else 0L
        windowStartTime = now
        windowStartBytes = currentBytes
      }
      // Between window rollovers this returns the previous window's rate, so it reads 0 until the
      // first 2s window closes.
      return lastSpeed
    }

    @Synchronized
    fun reset(currentBytes: Long) {
      windowStartTime = System.nanoTime()
      windowStartBytes = currentBytes
      lastSpeed = 0L
    }
  }

  /**
   * Start a download. Returns a [DownloadHandle] immediately - the download runs asynchronously on
   * the provided executor.
   *
   * If a download for the same pakName is already active, returns the existing handle instead of
   * starting a duplicate. A request with a scheme other than http or https returns a handle that
   * has already failed with [DownloadError.InvalidUri].
   */
  fun start(request: DownloadRequest): DownloadHandle {
    // Guarantee pakName non-blank at the boundary so the manager only handles
    // valid requests.
    require(request.pakName.isNotBlank()) { "DownloadRequest.pakName must be non-blank" }
    // Scheme allowlist: only http and https URIs are handed to the downloader.
    val scheme = request.uri.scheme?.lowercase(java.util.Locale.ROOT)
    // A URI with no scheme gives a null scheme and also fails here. This handle is never put into
    // activeDownloads, so getHandle() returns null for it.
    if (scheme != "http" && scheme != "https") {
      val handle = DownloadHandle(request)
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.InvalidUri(
                  uri = request.uri,
                  reason = "Unsupported scheme '$scheme' (only http and https are allowed)",
              )
          )
      )
      return handle
    }
    // computeIfAbsent eliminates the check-then-act window between lookup and put, so two
    // concurrent callers for the same pakName share one handle and one download.
    val first =
        activeDownloads.computeIfAbsent(request.pakName) { _ ->
          val handle = DownloadHandle(request)
          // Only a warning: the download still runs without any completion check.
          if (request.expectedSizeBytes == null && request.validator == null) {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.WARN,
                  logger.category,
                  logger.scopeName,
                  "No expectedSizeBytes or validator set \u2014 incomplete downloads cannot be detected",
                  mapOf("pakName" to request.pakName),
              )
            }
          }
          if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.INFO,
                logger.category,
                logger.scopeName,
                "Download started",
                mapOf("pakName" to request.pakName, "uri" to request.uri.toString()),
            )
          }
          CompletableFuture.runAsync(
              {
                try {
                  executeDownload(handle, request)
                } catch (t: Throwable) {
                  // Catches OOM, StackOverflow, and any non-Exception
                  // Throwable that escapes executeDownload's own error handling.
                  // Without this, the worker thread dies silently and the
                  // activeDownloads slot leaks.
                  val normalized = (t as? Exception) ?: RuntimeException(t)
                  handle.transitionTo(DownloadState.Failed(DownloadError.Unknown(normalized)))
                } finally {
                  // Both removes pass the value, so they only drop entries that still map to this
                  // handle. A newer handle registered after cleanup() for the same name or path is
                  // left alone.
                  activeDownloads.remove(request.pakName, handle)
                  lockedFiles.remove(request.destinationFile.absolutePath, handle)
                }
              },
              executor,
          )
          // This handle is the value stored by computeIfAbsent and the one returned to every
          // caller for this pakName.
          handle
        }
    // If `first.request` differs from our caller's `request`, an existing handle was returned
    // and the caller's request was not used.
    if (first.request !== request && first.request != request) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Deduplicated start() for pakName ignored caller's distinct request",
            mapOf(
                "pakName" to request.pakName,
                "existingUri" to first.request.uri.toString(),
                "newUri" to request.uri.toString(),
            ),
        )
      }
    }
    return first
  }

  /** Get an active download handle by pakName. Returns null if no active download. */
  fun getHandle(pakName: String): DownloadHandle? = activeDownloads[pakName]

  /**
   * Run validation (file-exists, size-check, custom validator) against the destination file for a
   * completed download - without starting a new one.
   *
   * Returns:
   * - `null` if [request.destinationFile] exists, matches expected size (if set), and passes the
   * user-supplied [DownloadRequest.validator]
   * - [DownloadError.IoError] with [FileNotFoundException] if file missing
   * - [DownloadError.SizeMismatch] if size differs from expectedSizeBytes
   * - the validator's error, or [DownloadError.ValidationFailed] if the validator threw
   */
  fun validateFile(request: DownloadRequest): DownloadError? {
    val file = request.destinationFile
    if (!file.exists()) {
      return DownloadError.IoError(FileNotFoundException(file.absolutePath), file)
    }
    request.expectedSizeBytes?.let { expected ->
      val actual = file.length()
      if (actual != expected) {
        return DownloadError.SizeMismatch(expected, actual)
      }
    }
    request.validator?.let { validator ->
      return try {
        // This runs on the caller's thread with no timeout, unlike runValidation's optional
        // bounded path.
        validator(file)
      } catch (e: Throwable) {
        // Catching Throwable turns any validator failure, including Errors, into a returned
        // ValidationFailed.
        DownloadError.ValidationFailed("Validator threw: ${e.javaClass.simpleName}: ${e.message}")
      }
    }
    return null
  }

  /**
   * Mount a downloaded pak file via [PakManager]. Called after READY state confirmed. Returns the
   * status from PakManager.mount(), or OpenFailed if the file is missing.
   *
   * Logs ERROR on a missing file, INFO on the attempt, and ERROR on a non-OK status.
   */
  fun tryMount(pakName: String, file: File): PakManager.MountStatus {
    if (!file.exists()) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "File missing at mount time",
            mapOf("pakName" to pakName, "file" to file.absolutePath),
        )
      }
      return PakManager.MountStatus.OpenFailed
    }
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Attempting mount",
          mapOf("pakName" to pakName, "file" to file.absolutePath),
      )
    }
    // A non-OK status is logged and returned; nothing is retried or deleted here.
    val status = PakManager.mount(pakName, file)
    if (!status.isOk) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Mount failed",
            mapOf("pakName" to pakName, "status" to status.name),
        )
      }
    }
    return status
  }

  /**
   * Synchronously cancel an active download, remove its handle from [activeDownloads] and, once
   * it has finished, its file lock, delete the `.tmp` scratch files next to [file], and delete
   * [file] itself if it is a `.pak` file. A worker still running keeps the lock until it drains,
   * so a download of the same file started right away cannot share its `.tmp` scratch.
   *
   * Mount teardown is the caller's responsibility before this call.
   *
   * Returns true if the pak file was deleted.
   */
  fun cleanup(pakName: String, file: File): Boolean {
    val activeHandle = activeDownloads[pakName]
    // Cancel before unregistering, so a worker still running sees the cancel flag even after its
    // map slots are gone.
    activeHandle?.cancel()
    activeHandle?.let { activeDownloads.remove(pakName, it) }
    activeHandle?.takeIf { it.isTerminated }?.let { lockedFiles.remove(file.absolutePath, it) }

    // Reap the `<dest>.tmp` scratch in the same call so a later download does not
    // resume from it.
    File(file.parentFile, file.name + TMP_SUFFIX).let {
      // A directory at the tmp path is left untouched, and only `.pak` destinations have their
      // `.tmp` reaped here.
      if (it.isFile && it.name.endsWith(".pak.tmp")) it.delete()
    }
    // Also reap the `<dest>.<ns>.tmp` scratch fallback used when the canonical
    // `<dest>.tmp` is a directory. These names carry a timestamp, so match via
    // prefix+suffix.
    file.parentFile?.let { parent ->
      if (parent.isDirectory) {
        // The trailing dot keeps `tiny.pak` from matching `tiny.pak2.tmp`. `tiny.pak.tmp` and
        // `tiny.pak.<ns>.tmp` both match.
        val destPrefix = "${file.name}."
        parent.listFiles()?.forEach { entry ->
          if (entry.isFile && entry.name.startsWith(destPrefix) && entry.name.endsWith(TMP_SUFFIX)) {
            entry.delete()
          }
        }
      }
    }

    // Returns false for a missing file, a directory, or any extension other than `pak`. The tmp
    // cleanup above still runs in those cases.
    return if (file.isFile && file.extension == "pak") {
      val deleted = file.delete()
      if (deleted) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.INFO,
              logger.category,
              logger.scopeName,
              "Cleaned up",
              mapOf("pakName" to pakName, "file" to file.absolutePath),
          )
        }
      }
      deleted
    } else {
      false
    }
  }

  /**
   * Check available disk space for the partition containing [destination]. Returns null if the
   * parent does not exist, StatFs throws, or the reported value is not positive, so callers can
   * fail-open rather than misclassify a stat failure as DiskFull.
   */
  fun availableDiskSpace(destination: File): Long? {
    val parent = destination.parentFile ?: return null
    if (!parent.exists()) return null
    return try {
      // A reported 0 becomes null as well, so a zero from StatFs fails open instead of reading as
      // DiskFull.
      StatFs(parent.absolutePath).availableBytes.takeIf { it > 0L }
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * Variant of [cleanup] that, after running it, waits for the cancelled worker to finish, with a
   * bounded timeout.
   *
   * @param pakName the download to cancel
   * @param file the pak file (the tmp gets reaped too, like [cleanup])
   * @param timeoutMs bounded wait on the worker future. If the worker doesn't drain by this point,
   * a WARN is logged and the call returns anyway.
   * @return true if the pak file was deleted (same as [cleanup]'s semantics)
   */
  fun cleanupAndAwait(pakName: String, file: File, timeoutMs: Long = 5_000L): Boolean {
    // Read the handle before cleanup(), because cleanup() removes it from activeDownloads.
    val handle = activeDownloads[pakName]
    val deleted = cleanup(pakName, file)
    // A handle that has already terminated needs no wait.
    if (handle != null && !handle.isTerminated) {
      try {
        handle.future.get(timeoutMs, TimeUnit.MILLISECONDS)
      } catch (_: java.util.concurrent.TimeoutException) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              logger.category,
              logger.scopeName,
              "cleanupAndAwait timed out waiting for worker to drain",
              mapOf("pakName" to pakName, "timeoutMs" to timeoutMs.toString()),
          )
        }
      } catch (_: InterruptedException) {
        // Restore the interrupt flag so the caller can still observe it. The method returns
        // normally.
        Thread.currentThread().interrupt()
      } catch (_: Exception) {
        // ExecutionException from worker - already captured in handle state; swallow
        // here so this call never throws.
      }
      // A drained worker writes no more, so its file lock goes now rather than in its finally.
      if (handle.isTerminated) lockedFiles.remove(file.absolutePath, handle)
    }
    return deleted
  }

  /** Best-effort fsync of [file]'s parent directory so a rename into it becomes durable. */
  private fun fsyncParentDir(file: File) {
    val parent = file.parentFile ?: return
    var fd: FileDescriptor? = null
    try {
      // The directory itself is opened read-only so its entries can be fsynced. The descriptor is
      // closed in finally even when fsync throws.
      fd = android.system.Os.open(parent.absolutePath, android.system.OsConstants.O_RDONLY, 0)
      android.system.Os.fsync(fd)
    } catch (_: Throwable) {
      // Best effort. fsync failure must not abort the publish - the rename has
      // already landed so the file IS on disk, just possibly not yet durable.
    } finally {
      try {
        fd?.let { android.system.Os.close(it) }
      } catch (_: Throwable) {}
    }
  }

  /**
   * Destroy the download manager and cancel all active downloads. Safe to call from any thread.
   */
  @Synchronized
  fun destroy() {
    // Handles are cancelled, not awaited. Worker finally blocks that run after the clears below
    // find nothing to remove.
    for ((_, handle) in activeDownloads) {
      handle.cancel()
    }
    activeDownloads.clear()
    lockedFiles.clear()
    // Checking isInitialized avoids creating the validator thread just to shut it down.
    if (validatorExecutorLazy.isInitialized()) {
      validatorExecutorLazy.value.shutdownNow()
    }
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Destroyed",
          emptyMap(),
      )
    }
  }

  private fun executeDownload(handle: DownloadHandle, request: DownloadRequest) {
    val destFile = request.destinationFile
    val tmpFile = File(destFile.parentFile, destFile.name + TMP_SUFFIX)
    val parentDir = destFile.parentFile
    // These checks run before the lock and any tmp write, so a failure here leaves nothing on
    // disk.
    if (parentDir == null || !parentDir.exists()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  FileNotFoundException("Parent directory does not exist: $parentDir"),
                  destFile,
              )
          )
      )
      return
    }
    if (!parentDir.canWrite()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException("Parent directory is not writable: $parentDir"),
                  destFile,
              )
          )
      )
      return
    }
    // Refuse a destination path that is already a directory. Loud-fail before any
    // network or write attempt.
    if (destFile.exists() && destFile.isDirectory) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "Destination path already exists as a directory " +
                          "(not owned by download manager): ${destFile.absolutePath}"
                  ),
                  destFile,
              )
          )
      )
      return
    }
    // When another download owns this destination, fail fast before touching the
    // tmp scratch. Lock first; tmp writes second.
    val existing = lockedFiles.putIfAbsent(destFile.absolutePath, handle)
    if (existing != null && existing !== handle) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "File already locked by download '${existing.request.pakName}': ${destFile.absolutePath}"
                  ),
                  destFile,
              )
          )
      )
      return
    }
    // Resolve the tmp path:
    //  - If `<dest>.tmp` is a directory, fall back to a sibling scratch name.
    //    The directory is preserved - we do not delete what we did not create.
    //  - Otherwise use the canonical `<dest>.tmp`, which allows resume.
    val effectiveTmp: File =
        if (tmpFile.exists() && tmpFile.isDirectory) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.WARN,
                logger.category,
                logger.scopeName,
                "Preferred tmp path is a directory (not ours), using alternate",
                mapOf("blocked" to tmpFile.absolutePath),
            )
          }
          // The nanoTime suffix differs on every attempt, so a partial under this name is never
          // resumed. The stale-partial sweep removes it later.
          File(parentDir, "${destFile.name}.${System.nanoTime()}.tmp")
        } else {
          tmpFile
        }
    // Resume: if a partial file exists from a previous attempt and allowResume is set,
    // reuse its length, unless the configured resumeValidator rejects it.
    val existingTmp = effectiveTmp.takeIf { request.allowResume && it.exists() }
    // A zero-length tmp yields 0 and takes the fresh-start path without consulting
    // resumeValidator.
    val rawResumeOffset = existingTmp?.length() ?: 0L
    val resumeFromBytes =
        if (rawResumeOffset > 0L) {
          val validator = request.resumeValidator
          // A rejected partial is deleted so the downloader starts writing from offset 0.
          if (validator == null || validator(effectiveTmp, rawResumeOffset)) {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.INFO,
                  logger.category,
                  logger.scopeName,
                  "Resuming download",
                  mapOf(
                      "pakName" to request.pakName,
                      "resumeFrom" to rawResumeOffset.toString(),
                  ),
              )
            }
            rawResumeOffset
          } else {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.INFO,
                  logger.category,
                  logger.scopeName,
                  "Resume rejected by validator, restarting",
                  mapOf("pakName" to request.pakName),
              )
            }
            effectiveTmp.delete()
            0L
          }
        } else {
          0L
        }
    // Disk-full pre-check against the destination's partition: the remaining bytes plus
    // the minimum free-space floor must fit. A null result from the stat fails open.
    val expectedSize = request.expectedSizeBytes
    if (expectedSize != null) {
      // Example: 500 MB expected, 200 MB already in tmp, 100 MB floor means 400 MB must be free.
      // coerceAtLeast keeps a tmp larger than expectedSizeBytes from making remaining negative.
      val remaining = (expectedSize - resumeFromBytes).coerceAtLeast(0L)
      val available = availableDiskSpace(destFile)
      if (available != null && available < remaining + minimumDiskSpaceBytes) {
        handle.transitionTo(
            DownloadState.Failed(DownloadError.DiskFull(resumeFromBytes, expectedSize))
        )
        return
      }
    }

    val speedTracker = SpeedTracker(resumeFromBytes)
    // Last byte offset the downloader has reported via onProgress. Used by the
    // error path to truncate torn bytes written past it.
    val lastSafeBytes = AtomicLong(resumeFromBytes)
    val sink =
        object : PakDownloader.ProgressSink {
          private val lastDiskCheck = AtomicLong(0L)
          private val lastEmittedBytes = AtomicLong(resumeFromBytes)

          /**
           * Throttled progress emission. Avoids flooding the consumer with micro-progress events on
           * every socket read. Emit when: (a) bytesDownloaded is at least
           * [PROGRESS_EMIT_INTERVAL_BYTES] past the last emitted value, (b) we just hit completion
           * (bytesDownloaded >= totalBytes), or (c) progress went backwards.
           *
           * The disk-space check is interval-gated and reuses the same [availableDiskSpace]
           * helper as the pre-flight check; firing on every progress tick would stat the filesystem
           * per chunk which is wasteful. When fewer than [minimumDiskSpaceBytes] remain on the
           * destination parent, fail with `DiskFull` AND ALSO propagate cancel
           * on the handle so any future onProgress tick short-circuits at the
           * `handle.isCancelled` guard.
           */
          override fun onProgress(bytesDownloaded: Long, totalBytes: Long?) {
            // Once cancelled, later reports do not advance lastSafeBytes, so the error path
            // truncates to the last offset seen before the cancel.
            if (handle.isCancelled) return
            // Track the latest reported byte offset for the truncate-on-error path.
            lastSafeBytes.set(bytesDownloaded)

            // Periodic disk-space gate: at most one StatFs call per
            // [DISK_CHECK_INTERVAL_BYTES] of progress.
            val diskLast = lastDiskCheck.get()
            // lastDiskCheck starts at 0, not resumeFromBytes. A download resumed at 50 MB
            // therefore stats the disk on its first tick, since 50 MB minus 0 exceeds the 5 MB
            // gate.
            if (bytesDownloaded - diskLast > DISK_CHECK_INTERVAL_BYTES) {
              lastDiskCheck.set(bytesDownloaded)
              // Fail-open (null from helper) so transient StatFs errors do not
              // misclassify as DiskFull.
              val avail = availableDiskSpace(destFile)
              // Mid-download only the free-space floor is checked. Remaining bytes are not added,
              // unlike the pre-flight check.
              if (avail != null && avail < minimumDiskSpaceBytes) {
                handle.transitionTo(
                    DownloadState.Failed(DownloadError.DiskFull(bytesDownloaded, totalBytes))
                )
                handle.cancel()
                return
              }
            }
            // Boundary check vs last emitted, which starts at resumeFromBytes.
            val lastEmitted = lastEmittedBytes.get()
            // Example: lastEmitted 1,000,000 and a report of 600,000 moves the baseline down and
            // restarts the speed window at 600,000, so the next rate is not computed from a
            // negative delta.
            if (bytesDownloaded - lastEmitted < 0L) {
              // Backwards progress. Reset the baseline.
              lastEmittedBytes.set(bytesDownloaded)
              speedTracker.reset(bytesDownloaded)
            }
            val crossedBoundary = bytesDownloaded - lastEmitted >= PROGRESS_EMIT_INTERVAL_BYTES
            val isComplete = totalBytes != null && bytesDownloaded >= totalBytes
            // Emission rule, with a 262,144-byte interval and lastEmitted at 0: 200,000 is
            // skipped, 300,000 is emitted. Backwards progress still emits because the local
            // lastEmitted holds the old, higher baseline, so the difference stays negative here.
            if (bytesDownloaded - lastEmitted >= 0L && !crossedBoundary && !isComplete) return
            lastEmittedBytes.set(bytesDownloaded)
            val progress =
                DownloadProgress(
                    bytesDownloaded = bytesDownloaded,
                    totalBytes = totalBytes,
                    bytesPerSecond = speedTracker.update(bytesDownloaded),
                    resumedFromByte = resumeFromBytes,
                )
            handle.transitionTo(DownloadState.Downloading(progress))
          }

          override fun onComplete() {
            // Cancellation is checked before validation, before rename and after rename;
            // a cancelled download leaves no tmp or published file behind.
            if (handle.isCancelled) {
              effectiveTmp.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }
            handle.transitionTo(DownloadState.Validating)
            // Validation runs through [runValidation]; a failure deletes the tmp file.
            val validationError = runValidation(request, effectiveTmp)
            if (validationError != null) {
              if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
                SpatialLogger.log(
                    SpatialLogger.Level.ERROR,
                    logger.category,
                    logger.scopeName,
                    "Validation failed",
                    mapOf(
                        "pakName" to request.pakName,
                        "error" to validationError.toString(),
                    ),
                )
              }
              effectiveTmp.delete()
              handle.transitionTo(DownloadState.Failed(validationError))
              return
            }
            // Check cancellation before rename
            if (handle.isCancelled) {
              effectiveTmp.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }
            // Publish tmp to the final destination; [finalizeRename] falls back to a copy
            // when the rename fails.
            if (!finalizeRename(effectiveTmp, destFile)) {
              effectiveTmp.delete()
              handle.transitionTo(
                  DownloadState.Failed(
                      DownloadError.IoError(
                          IOException(
                              "Failed to publish tmp to destination (rename + copy fallback both failed): ${destFile}"
                          ),
                          destFile,
                      )
                  )
              )
              return
            }
            // Cancelled after publish: remove the published file.
            if (handle.isCancelled) {
              // The rename has already happened, so the destination, not the tmp, is what gets
              // removed.
              destFile.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }
            if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.INFO,
                  logger.category,
                  logger.scopeName,
                  "Download ready",
                  mapOf("pakName" to request.pakName, "file" to destFile.absolutePath),
              )
            }
            handle.transitionTo(DownloadState.Ready(destFile))
          }

          override fun onError(exception: Exception) {
            // Truncate to the last offset reported via onProgress so torn bytes past it are
            // dropped; the partial prefix stays on disk for a later resume.
            truncateToSafeOffset(effectiveTmp, lastSafeBytes.get())
            val finalError =
                if (handle.isCancelled) DownloadError.Cancelled
                else classifyException(exception, request)
            if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.ERROR,
                  logger.category,
                  logger.scopeName,
                  "Download error",
                  mapOf("pakName" to request.pakName, "error" to finalError.toString()),
              )
            }
            handle.transitionTo(DownloadState.Failed(finalError))
          }

          override fun isCancelled(): Boolean = handle.isCancelled
        }

    handle.transitionTo(
        DownloadState.Downloading(
            DownloadProgress(
                bytesDownloaded = resumeFromBytes,
                totalBytes = request.expectedSizeBytes,
                bytesPerSecond = 0L,
                resumedFromByte = resumeFromBytes,
            )
        )
    )

    // Pre-start cancellation window: a cancel landing before the downloader starts
    // surfaces a clean Cancelled transition instead of starting the download.
    if (handle.isCancelled) {
      handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
      return
    }

    downloader.download(
        request.uri,
        effectiveTmp,
        resumeFromBytes,
        sink,
        request.headers,
        request.refreshAuthHeaders,
    )
  }

  /**
   * Move a validated tmp file into its destination. Tries `renameTo` first; if that fails, copies
   * the tmp into a `<dest>.<ns>.publish` staging file, checks the copied size, and renames the
   * staging file onto the destination. If that rename fails, an existing destination file is
   * deleted and the rename retried.
   *
   * Returns false on failure:
   * - copy throws IOException, or the copied size differs → staging file deleted
   * - the final rename fails → staging file preserved and an ERROR logged
   *
   * The caller (`onComplete`) maps `false` to [DownloadError.IoError] with the destination path.
   */
  private fun finalizeRename(tmpFile: File, destFile: File): Boolean {
    // renameTo within the same directory is the fast path; the copy fallback below is used only
    // when it fails.
    if (tmpFile.renameTo(destFile)) {
      // fsync the destination's parent so the rename's directory entry update
      // is durable.
      fsyncParentDir(destFile)
      return true
    }
    // The size is captured before copying so a short copy can be detected.
    val tmpSize = tmpFile.length()
    val destParent = destFile.parentFile ?: return false
    // The staging file sits in the destination's directory, and for `.pak` destinations its name
    // matches PUBLISH_REGEX for the stale sweep.
    val copyTmp = File(destParent, "${destFile.name}.${System.nanoTime()}.publish")
    try {
      tmpFile.inputStream().use { input ->
        copyTmp.outputStream().use { output ->
          input.copyTo(output)
          // Flush before the rename can publish the bytes; best effort.
          try {
            output.fd.sync()
          } catch (_: IOException) {}
        }
      }
      if (copyTmp.length() == tmpSize) {
        if (copyTmp.renameTo(destFile)) {
          // The tmp is deleted only after the destination holds the bytes.
          tmpFile.delete()
          fsyncParentDir(destFile)
          return true
        }
        // Filesystems without overwrite rename: remove the old destination, then retry.
        if (destFile.isFile) {
          // The old destination is gone from here on. If the retry fails, the staging file is the
          // only complete copy.
          destFile.delete()
        }
        if (copyTmp.renameTo(destFile)) {
          tmpFile.delete()
          fsyncParentDir(destFile)
          return true
        }
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              logger.category,
              logger.scopeName,
              "finalizeRename publish rename failed; destination was deleted before publish, staging file preserved at " +
                  copyTmp.absolutePath,
              mapOf("dest" to destFile.absolutePath, "stage" to copyTmp.absolutePath),
          )
        }
        // The staging file is kept on purpose. Once older than maxAgeMs, cleanupStalePartials can
        // remove it.
        return false
      }
    } catch (e: IOException) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "finalizeRename copy fallback failed",
            mapOf(
                "tmp" to tmpFile.absolutePath,
                "dest" to destFile.absolutePath,
                "error" to e.toString(),
            ),
        )
      }
    }
    // Short or failed copy: drop the staging file so it doesn't leak on disk.
    copyTmp.delete()
    return false
  }

  /**
   * Truncate [file] back to [safeBytes] (the downloader's last reported byte offset). Called
   * from the error path when the downloader fails mid-write. An `IOException` is swallowed so
   * cleanup failure does NOT mask the original download error. If [safeBytes] is negative or not
   * below the file's size, the file is left alone.
   */
  private fun truncateToSafeOffset(file: File, safeBytes: Long) {
    if (!file.exists()) return
    val size = file.length()
    // A negative offset or a file no longer than the offset is left alone, so this never grows a
    // file.
    if (size <= safeBytes || safeBytes < 0L) return
    try {
      RandomAccessFile(file, "rw").use { raf -> raf.setLength(safeBytes) }
      if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.INFO,
            logger.category,
            logger.scopeName,
            "Truncated partial file to safe offset",
            mapOf(
                "file" to file.name,
                "from" to size.toString(),
                "to" to safeBytes.toString(),
            ),
        )
      }
    } catch (e: IOException) {
      // Best effort; do not propagate.
    }
  }

  /**
   * Run post-download validation. Returns null on success or a [DownloadError] on failure. Does NOT
   * delete anything - caller deletes/preserves the tmp file based on the result.
   *
   * Ordering: existence → size → user-supplied validator.
   */
  private fun runValidation(request: DownloadRequest, file: File): DownloadError? {
    if (!file.exists()) {
      return DownloadError.IoError(
          FileNotFoundException("File missing after download: ${file.absolutePath}"),
          file,
      )
    }
    request.expectedSizeBytes?.let { expected ->
      val actual = file.length()
      if (actual != expected) {
        return DownloadError.SizeMismatch(expected, actual)
      }
    }
    // With no validator, existence and size alone decide success.
    val validator = request.validator ?: return null
    // Optional bounded validator. When [validatorTimeoutMs] is null we run validation
    // synchronously on the calling thread. Setting a timeout opts into bounded execution.
    val timeoutMs = request.validatorTimeoutMs
    if (timeoutMs == null) {
      return try {
        validator(file)
      } catch (e: Throwable) {
        DownloadError.ValidationFailed("Validator threw: ${e.javaClass.simpleName}: ${e.message}")
      }
    }
    // Bounded execution. Submit to a single dedicated daemon thread; wait with timeout via
    // Future.get. On timeout we Future.cancel(true), which interrupts the worker. Work that
    // ignores interruption keeps running in the background.
    val future =
        validatorExecutor.submit(
            java.util.concurrent.Callable {
              try {
                validator(file)
              } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                DownloadError.ValidationFailed("Validator interrupted (likely timeout)")
              } catch (e: Throwable) {
                DownloadError.ValidationFailed(
                    "Validator threw: ${e.javaClass.simpleName}: ${e.message}"
                )
              }
            }
        )
    return try {
      // There is a single validator thread, so time spent queued behind an earlier validation
      // counts against timeoutMs.
      future.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    } catch (e: java.util.concurrent.TimeoutException) {
      // Cancel the future (interrupts the worker) and surface ValidationFailed so the caller
      // sees a clean terminal state.
      future.cancel(true)
      DownloadError.ValidationFailed("Validator timed out after ${timeoutMs}ms")
    } catch (e: java.util.concurrent.ExecutionException) {
      // Report the wrapped cause as a generic ValidationFailed.
      DownloadError.ValidationFailed(
          "Validator threw: ${e.cause?.javaClass?.simpleName}: ${e.cause?.message}"
      )
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      DownloadError.ValidationFailed("Validator wait interrupted")
    }
  }

  /**
   * Map raw exceptions from the downloader to stable [DownloadError] taxonomy entries. Preserves
   * the original throwable for diagnostic detail.
   */
  private fun classifyException(exception: Exception, request: DownloadRequest): DownloadError =
      when (exception) {
        is InterruptedException -> DownloadError.Cancelled
        is HttpStatusException ->
            DownloadError.NetworkFailure(exception, httpStatus = exception.statusCode)
        is UnknownHostException,
        is ConnectException,
        is SocketTimeoutException,
        is SocketException -> DownloadError.NetworkFailure(exception, httpStatus = null)
        is IOException -> {
          val msg = exception.message
          // `&&` binds tighter than `||`, so this reads as (msg contains "No space left") or (msg
          // contains "ENOSPC"). Matching is on message text only.
          if (msg != null && msg.contains("No space left") || msg?.contains("ENOSPC") == true) {
            DownloadError.DiskFull(
                bytesWritten =
                    File(
                            request.destinationFile.parentFile,
                            request.destinationFile.name + TMP_SUFFIX,
                        )
                        .let { if (it.isFile) it.length() else 0L },
                requiredBytes = request.expectedSizeBytes,
            )
          } else {
            // The socket and DNS exceptions above are IOException subclasses. They must stay ahead
            // of this branch, because `when` takes the first match.
            DownloadError.IoError(exception, request.destinationFile)
          }
        }
        else -> DownloadError.Unknown(exception)
      }

  /**
   * Scan [directory] for stale streaming-download partials older than [maxAgeMs] and delete them.
   * Closes the "tmp leaks across a process kill mid-download" gap.
   *
   * Match patterns:
   * - `<dest>.tmp` (canonical download scratch).
   * - `<dest>.<ns>.publish` (staging file from the copy fallback in [finalizeRename]).
   * - `<dest>.<ns>.tmp` (alternate scratch used when the canonical tmp is a directory).
   *
   * Skips partials whose destination is currently locked by an active download.
   *
   * Returns the number of partials deleted.
   */
  fun cleanupStalePartials(directory: File, maxAgeMs: Long): Int {
    if (!directory.exists() || !directory.isDirectory) return 0
    // Example: maxAgeMs 3,600,000 deletes matching partials last modified more than an hour ago. A
    // maxAgeMs of 0 deletes any partial modified before this call.
    val cutoff = System.currentTimeMillis() - maxAgeMs
    return directory.listFiles()?.count { file ->
      if (file.isFile && file.lastModified() < cutoff) {
        val name = file.name
        // Both patterns require `.pak` before the suffix, so partials of other destination names
        // are never touched.
        val isMatch = TMP_REGEX.matches(name) || PUBLISH_REGEX.matches(name)
        if (isMatch) {
          // Inverse-map: `foo.pak.tmp` → `foo.pak`; `foo.pak.<ns>.tmp` → `foo.pak`;
          // `foo.pak.<ns>.publish` → `foo.pak`. The locked-files key
          // is the destination's absolute path, NOT the tmp path, so we need to
          // strip our scratch suffix to query the lock table.
          val absolutePath = file.absolutePath
          val candidateDest =
              when {
                // The canonical `.pak.tmp` strips just `.tmp`. Alternate names strip
                // `.<digits>.tmp` or `.<digits>.publish`.
                absolutePath.endsWith(".pak.tmp") ->
                    absolutePath.removeSuffix(TMP_SUFFIX) // foo.pak.tmp → foo.pak
                else -> absolutePath.replace(ALT_PARTIAL_SUFFIX_REGEX, "") // foo.pak.<X>.{tmp,publish}
              }
          // A partial whose destination is locked is kept and is not counted in the result.
          if (lockedFiles.containsKey(candidateDest)) false
          else {
            file.delete().also { deleted ->
              if (deleted) {
                if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
                  SpatialLogger.log(
                      SpatialLogger.Level.INFO,
                      logger.category,
                      logger.scopeName,
                      "Deleted stale partial",
                      mapOf("file" to name),
                  )
                }
              }
            }
          }
        } else false
      } else false
    } ?: 0
  }
}
