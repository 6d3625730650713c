/*
 * Answer to a file upload; only the shared error fields are read.
 */
package org.zenvenix.creator.restapi.model

class FileUploadResponse : ApiResponse()
