package com.calteria.auth.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of api/v1/quests/current: the quest, its rankings and the calling user's entries.
 */
@Keep
@Serializable
data class QuestData(
    val quest: Quest,
    val leaders: List<Leader> = emptyList(),
    @SerialName("best_players") val bestPlayers: List<BestPlayer> = emptyList(),
    @SerialName("user_attempt") val userAttempt: UserAttempt? = null,
    @SerialName("user_clan_attempt") val userClanAttempt: UserClanAttempt? = null,
    @SerialName("user_score") val userScore: UserScore? = null
)
