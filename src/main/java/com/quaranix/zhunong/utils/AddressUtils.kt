/*
 * Builds a three-level province, city and district picker from the bundled region data and writes
 * the chosen address into a TextView. initAddressPicker flattens the data into three lists that
 * share indexes: proList[i] is a province, cityList[i][j] one of its cities, and areaList[i][j][k]
 * one of that city's districts, leaving out entries named 其他 or 其他市. showAddressPicker hands these
 * lists to the picker and, on confirm, turns the three selected positions back into names for the
 * text view and the listener.
 */
package com.quaranix.zhunong.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.quaranix.zhunong.listener.AddressCheckListener

object AddressUtils {
    fun initAddressPicker(context: Context, tv: TextView, listener: AddressCheckListener) {
        val allData = CitDB.get().getAllData(context)
        val proList = ArrayList<String>()//保存一级集合
        val cityList = ArrayList<List<String>>()//保存二级集合
        val areaList = ArrayList<List<List<String>>>()//保存三级集合
        // Each province adds exactly one entry to all three lists, so their indexes stay in step
        // even when a province keeps no cities.
        for (i in allData.indices) {
            val cityNames = ArrayList<String>()
            val cityAreas = ArrayList<List<String>>()

            val cities = allData[i].city
            for (j in cities.indices) {
                // A skipped city also gets no area list, which keeps cityNames and cityAreas
                // aligned by index.
                if (cities[j].name == "其他" || cities[j].name == "其他市") continue
                cityNames.add(cities[j].name)

                val areas = allData[i].city[j].area
                val areaNames = ArrayList<String>()
                for (k in areas.indices) {
                    if (areas[k] == "其他") continue
                    areaNames.add(areas[k]) // 添加某省下某个城市下除"其他"以外的地区数据
                }
                cityAreas.add(areaNames)
            }
            proList.add(allData[i].name)
            cityList.add(cityNames)
            areaList.add(cityAreas)
        }
        showAddressPicker(
            context,
            proList,
            cityList,
            areaList,
            tv,
            listener
        )
    }

    private fun showAddressPicker(
        context: Context,
        options1Items: List<String>,
        options2Items: List<List<String>>,
        options3Items: List<List<List<String>>>,
        tv: TextView,
        listener: AddressCheckListener
    ) {
        val pvOptions = OptionsPickerBuilder(context,
            OnOptionsSelectListener { options1, option2, options3, v ->
                //返回的分别是三个级别的选中位置
                var province = ""
                var city = ""
                var area = ""
                var text = ""
                // Each level is bounds-checked against the positions the picker returns, so a
                // missing level leaves its name empty instead of throwing.
                if (options1Items.size > options1) {
                    province = options1Items.get(options1)
                    text += options1Items.get(options1)
                }
                if (options2Items.size > options1 && options2Items.get(options1).size > option2) {
                    city = options2Items.get(options1).get(option2)
                    text += options2Items.get(options1).get(option2)
                }
                // Example: positions 0, 1, 2 give the area areaList[0][1][2]; if that city has no
                // districts, area stays empty and text is just the province plus the city.
                if (options3Items.size > options1 && options3Items.get(options1).size > option2
                    && options3Items.get(options1).get(option2).size > options3
                ) {
                    if (options3Items.get(options1).get(option2).get(options3) != "其他") {
                        area = options3Items.get(options1).get(option2).get(options3)
                        text += options3Items.get(options1).get(option2).get(options3)
                    }
                }
                // The names are joined with no separator, and the listener gets the three parts
                // separately, including empty ones.
                tv.text = text
                listener.addressCheck(province, city, area)
            })
            .setCancelText("取消")//取消按钮文字
            .setSubmitText("确定")//确认按钮文字
            .setDividerColor(Color.BLACK)//设置分割线的颜色
            .setTypeface(Typeface.SERIF)//设置字体
            .setTextColorCenter(Color.BLACK)
            .setContentTextSize(18)
            .build<String>()
        pvOptions.setPicker(options1Items, options2Items, options3Items)
        pvOptions.show()
    }

}
