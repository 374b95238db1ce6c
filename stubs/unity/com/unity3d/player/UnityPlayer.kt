/*
 * Stand-in for the Unity engine's UnityPlayer, which the game hands in at run time. It is not the
 * engine: it holds the activity Unity runs in, and prints and keeps each message sent to the game
 * so that a run or a test can read it.
 */
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        /** The activity Unity runs in; the host sets it. */
        @JvmField
        var currentActivity: Activity? = null

        /** Every message sent, as "gameObject.method(message)", oldest first. */
        @JvmField
        val sentMessages: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
            val line = "$gameObject.$methodName($message)"
            sentMessages.add(line)
            println("UnitySendMessage: $line")
        }
    }
}
