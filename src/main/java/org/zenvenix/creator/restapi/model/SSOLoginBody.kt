/*
 * Single sign-on request naming the team URL to sign in through.
 */
package org.zenvenix.creator.restapi.model

data class SSOLoginBody(var team_url: String = "")
