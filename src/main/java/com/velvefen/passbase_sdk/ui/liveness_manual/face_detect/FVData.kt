/*
 * Groups the challenge states, message tags, distance levels and shape types used by face-distance
 * challenges. FVChallenge.transition turns server ChallengeParameters into a challenge, mapping
 * the distance string to an FVDistance and converting seconds to milliseconds. MCircle is a
 * mutable circle that can produce a bounding rectangle.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.graphics.RectF
import com.velvefen.passbase_sdk.model.ChallengeParameters

internal object FVData {

    enum class FVChallengeState {
        PENDING,
        VERIFY,
        COMPLETE,
        ERROR
    }

    enum class MessageTag {
        OUT,
        OUT_CLOSE,
        OUT_FAR,
        GREAT,
        MOVE_INSIDE,
        SLOW,
        DETECT,
        DONE
    }

    enum class FVDistance(val bias: Double) {
        INIT(0.7),
        CLOSE(0.9),
        FAR(0.55)
    }

    data class FVChallenge(
        var distance: FVDistance,
        var timeout: Long,
        var validDuration: Long,
        var id: String = ""
    ) {
        companion object {
            fun transition(p: ChallengeParameters?, id: String?): FVChallenge? {
                // The later !! on timeout and validationDuration depend on isValid having passed;
                // an unknown distance string also returns null.
                if (p == null || !p.isValid()) {
                    return null
                }
                val distance = when (p.distance) {
                    "initial" -> FVDistance.INIT
                    "close" -> FVDistance.CLOSE
                    "far" -> FVDistance.FAR
                    else -> return null
                }

                // timeout and validation duration are given in seconds, stored in milliseconds
                return FVChallenge(
                    distance,
                    p.timeout!! * 1000L,
                    (p.validationDuration!! * 1000).toLong(),
                    id ?: ""
                )
            }
        }
    }

    data class MCircle(var x: Float, var y: Float, var radius: Float) {
        /**
         * Copies the values in place, so existing references to this circle see the change.
         */
        fun set(c: MCircle) {
            x = c.x
            y = c.y
            radius = c.radius
        }

        /**
         * Builds a new square on each access; for example, x=100, y=200, radius=50 gives left 50,
         * top 150, right 150, bottom 250.
         */
        val rectF: RectF
            get() = RectF(x - radius, y - radius, x + radius, y + radius)

        override fun toString(): String {
            return "$x $y $radius"
        }
    }


}
