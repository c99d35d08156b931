/*
 * Expands a set of selected mod files to include every file they require, directly or
 * transitively, by a breadth-first walk over the descriptors.
 */
package dev.aster.launcher.android.data

object ModDependencyResolver {
    fun withDependencies(selectedFiles: Set<String>, descriptors: List<ModDescriptor>): Set<String> {
        val byFile = descriptors.associateBy { it.fileName }
        val byId = buildMap<String, ModDescriptor> {
            // When several files provide the same id, the earliest descriptor in the list wins.
            descriptors.forEach { descriptor -> descriptor.ids.forEach { putIfAbsent(it, descriptor) } }
        }
        val resolved = selectedFiles.toMutableSet()
        val pending = ArrayDeque(selectedFiles)
        while (pending.isNotEmpty()) {
            // Files without a descriptor stay in the result but add nothing, and required ids that
            // no descriptor provides are ignored.
            val descriptor = byFile[pending.removeFirst()] ?: continue
            descriptor.requiredIds.mapNotNull(byId::get).forEach { dependency ->
                if (resolved.add(dependency.fileName)) pending.add(dependency.fileName)
            }
        }
        return resolved
    }
}
