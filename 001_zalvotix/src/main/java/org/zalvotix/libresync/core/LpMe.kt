package org.zalvotix.libresync.core

/** The signed-in person, their shared folders, apps and addresses. */
data class LpMe(
    val person: LpPerson,
    val shared: LpShared,
    val apps: List<LpFileApp>,
    val addresses: List<LpAddress>,
    val adminSetup: String?,
    val adminEnable: String?,
    val push: LpPush? = null,
)
