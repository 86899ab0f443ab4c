/*
 * Builds the home page from one home() request: two banners, a nav grid, a rolling notice and a
 * two-column goods list, plus a one-time popup. The unread count is fetched separately on each
 * resume and refresh and posted as a PointEvent. Banner holders and nav items route taps through
 * jump. The loading counter and the pull-to-refresh indicator both end in the overridden
 * hideLoading.
 */
package com.quaranix.zhunong.page.home.home

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.dialog.HomeMessageDialog
import com.quaranix.zhunong.entity.HomeDataBean
import com.quaranix.zhunong.entity.PointEvent
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.GoodsAdapter
import com.quaranix.zhunong.page.SearchActivity
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.goods.GoodsListActivity
import com.quaranix.zhunong.page.home.home.seckill.SeckillActivity
import com.quaranix.zhunong.page.home.message.NoticeActivity
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.utils.ext.clickLogin
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_home.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import com.quaranix.zhunong.base.BaseFragment

/**
 * 首页：轮播、导航、公告、商品列表，首次加载弹出首页弹窗
 */
class HomeFragment : BaseFragment(), OnRefreshListener {

    private var adapter: BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>? = null
    private var navAdapter: BaseQuickAdapter<HomeDataBean.Nav, BaseViewHolder>? = null
    /**
     * Per fragment instance; a recreated fragment can show the popup again.
     */
    private var isShowPopup = false

    override fun getContentView(): Int {
        return R.layout.fragment_home
    }

    override fun initView() {
        super.initView()
        smartRefreshLayout.setOnRefreshListener(this)
        // Only pull-to-refresh is enabled; the goods list is not paged.
        smartRefreshLayout.setEnableLoadMore(false)

        navAdapter = object : BaseQuickAdapter<HomeDataBean.Nav, BaseViewHolder>(R.layout.item_home_nav) {
            override fun convert(holder: BaseViewHolder, item: HomeDataBean.Nav) {
                ImageUtils.loadImage(context, item.c_list_img, holder.getView(R.id.nav_img))
                holder.setText(R.id.nav_name, item.c_name)
                // Nav items pass no URL, so a nav item of type "4" opens the web page with an
                // empty url.
                holder.itemView.click { jump(item.type, item.id, item.c_name, "") }
            }
        }
        nav_recycler.adapter = navAdapter

        recycler.layoutManager = GridLayoutManager(context, 2)
        adapter = GoodsAdapter(R.layout.item_home_good)
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(requireContext()))
        recycler.adapter = adapter

        search_layout.click { context?.startActivity<SearchActivity>() }
        notice_btn.clickLogin { context?.startActivity<NoticeActivity>() }
        seckill_btn.click { context?.startActivity<SeckillActivity>() }
        yyzz_btn.click { context?.startActivity<ZhiZhaoActivity>("type" to "1") }
        spxkz_btn.click { context?.startActivity<ZhiZhaoActivity>("type" to "2") }

        getData(true)
    }

    private fun getData(isOnce: Boolean) {
        // Only the first load counts a show; on refresh the hides reach FragmentLoading as no-ops,
        // since its count is already 0, but still stop the refresh animation.
        if (isOnce) {
            showLoading()
        }
        compositeDisposable.add(APIServer.api().home()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ it: HomeDataBean ->
                if (it.code == 200) {
                    initBanner(banner, it.data.banner)
                    // Middle banner entries are copied into Banner objects so both banners share
                    // initBanner and BannerHolder.
                    initBanner(middle_banner, ArrayList(it.data.middle_banner.map { m ->
                        HomeDataBean.Banner(m.img, m.source_id, m.url, m.title, m.type)
                    }))
                    navAdapter?.setList(it.data.nav)
                    roll_tv.text = it.data.rollAd.text
                    // Selected state is what a marquee-ellipsized TextView needs in order to
                    // scroll.
                    roll_tv.isSelected = true
                    // 首页商品与分类商品共用同一个列表适配器
                    adapter?.setList(it.data.goodsList.map { g ->
                        SortGoodsDataBean.Data(g.c_list_img, g.c_price, g.g_name, g.g_unit, g.id)
                    })
                    // 弹窗只弹一次
                    if (!isShowPopup && !it.data.popup?.img.isNullOrEmpty()) {
                        // The popup appears only when the flag is unset and popup.img is
                        // non-empty; a null popup counts as empty. The flag is set before show, so
                        // later refreshes skip it.
                        isShowPopup = true
                        HomeMessageDialog(it.data.popup).show(childFragmentManager, "")
                    }
                } else {
                    ToastUtil.showToast(context, it.msg)
                }
            }, {
                // After an error the completion callback does not run, so loading and refresh end
                // here.
                hideLoading()
                ToastUtil.showToast(context, it.message)
            }, {
                hideLoading()
            }))
    }

    /**
     * 未读消息数，MainActivity 用它显示角标
     */
    private fun getPoint() {
        // No request without a stored token; a blank token counts as missing, and each read goes
        // to PreferenceUtil again.
        if (token != null && token != "") {
            compositeDisposable.add(APIServer.api().push()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Errors and non-200 replies are ignored, so no PointEvent is posted for them.
                    if (it.code == 200) {
                        EventBus.getDefault().post(PointEvent(it.data.unread))
                    }
                }, {
                }, {
                }))
        }
    }

    /**
     * Each call replaces the banner's pages; every holder gets this fragment so taps reach jump.
     */
    private fun initBanner(banner: ConvenientBanner, list: ArrayList<HomeDataBean.Banner>) {
        banner.setPages(object : CBViewHolderCreator {
            override fun createHolder(itemView: View): Holder<HomeDataBean.Banner> {
                return BannerHolder(itemView, this@HomeFragment)
            }

            override fun getLayoutId(): Int {
                return R.layout.item_home_banner
            }
        }, list)
    }

    /**
     * 跳转规则同 HomeMessageDialog：1 商品详情，2 商品列表，3 优惠券，4 网页
     */
    fun jump(type: String, id: String, title: String, url: String) {
        // Unknown types do nothing. Type "1" uses context!!, which throws when the fragment is
        // detached; url is read only by type "4". Example: a banner of type "2" with source_id 7
        // opens GoodsListActivity with id 7 and the banner title.
        when (type) {
            "1" -> GoodsDetailsActivity.start(context!!, id)
            "2" -> context?.startActivity<GoodsListActivity>("id" to id, "title" to title)
            "3" -> context?.startActivity<YouHuiQuanActivity>()
            "4" -> XiTongTZH5Activity.open(context, title, null, url)
        }
    }

    class BannerHolder(itemView: View, val fragment: HomeFragment) : Holder<HomeDataBean.Banner>(itemView) {
        override fun updateUI(data: HomeDataBean.Banner) {
            ImageUtils.loadImage(itemView.context, data.img, itemView.findViewById<ImageView>(R.id.banner_img))
            itemView.click { fragment.jump(data.type, data.source_id, data.title, data.url) }
        }

        /**
         * Views are looked up in updateUI instead, on each bind.
         */
        override fun initView(itemView: View) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the unread count is refetched whenever the page returns.
        getPoint()
    }

    override fun hideLoading() {
        super.hideLoading()
        // Ends the pull indicator together with the loading counter, so every callback that hides
        // loading also finishes a refresh.
        smartRefreshLayout.finishRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(false)
        // Pull-to-refresh reloads the page without the blocking loading and refetches the unread
        // count.
        getPoint()
    }
}
