/*
 * Event carrying an optional integer message that defaults to zero.
 */
package com.quaranix.zhunong.config

class PickEvent(val message: Int? = 0)
