// Stand-in for the video-trimmer library's trim mode (no registry here serves the library).
package org.zenvenix.creator.feature.videoTrimmer

enum class TrimType {
    DEFAULT
}
