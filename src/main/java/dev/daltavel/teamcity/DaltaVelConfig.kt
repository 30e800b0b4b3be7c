/*
 * Keeps plugin settings in memory and mirrors them to a properties file in the server's config
 * directory. init must run before load or save because it sets configFile. Calling either one
 * earlier throws UninitializedPropertyAccessException.
 */
package dev.daltavel.teamcity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import java.util.logging.Logger

import jetbrains.buildServer.serverSide.ServerPaths

/**
 * Persists plugin configuration to:
 *   <TeamCity data>/config/plugin-settings/daltavel.properties
 */
class DaltaVelConfig(private val serverPaths: ServerPaths) {

    companion object {
        private val LOGGER: Logger = Logger.getLogger(DaltaVelConfig::class.java.name)
        const val DEFAULT_SERVER_URL = "https://api.ingest.example"
    }

    var serverUrl: String = DEFAULT_SERVER_URL
        private set

    var apiKey: String = ""
        private set

    var enabled: Boolean = true
        private set

    private lateinit var configFile: File

    fun init() {
        val configDir = File(serverPaths.configDir, "plugin-settings")
        configDir.mkdirs()
        configFile = File(configDir, "daltavel.properties")
        load()
        LOGGER.info("[Build Butler] Config loaded — serverUrl=$serverUrl, enabled=$enabled, apiKey=${apiKeyPrefix()}")
    }

    fun load() {
        // With no file, the current values, normally the defaults, stay unchanged.
        if (!configFile.exists()) return
        val props = Properties()
        FileInputStream(configFile).use { props.load(it) }
        serverUrl = props.getProperty("serverUrl", DEFAULT_SERVER_URL)
        apiKey = props.getProperty("apiKey", "")
        // Only a case-insensitive "true" enables the plugin, so "yes" or "1" disables it.
        enabled = props.getProperty("enabled", "true").equals("true", ignoreCase = true)
    }

    fun save(newServerUrl: String, newApiKey: String, newEnabled: Boolean) {
        serverUrl = newServerUrl.trimEnd('/')
        if (newApiKey.isNotBlank()) apiKey = newApiKey
        enabled = newEnabled

        val props = Properties()
        props.setProperty("serverUrl", serverUrl)
        props.setProperty("apiKey", apiKey)
        props.setProperty("enabled", enabled.toString())
        FileOutputStream(configFile).use { props.store(it, "Build Butler plugin settings") }
        LOGGER.info("[Build Butler] Config saved — serverUrl=$serverUrl, enabled=$enabled")
    }

    /**
     * Only a key longer than 12 characters is shown, as its first 12 characters plus an ellipsis.
     * A shorter key reports "not set".
     */
    fun apiKeyPrefix(): String = if (apiKey.length > 12) apiKey.substring(0, 12) + "…" else "not set"
}
