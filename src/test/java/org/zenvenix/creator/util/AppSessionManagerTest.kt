/*
 * Stores a user with an access token and app roles, turns on remember-me with saved credentials,
 * and then checks what survives clearSession. The session is live until clearSession; the saved
 * email outlives it, and turning remember-me off leaves no saved password.
 */
package org.zenvenix.creator.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.restapi.model.AppRole
import org.zenvenix.creator.restapi.model.User

@RunWith(RobolectricTestRunner::class)
class AppSessionManagerTest {
    private val session = AppSessionManager(RuntimeEnvironment.getApplication())

    @Test
    fun theStoredUserKeepsTokensAndRolesAndClearingEndsTheSessionButNotRememberMe() {
        session.saveUser(User(userId = "101", original_role = "creator", accesstoken = "a1", app_roles = listOf(AppRole("11", "user"))))
        session.setRememberMe(true)
        session.saveCredentials("c@zenvenix.test", "secret-1")

        val user = session.user
        assertEquals("a1", user.getAccesstoken())
        assertEquals("user", user.getAppRole("11"))
        // App 12 is not in app_roles, so the role falls back to the user's original_role
        // "creator".
        assertEquals("creator", user.getAppRole("12"))
        assertTrue(session.hasSession())
        assertFalse(session.hasGlobalRole())

        session.clearSession()
        assertNull(session.getUser())
        assertFalse(session.hasSession())
        // The saved email survives clearSession while remember-me is still on.
        assertEquals("c@zenvenix.test", session.savedEmail)
        session.setRememberMe(false)
        assertNull(session.savedPassword)
    }
}
