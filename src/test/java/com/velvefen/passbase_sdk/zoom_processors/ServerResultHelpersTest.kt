/*
 * Checks how getEnrollmentNextStep maps a server reply to a next step. With meta code 200, an
 * enrolled face with livenessStatus 0 and isLowQuality true succeeds, and a face not enrolled
 * retries. Every other case shown cancels: livenessStatus 1, code 400, isLowQuality absent, and a
 * reply without meta.
 */
package com.velvefen.passbase_sdk.zoom_processors

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerResultHelpersTest {
    private fun step(json: String) = ServerResultHelpers.getEnrollmentNextStep(JSONObject(json))

    @Test
    fun anEnrolledLiveFaceSucceedsAnUnenrolledOneRetriesAndAnythingElseCancels() {
        assertEquals(UXNextStep.Succeed,
            step("""{"meta":{"code":200},"data":{"isEnrolled":true,"isLowQuality":true,"livenessStatus":0}}"""))
        assertEquals(UXNextStep.Retry, step("""{"meta":{"code":200},"data":{"isEnrolled":false,"livenessStatus":0}}"""))
        assertEquals(UXNextStep.Cancel,
            step("""{"meta":{"code":200},"data":{"isEnrolled":true,"isLowQuality":false,"livenessStatus":1}}"""))
        assertEquals(UXNextStep.Cancel, step("""{"meta":{"code":400},"data":{"isEnrolled":true}}"""))
        assertEquals(UXNextStep.Cancel, step("""{"meta":{"code":200},"data":{"isEnrolled":true,"livenessStatus":0}}"""))
        assertEquals(UXNextStep.Cancel, step("""{"error":"bad request"}"""))
    }
}
