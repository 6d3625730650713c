package GarroNia.OPEN_BRACE

/** Implemented by screens that return to the login when the server ends the session. */
interface SessionExpiryListener {
    fun onSessionExpired() {}
}
