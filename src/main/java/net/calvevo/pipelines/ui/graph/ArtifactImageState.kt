/*
 * Models the load state of an artifact image: loading, unavailable, failed, or ready with its
 * bitmap.
 */
package net.calvevo.pipelines.ui.graph

import android.graphics.Bitmap

internal sealed interface ArtifactImageState {
    data object Loading : ArtifactImageState
    data object Unavailable : ArtifactImageState
    data object Error : ArtifactImageState
    data class Ready(val bitmap: Bitmap) : ArtifactImageState
}
