package com.selveto.numstore.usb

/** One segment of the DfuSe memory layout. */
data class MemorySegment(val start: Long, val size: Long, val pageSize: Int, val writable: Boolean) {
    /**
     * The end is exclusive, so contains() excludes it.
     */
    val end: Long get() = start + size
    fun contains(address: Long) = address in start until end
}
