package com.lorvevik.launch.data

/** 服务端返回的进度快照：等级、经验、时长与任务。 */
internal data class ProgressionState(
    val accountId: String,
    val observedAt: Long,
    val level: Int,
    val xp: Int,
    val levelStartXp: Int,
    val nextLevelXp: Int?,
    val nextRewardCoins: Int?,
    val launcherSeconds: Long,
    val gameSeconds: Long,
    val observedServerCount: Int,
    val launcherTodaySeconds: Long,
    val gameTodaySeconds: Long,
    val launcherXpCapSeconds: Long,
    val gameXpCapSeconds: Long,
    val tasks: List<ProgressionTask>,
)
