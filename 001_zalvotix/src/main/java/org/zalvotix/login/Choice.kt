/*
 * Pairs a server with an optional person and builds display strings from them; when person is
 * blank, title and label name only the server, e.g. "Continue on Home".
 */
package org.zalvotix.login

data class Choice(
    val serverId: String,
    val serverName: String,
    val person: String,
    val address: String,
    val fp: String,
    val approved: Boolean,
) {
    /** Sheet title. */
    val title: String
        get() = if (person.isBlank()) "Continue on $serverName" else "Continue as $person on $serverName"

    /** One-line list label. */
    val label: String
        get() = if (person.isBlank()) serverName else "$person · $serverName"

    /** Fixed subtitle shown with every choice. */
    val subtitle: String
        get() = "Uses your ZalvoTix app. You stay signed in there."
}
