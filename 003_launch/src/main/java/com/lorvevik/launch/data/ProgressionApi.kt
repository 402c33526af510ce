/*
 * Fetches one account's progression snapshot through AccountApi and turns the JSON reply into a
 * ProgressionState. Both load and heartbeat request progress for the same fixed account. Heartbeat
 * adds a body with runId and sequence. Both replies go through one shared parser.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

/** 读取账号进度；heartbeat 上报 runId 与序号后返回最新进度。 */
internal class ProgressionApi(
    private val api: AccountApi,
    private val accountId: String,
) {
    suspend fun load(): ProgressionState = parse(api.progressionRequest(accountId))

    suspend fun heartbeat(runId: String, sequence: Int): ProgressionState =
        parse(
            api.progressionRequest(
                accountId,
                JSONObject()
                    .put("runId", runId)
                    .put("sequence", sequence),
            ),
        )

    /**
     * Reads top-level totals plus the nested today object and tasks array. Any missing
     * non-nullable key throws JSONException. nextLevelXp and nextRewardCoins become null when
     * absent or JSON null.
     */
    private fun parse(data: JSONObject): ProgressionState {
        val today = data.getJSONObject("today")
        val tasks = data.getJSONArray("tasks")
        return ProgressionState(
            accountId = accountId,
            observedAt = data.getLong("observedAt"),
            level = data.getInt("level"),
            xp = data.getInt("xp"),
            levelStartXp = data.getInt("levelStartXp"),
            nextLevelXp = if (data.isNull("nextLevelXp")) null else data.getInt("nextLevelXp"),
            nextRewardCoins = if (data.isNull("nextRewardCoins")) null else data.getInt("nextRewardCoins"),
            launcherSeconds = data.getLong("launcherSeconds"),
            gameSeconds = data.getLong("gameSeconds"),
            observedServerCount = data.getInt("observedServerCount"),
            launcherTodaySeconds = today.getLong("launcherSeconds"),
            gameTodaySeconds = today.getLong("gameSeconds"),
            launcherXpCapSeconds = today.getLong("launcherXpCapSeconds"),
            gameXpCapSeconds = today.getLong("gameXpCapSeconds"),
            tasks = List(tasks.length()) { index ->
                val task = tasks.getJSONObject(index)
                // Tasks keep the array's order, and each entry must be an object with id, xp and
                // completed.
                ProgressionTask(task.getString("id"), task.getInt("xp"), task.getBoolean("completed"))
            },
        )
    }
}
