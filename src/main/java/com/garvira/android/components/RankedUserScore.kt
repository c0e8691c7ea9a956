package com.garvira.android.components

/**
 * A single ranked entry in a list of users. Includes a [rank], a [userId], and a [score].
 */
data class RankedUserScore(
  val rank: Int,
  val userId: String,
  val score: String
) {
  /**
   * The output is labelled "Data", not the class name.
   */
  override fun toString(): String = "Data(rank=$rank, userId=$userId, score=$score)"
}
