/*
 * Stand-in for the Calteria backend (sign-in, payments and game API), which can't be had here.
 * It is not the real server: a small HTTP server on this machine, at the address of the SDK's
 * base URL setting, that answers each call of ApiService and each URL its whitelabel hands out
 * from what it was sent: the users it registered, the codes and tokens it issued (checking the
 * PKCE verifier) and the data points it stored. Payments are billing: they are refused unless a
 * test's own call sets acceptPayments.
 */
package com.calteria.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class BackendStandIn(baseUrl: String, private val accessKey: String, private val whitelabelSlug: String) {
    /** The min_version of the whitelabel list; the SDK supports 1.0. */
    @Volatile
    var minVersion = "1.0"

    /** Payments are refused unless a test sets this. */
    @Volatile
    var acceptPayments = false

    private class Account(val id: Int, val username: String, val email: String?, val password: String) {
        val dataPoints = mutableListOf<Pair<String, String>>()
    }

    private class Grant(val account: Account, val challenge: String, val redirectUri: String, val clientId: String)

    private class HttpError(val status: Int, val body: JsonObject) : Exception()

    private val url = baseUrl.trimEnd('/')
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val jwts = mutableSetOf<String>()
    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, Account>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val questEnd = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
    private val server: HttpServer = URI(url).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                synchronized(this) { route(exchange) }
            } catch (e: HttpError) {
                e.status to e.body
            }
            if (status == 302) {
                exchange.responseHeaders.add("Location", body["location"]!!.jsonPrimitive.content)
                exchange.sendResponseHeaders(302, -1)
            } else {
                val bytes = body.toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, JsonObject> {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().decodeToString()
        return when ("${ex.requestMethod} $path") {
            "POST /api/v1/authenticate" -> authenticate(form(body))
            "GET /api/v1/whitelabels" -> whitelabels(ex.requestHeaders.getFirst("Authorization"))
            "POST /api/v1/register" -> register(form(body))
            "POST /oauth/token" -> token(form(body))
            "GET /oauth/authorize" -> authorize(query)
            "GET /logout" -> logout(query)
            "GET /api/v1/me" -> 200 to buildJsonObject { put("user", userJson(account(ex))) }
            "PUT /api/v1/me/data_point_collection" -> addDataPoints(account(ex), body)
            "GET /api/v1/quests/current" -> 200 to quest(account(ex))
            "POST /api/v1/payments" -> payment(account(ex), form(body))
            else -> throw error(404, "No route for ${ex.requestMethod} $path")
        }
    }

    private fun error(status: Int, message: String) = HttpError(status, buildJsonObject { put("message", message) })

    private fun oauthError(error: String, description: String) =
        HttpError(400, buildJsonObject { put("error", error); put("error_description", description) })

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            decode(parts[0]) to decode(parts.getOrElse(1) { "" })
        }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun authenticate(params: Map<String, String>): Pair<Int, JsonObject> {
        if (params["access_key"] != accessKey) throw error(401, "Invalid access key")
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64("""{"sub":"$accessKey","iat":${Instant.now().epochSecond}}""".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val jwt = "$header.$payload.${b64(mac.doFinal("$header.$payload".toByteArray()))}"
        jwts += jwt
        return 200 to buildJsonObject { put("token", jwt) }
    }

    private fun whitelabels(authorization: String?): Pair<Int, JsonObject> {
        if (authorization !in jwts) throw error(401, "Invalid JWT")
        val whitelabel = buildJsonObject {
            put("slug", whitelabelSlug)
            put("name", whitelabelSlug)
            put("url", url)
            put("authorize_url", "$url/oauth/authorize")
            put("token_url", "$url/oauth/token")
            put("profile_url", "$url/api/v1/me")
            putJsonObject("buy_erogold_url") {}
            putJsonObject("support_url") {}
            putJsonObject("tos_url") {}
        }
        return 200 to buildJsonObject {
            put("whitelabels", JsonArray(listOf(whitelabel)))
            put("min_version", minVersion)
        }
    }

    private fun register(params: Map<String, String>): Pair<Int, JsonObject> {
        val email = params["email"].orEmpty()
        val password = params["password"].orEmpty()
        val username = params["username"].takeUnless { it.isNullOrEmpty() } ?: email.substringBefore('@')
        val errors = listOfNotNull(
            "client_id is missing".takeIf { params["client_id"].isNullOrEmpty() },
            "email is missing".takeIf { email.isEmpty() },
            "password is missing".takeIf { password.isEmpty() },
            "password confirmation doesn't match".takeIf { password != params["passwordConfirmation"] },
            "username has already been taken".takeIf { accounts.any { it.username == username } },
            "email has already been taken".takeIf { accounts.any { it.email == email } },
        )
        if (errors.isNotEmpty()) {
            throw HttpError(422, buildJsonObject { put("errors", JsonArray(errors.map { JsonPrimitive(it) })) })
        }
        val account = Account(accounts.size + 1, username, email, password).also { accounts += it }
        return 201 to buildJsonObject { put("user", userJson(account)) }
    }

    private fun findAccount(login: String?, password: String?) =
        accounts.firstOrNull { (it.username == login || it.email == login) && it.password == password }

    private fun token(params: Map<String, String>): Pair<Int, JsonObject> {
        if (params["client_id"].isNullOrEmpty()) throw oauthError("invalid_client", "client_id is missing")
        val account = when (params["grant_type"]) {
            "password" -> findAccount(params["login"], params["password"])
                ?: throw oauthError("invalid_grant", "Invalid login or password")
            "authorization_code" -> {
                val grant = codes.remove(params["code"])
                    ?: throw oauthError("invalid_grant", "The authorization code is invalid or was already used")
                val verifier = params["code_verifier"].orEmpty()
                val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                when {
                    challenge != grant.challenge -> throw oauthError("invalid_grant", "The code verifier does not match the challenge")
                    params["redirect_uri"] != grant.redirectUri -> throw oauthError("invalid_grant", "The redirect URI does not match")
                    params["client_id"] != grant.clientId -> throw oauthError("invalid_grant", "The client id does not match")
                }
                grant.account
            }
            "refresh_token" -> refreshTokens.remove(params["refresh_token"])
                ?: throw oauthError("invalid_grant", "The refresh token is invalid")
            else -> throw oauthError("unsupported_grant_type", "Unsupported grant type ${params["grant_type"]}")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account
        refreshTokens[refresh] = account
        return 200 to buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "Bearer")
            put("scope", "public")
            // expires_in reports 7200 seconds, but only logout ever removes an access token here.
            // In OAuth 2.0, expires_in is the access token's lifetime in seconds.
            put("expires_in", 7200)
            put("created_at", Instant.now().epochSecond)
        }
    }

    /** The sign-in page: the login and password that a user types come as extra query parameters. */
    private fun authorize(params: Map<String, String>): Pair<Int, JsonObject> {
        val redirectUri = params["redirect_uri"] ?: throw error(400, "redirect_uri is missing")
        val challenge = params["code_challenge"] ?: throw error(400, "code_challenge is missing")
        if (params["code_challenge_method"] != "S256") throw error(400, "Only the S256 challenge method is supported")
        val login = params["login"] ?: throw error(401, "Sign in with your login and password")
        val password = params["password"].orEmpty()
        val account = if (params["force_registration"] == "true") {
            register(mapOf("client_id" to params["client_id"].orEmpty(), "email" to login, "password" to password,
                "passwordConfirmation" to password))
            accounts.last()
        } else {
            findAccount(login, password) ?: throw error(401, "Invalid login or password")
        }
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(account, challenge, redirectUri, params["client_id"].orEmpty())
        return 302 to buildJsonObject { put("location", "$redirectUri?code=${encode(code)}") }
    }

    private fun logout(params: Map<String, String>): Pair<Int, JsonObject> {
        val redirectUri = params["redirect_uri"] ?: throw error(400, "redirect_uri is missing")
        accessTokens.remove(params["token"])
        return 302 to buildJsonObject { put("location", "$redirectUri?logout=1") }
    }

    private fun account(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return accessTokens[token] ?: throw error(401, "Invalid or expired access token")
    }

    private fun userJson(account: Account) = buildJsonObject {
        put("id", account.id)
        put("email", account.email)
        put("username", account.username)
        put("avatar_url", JsonNull)
        put("language", "en")
        put("balance", 0)
    }

    private fun addDataPoints(account: Account, body: String): Pair<Int, JsonObject> {
        val points = try {
            Json.parseToJsonElement(body).jsonObject["data_points"]!!.jsonArray.map {
                it.jsonObject["field"]!!.jsonPrimitive.content to it.jsonObject["value"]!!.jsonPrimitive.content
            }
        } catch (e: Exception) {
            throw error(422, "data_points is missing or malformed")
        }
        account.dataPoints += points
        return 200 to buildJsonObject { put("status", "success") }
    }

    /** A user's score is the sum of the numeric values of the data points stored for them. */
    private fun score(account: Account) = account.dataPoints.sumOf { it.second.toLongOrNull() ?: 0L }

    private fun quest(account: Account): JsonObject {
        val ranking = accounts.filter { it.dataPoints.isNotEmpty() || it == account }
            .sortedByDescending { score(it) }
        fun entry(position: Int, player: Account): JsonElement = buildJsonObject {
            put("position", position)
            put("name", player.username)
            put("cover_picture_url", JsonNull)
            put("score", score(player))
        }
        return buildJsonObject {
            putJsonObject("quest") {
                put("id", 1)
                put("title", "Current quest")
                put("description", "Score points by sending data points")
                put("cover_url", JsonNull)
                put("finished_at", questEnd.toString())
            }
            put("leaders", JsonArray(emptyList()))
            put("best_players", buildJsonArray { ranking.forEachIndexed { i, it -> add(entry(i + 1, it)) } })
            put("user_attempt", entry(ranking.indexOf(account) + 1, account))
            put("user_clan_attempt", JsonNull)
            putJsonObject("user_score") {
                put("total", score(account))
                put("earned_points", buildJsonArray {
                    account.dataPoints.filter { it.second.toIntOrNull() != null }.forEach { (field, value) ->
                        add(buildJsonObject { put("points", value.toInt()); put("title", field) })
                    }
                })
            }
        }
    }

    private fun payment(account: Account, params: Map<String, String>): Pair<Int, JsonObject> {
        val amount = params["amount"]?.toIntOrNull() ?: throw error(422, "amount is missing")
        if (params["paymentId"].isNullOrEmpty()) throw error(422, "paymentId is missing")
        if (!acceptPayments) throw error(402, "Payment of $amount for ${account.username} declined: billing is not available")
        return 200 to buildJsonObject { put("status", "success") }
    }
}
