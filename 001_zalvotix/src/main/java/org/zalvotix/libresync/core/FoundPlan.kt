/*
 * Turns the server's description of this person into the Folders screen state, and builds the
 * default sync setup for one shared folder. of picks the first matching case in a fixed order,
 * then derives the in-app address and whether to show the guide. pairFor starts from the
 * FolderDefaults suggestion and overrides the remote path, direction and phone location according
 * to the folder's upload flag.
 */
package org.zalvotix.libresync.core

/** What LibreSync shows on its Folders screen, worked out from what the server says about this person.
 * Pure, so the plan is tested without the phone. */
object FoundPlan {
    enum class SharedView { FOLDERS, TURN_ON, SET_UP_IN_ZALVOTIX, ASK_ADMIN, NONE_FOR_YOU, BEING_UPDATED, IN_APP }
    data class View(
        val shared: SharedView,
        val apps: List<LpFileApp>,
        /** there are no shared folders to show and no file apps either. */
        val guide: Boolean,
        /** for IN_APP only: the address of the app that holds the shared folders. */
        val inAppAddress: String?,
    )

    fun of(me: LpMe, canTurnOn: Boolean): View {
        val s = me.shared
        val shared = when {
            // Any location other than "zalvotix" gives IN_APP, whatever the state.
            s.where != "zalvotix" -> SharedView.IN_APP
            s.state == SharedState.READY -> SharedView.FOLDERS
            // An admin who is NOT_SET_UP with canTurnOn true but a null adminEnable falls through
            // to SET_UP_IN_ZALVOTIX.
            s.state == SharedState.NOT_SET_UP && me.person.admin && canTurnOn && me.adminEnable != null ->
                SharedView.TURN_ON
            s.state == SharedState.NOT_SET_UP && me.person.admin -> SharedView.SET_UP_IN_ZALVOTIX
            s.state == SharedState.NOT_SET_UP -> SharedView.ASK_ADMIN
            s.state == SharedState.NONE_FOR_YOU -> SharedView.NONE_FOR_YOU
            else -> SharedView.BEING_UPDATED
        }
        val inAppAddress = if (shared == SharedView.IN_APP)
            /**
             * An explicit appAddress wins. Otherwise the first app whose name starts with the
             * location is used, or null if none does.
             */
            s.appAddress ?: me.apps.firstOrNull { it.app.startsWith(s.where) }?.address else null
        /**
         * FOLDERS, TURN_ON, BEING_UPDATED and IN_APP never show the guide. The other three show it
         * only when the person has no file apps.
         */
        val guide = (shared == SharedView.ASK_ADMIN || shared == SharedView.NONE_FOR_YOU ||
                shared == SharedView.SET_UP_IN_ZALVOTIX) && me.apps.isEmpty()
        return View(shared, me.apps, guide, inAppAddress)
    }

    /** What a shared folder does on this phone by default: an upload folder is copied one way up, any
     * other one way down. `deviceName` is used only for uploaded Photos, which go under "/<Device>" in
     * the remote path. */
    fun pairFor(f: LpFolder, deviceName: String, source: String): FolderPair {
        // Fields not overridden below keep the suggested values.
        val base = FolderDefaults.suggest(ServerFolder(f.name, f.bytes), deviceName, source)
        val kind = f.kind
        val p = if (f.up) {
            // upload: Photos go into a folder named after the device
            val devPath = if (kind == FolderKind.PHOTOS)
                "/" + FolderDefaults.safeDirName(deviceName.ifBlank { "Phone" }) else ""
            base.copy(
                remotePath = "/" + f.name + devPath,
                kind = kind,
                direction = SyncDirection.ONE_WAY_UP,
                local = FolderDefaults.targetFor(kind, SyncDirection.ONE_WAY_UP, f.name, LocalTarget.None),
                enabled = f.on,
                canChange = f.canChange,
            )
        } else {
            // download: copied from the server to the phone
            base.copy(
                remotePath = "/" + f.name,
                kind = kind,
                direction = SyncDirection.ONE_WAY_DOWN,
                local = FolderDefaults.targetFor(kind, SyncDirection.ONE_WAY_DOWN, f.name, LocalTarget.None),
                enabled = f.on,
                canChange = f.canChange,
            )
        }
        // no place on the phone for this folder, so it is shown but turned off
        return if (p.local == LocalTarget.None) p.copy(enabled = false) else p
    }
}
