package com.privovik.vaultlens.data

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * A stand-in server from stubs/ (served npm packages) run for one test: started here, ready once
 * its port accepts connections, stopped by [close].
 */
internal class NpmStandIn(host: String, port: Int, vararg command: String) : Closeable {
    private val process: Process

    init {
        installPackages()
        val log = File.createTempFile("stand-in", ".log").apply { deleteOnExit() }
        process = ProcessBuilder(*command).directory(STUBS).redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket(host, port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) {
                "${command.joinToString(" ")} did not start: ${log.readText()}"
            }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }

    companion object {
        val STUBS: File = File("stubs").absoluteFile

        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        @Synchronized
        private fun installPackages() {
            if (File(STUBS, "node_modules").isDirectory) return
            val npm = ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(STUBS).redirectErrorStream(true).redirectOutput(File("target/npm-ci.log")).start()
            check(npm.waitFor() == 0) { "npm ci in stubs/ failed (target/npm-ci.log)" }
        }
    }
}
