/*
 * Models a five-row connect checklist as immutable data, advanced by pure functions. `start`
 * builds the first `Progress`, and `reduce` applies one `Event` at a time, usually by calling
 * `complete` to move row states and then `titled` to rebuild every row's visible text from those
 * states. Once a row has FAILED, events other than `Failed` are ignored. Callers read the
 * UI-facing parts of the result: the row list, the derived properties, `note(nowMs)` for the line
 * under the list, and `holdMs` to pace transitions. Every time value is passed in by the caller.
 */
package org.zalvotix.libresync.core

/**
 * Connect progress model.
 *
 * Five steps, ordered as the user experiences them:
 * Found → Who → This phone → Folders → Ready.
 *
 * Rules baked in here (not at the call site):
 *   1. A step is never DONE before it is actually done.
 *   2. Only one step is active at a time; later steps stay waiting.
 *   3. Once a step has failed, every event other than `Failed` returns the
 *      same `Progress` by reference so callers can cheap-diff before
 *      re-rendering.
 *
 * Every transition is `(Progress, Event) -> Progress`. No `Android` imports.
 */
object ConnectSteps {

    /** Which connect path the user took — drives which step-2 copy we show. */
    enum class How {
        /** Sign in. */
        SIGN_IN,
        /** Code entry. */
        CODE,
        /** Sign in with the ZalvoTix app. */
        APP,
    }

    /** Stable identifiers for the five steps, in display order. */
    enum class Id { FOUND, WHO, KEY, FOLDERS, READY }

    /** Per-step state. Never `DONE` before actually done (rule 1). */
    enum class State { WAITING, ACTIVE, DONE, FAILED, SKIPPED }

    /**
     * One step row. `title` is the already-composed visible copy; `detail`
     * is the small muted second line (or `null` when none).
     */
    data class Step(
        val id: Id,
        val state: State,
        val title: String,
        val detail: String? = null,
    )

    /**
     * Events emitted by the wiring code. The reducer is the only place these
     * translate to visible progress.
     */
    sealed class Event {
        /** Server resolved. */
        data class Found(val serverName: String) : Event()
        /** Sign-in passed. `name` is shown as "Signed in as …". */
        data class SignedIn(val name: String) : Event()
        /** Code accepted. */
        object CodeAccepted : Event()
        /** Key setup still pending on the server; marks the server as working. */
        data class KeyWaiting(val retryAfterS: Int) : Event()
        /** Registration accepted by the server. */
        object KeyDone : Event()
        /** Folder listing returned. `count` = null when no count is known;
         *  the folder step then keeps its previous detail. */
        data class FoldersDone(val count: Int?) : Event()
        /** Everything is set up; unfinished steps are marked skipped. */
        object Ready : Event()
        /** Something broke. The active step (or the first waiting one, or the
         *  last step) becomes FAILED with `reason` as its detail. */
        data class Failed(val reason: String) : Event()
    }

    /**
     * Container state.
     *
     * @property how         Connect entry path.
     * @property steps       Five rows in display order, each in exactly one state.
     * @property activeSinceMs When the current ACTIVE step became active, so
     *   `note` can decide when to show the busy wording.
     * @property serverWorking True while key setup is waiting on the server —
     *   drives the "finishing another job" note.
     * @property serverName  Server name from `Found`, or empty when unknown.
     */
    data class Progress(
        val how: How,
        val steps: List<Step>,
        val activeSinceMs: Long,
        val serverWorking: Boolean = false,
        val serverName: String = "",
    ) {
        /**
         * First ACTIVE row, or null. After `Ready` or `Failed`, no row is left ACTIVE, so this is
         * null there.
         */
        val active: Step? get() = steps.firstOrNull { it.state == State.ACTIVE }
        val failed: Step? get() = steps.firstOrNull { it.state == State.FAILED }
        /**
         * The last row is READY because rows are built in `Id` order. Only the `Ready` event marks
         * it DONE.
         */
        val ready: Boolean get() = steps.last().state == State.DONE
        /**
         * Counts SKIPPED rows as finished too. For example, after `Ready` with FOUND and WHO done
         * and KEY and FOLDERS skipped, this is 5.
         */
        val doneCount: Int get() = steps.count { it.state == State.DONE || it.state == State.SKIPPED }

        /**
         * The note line beneath the list, separate from per-row detail.
         * `null` when no step is active or there is nothing to say.
         *
         * `nowMs` is passed in (not read from a clock) so pure unit tests can
         * use known timestamps.
         */
        fun note(nowMs: Long): String? {
            // With no active row there is no note, so a finished or failed checklist never shows
            // one.
            val a = active ?: return null
            return when {
                // Checked before the elapsed-time test, so the "finishing another job" wording
                // wins over the busy wording while key setup is waiting.
                a.id == Id.KEY && serverWorking -> FINISHING
                // Example: with `activeSinceMs` at 1000, `nowMs` 8999 gives null and `nowMs` 9000
                // reaches the 8000 threshold and gives BUSY.
                nowMs - activeSinceMs >= BUSY_AFTER_MS -> BUSY
                else -> null
            }
        }
    }

    /** Note texts shown while waiting. */
    const val BUSY: String = "Your server is busy, this can take a few seconds"
    const val FINISHING: String = "Your server is finishing another job"

    /** How long the ready state is held. */
    const val READY_HOLD_MS: Long = 550

    /** How long a step may stay active before the busy note shows. */
    const val BUSY_AFTER_MS: Long = 8_000

    /** Minimum visible tick between steps so a fast step still registers. */
    const val MIN_TICK_MS: Long = 320

    /**
     * First frame — Found is DONE and Who is ACTIVE when we already know the
     * server name, otherwise Found is ACTIVE.
     */
    fun start(how: How, nowMs: Long, serverName: String? = null): Progress {
        // `Id.values()` yields display order. Titles start empty and are filled in by `titled`
        // below.
        val initial = Id.values().map { Step(it, State.WAITING, "") }.toMutableList()
        if (serverName != null) {
            // Index 0 is FOUND and index 1 is WHO, following `Id` order.
            initial[0] = initial[0].copy(state = State.DONE)
            initial[1] = initial[1].copy(state = State.ACTIVE)
        } else {
            initial[0] = initial[0].copy(state = State.ACTIVE)
        }
        // Runs `titled` so the first frame already has text. A non-blank `serverName` also becomes
        // FOUND's detail.
        return titled(Progress(
            how = how,
            steps = initial,
            activeSinceMs = nowMs,
            serverName = serverName ?: "",
        ))
    }

    /**
     * Pure reducer. No side effects, no Android.
     */
    fun reduce(p: Progress, e: Event, nowMs: Long): Progress {
        // Returns the same instance so callers can compare by reference. `Failed` still passes
        // through and is handled below.
        if (p.failed != null && e !is Event.Failed) return p // sticky failure
        return when (e) {
            is Event.Found -> titled(
                complete(p.copy(serverName = e.serverName), Id.FOUND, nowMs),
            )
            is Event.SignedIn -> titled(
                complete(p, Id.WHO, nowMs),
                signedInAs = e.name,
            )
            // Passes no name, so on the SIGN_IN path WHO keeps an earlier "Signed in as" title or
            // falls back to "Signed in".
            Event.CodeAccepted -> titled(
                complete(p, Id.WHO, nowMs),
                signedInAs = null,
            )
            is Event.KeyWaiting -> {
                // Waiting on the key means sign-in has passed; mark it done
                // if it isn't yet.
                val withFirstWait = if (p.steps[Id.WHO.ordinal].state != State.DONE) {
                    // Completing WHO also marks FOUND done, because `complete` works by ordinal.
                    // Example: from FOUND active, this gives FOUND and WHO done and KEY active,
                    // with the timer reset to now.
                    complete(p, Id.WHO, nowMs)
                } else p
                // Set after `complete`, because `complete` always clears `serverWorking`.
                titled(withFirstWait.copy(serverWorking = true))
            }
            // `complete` already clears `serverWorking`; KEY done then activates FOLDERS if it is
            // waiting.
            Event.KeyDone -> titled(complete(p, Id.KEY, nowMs).copy(serverWorking = false))
            is Event.FoldersDone -> titled(
                complete(p, Id.FOLDERS, nowMs),
                folderCount = e.count,
            )
            // Does not go through `complete`, so `activeSinceMs` is left as is. This is harmless
            // because `note` returns null once no row is active.
            Event.Ready -> {
                // READY becomes done; steps still waiting or active are skipped.
                val all = p.steps.map { if (it.id == Id.READY) it.copy(state = State.DONE) else if (it.state == State.WAITING || it.state == State.ACTIVE) it.copy(state = State.SKIPPED) else it }
                titled(p.copy(steps = all, serverWorking = false))
            }
            is Event.Failed -> {
                // The fallback applies when no row is active. For example, after `Ready`, nothing
                // is active or waiting, so the last row (READY) is marked failed.
                val at = p.active ?: p.steps.firstOrNull { it.state == State.WAITING } ?: p.steps.last()
                // The reason is kept as the detail; `titled` later swaps in the per-step failure
                // title and leaves this detail in place.
                val next = p.steps.map { if (it.id == at.id) it.copy(state = State.FAILED, detail = e.reason) else it }
                titled(p.copy(steps = next, serverWorking = false))
            }
        }
    }

    /**
     * Mark every step up to & including `doneId` DONE (skipped steps stay
     * skipped), and advance the first WAITING step to ACTIVE when no step is
     * active. `activeSinceMs` moves to `now` only when a step becomes active.
     * Clears `serverWorking`.
     */
    private fun complete(p: Progress, doneId: Id, now: Long): Progress {
        // Marks every row at or before `doneId` by ordinal, not just `doneId` itself, so
        // skipped-over earlier rows also become DONE unless they are SKIPPED.
        val next = p.steps.map { s ->
            if (s.id.ordinal <= doneId.ordinal && s.state != State.SKIPPED) s.copy(state = State.DONE) else s
        }.toMutableList()
        // Rows at or before `doneId` are now done or skipped, so any WAITING row found comes after
        // `doneId`.
        val nextActive = next.indexOfFirst { it.state == State.WAITING }
        // If a row is still active, nothing new is activated and the timer is kept. Example:
        // `start` with a server name leaves WHO active, so a later `Found` only re-marks FOUND and
        // keeps `activeSinceMs`.
        val newSince = if (nextActive >= 0 && next.none { it.state == State.ACTIVE }) {
            next[nextActive] = next[nextActive].copy(state = State.ACTIVE)
            now
        } else {
            p.activeSinceMs
        }
        // Callers that need `serverWorking` to stay true must set it again after this call, as
        // `KeyWaiting` does.
        return p.copy(steps = next, activeSinceMs = newSince, serverWorking = false)
    }

    /**
     * Recompute visible copy from the current state + event facts. Lives
     * outside `reduce` so `start` and every reducer path can reuse it.
     */
    private fun titled(
        p: Progress,
        signedInAs: String? = null,
        folderCount: Int? = null,
    ): Progress {
        // The detail defaults to the row's current detail, so a title can change without dropping
        // the detail.
        fun copy(s: Step, title: String, detail: String? = s.detail): Step = s.copy(title = title, detail = detail)

        val next = p.steps.map { s ->
            val done = s.state == State.DONE
            val active = s.state == State.ACTIVE

            val out = when (s.id) {
                // For a failed FOUND row, this title is replaced at the end and the reason stays
                // as detail. Otherwise, the detail shows the server name, or null when the name is
                // blank.
                Id.FOUND -> copy(
                    s,
                    if (done) "Found your ZalvoTix" else "Finding your ZalvoTix…",
                    detail = if (s.state == State.FAILED) s.detail else p.serverName.takeIf { it.isNotBlank() },
                )

                Id.WHO -> when (p.how) {
                    How.SIGN_IN -> copy(
                        s,
                        title = when {
                            done -> when {
                                signedInAs != null -> "Signed in as $signedInAs"
                                // `titled` runs on every event, but only `SignedIn` passes a name.
                                // Without this branch, a later event such as `KeyDone` would
                                // reduce the title to "Signed in".
                                s.title.startsWith("Signed in as") -> s.title  // preserve on re-titling
                                else -> "Signed in"
                            }
                            active   -> "Signing you in…"
                            else     -> "Sign in"
                        },
                    )
                    // Title only, so any existing detail is kept.
                    How.CODE -> copy(
                        s,
                        title = if (done) "Code accepted" else if (active) "Checking your code…" else "Check your code",
                    )
                    How.APP -> copy(
                        s,
                        title = when {
                            done   -> "Signed in with your ZalvoTix app"
                            active -> "Signing in with your ZalvoTix app…"
                            else   -> "Sign in with your ZalvoTix app"
                        },
                    )
                }

                Id.KEY -> when {
                    // Left untouched so the failure reason survives; the failure title is applied
                    // in the final pass below.
                    s.state == State.FAILED -> s
                    // Only the title changes here; the waiting note comes from `note()`.
                    else -> copy(
                        s,
                        title = if (done) "This phone has its own key" else if (active) "Setting up this phone's own key…" else "Set up this phone's own key",
                    )
                }

                Id.FOLDERS -> when {
                    s.state == State.FAILED -> s
                    // `folderCount` is null on every call except `FoldersDone` with a known count.
                    // For example, 1 gives "1 shared folder" and 0 gives "0 shared folders".
                    folderCount == null  -> {
                        // Detail keeps its previous wording (or none).
                        copy(s, title = if (done) "Checked your folders" else if (active) "Checking your folders…" else "Check your folders")
                    }
                    else -> copy(
                        s,
                        title = if (done) "Checked your folders" else if (active) "Checking your folders…" else "Check your folders",
                        detail = if (folderCount == 1) "1 shared folder" else "$folderCount shared folders",
                    )
                }

                // The READY title does not vary by state; a skipped or failed READY is changed
                // only by the final pass.
                Id.READY -> copy(s, title = "Ready")
            }

            // Skipped rows get a fixed detail; failed rows get the per-step
            // failure title and keep the reason as detail.
            when {
                // This overrides any detail set above, such as FOUND's server name.
                out.state == State.SKIPPED -> copy(out, out.title, detail = "Not needed yet")
                // Only the title changes; the default detail argument keeps the failure reason set
                // by `reduce`.
                out.state == State.FAILED  -> copy(out, failedTitle(p.how, out.id))
                else               -> out
            }
        }
        // Only `steps` changes; every other field is carried over from `p`.
        return p.copy(steps = next)
    }

    /**
     * Per-step failure title.
     */
    private fun failedTitle(how: How, id: Id): String = when (id) {
        Id.FOUND   -> "Couldn't find your ZalvoTix"
        // The WHO failure text depends on the connect path, matching the path-specific titles
        // above.
        Id.WHO     -> when (how) {
            How.SIGN_IN -> "Couldn't sign you in"
            How.CODE    -> "Code not accepted"
            How.APP     -> "Couldn't sign in with your ZalvoTix app"
        }
        Id.KEY     -> "Couldn't set up this phone's key"
        Id.FOLDERS -> "Couldn't check your folders"
        Id.READY   -> "Not ready"
    }

    /**
     * A "hold" signal — `MIN_TICK_MS` when `after` has more DONE steps than
     * `before`, otherwise 0. Keeps this module pure (no Clock, no Handler).
     */
    fun holdMs(before: Progress, after: Progress): Long {
        // Counts only DONE rows, not SKIPPED ones. For example, 2 DONE before and 3 after gives
        // `MIN_TICK_MS`, while a `Failed` event adds none and gives 0.
        val previousDone = before.steps.count { it.state == State.DONE }
        val nowDone = after.steps.count { it.state == State.DONE }
        return if (nowDone > previousDone) MIN_TICK_MS else 0L
    }
}
