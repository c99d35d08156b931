/*
 * The navigation pages, each with its display title; the declaration order fixes each entry's
 * ordinal.
 */
package dev.aster.launcher.android.ui

enum class Page(val title: String) {
    HOME("启动"),
    INSTANCES("实例"),
    CONTENT("内容"),
    MIGRATE("迁移"),
    SETTINGS("设置")
}
