/*
 * Paging request for applications: organization, page size, offset and a type.
 */
package org.zenvenix.creator.restapi.model

data class ApplicationRequestData(var organization_id: String?, var limit: Int, var offset: Int, var type: String)
