// A stand-in for the Supabase auth/REST backend and the web API that signs object-storage URLs, for
// local runs and tests: one HTTP server on 127.0.0.1 that keeps its tables in memory, starts from
// seed.json and computes every answer from what is stored and what the request says.
package com.welvenix.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private typealias Query = List<Pair<String, String>>

class BackendStandIn(private val seedFile: File = File("stubs/backend/seed.json")) {
    private class Fail(val status: Int, val body: JsonObject) : Exception()
    private class Token(val uid: String, val expires: Long, val refresh: String)
    private class Obj(val type: String, val bytes: ByteArray)
    private class Sel(val alias: String, val name: String, val inner: Boolean, val sub: List<Sel>?)

    private val users = mutableListOf<JsonObject>()
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, String>()
    private val objects = mutableMapOf<String, Obj>()
    private val uploads = mutableMapOf<String, Pair<String, String>>()
    private val downloads = mutableMapOf<String, Pair<String, Long>>()
    private val log = mutableListOf<String>()
    private var server: HttpServer? = null
    private var base = ""

    /** The lifetime of the access tokens it issues. */
    var tokenLifetimeSeconds = 3600

    /** The lifetime of the download URLs it signs. */
    var downloadLifetimeSeconds = 600

    /** While above 0, sign-download answers 429 rate_limited and counts it down. */
    var failNextSignDownloads = 0

    /** While true, REST requests wait before they are served (auth and storage ones do not); only a test sets it. */
    @Volatile
    var holdRest = false

    /** Prints each request it serves ("backend: METHOD path"). */
    var printRequests = false

    fun start(port: Int = 0): String = synchronized(this) {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        base = "http://127.0.0.1:${s.address.port}"
        load()
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        // Each request on its own thread, so a held request does not hold the others.
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        base
    }

    fun stop() = synchronized(this) {
        server?.stop(0)
        server = null
    }

    /** The requests served so far, as "METHOD path?query". */
    fun requests(): List<String> = synchronized(this) { log.toList() }

    /** Replaces the row of [table] with the same id, or adds it. */
    fun put(table: String, row: JsonObject) = synchronized(this) {
        val rows = tables.getOrPut(table) { mutableListOf() }
        rows.removeAll { it.s("id") == row.s("id") }
        rows += row
    }

    /** A snapshot of a table; "users" gives the auth users. */
    fun rows(table: String): List<JsonObject> = synchronized(this) {
        (if (table == "users") users else tables[table].orEmpty()).toList()
    }

    private fun load() {
        val seed = Json.parseToJsonElement(seedFile.readText().replace("{base}", base)).jsonObject
        val dir = seedFile.absoluteFile.parentFile
        users.clear()
        users += seed["users"]!!.jsonArray.map { it.jsonObject }
        tables.clear()
        seed["tables"]!!.jsonObject.forEach { (t, rows) -> tables[t] = rows.jsonArray.map { it.jsonObject }.toMutableList() }
        objects.clear()
        seed["objects"]!!.jsonObject.forEach { (path, file) ->
            objects[path] = Obj(typeOf(path), File(dir, file.jsonPrimitive.content).readBytes())
        }
        listOf(access, refresh, uploads, downloads).forEach { it.clear() }
    }

    private fun typeOf(path: String) = when (path.substringAfterLast('.')) {
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    private fun handle(ex: HttpExchange) {
        while (holdRest && ex.requestURI.rawPath.startsWith("/rest/")) Thread.sleep(10)
        try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            reply(ex, f.body, f.status)
        } catch (e: IllegalArgumentException) {
            reply(ex, err("PGRST102", "bad request: ${e.message}"), 400)
        } catch (e: Exception) {
            reply(ex, err("XX000", e.toString()), 500)
        }
    }

    private fun route(ex: HttpExchange) {
        val m = ex.requestMethod
        val path = ex.requestURI.rawPath
        log += "$m $path" + (ex.requestURI.query?.let { "?$it" } ?: "")
        if (printRequests) println("backend: ${log.last()}")
        val q: Query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .map { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val last = path.substringAfterLast('/')
        val table = path.removePrefix("/rest/v1/")
        if ((path.startsWith("/auth/v1/") || path.startsWith("/rest/v1/")) && !ex.requestHeaders.containsKey("apikey")) {
            fail(401, "message" to "No API key found in request")
        }
        when {
            m == "POST" && path == "/auth/v1/signup" -> reply(ex, signUp(body(ex)))
            m == "POST" && path == "/auth/v1/token" -> reply(ex, token(q.value("grant_type"), body(ex)))
            m == "POST" && path == "/auth/v1/logout" -> {
                user(ex)
                access.remove(bearer(ex))?.let { refresh.remove(it.refresh) }
                reply(ex, null)
            }
            m == "POST" && path.startsWith("/rest/v1/rpc/") -> reply(ex, rpc(last, user(ex), body(ex)))
            m == "GET" && path.startsWith("/rest/v1/") -> reply(ex, select(user(ex), table, q))
            m == "PATCH" && path.startsWith("/rest/v1/") -> reply(ex, patch(user(ex), table, q, body(ex)))
            m == "POST" && path == "/api/oss/sign-upload" -> reply(ex, signUpload(user(ex), body(ex)))
            m == "POST" && path == "/api/oss/sign-download" -> reply(ex, signDownload(user(ex), body(ex)))
            m == "PUT" && path.startsWith("/storage/upload/") -> {
                val (p, type) = uploads.remove(last) ?: fail(403, "code" to "upload_url_used", "message" to "upload url unknown or already used")
                objects[p] = Obj(type, ex.requestBody.readBytes())
                reply(ex, obj("storagePath" to p))
            }
            m == "GET" && path.startsWith("/storage/download/") -> {
                val (p, until) = downloads[last] ?: fail(403, "code" to "url_unknown", "message" to "download url unknown")
                if (until < now()) fail(403, "code" to "url_expired", "message" to "download url expired")
                send(ex, objects[p] ?: fail(404, "code" to "not_found", "message" to "object not found"))
            }
            m == "GET" && path.startsWith("/static/") ->
                send(ex, objects[path.drop(1)] ?: fail(404, "code" to "not_found", "message" to "object not found"))
            else -> fail(404, "code" to "not_found", "message" to "no route for $m $path")
        }
    }

    // ---- auth ----

    private fun signUp(b: JsonObject): JsonObject {
        val email = b.s("email").orEmpty().lowercase()
        val password = b.s("password").orEmpty()
        if (password.length < 6) fail(422, "msg" to "Password should be at least 6 characters")
        if (users.any { it.s("email") == email }) fail(422, "msg" to "User already registered")
        val u = obj("id" to uuid(), "email" to email, "password" to password, "user_metadata" to (b["data"] as? JsonObject ?: obj()))
        users += u
        return session(u)
    }

    // Supabase also signs in by phone with the password grant; this stub matches only the email
    // field, so a phone-and-password body always answers invalid_grant.
    private fun token(grant: String?, b: JsonObject): JsonObject = session(
        when (grant) {
            "password" -> users.find { it.s("email") == b.s("email")?.lowercase() && it.s("password") == b.s("password") }
                ?: fail(400, "error" to "invalid_grant", "error_description" to "Invalid login credentials")
            "refresh_token" -> refresh.remove(b.s("refresh_token").orEmpty()).let { id -> users.find { it.s("id") == id } }
                ?: fail(400, "error" to "invalid_grant", "error_description" to "Invalid Refresh Token: Refresh Token Not Found")
            else -> fail(400, "error" to "unsupported_grant_type", "error_description" to "unsupported grant_type $grant")
        },
    )

    private fun session(u: JsonObject): JsonObject {
        val uid = u.s("id")!!
        // Supabase issues signed JWTs; this stub's access token is two random UUIDs joined
        // together, valid only as a key of the in-memory access map, so it cannot be decoded.
        val a = uuid() + uuid()
        val r = uuid()
        access[a] = Token(uid, now() + tokenLifetimeSeconds * 1000L, r)
        refresh[r] = uid
        return obj(
            "access_token" to a, "refresh_token" to r, "expires_in" to tokenLifetimeSeconds, "token_type" to "bearer",
            "user" to obj("id" to uid, "email" to u["email"], "user_metadata" to u["user_metadata"]),
        )
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun user(ex: HttpExchange): String {
        val t = access[bearer(ex)]
        if (t == null || t.expires < now() || users.none { it.s("id") == t.uid }) {
            fail(401, "code" to "PGRST301", "message" to "JWT expired or invalid")
        }
        return t.uid
    }

    // ---- rest ----

    /** The rows of [t] that the caller may see: own rows, rows of bound merchants, or public tables. */
    private fun visible(uid: String, t: String): List<JsonObject> {
        val rows = tables[t] ?: fail(404, "code" to "PGRST205", "message" to "Could not find the table 'public.$t' in the schema cache")
        fun own(c: String) = rows.filter { it.s(c) == uid }
        fun ids(of: String) = visible(uid, of).map { it.s("id") }
        val bound = tables["merchant_members"].orEmpty().filter { it.s("user_id") == uid }.map { it.s("merchant_id") }
        // In Supabase, Postgres row-level security policies decide which rows a caller sees; this
        // stub applies one fixed rule per table instead and returns every row of any table not
        // named here.
        return when (t) {
            "shoots" -> own("merchant_user_id")
            "notifications", "merchant_members" -> own("user_id")
            "materials", "daily_assets" -> own("uploader_user_id")
            "merchants" -> rows.filter { it.s("id") in bound }
            "scripts" -> rows.filter { it.s("merchant_id") in bound }
            "script_segments" -> ids("scripts").let { s -> rows.filter { it.s("script_id") in s } }
            "edit_results" -> ids("shoots").let { s -> rows.filter { it.s("shoot_id") in s } }
            else -> rows
        }
    }

    private fun select(uid: String, table: String, q: Query): JsonArray {
        val sels = parseSel(q.value("select") ?: "*")
        var rows = visible(uid, table).filter { matches(it, q, "") }
        q.value("order")?.let { rows = rows.sortedWith(order(it)) }
        val out = rows.mapNotNull { render(uid, it, sels, "", q) }
        return JsonArray(q.value("limit")?.let { out.take(it.toInt()) } ?: out)
    }

    /** Picks the selected columns and embeds; null when an !inner embed is missing or filtered out. */
    private fun render(uid: String, row: JsonObject, sels: List<Sel>, path: String, q: Query): JsonObject? {
        val out = LinkedHashMap<String, JsonElement>()
        for (s in sels) {
            if (s.sub == null) {
                if (s.name == "*") out.putAll(row) else out[s.alias] = row[s.name] ?: JsonNull
                continue
            }
            val p = if (path.isEmpty()) s.alias else "$path.${s.alias}"
            // PostgREST finds an embed through a foreign key; this stub takes the embed name minus
            // one trailing s, plus _id, as the column on this row, so shoots looks up shoot_id,
            // and an embed keyed by a column named otherwise resolves to null.
            val key = row.s(s.name.removeSuffix("s") + "_id")
            val embedded = visible(uid, s.name).find { it.s("id") == key && matches(it, q, p) }?.let { render(uid, it, s.sub, p, q) }
            if (embedded == null && s.inner) return null
            out[s.alias] = embedded ?: JsonNull
        }
        return JsonObject(out)
    }

    private fun parseSel(s: String, at: IntArray = intArrayOf(0)): List<Sel> {
        val out = mutableListOf<Sel>()
        while (at[0] < s.length && s[at[0]] != ')') {
            val from = at[0]
            while (at[0] < s.length && s[at[0]] !in ",()") at[0]++
            val head = s.substring(from, at[0]).trim()
            var sub: List<Sel>? = null
            if (s.getOrNull(at[0]) == '(') {
                at[0]++
                sub = parseSel(s, at)
                at[0]++
            }
            if (s.getOrNull(at[0]) == ',') at[0]++
            val name = head.substringAfter(':').substringBefore('!')
            if (head.isNotEmpty()) out += Sel(if (':' in head) head.substringBefore(':') else name, name, head.endsWith("!inner"), sub)
        }
        return out
    }

    /** True when [row] passes every filter whose embed path is [path] (e.g. "shoot" for shoot.merchant_user_id). */
    private fun matches(row: JsonObject, q: Query, path: String) = q.all { (k, expr) ->
        k in RESERVED || k.substringBeforeLast('.', "") != path || test(row.s(k.substringAfterLast('.')), expr)
    }

    private fun test(v: String?, expr: String): Boolean {
        val arg = expr.substringAfter('.')
        // PostgREST also accepts operators such as gt, lt, like and not; this stub knows only eq,
        // in and is, and any other answers 400 PGRST100. Values compare as text, so eq.1 does not
        // match a stored 1.0.
        return when (expr.substringBefore('.')) {
            "eq" -> v == arg
            "in" -> v in arg.removePrefix("(").removeSuffix(")").split(',').map { it.trim().removeSurrounding("\"") }
            "is" -> if (arg == "null") v == null else v == arg
            else -> fail(400, "code" to "PGRST100", "message" to "unsupported filter $expr")
        }
    }

    /** `a.desc,b.asc`: numbers compare as numbers, other values by text; nulls last. */
    private fun order(spec: String): Comparator<JsonObject> = spec.split(',').map { part ->
        val col = part.substringBefore('.')
        val desc = part.split('.').contains("desc")
        Comparator<JsonObject> { a, b ->
            val x = a.s(col)
            val y = b.s(col)
            // Nulls sort last in both directions here, while Postgres puts them first on desc by
            // default; the nullsfirst and nullslast modifiers are ignored.
            val n = compareValues(x == null, y == null)
            if (n != 0 || x == null || y == null) n else {
                val xd = x.toDoubleOrNull()
                val yd = y.toDoubleOrNull()
                val c = if (xd != null && yd != null) xd.compareTo(yd) else x.compareTo(y)
                if (desc) -c else c
            }
        }
    }.reduce { a, b -> a.then(b) }

    private fun patch(uid: String, table: String, q: Query, b: JsonObject): JsonElement? {
        val col = mapOf("shoots" to "published_at", "notifications" to "read_at")[table]
        if (col == null || b.keys.any { it != col }) fail(403, "code" to "42501", "message" to "permission denied for table $table")
        val hit = visible(uid, table).filter { matches(it, q, "") }
        tables[table]!!.replaceAll { r -> if (hit.any { it === r }) JsonObject(r + b) else r }
        // Always answers 204: a Prefer: return=representation header, which makes PostgREST return
        // the changed rows, is ignored.
        return null
    }

    // ---- rpc ----

    private fun rpc(fn: String, uid: String, b: JsonObject): JsonElement? = when (fn) {
        "merchant_update_script_copy" -> updateScriptCopy(uid, b)
        "merchant_submit_shoot" -> submitShoot(uid, b)
        "merchant_register_daily_asset" -> registerDailyAsset(uid, b)
        "merchant_delete_account" -> deleteAccount(uid)
        else -> fail(404, "code" to "PGRST202", "message" to "Could not find the function public.$fn")
    }

    private fun script(uid: String, id: String) =
        visible(uid, "scripts").find { it.s("id") == id } ?: fail(404, "code" to "P0002", "message" to "script_not_found")

    private fun updateScriptCopy(uid: String, b: JsonObject): JsonElement? {
        val sid = str(b, "p_script_id")
        val script = script(uid, sid)
        val latest = visible(uid, "shoots").filter { it.s("script_id") == sid }.maxByOrNull { it.s("started_at").orEmpty() }
        if (latest != null && latest.s("status") != "rejected") fail(400, "code" to "P0001", "message" to "script_has_submitted_shoot")
        val text = str(b, "p_full_script_text")
        val segments = tables["script_segments"]!!
        val taken = segments.filter { it.s("script_id") != sid }.map { it.s("id") }.toMutableSet()
        val fresh = list(b, "p_segments").mapIndexed { i, s ->
            val id = s.s("id")?.takeIf { it.isNotBlank() && taken.add(it) } ?: uuid()
            JsonObject(s.filterKeys { it in SEGMENT_COLUMNS } + obj("id" to id, "script_id" to sid, "sequence" to i + 1))
        }
        segments.removeAll { it.s("script_id") == sid }
        segments += fresh
        val updated = JsonObject(script + obj("full_script_text" to text, "updated_at" to Instant.now().toString()))
        tables["scripts"]!!.replaceAll { if (it === script) updated else it }
        return null
    }

    private fun submitShoot(uid: String, b: JsonObject): JsonElement? {
        val draft = str(b, "p_draft_id")
        val shoots = tables["shoots"]!!
        shoots.find { it.s("merchant_user_id") == uid && it.s("draft_id") == draft }?.let { return it["id"] }
        val sid = str(b, "p_script_id")
        script(uid, sid)
        val segmentIds = visible(uid, "script_segments").filter { it.s("script_id") == sid }.map { it.s("id") }
        val materials = list(b, "p_materials")
        if (materials.isEmpty()) fail(400, "code" to "P0001", "message" to "no_materials")
        materials.forEach {
            if (it.s("script_segment_id") !in segmentIds) fail(400, "code" to "P0001", "message" to "segment_not_in_script")
            uploaded(uid, it.s("storage_path"))
        }
        val id = uuid()
        val at = Instant.now().toString()
        shoots += obj(
            "id" to id, "script_id" to sid, "merchant_user_id" to uid, "status" to "editing", "started_at" to at,
            "rejection_reason" to null, "published_at" to null, "draft_id" to draft,
        )
        materials.forEach {
            tables["materials"]!! += obj(
                "id" to uuid(), "shoot_id" to id, "uploader_user_id" to uid, "script_segment_id" to it["script_segment_id"],
                "take_number" to it["take_number"], "storage_path" to it["storage_path"], "kind" to "video",
                "duration_seconds" to it["duration_seconds"], "size_bytes" to it["size_bytes"], "state" to "uploaded",
                "replaced_by" to null, "created_at" to at,
            )
        }
        return JsonPrimitive(id)
    }

    private fun registerDailyAsset(uid: String, b: JsonObject): JsonElement? {
        val request = str(b, "p_request_id")
        val assets = tables["daily_assets"]!!
        assets.find { it.s("uploader_user_id") == uid && it.s("request_id") == request }?.let { return it["id"] }
        val merchant = b.s("p_merchant_id")
        if (merchant != null && visible(uid, "merchants").none { it.s("id") == merchant }) {
            fail(404, "code" to "P0002", "message" to "merchant_not_found")
        }
        val path = str(b, "p_storage_path")
        uploaded(uid, path)
        val id = uuid()
        assets += obj(
            "id" to id, "request_id" to request, "uploader_user_id" to uid, "merchant_id" to merchant, "storage_path" to path,
            "mime_type" to b["p_mime_type"], "size_bytes" to b["p_size_bytes"], "description" to b["p_description"],
            "created_at" to Instant.now().toString(),
        )
        return JsonPrimitive(id)
    }

    private fun deleteAccount(uid: String): JsonElement? {
        users.removeAll { it.s("id") == uid }
        access.values.removeAll { it.uid == uid }
        refresh.values.removeAll { it == uid }
        OWNERS.forEach { (t, c) -> tables[t]?.removeAll { it.s(c) == uid } }
        return null
    }

    /** An object the caller uploaded: it is stored and its key (after the bucket) begins with the caller's id. */
    private fun uploaded(uid: String, path: String?) {
        if (path == null || path !in objects || !path.substringAfter('/').startsWith(uid)) {
            fail(400, "code" to "P0001", "message" to "object_not_uploaded: $path")
        }
    }

    // ---- web api ----

    private fun signUpload(uid: String, b: JsonObject): JsonObject {
        val bucket = b.s("bucket")
        val key = b.s("objectKey").orEmpty()
        if (bucket !in BUCKETS) fail(400, "code" to "bad_bucket", "message" to "unknown bucket $bucket")
        if (!key.startsWith(uid)) fail(403, "code" to "forbidden", "message" to "objectKey must begin with the caller's user id")
        val t = uuid()
        uploads[t] = "$bucket/$key" to (b.s("contentType") ?: "application/octet-stream")
        return obj("url" to "$base/storage/upload/$t", "storagePath" to "$bucket/$key")
    }

    private fun signDownload(uid: String, b: JsonObject): JsonObject {
        if (failNextSignDownloads > 0) {
            failNextSignDownloads--
            fail(429, "code" to "rate_limited", "message" to "too many requests")
        }
        val path = b.s("storagePath").orEmpty()
        val readable = path.substringAfter('/').startsWith(uid) || visible(uid, "edit_results").any { it.s("output_storage_path") == path }
        if (path !in objects || !readable) fail(404, "code" to "not_found", "message" to "object not found")
        val t = uuid()
        downloads[t] = path to now() + downloadLifetimeSeconds * 1000L
        return obj("url" to "$base/storage/download/$t", "expiresSeconds" to downloadLifetimeSeconds)
    }

    // ---- helpers ----

    private fun body(ex: HttpExchange) = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject

    private fun str(b: JsonObject, k: String) = b.s(k) ?: fail(400, "code" to "22004", "message" to "$k is required")

    private fun list(b: JsonObject, k: String) = (b[k] as? JsonArray ?: fail(400, "code" to "22004", "message" to "$k is required")).map { it.jsonObject }

    private fun reply(ex: HttpExchange, body: JsonElement?, status: Int = if (body == null) 204 else 200) =
        if (body == null) ex.sendResponseHeaders(status, -1) else send(ex, Obj("application/json; charset=utf-8", body.toString().toByteArray()), status)

    private fun send(ex: HttpExchange, o: Obj, status: Int = 200) {
        ex.responseHeaders["Content-Type"] = o.type
        ex.sendResponseHeaders(status, if (o.bytes.isEmpty()) -1 else o.bytes.size.toLong())
        ex.responseBody.write(o.bytes)
    }

    private companion object {
        /**
         * Only these three are read as options; any other parameter, such as PostgREST's offset,
         * is taken as a column filter, so offset=10 fails with 400 as an unsupported filter once a
         * visible row is tested.
         */
        val RESERVED = setOf("select", "order", "limit")
        val BUCKETS = setOf("shootRaw", "dailyAssets")
        val SEGMENT_COLUMNS = setOf("title", "spoken_text", "scene_hint", "angle_hint", "props_hint", "duration_hint_seconds", "shot_type", "notes")
        val OWNERS = mapOf(
            "shoots" to "merchant_user_id", "materials" to "uploader_user_id", "daily_assets" to "uploader_user_id",
            "notifications" to "user_id", "merchant_members" to "user_id",
        )

        fun now() = System.currentTimeMillis()
        fun uuid() = UUID.randomUUID().toString()
        fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
        fun Query.value(k: String) = lastOrNull { it.first == k }?.second
        fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        fun fail(status: Int, vararg body: Pair<String, String>): Nothing = throw Fail(status, obj(*body))
        fun err(code: String, message: String) = obj("code" to code, "message" to message)
        fun obj(vararg p: Pair<String, Any?>) = JsonObject(
            p.associate { (k, v) ->
                k to when (v) {
                    null -> JsonNull
                    is JsonElement -> v
                    is Number -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                }
            },
        )
    }
}

fun main(args: Array<String>) {
    println(BackendStandIn().start(args.firstOrNull()?.toInt() ?: 54321))
    Thread.currentThread().join()
}
