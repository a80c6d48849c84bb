/*
 * Holds the sanitized details of a launch that never reached complete().
 */
package media.obscured.android.quest

data class QuestStartupFailure(
  val stage: String,
  val errorCategory: String,
  val clientVersion: String,
  val buildCommit: String,
)
