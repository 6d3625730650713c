/*
 * Answer to a category deletion; only the shared error fields are read.
 */
package org.zenvenix.creator.restapi.model

class DeleteCategoryApiResponse : ApiResponse()
