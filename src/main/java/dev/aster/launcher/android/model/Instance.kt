/*
 * Describes one game instance: when id and createdAt are omitted they are generated at each
 * construction, while copy() carries the existing values over.
 */
package dev.aster.launcher.android.model

import java.util.UUID

data class Instance(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val gameVersion: String,
    val loader: Loader = Loader.VANILLA,
    val loaderVersion: String = "",
    val favorite: Boolean = false,
    val installed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
