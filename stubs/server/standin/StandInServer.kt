/*
 * A stand-in for the verification API and its log intake, which the SDK's tests and example talk to
 * on 127.0.0.1. It answers from its configuration file and its own state, never with canned
 * replies. Point the SDK's API host at "<baseUrl>/verification/v2" and its log intake at "<baseUrl>".
 *
 * Start it:  mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *              -Dexec.mainClass=standin.StandInServerKt -Dexec.args="--port 8099 --config stubs/server/config.json"
 * Options: --port N (0 = any free port; default 8099), --config FILE (default stubs/server/config.json),
 * --data DIR (default target/standin). It prints the URL, then one line per request. In-process:
 * StandInServer(config, dataDir).start(0), baseUrl, stop().
 *
 * Config keys (stubs/server/config.json shows each one):
 *   publishable_key     the only X-API-KEY accepted; an API request without it gets 401 {"message"}
 *   project             {"id", "slug", "environment", "organization"}, answered by GET /settings
 *   features            {"liveness": true = video challenges, false = face scan; "facematch"}
 *   customizations      {"accent_color": "#RRGGBB", "button_color", "font_family"}
 *   verification_steps  [{"step": name, "resource_types": [type ids]}], in flow order
 *   users               [{"email", "can_be_authenticated"}], known before any POST /users
 *   challenges          [{"type", "distance": initial|close|far, "timeout": int s, "validation_duration": s}]
 *   fail                {"METHOD /path": {"status": 401, "times": N}}, path after /verification/v2 without
 *                       query: after the key check, the next N calls answer that status and {"message"};
 *                       without "times" every call does; "times": 0 never does
 *
 * API under /verification/v2: GET /settings, GET /users?email=, POST /users, POST /identities,
 * POST /challenges/start, POST /challenges/next, GET /facescan/session-token, POST /facescan/enrollment.
 * Log intake: POST /v1/input/<token>/?ddsource=..&service=..&status=..&ddtags=.. (no key needed).
 *
 * Storage under the data dir (the state lives in memory and is written out after every change):
 *   users.json                    users (flag, consent, tokens, identities, selfie), tokens (-> email),
 *                                 identities (key -> user, token), challenges (id -> session, index),
 *                                 facescan_sessions
 *   identities/<KEY>/fields.json  the form's parts in order, and the resources grouped
 *   identities/<KEY>/<n>_<name>   its files (n = the part's position in the form)
 *   selfies/<email or session>/   face-scan upload (fields.json, audit_trail_<i>.jpg), video upload
 *                                 (fields.json with the markers, <n>_<video>), enrollment (facemap.bin,
 *                                 enrollment_audit_trail.jpg)
 *   logs.jsonl                    one {"query": {...}, "log": <body>} line per log
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

private const val API_PREFIX = "/verification/v2"
private val DOCUMENT_STEPS = setOf("identity_document_check", "address_verification", "insurance_card_scan")

/** One part of a multipart/form-data body; [filename] is null for a text field. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Splits a multipart/form-data body into its parts, in the order they were sent. */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
    if (boundary.isNullOrEmpty()) return emptyList()
    // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).mapNotNull { chunk ->
        val headerEnd = chunk.indexOf("\r\n\r\n")
        if (chunk.startsWith("--") || headerEnd < 0) return@mapNotNull null
        val headers = chunk.substring(0, headerEnd).split("\r\n").filter { it.contains(':') }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val disposition = headers["content-disposition"] ?: return@mapNotNull null
        val name = dispositionParam(disposition, "name") ?: return@mapNotNull null
        val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
        Part(name, dispositionParam(disposition, "filename"), headers["content-type"], content.toByteArray(Charsets.ISO_8859_1))
    }
}

private fun dispositionParam(disposition: String, key: String): String? =
    Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }

private fun List<Part>.value(name: String): String? = firstOrNull { it.name == name }?.text

private fun List<Part>.has(name: String): Boolean = any { it.name == name }

private fun message(text: String) = JSONObject().put("message", text)

/** A file or folder name made from client input: no separators, no leading dots. */
private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9@._-]"), "_").trimStart('.').take(100).ifEmpty { "_" }

private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

class StandInServer(private val config: File, private val dataDir: File) {
    private var server: HttpServer? = null
    private var conf = JSONObject()
    private var state = JSONObject()
    private val failsLeft = mutableMapOf<String, Int>()

    /** Gets one line per request: method, path, status. main prints them. */
    var onRequest: (String) -> Unit = {}

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    /** Reads the configuration, resets the state and listens on [port] (0 = any free port). */
    fun start(port: Int = 0): Int {
        stop()
        conf = JSONObject(config.readText())
        val users = JSONObject()
        val known = conf.optJSONArray("users") ?: JSONArray()
        for (i in 0 until known.length()) known.getJSONObject(i).let {
            users.put(it.getString("email").trim().lowercase(), newUser(it.optBoolean("can_be_authenticated")))
        }
        state = JSONObject().put("users", users).put("tokens", JSONObject()).put("identities", JSONObject())
            .put("challenges", JSONObject()).put("facescan_sessions", JSONArray())
        failsLeft.clear()
        save()
        // No executor: one thread answers the requests one at a time, so the state needs no locks.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, answer) = try {
            route(exchange, path, exchange.requestBody.readBytes())
        } catch (e: Exception) {
            500 to message("stand-in server error: $e")
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
        onRequest("${exchange.requestMethod} $path $status")
    }

    private fun route(exchange: HttpExchange, path: String, body: ByteArray): Pair<Int, Any?> {
        val method = exchange.requestMethod
        if (method == "POST" && path.startsWith("/v1/input/")) return 202 to intakeLog(exchange.requestURI.rawQuery, body)
        if (!path.startsWith("$API_PREFIX/")) return 404 to message("unknown path $path")
        if (exchange.requestHeaders.getFirst("X-API-KEY") != conf.getString("publishable_key")) {
            return 401 to message("missing or wrong X-API-KEY")
        }
        val endpoint = "$method ${path.removePrefix(API_PREFIX).trimEnd('/')}"
        failure(endpoint)?.let { return it to message("configured failure for $endpoint") }
        val form = parseMultipart(exchange.requestHeaders.getFirst("Content-Type"), body)
        return when (endpoint) {
            "GET /settings" -> 200 to settings()
            "GET /users" -> getUser(query(exchange.requestURI.rawQuery)["email"].orEmpty().trim().lowercase())
            "POST /users" -> postUser(form)
            "POST /identities" -> postIdentity(form)
            "POST /challenges/start" -> challenge(form.value("verification_session_id").orEmpty(), 0)
            "POST /challenges/next" -> nextChallenge(form.value("challenge_id").orEmpty())
            "GET /facescan/session-token" -> 200 to JSONObject().put("sessionToken", newSessionToken())
            "POST /facescan/enrollment" -> enroll(String(body, Charsets.UTF_8))
            else -> 404 to message("unknown endpoint $endpoint")
        }
    }

    /** The status a "fail" entry imposes on this call, or null to answer normally. */
    private fun failure(endpoint: String): Int? {
        val rule = conf.optJSONObject("fail")?.optJSONObject(endpoint) ?: return null
        if (!rule.has("times")) return rule.getInt("status")
        val left = failsLeft.getOrPut(endpoint) { rule.getInt("times") }
        if (left <= 0) return null
        failsLeft[endpoint] = left - 1
        return rule.getInt("status")
    }

    private fun settings(): JSONObject = JSONObject(conf.optJSONObject("project")?.toString() ?: "{}").apply {
        for (key in listOf("features", "customizations", "verification_steps")) conf.opt(key)?.let { put(key, it) }
    }

    private fun configuredSteps(): List<JSONObject> =
        conf.optJSONArray("verification_steps")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /**
     * A user who can be authenticated has nothing left but the re-auth selfie; any other user has
     * every configured step to do (the router loops on an empty list for such a user).
     */
    private fun getUser(email: String): Pair<Int, Any?> {
        val user = state.getJSONObject("users").optJSONObject(email) ?: return 404 to message("unknown user")
        val auth = user.getBoolean("can_be_authenticated")
        return 200 to JSONObject().put("can_be_authenticated", auth)
            .put("verification_steps", JSONArray(if (auth) emptyList() else configuredSteps()))
    }

    private fun postUser(form: List<Part>): Pair<Int, Any?> {
        val email = form.value("email").orEmpty().trim().lowercase()
        return when {
            form.has("face_video") || form.has("face_video_markers") -> videoSelfie(form, email)
            form.has("facemap_id") || form.has("face_images") -> faceScanSelfie(form, email)
            email.isNotEmpty() -> {
                findOrCreateUser(email, form.value("user_consent_timestamp"))
                200 to JSONObject().put("identity_access_key", issueToken(email))
            }
            else -> 422 to message("email is required")
        }
    }

    private fun faceScanSelfie(form: List<Part>, email: String): Pair<Int, Any?> {
        val dir = selfieDir(email.ifEmpty { form.value("zoom_session_id").orEmpty() })
        // face_images holds "data:image/jpeg;base64,<b64>" strings joined with nothing between them.
        val images = (form.value("face_images") ?: "").split("data:image/jpeg;base64,").filter { it.isNotBlank() }
        val stored = JSONArray()
        dir.mkdirs()
        images.forEachIndexed { i, b64 ->
            runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
                File(dir, "audit_trail_$i.jpg").writeBytes(it)
                stored.put("audit_trail_$i.jpg")
            }
        }
        storeForm(dir, form, JSONObject().put("kind", "face_scan").put("audit_trail_images", stored))
        return selfieAnswer(email, form.value("user_consent_timestamp"), dir)
    }

    private fun videoSelfie(form: List<Part>, email: String): Pair<Int, Any?> {
        val video = form.firstOrNull { it.name == "face_video" && it.filename != null && it.bytes.isNotEmpty() }
            ?: return 422 to message("face_video must be a non-empty file")
        val markers = runCatching { JSONArray(form.value("face_video_markers").orEmpty()) }.getOrNull()
            ?: return 422 to message("face_video_markers must be a JSON array")
        val dir = selfieDir(email.ifEmpty { form.value("verification_session_id").orEmpty() })
        storeForm(dir, form, JSONObject().put("kind", "video").put("video_size", video.bytes.size)
            .put("face_video_markers", markers))
        return selfieAnswer(email, null, dir)
    }

    /**
     * The router keeps the steps it has passed, appends these and goes on after liveness_check; an
     * empty list sends it to the finish screen, in its re-auth form when can_be_authenticated.
     * Document steps before the selfie are kept too: the router adds its upload screen only when
     * the steps it gets name one.
     */
    private fun selfieAnswer(email: String, consent: String?, dir: File): Pair<Int, Any?> {
        val user = if (email.isEmpty()) null
        else findOrCreateUser(email, consent).put("selfie", dir.relativeTo(dataDir).path)
        val auth = user?.getBoolean("can_be_authenticated") ?: false
        val steps = configuredSteps()
        val at = steps.indexOfFirst { it.optString("step") == "liveness_check" }
        val left = if (auth) emptyList() else steps.filterIndexed { i, s -> i > at || s.optString("step") in DOCUMENT_STEPS }
        return 200 to JSONObject()
            .put("identity_access", JSONObject().put("key", issueToken(email)).put("status", "pending"))
            .put("verification_steps", JSONArray(left))
            .put("can_be_authenticated", auth)
    }

    private fun postIdentity(form: List<Part>): Pair<Int, Any?> {
        val key = UUID.randomUUID().toString()
        val token = form.value("identity_access_key").orEmpty()
        val owner = form.value("user_email").orEmpty().trim().lowercase()
            .ifEmpty { state.getJSONObject("tokens").optString(token, "") }
        val dir = File(dataDir, "identities/" + safe(key))
        val fields = storeForm(dir, form, JSONObject().put("key", key).put("user", owner).put("status", "pending"))
        // Repeated names arrive in order: a type opens a resource, a page opens one of its files.
        val resources = JSONArray()
        var resource: JSONObject? = null
        var file: JSONObject? = null
        val parts = fields.getJSONArray("parts")
        for (i in 0 until parts.length()) {
            val part = parts.getJSONObject(i)
            val value = part.opt("value") ?: part.opt("file")
            when (part.getString("name")) {
                "resources[][type]" ->
                    resource = JSONObject().put("type", value).put("files", JSONArray()).also { resources.put(it) }
                "resources[][resource_raw_data]" -> resource?.put("raw_data", value)
                "resources[][resource_files][][page]" ->
                    file = JSONObject().put("page", value).also { resource?.getJSONArray("files")?.put(it) }
                "resources[][resource_files][][type]" -> file?.put("type", value)
                "resources[][resource_files][][file]" -> file?.put("file", value)
            }
        }
        File(dir, "fields.json").writeText(fields.put("resources", resources).toString(2))
        state.getJSONObject("identities").put(key, JSONObject().put("user", owner).put("token", token).put("status", "pending"))
        state.getJSONObject("users").optJSONObject(owner)?.getJSONArray("identities")?.put(key)
        save()
        return 200 to JSONObject().put("identity_access", JSONObject().put("key", key).put("status", "pending"))
    }

    /** Answers the [index]th configured challenge under a fresh id for [session], or 204 past the last. */
    private fun challenge(session: String, index: Int): Pair<Int, Any?> {
        val configured = conf.optJSONArray("challenges") ?: JSONArray()
        if (index >= configured.length()) return 204 to null
        val c = configured.getJSONObject(index)
        val id = UUID.randomUUID().toString()
        state.getJSONObject("challenges").put(id, JSONObject().put("session", session).put("index", index))
        save()
        return 200 to JSONObject().put("id", id).put("type", c.optString("type")).put("duration", 0)
            .put("parameters", JSONObject().put("distance", c.get("distance")).put("timeout", c.get("timeout"))
                .put("validation_duration", c.get("validation_duration")))
    }

    private fun nextChallenge(id: String): Pair<Int, Any?> {
        val issued = state.getJSONObject("challenges").optJSONObject(id) ?: return 404 to message("unknown challenge_id")
        return challenge(issued.getString("session"), issued.getInt("index") + 1)
    }

    private fun newSessionToken(): String = UUID.randomUUID().toString().also {
        state.getJSONArray("facescan_sessions").put(it)
        save()
    }

    /** The meta/data shape the SDK's ServerResultHelpers reads: Succeed, or Cancel for meta code 400. */
    private fun enroll(body: String): Pair<Int, Any?> {
        val request = runCatching { JSONObject(body) }.getOrNull()
        val faceMap = runCatching { Base64.getMimeDecoder().decode(request?.optString("faceMap").orEmpty()) }.getOrNull()
        val auditTrail = request?.optString("auditTrailImage").orEmpty()
        val ok = faceMap != null && faceMap.isNotEmpty() && auditTrail.isNotEmpty()
        if (ok) {
            val who = request!!.optString("externalDatabaseRefID").ifEmpty { request.optString("sessionId") }
            val dir = selfieDir(who).apply { mkdirs() }
            File(dir, "facemap.bin").writeBytes(faceMap!!)
            runCatching { Base64.getMimeDecoder().decode(auditTrail.substringAfter("base64,")) }.getOrNull()
                ?.let { File(dir, "enrollment_audit_trail.jpg").writeBytes(it) }
        }
        val code = if (ok) 200 else 400
        val data = JSONObject().put("isEnrolled", ok).put("livenessStatus", if (ok) 0 else 1).put("isLowQuality", false)
        return code to JSONObject().put("meta", JSONObject().put("code", code)).put("data", data)
    }

    private fun intakeLog(rawQuery: String?, body: ByteArray): JSONObject {
        val text = String(body, Charsets.UTF_8)
        val log: Any = runCatching { JSONObject(text) }.getOrElse { text }
        dataDir.mkdirs()
        val line = JSONObject().put("query", JSONObject(query(rawQuery))).put("log", log)
        File(dataDir, "logs.jsonl").appendText("$line\n")
        return JSONObject()
    }

    private fun newUser(canBeAuthenticated: Boolean) = JSONObject().put("can_be_authenticated", canBeAuthenticated)
        .put("tokens", JSONArray()).put("identities", JSONArray())

    private fun findOrCreateUser(email: String, consent: String?): JSONObject {
        val users = state.getJSONObject("users")
        val user = users.optJSONObject(email) ?: newUser(false).also { users.put(email, it) }
        if (!consent.isNullOrBlank()) user.put("user_consent_timestamp", consent)
        save()
        return user
    }

    private fun issueToken(email: String): String = UUID.randomUUID().toString().also {
        state.getJSONObject("tokens").put(it, email)
        state.getJSONObject("users").optJSONObject(email)?.getJSONArray("tokens")?.put(it)
        save()
    }

    /** Writes the file parts (and text over 1 KB) as files in [dir], the rest into fields.json. */
    private fun storeForm(dir: File, form: List<Part>, fields: JSONObject): JSONObject {
        dir.mkdirs()
        val parts = JSONArray()
        form.forEachIndexed { i, part ->
            val entry = JSONObject().put("name", part.name)
            if (part.filename == null && part.bytes.size <= 1024) entry.put("value", part.text) else {
                val name = "${i}_" + safe(part.filename ?: "${part.name}.txt")
                File(dir, name).writeBytes(part.bytes)
                entry.put("file", name).put("filename", part.filename).put("content_type", part.contentType)
                    .put("size", part.bytes.size)
            }
            parts.put(entry)
        }
        File(dir, "fields.json").writeText(fields.put("parts", parts).toString(2))
        return fields
    }

    private fun selfieDir(who: String) = File(dataDir, "selfies/" + safe(who.ifEmpty { "unknown" }))

    private fun save() {
        dataDir.mkdirs()
        File(dataDir, "users.json").writeText(state.toString(2))
    }
}

/** --port N --config FILE --data DIR; prints the URL, then one line per request, until stopped. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val server = StandInServer(
        File(options["--config"] ?: "stubs/server/config.json"),
        File(options["--data"] ?: "target/standin")
    )
    server.onRequest = { println(it) }
    server.start(options["--port"]?.toInt() ?: 8099)
    println("Stand-in server listening on ${server.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
