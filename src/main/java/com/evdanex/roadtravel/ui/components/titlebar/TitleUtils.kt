package com.evdanex.roadtravel.ui.components.titlebar

/**
 * 标题处理工具类
 */
object TitleUtils {
    
    /**
     * 限制标题长度
     * @param title 原始标题
     * @param maxLength 最大长度，默认为20
     * @return 处理后的标题，如果超过限制则截断并添加省略号
     */
    fun limitTitleLength(title: String, maxLength: Int = 20): String {
        // The ellipsis is added past the limit, so output can reach maxLength + 3: a 25-char title
        // at limit 20 becomes 23 chars.
        return if (title.length > maxLength) {
            "${title.take(maxLength)}..."
        } else {
            title
        }
    }
    
    /**
     * 根据标题中中文字符的占比选择长度限制
     * @param title 原始标题
     * @param maxChineseLength 中文字符最大长度，默认为12
     * @param maxEnglishLength 英文字符最大长度，默认为24
     * @return 处理后的标题
     */
    fun smartLimitTitle(
        title: String, 
        maxChineseLength: Int = 12, 
        maxEnglishLength: Int = 24
    ): String {
        if (title.isEmpty()) return title
        
        // 统计中文（非ASCII）字符数量
        val chineseCount = title.count { it.code > 127 }
        val totalLength = title.length
        
        // 如果中文字符超过一半，按中文字符计算；否则按总字符计算
        val useChineseLimit = chineseCount > totalLength / 2
        // Halving floors: a 5-char title with 3 non-ASCII chars gives 3 > 2, so the limit is 12.
        val maxLength = if (useChineseLimit) maxChineseLength else maxEnglishLength
        
        return limitTitleLength(title, maxLength)
    }
}
