/*
 * Orders streaming messages ascending by their receiveOrder value.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import java.util.Comparator

/**
 * 按接收顺序排序的比较器
 */
class ReceiveOrderComparator : Comparator<StreamingMessage> {
    /**
     * The result is negative when a has the lower receiveOrder, for example 2 against 5.
     */
    override fun compare(a: StreamingMessage, b: StreamingMessage): Int {
        return a.receiveOrder.compareTo(b.receiveOrder)
    }
}
