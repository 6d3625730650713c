/*
 * Answer to a category post; only the shared error fields are read.
 */
package org.zenvenix.creator.restapi.model

class CategoryPostApiResponse : ApiResponse()
