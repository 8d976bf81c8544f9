/*
 * Holds a flow and a target, and each awaited run makes one suspending call on the flow built from
 * them.
 */
package reconnect

import D1.d_2
import D1.o
import Q0.m_2

class ReconnectCoroutine(private val flow: d_2, private val target: m_2) {
    suspend fun run() {
        flow.r(o(2, target))
    }
}
