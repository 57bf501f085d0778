package com.evdanex.roadtravel.ui.components.paginglazrycolumn

/**
 * 刷新指示器显示模式
 * - Overlay: 指示器覆盖在列表内容上方
 * - Embedded: 指示器作为列表的一部分显示
 */
@Suppress("unused")
enum class RefreshIndicatorMode {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    Overlay, // 覆盖模式：指示器叠加在内容之上
    Embedded // 内嵌模式：指示器作为列表的一部分
}
