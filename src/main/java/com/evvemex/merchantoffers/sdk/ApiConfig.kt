/*
 * Supplies the settings used to build the HTTP client and the API: a base URL per environment,
 * connect and read timeouts, and a date pattern. Impl returns fixed values, except that a set
 * system property replaces the URL for every environment.
 */
package com.evvemex.merchantoffers.sdk

import java.util.Locale

interface ApiConfig {

    val connectTimeoutMillis: Long

    val readTimeoutMillis: Long

    val dateFormat: String

    fun getBaseUrl(environment: Environment): String

    class Impl : ApiConfig {

        companion object {
            private const val connectTimeout = 3000L
            private const val readTimeout = 60000L
        }

        override fun getBaseUrl(environment: Environment): String {
            // The system property evvemex.api.baseUrl (the API stand-in's URL) replaces the hosts.
            System.getProperty("evvemex.api.baseUrl")?.let { return it }
            val url = when (environment) {
                Environment.Beta -> "eml-beta.azure-api.net"
                Environment.PreProd -> "eml-pre.azure-api.net"
                Environment.Prod -> "eml.azure-api.net"
            }
            return String.format(Locale.US, "https://%s", url)
        }

        override val connectTimeoutMillis: Long = connectTimeout
        override val readTimeoutMillis: Long = readTimeout
        /**
         * The trailing Z writes the time zone as a numeric offset, such as +1000.
         */
        override val dateFormat: String = "yyyy-MM-dd'T'HH:mm:ssZ"

    }
}
