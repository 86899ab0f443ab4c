/*
 * Runs tasks on a fixed pool with one thread per processor and a queue of ten; when both are full,
 * CallerRunsPolicy runs the task on the calling thread. With four cores, a fifteenth pending task
 * runs on the caller.
 */
package com.quaranix.zhunong.utils

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ExecutorManager {

    private val threadExecutor: ExecutorService = ThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        Runtime.getRuntime().availableProcessors(),
        0, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(10),
        ThreadPoolExecutor.CallerRunsPolicy()
    )

    /*执行任务*/
    fun run(runnable: Runnable) {
        threadExecutor.execute(runnable)
    }


}
