/*
 * Saves a successful seckill response's data to shared preferences as JSON, where SeckillFragment
 * and TakeActiveConsumer read it back.
 */
package com.quaranix.zhunong.page.home.home.seckill

import com.google.gson.Gson
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.entity.SeckillDataBean
import io.reactivex.functions.Consumer

object SaveSeckillData:Consumer<SeckillDataBean>{

    override fun accept(data: SeckillDataBean?) {
        // Responses with any other code leave the previous cache untouched.
        if (data!!.code == 200) {
            val jsonStr = Gson().toJson(data.data)
            SPUtils.getInstance().put(SpConfig.MIAOSHADATE, jsonStr)
        }
    }

}
