/*
 * Body asking for a client secret, naming the client id.
 */
package org.zenvenix.creator.restapi.model

data class ClientSecretBody(var clientId: String? = null)
