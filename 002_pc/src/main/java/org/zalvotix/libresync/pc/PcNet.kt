/*
 * Builds certificate-pinned HTTP clients and describes this Linux machine for device identity.
 * `computerName` and `osName` read standard system files, falling back step by step when a file is
 * missing or lacks the key. `device` combines them with a fixed client string. `network` gives a
 * sorted, comma-joined list of interface addresses, so the same set of addresses always yields the
 * same string.
 */
package org.zalvotix.libresync.pc

import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.zalvotix.libresync.auth.DeviceInfo
import org.zalvotix.libresync.auth.PinSource
import org.zalvotix.libresync.auth.Trust

object PcNet {

    /**
     * OkHttp client pinned to [pins] via [Trust]. [readSeconds] is used for both the read and the
     * write timeout.
     */
    fun client(pins: Set<String>, readSeconds: Long = 60, connectSeconds: Long = 15): OkHttpClient =
        Trust.apply(
            OkHttpClient.Builder()
                .connectTimeout(connectSeconds, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .writeTimeout(readSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true),
            object : PinSource { override fun pinned(): Set<String> = pins },
        ).build()

    /** A friendly name for this computer, read from the OS, without shelling out. */
    fun computerName(): String {
        // Takes the value after the first '=' and strips surrounding quotes, so
        // PRETTY_HOSTNAME="Studio PC" gives Studio PC.
        val pretty = runCatching {
            File("/etc/machine-info").readLines()
                .firstOrNull { it.startsWith("PRETTY_HOSTNAME=") }
                ?.substringAfter('=')?.trim('"')
        }.getOrNull()
        val host = runCatching { File("/etc/hostname").readText().trim() }.getOrNull()
        // The precedence is the pretty name, then /etc/hostname, then $HOSTNAME. Blank entries are
        // skipped, the result is cut to 60 characters, and "Computer" is used when none is set.
        return listOfNotNull(pretty, host, System.getenv("HOSTNAME"))
            .firstOrNull { it.isNotBlank() }
            ?.take(60) ?: "Computer"
    }

    fun device(): DeviceInfo =
        DeviceInfo(computerName(), "Linux ${osName()}".trim(), "LibreSync PC $LIBRESYNC_PC_VERSION")

    private fun osName(): String = runCatching {
        File("/etc/os-release").readLines()
            .firstOrNull { it.startsWith("PRETTY_NAME=") }
            ?.substringAfter('=')?.trim('"')
    }.getOrNull() ?: ""

    /** Addresses of the up, non-loopback interfaces as sorted "name=address" pairs, or "" on error. */
    fun network(): String = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni -> ni.interfaceAddresses.map { "${ni.name}=${it.address.hostAddress}" } }
            .sorted().joinToString(",")
    } catch (e: Exception) {
        ""
    }
}
