/*
 * Builds the category screen: it fetches the category list, marks the first category as checked
 * and hands the list to MySortAdapter. Only then does it attach the adapter to the pager and the
 * tabs. The search box posts SortEvent through the default EventBus: every text change sends the
 * trimmed text with false, and the keyboard's search action hides the keyboard and sends it with
 * true. Subscribers can tell a finished search from typing by that flag.
 */
package com.quaranix.zhunong.page.home.sort

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.SortEvent
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import com.quaranix.zhunong.base.BaseFragment

class SortMainFragment : BaseFragment() {

    override fun getContentView(): Int {
        return R.layout.fragment_sort_main
    }

    override fun initView() {
        super.initView()
        // The page fragments belong to this fragment, so a rebuilt view gets its own pages.
        val sectionsAdapter = MySortAdapter(context!!, childFragmentManager)
        // The pager does not get this adapter until the category data arrives, because getCount
        // would fail on an empty adapter.
        getHomeData(sectionsAdapter)

        requireView().findViewById<EditText>(R.id.search_et).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Other editor actions return false, so their default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm = requireView().findViewById<EditText>(R.id.search_et).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is closed with the token of the view that currently has focus
                    // in the host activity.
                    imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    // Surrounding whitespace is trimmed, so "  rice " is sent as "rice".
                    val searchWords = requireView().findViewById<EditText>(R.id.search_et).text.trim().toString()
                    EventBus.getDefault().post(SortEvent(searchWords, true))
                    return true
                }
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.search_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The text is read from the field rather than from s. This runs on every change,
                // including when the field becomes empty, which posts an empty string.
                val searchWords = requireView().findViewById<EditText>(R.id.search_et).text.trim().toString()
                EventBus.getDefault().post(SortEvent(searchWords, false))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun getHomeData(sectionsAdapter: MySortAdapter) {
        compositeDisposable.add(
            APIServer.api().CategoryList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // With any other code the pager keeps no adapter, and no tabs are shown.
                    if (it.code == 200) {
                        // The check guards against an empty list, so the first category is marked
                        // only if one exists.
                        if (it.data.size > 0) {
                            it.data[0].isCheck = true
                        }
                        // The data has to be set before the adapter is assigned, because assigning
                        // it makes the pager call getCount.
                        sectionsAdapter.setData(it.data)
                        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = sectionsAdapter
                        // With position at its default of 0, the first category opens.
                        requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(position, true)
                        val tabs: TabLayout = requireView().findViewById(R.id.tabs)
                        // Binding after the adapter is attached gives one tab per category, titled
                        // by c_name.
                        tabs.setupWithViewPager(requireView().findViewById(R.id.view_pager))
                    }
                }, {
                    // On failure a toast shows the error message, and the completion handler does
                    // nothing.
                    ToastUtil.showToast(context, it.message)
                }, {
                })
        )
    }

    /**
     * This is the page the pager opens on once the categories have loaded.
     */
    var position = 0

}
