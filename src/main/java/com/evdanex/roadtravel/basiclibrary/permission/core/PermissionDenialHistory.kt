package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限拒绝历史数据类
 *
 * 聚合单个权限的拒绝历史，提供便利的访问方法。
 *
 * @property permission 权限标识
 * @property denialRecords 拒绝记录列表，按添加顺序排列
 * @property firstDenialTime 首次被拒绝时间戳，0 表示从未被拒绝
 * @property lastDenialTime 最后一次拒绝时间戳，0 表示从未被拒绝
 * @property totalDenialCount 总拒绝次数
 * @property permanentDenialCount 永久拒绝次数
 */
data class PermissionDenialHistory(
    val permission: String,
    val denialRecords: List<PermissionDenialRecord> = emptyList(),
    val firstDenialTime: Long = 0L,
    val lastDenialTime: Long = 0L,
    val totalDenialCount: Int = 0,
    val permanentDenialCount: Int = 0
) {

    /**
     * 检查是否有过拒绝记录
     */
    val hasDenialHistory: Boolean
        get() = denialRecords.isNotEmpty()

    /**
     * 检查是否曾经被永久拒绝过
     */
    val hasBeenPermanentlyDenied: Boolean
        get() = permanentDenialCount > 0

    /**
     * 获取最近一次拒绝记录
     *
     * @return 最近一次拒绝记录，无记录时返回 null
     */
    fun getLatestDenialRecord(): PermissionDenialRecord? =
        denialRecords.maxByOrNull { it.timestamp }

    /**
     * 检查拒绝次数是否达到阈值
     *
     * @param threshold 拒绝阈值
     * @return 是否达到或超过阈值
     */
    fun exceedsDenialThreshold(threshold: Int): Boolean = totalDenialCount >= threshold

    /**
     * 添加新的拒绝记录
     *
     * @param record 新的拒绝记录
     * @return 添加记录后的新历史对象
     */
    fun addDenialRecord(record: PermissionDenialRecord): PermissionDenialHistory {
        // Records keep insertion order, so the last one added is not necessarily the newest:
        // getLatestDenialRecord picks the highest timestamp, while lastDenialTime takes whichever
        // record was added.
        val newRecords = denialRecords + record
        // 0 means "never denied", so a record whose timestamp is 0 leaves this at 0 and the next
        // record's time becomes the first.
        val newFirstTime = if (firstDenialTime == 0L) record.timestamp else firstDenialTime

        // The total is recounted from the list, not incremented.
        return copy(
            denialRecords = newRecords,
            firstDenialTime = newFirstTime,
            lastDenialTime = record.timestamp,
            totalDenialCount = newRecords.size,
            permanentDenialCount = if (record.isPermanentDenial) permanentDenialCount + 1 else permanentDenialCount
        )
    }
}
