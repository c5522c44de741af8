/*
 * Ids from one instance rise strictly only because @Synchronized serialises nextId on that
 * instance; separate instances share no state and can repeat ids.
 */
package com.sylatia.openapi.common.utils.helper

/**
 * 雪花算法id生成器: 毫秒时间戳左移12位, 低12位为同一毫秒内的序号.
 * 同一毫秒内序号用尽或时钟回拨时, 借用上一个时间戳的下一毫秒, 保证id唯一且递增
 */
class SnowFlakeManager {
    private var lastTimestamp = -1L
    private var sequence = 0L

    @Synchronized
    fun nextId(): Long {
        var timestamp = maxOf(System.currentTimeMillis(), lastTimestamp)
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) and SEQUENCE_MASK
            if (sequence == 0L) {
                // Example: after 4096 ids in one millisecond the sequence wraps from 4095 to 0 and
                // the timestamp moves one millisecond ahead, so ids still rise.
                timestamp++
            }
        } else {
            sequence = 0L
        }
        lastTimestamp = timestamp
        return ((timestamp - EPOCH) shl SEQUENCE_BITS) or sequence
    }

    private companion object {
        const val EPOCH = 1577836800000L
        const val SEQUENCE_BITS = 12
        const val SEQUENCE_MASK = (1L shl SEQUENCE_BITS) - 1
    }
}
