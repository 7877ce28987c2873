package com.privovik.vaultlens.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * STAND-IN for the AI services the app calls, none of which can be had here. One small server in
 * the app's own JVM answers:
 *  - the local Ollama / OpenAI-compatible API (`/api/tags`, `/v1/chat/completions`, `/api/chat`)
 *    over http at [localBaseUrl], which the app's "local base URL" setting points at;
 *  - the Gemini API (models list, generateContent, resumable upload with its X-Goog-Upload-*
 *    headers, file status, file delete) over https on port 443 of a random loopback address. The
 *    fixed host name generativelanguage.googleapis.com is pointed there through the JVM's hosts
 *    file (the JVM must run with -Djdk.net.hosts.file=<file>), and a certificate made at start is
 *    added to a copy of the JDK trust store that the JVM is told to use.
 * Every answer is computed from the request: the prompt (its kind, hint, currency, item) and the
 * size and SHA-256 of the images or video it carries. [start] before the app builds its HTTP
 * client (GeminiRepository); one server serves the whole JVM.
 */
class AiStandIn private constructor(val localBaseUrl: String) {
    companion object {
        const val GEMINI_HOST = "generativelanguage.googleapis.com"
        const val GEMINI_KEY = "standin-gemini-key"
        val GEMINI_MODELS = listOf("gemini-4-hydrogen", "gemini-4-neon", "gemini-3.8-flash", "gemini-2.0-flash")
        val LOCAL_MODELS = listOf("llava", "llama3.2-vision")
        private const val RUNNING = "vaultlens.ai-standin.local"

        @Synchronized
        fun start(): AiStandIn {
            System.getProperty(RUNNING)?.let { return AiStandIn(it) }
            val (gemini, ip) = bindGemini()
            val local = HttpServer.create(InetSocketAddress(ip, 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "ai-standin").apply { isDaemon = true } }
            for (server in listOf(gemini, local)) {
                server.createContext("/") { exchange -> Handler.handle(exchange) }
                server.executor = pool
                server.start()
            }
            pointHostAt(ip)
            return AiStandIn("http://${ip.hostAddress}:${local.address.port}").also { System.setProperty(RUNNING, it.localBaseUrl) }
        }

        /** Port 443 on a random 127.x.y.z, so runs in other JVMs on this machine don't collide. */
        private fun bindGemini(): Pair<HttpsServer, InetAddress> {
            val tls = SSLContext.getInstance("TLS")
            val keys = makeCertificate()
            tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS) }.keyManagers, null, null)
            trust(keys)
            repeat(20) {
                val ip = InetAddress.getByAddress(byteArrayOf(127, Random.nextInt(1, 255).toByte(), Random.nextInt(1, 255).toByte(), Random.nextInt(1, 255).toByte()))
                val server = runCatching { HttpsServer.create(InetSocketAddress(ip, 443), 0) }.getOrNull() ?: return@repeat
                server.httpsConfigurator = HttpsConfigurator(tls)
                return server to ip
            }
            error("AI stand-in: no free loopback address for port 443 (it needs root or CAP_NET_BIND_SERVICE)")
        }

        private val PASS = "changeit".toCharArray()

        private fun makeCertificate(): KeyStore {
            val file = File.createTempFile("ai-standin", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val exit = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$GEMINI_HOST", "-ext", "SAN=dns:$GEMINI_HOST", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "changeit", "-keypass", "changeit",
            ).inheritIO().start().waitFor()
            check(exit == 0) { "keytool failed ($exit)" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
        }

        /** The JDK's trusted certificates plus the stand-in's own, as the JVM's trust store. */
        private fun trust(keys: KeyStore) {
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { cacerts.inputStream().use { load(it, PASS) } }
            store.setCertificateEntry("vaultlens-ai-standin", keys.getCertificate("standin"))
            val file = File.createTempFile("ai-standin-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, PASS) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType())
        }

        private fun pointHostAt(ip: InetAddress) {
            val hosts = File(checkNotNull(System.getProperty("jdk.net.hosts.file")) { "run the JVM with -Djdk.net.hosts.file=<file>" })
            val kept = if (hosts.exists()) hosts.readLines().filterNot { it.trim().endsWith(GEMINI_HOST) } else listOf("127.0.0.1 localhost")
            hosts.writeText((kept + "${ip.hostAddress} $GEMINI_HOST").joinToString("\n", postfix = "\n"))
        }
    }

    private object Handler {
        private val json = Json { ignoreUnknownKeys = true }
        private val uploads = ConcurrentHashMap<String, Upload>()
        private val files = ConcurrentHashMap<String, Upload>()
        private val ids = AtomicInteger()

        class Upload(val mime: String, val length: Long, var bytes: ByteArray = ByteArray(0), var state: String = "PROCESSING")

        fun handle(ex: HttpExchange) = ex.use {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val body = ex.requestBody.readBytes()
            val (code, reply) = when {
                path.startsWith("/v1beta/") || path.startsWith("/upload/v1beta/") ->
                    if (query["key"] != GEMINI_KEY && query["upload_id"] == null) {
                        geminiError(400, "API key not valid. Please pass a valid API key.")
                    } else {
                        gemini(ex, path, query, body)
                    }
                path == "/api/tags" -> 200 to buildJsonObject { putJsonArray("models") { LOCAL_MODELS.forEach { m -> addJsonObject { put("name", m) } } } }
                path == "/v1/chat/completions" || path == "/api/chat" -> localChat(path, json.parseToJsonElement(body.decodeToString()).jsonObject)
                else -> 404 to buildJsonObject { put("error", "no route $path") }
            }
            val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        private fun geminiError(code: Int, message: String) =
            code to buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }

        private fun gemini(ex: HttpExchange, path: String, query: Map<String, String>, body: ByteArray): Pair<Int, JsonObject?> {
            val headers = ex.requestHeaders
            val method = ex.requestMethod
            return when {
                path == "/v1beta/models" -> 200 to buildJsonObject {
                    putJsonArray("models") {
                        GEMINI_MODELS.forEach { m ->
                            addJsonObject {
                                put("name", "models/$m"); put("displayName", m)
                                putJsonArray("supportedGenerationMethods") { add("generateContent"); add("countTokens") }
                            }
                        }
                    }
                }
                path.endsWith(":generateContent") -> {
                    val model = path.removePrefix("/v1beta/models/").removeSuffix(":generateContent")
                    if (model !in GEMINI_MODELS) return geminiError(404, "models/$model is not found for API version v1beta")
                    generate(json.parseToJsonElement(body.decodeToString()).jsonObject)
                }
                path == "/upload/v1beta/files" && headers.getFirst("X-Goog-Upload-Command") == "start" -> {
                    val id = "standin${ids.incrementAndGet()}"
                    uploads[id] = Upload(
                        mime = headers.getFirst("X-Goog-Upload-Header-Content-Type"),
                        length = headers.getFirst("X-Goog-Upload-Header-Content-Length").toLong(),
                    )
                    ex.responseHeaders.add("X-Goog-Upload-URL", "https://${headers.getFirst("Host")}/upload/v1beta/files?upload_id=$id")
                    200 to null
                }
                path == "/upload/v1beta/files" -> {
                    val id = query["upload_id"].orEmpty()
                    val upload = uploads.remove(id) ?: return geminiError(404, "No upload session $id")
                    if (body.size.toLong() != upload.length) return geminiError(400, "Expected ${upload.length} bytes, got ${body.size}")
                    upload.bytes = body
                    if (upload.mime.startsWith("image/")) upload.state = "ACTIVE"
                    files[id] = upload
                    200 to buildJsonObject { put("file", fileJson(id, upload, headers.getFirst("Host"))) }
                }
                path.startsWith("/v1beta/files/") -> {
                    val id = path.removePrefix("/v1beta/files/")
                    val file = (if (method == "DELETE") files.remove(id) else files[id])
                        ?: return geminiError(404, "File files/$id does not exist")
                    if (method == "DELETE") return 200 to JsonObject(emptyMap())
                    // Processing ends by the first status check.
                    val shown = fileJson(id, file, headers.getFirst("Host"))
                    file.state = "ACTIVE"
                    200 to shown
                }
                else -> geminiError(404, "no route $path")
            }
        }

        private fun fileJson(id: String, file: Upload, host: String) = buildJsonObject {
            put("name", "files/$id"); put("mimeType", file.mime); put("sizeBytes", file.bytes.size.toString())
            put("uri", "https://$host/v1beta/files/$id"); put("state", file.state)
        }

        private fun generate(request: JsonObject): Pair<Int, JsonObject> {
            val parts = request["contents"]!!.jsonArray.flatMap { it.jsonObject["parts"]?.jsonArray.orEmpty() }.map { it.jsonObject }
            val prompt = parts.mapNotNull { it["text"]?.jsonPrimitive?.contentOrNull }.joinToString("\n")
            val media = parts.mapNotNull { part ->
                part["inlineData"]?.jsonObject?.get("data")?.jsonPrimitive?.content?.let { Base64.getDecoder().decode(it) }
                    ?: part["fileData"]?.jsonObject?.get("fileUri")?.jsonPrimitive?.content?.let { uri ->
                        files[uri.substringAfterLast("/")]?.bytes ?: return geminiError(400, "File $uri is not uploaded")
                    }
            }
            val answer = Brain.answer(prompt, media)
            val searched = request["tools"] != null && answer.sourceUrl != null
            return 200 to buildJsonObject {
                putJsonArray("candidates") {
                    addJsonObject {
                        putJsonObject("content") { put("role", "model"); putJsonArray("parts") { addJsonObject { put("text", answer.text) } } }
                        put("finishReason", "STOP")
                        if (searched) putJsonObject("groundingMetadata") {
                            putJsonArray("webSearchQueries") { add(answer.query) }
                            putJsonArray("groundingChunks") { addJsonObject { putJsonObject("web") { put("uri", answer.sourceUrl); put("title", "shop.example") } } }
                        }
                    }
                }
            }
        }

        private fun localChat(path: String, request: JsonObject): Pair<Int, JsonObject> {
            val model = request["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (model !in LOCAL_MODELS) return 404 to buildJsonObject { put("error", "model '$model' not found") }
            val message = request["messages"]!!.jsonArray.last().jsonObject
            val content = message["content"]!!
            val prompt = (content as? JsonArray)?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }?.joinToString("\n")
                ?: content.jsonPrimitive.content
            val images = (content as? JsonArray)?.mapNotNull { it.jsonObject["image_url"]?.jsonObject?.get("url")?.jsonPrimitive?.content?.substringAfter("base64,") }
                ?: message["images"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            val text = Brain.answer(prompt, images.map { Base64.getDecoder().decode(it) }).text
            return 200 to buildJsonObject {
                put("model", model)
                val reply = buildJsonObject { put("role", "assistant"); put("content", text) }
                if (path == "/api/chat") {
                    put("message", reply); put("done", true)
                } else {
                    putJsonArray("choices") { addJsonObject { put("index", 0); put("message", reply); put("finish_reason", "stop") } }
                }
            }
        }
    }

    /** What a model would reply, worked out from the prompt and the media sent with it. */
    private object Brain {
        class Answer(val text: String, val sourceUrl: String? = null, val query: String = "")

        private val things = listOf(
            Triple("Table lamp", "Lighting", "IKEA"), Triple("Office chair", "Furniture", "Herman Miller"),
            Triple("Laptop", "Electronics", "Lenovo"), Triple("Espresso machine", "Appliances", "Breville"),
            Triple("Bookshelf", "Furniture", "Sauder"), Triple("Television", "Electronics", "Samsung"),
            Triple("Road bicycle", "Sports", "Trek"), Triple("Area rug", "Decor", "Ruggable"),
        )
        private val conditions = listOf("NEW", "EXCELLENT", "GOOD", "FAIR", "POOR")

        fun answer(prompt: String, media: List<ByteArray>): Answer {
            val all = media.fold(ByteArray(0)) { acc, b -> acc + b }
            val hash = MessageDigest.getInstance("SHA-256").digest(if (all.isEmpty()) prompt.toByteArray() else all).map { it.toInt() and 0xff }
            val hex = hash.take(4).joinToString("") { "%02x".format(it) }
            Regex("""Reply with the single word (\w+)""").find(prompt)?.let { return Answer(it.groupValues[1]) }
            return when {
                "\"sourceUrl\"" in prompt -> price(prompt)
                "\"manufacturer\"" in prompt -> {
                    val (type, _, maker) = things[hash[0] % things.size]
                    Answer(obj {
                        put("manufacturer", maker); put("modelNumber", "M-${hex.take(4).uppercase()}")
                        put("serialNumber", "SN${hex.uppercase()}${all.size}"); put("manufactureDate", "20${10 + hash[1] % 15}-0${1 + hash[2] % 9}")
                        put("itemTypeGuess", type); put("confidenceScore", 0.7 + hash[3] % 30 / 100.0)
                        put("aiReasoning", "Read from a ${all.size}-byte plate image (sha256 $hex).")
                    })
                }
                "\"items\"" in prompt -> {
                    val hint = Regex("""User context hint: (.+)""").find(prompt)?.groupValues?.get(1)?.trim()
                    val video = "timestampSeconds" in prompt
                    Answer(obj {
                        putJsonArray("items") {
                            repeat(1 + hash[0] % 3) { i ->
                                val (name, category, brand) = things[hash[i + 1] % things.size]
                                addJsonObject {
                                    put("name", name); put("category", category); put("brand", brand)
                                    put("modelNumber", ""); put("serialNumber", ""); put("quantity", 1)
                                    put("condition", conditions[hash[i + 4] % conditions.size])
                                    put("estimatedReplacementCost", 20 + hash[i + 8] * 3 + all.size % 100 / 100.0)
                                    put("notes", hint?.let { "Hint: $it" } ?: ""); put("confidenceScore", 0.6 + hash[i + 12] % 40 / 100.0)
                                    put("aiReasoning", "Seen in ${all.size} bytes of ${if (video) "video" else "image"} (sha256 $hex).")
                                    if (video) put("timestampSeconds", 2.5 * i)
                                    val top = hash[i + 16] * 2
                                    putJsonArray("box_2d") { listOf(top, top, top + 400, top + 450).forEach { add(it) } }
                                }
                            }
                        }
                    })
                }
                else -> Answer("Received ${prompt.length} characters and ${media.size} attachments.")
            }
        }

        private fun price(prompt: String): Answer {
            val item = Regex("""Item: ([^,\n]+)""").find(prompt)?.groupValues?.get(1)?.trim().orEmpty()
            val currency = Regex(""""currency": "([A-Z]{3})"""").find(prompt)?.groupValues?.get(1) ?: "USD"
            val paid = Regex("""Original Purchase Price: ([\d.]+)""").find(prompt)?.groupValues?.get(1)?.toDoubleOrNull()
            val cost = paid?.let { Math.round(it * 115.0) / 100.0 } ?: (25 + Math.floorMod(item.hashCode(), 1975) + 0.99)
            val url = "https://shop.example/search?q=" + URLEncoder.encode(item, "UTF-8")
            val text = obj {
                put("estimatedReplacementCost", cost); put("currency", currency); put("sourceUrl", url)
                put("reasoning", if (paid != null) "Current price of '$item' is 15% over its purchase price." else "Listed price for '$item'.")
            }
            return Answer(text, url, item)
        }

        private fun obj(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String = buildJsonObject(block).toString()
    }
}
