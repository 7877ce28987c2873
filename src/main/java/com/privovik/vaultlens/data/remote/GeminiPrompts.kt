package com.privovik.vaultlens.data.remote

/**
 * System instructions for the scanPhoto / scanSerialPlate / estimateReplacementCost path; the task
 * prompt itself goes in the user turn.
 */
object GeminiPrompts {
    fun systemInstructionJson(): String =
        "You catalogue household belongings for home insurance. Reply with one JSON object only, no markdown."

    fun systemInstructionSerialJson(): String =
        "You read manufacturer rating plates character by character. Reply with one JSON object only, no markdown."

    fun systemInstructionGroundedJson(): String =
        "You find current retail replacement prices using web search. Reply with one JSON object only, no markdown."
}
